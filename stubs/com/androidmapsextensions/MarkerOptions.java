// Stand-in for Android Maps Extensions' com.androidmapsextensions.MarkerOptions.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class MarkerOptions {
    LatLng position;
    String title, snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
