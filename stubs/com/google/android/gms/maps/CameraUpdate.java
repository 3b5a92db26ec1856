// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a move of the camera, applied by the map
// stand-in (com.androidmapsextensions.GoogleMap).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    public abstract CameraPosition apply(CameraPosition current);
}
