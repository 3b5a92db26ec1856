// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (a flat map: tilt and bearing are not kept).
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
    }
}
