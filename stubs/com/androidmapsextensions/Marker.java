// Stand-in for Android Maps Extensions' com.androidmapsextensions.Marker: a marker added to the map, or a cluster of
// markers the map stand-in made at a tap.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Marker {
    private final GoogleMap map;
    private final LatLng position;
    final String title, snippet;
    private final List<Marker> markers;
    private Object data;

    Marker(GoogleMap map, LatLng position, String title, String snippet, List<Marker> markers) {
        this.map = map;
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.markers = markers;
    }

    public boolean isCluster() {
        return markers != null;
    }

    /** The markers of a cluster; null for a single marker. */
    public List<Marker> getMarkers() {
        return markers;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
