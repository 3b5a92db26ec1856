// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                // Tilt and bearing are reset to 0 here, where the real zoomTo keeps the current
                // ones.
                return new CameraPosition(current.target, zoom, 0, 0);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current) {
                double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
                double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
                double zoomX = Math.log((width - 2.0 * padding) / Projection.worldSize(0) / (east - west)) / Math.log(2);
                double zoomY = Math.log((height - 2.0 * padding) / Projection.worldSize(0) / (south - north)) / Math.log(2);
                float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
                LatLng centre = new LatLng(Projection.latitude((north + south) / 2),
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(centre, zoom, 0, 0);
            }
        };
    }
}
