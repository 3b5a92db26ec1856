// Stand-in for Google Maps' com.google.android.gms.maps.Projection: maps between the screen of a map view of the
// given size and the Web Mercator world (256 px at zoom 0) seen by the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    public Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    /**
     * Flat projection that ignores tilt and bearing, which the real one accounts for.
     */
    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(camera.zoom);
        return new Point((int) Math.round((x(location.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(location.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = worldSize(camera.zoom);
        double x = x(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = y(camera.target.latitude) + (point.y - height / 2.0) / scale;
        return new LatLng(latitude(y), x * 360 - 180);
    }

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Mercator x of a longitude, 0..1 over the world. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Mercator y of a latitude, 0 (north) .. 1 (south). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
