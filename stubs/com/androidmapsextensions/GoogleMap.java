// Stand-in for Android Maps Extensions' com.androidmapsextensions.GoogleMap (a map renderer, not to be had here).
// It draws no map: its view is a plain area. It keeps the markers and the camera; a drag on the view pans the camera,
// a tap takes the marker (or, with clustering, the cluster of markers) under it, and the map calls the app's
// camera-change, marker-click and info-window listeners as the real map does.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private ClusteringSettings clustering = new ClusteringSettings();
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            private float downX, downY, lastX, lastY;
            private boolean dragging;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                float x = event.getX(), y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = lastX = x;
                        downY = lastY = y;
                        dragging = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dragging |= Math.hypot(x - downX, y - downY) > touchSlop;
                        if (dragging) {
                            // The point under the finger stays under it.
                            Point centre = new Point((int) (getWidth() / 2 + lastX - x), (int) (getHeight() / 2 + lastY - y));
                            // A pan in this stub sets tilt and bearing to 0; the real map keeps
                            // them.
                            camera = new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom, 0, 0);
                            lastX = x;
                            lastY = y;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (dragging) cameraChanged();
                        else tap(x, y);
                        break;
                }
                return true;
            }
        };
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once; as at the end of a real animation, the camera-change listener hears of it later, then the callback. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        camera = update.apply(camera);
        view.post(new Runnable() {
            @Override
            public void run() {
                cameraChanged();
                if (callback != null) callback.onFinish();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.title, options.snippet, null);
        markers.add(marker);
        return marker;
    }

    /** The markers added, not clusters. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public void setClustering(ClusteringSettings clustering) {
        this.clustering = clustering;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The my-location layer is drawn by the renderer; there is none here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    private void cameraChanged() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /**
     * The markers within half the cluster size of the tap (with clustering, enough of them are one cluster), else the
     * nearest within touch reach. A click the listener does not consume shows the info window and centres the camera.
     */
    private void tap(float x, float y) {
        Projection projection = getProjection();
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        if (clustering.enabled) reach = Math.max(reach, (float) clustering.clusterSize / 2);
        List<Marker> near = new ArrayList<>();
        Marker nearest = null;
        double nearestDistance = reach;
        for (Marker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= reach) near.add(m);
            if (distance <= nearestDistance) {
                nearest = m;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            hideInfoWindow();
            return;
        }
        Marker clicked = nearest;
        if (clustering.enabled && near.size() >= Math.max(2, clustering.minMarkersCount)) {
            double lat = 0, lng = 0;
            for (Marker m : near) {
                lat += m.getPosition().latitude / near.size();
                lng += m.getPosition().longitude / near.size();
            }
            clicked = new Marker(this, new LatLng(lat, lng), null, null, near);
        }
        if (markerClickListener == null || !markerClickListener.onMarkerClick(clicked)) {
            clicked.showInfoWindow();
            animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(clicked.getPosition(), camera.zoom, 0, 0)));
        }
    }

    boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    /** Built by the adapter (else title and snippet), above the centre, where a clicked marker is brought. */
    void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.snippet == null ? marker.title : marker.title + "\n" + marker.snippet);
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int padding = (int) (8 * view.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);
            // Adapters may hand back the same view each time.
            if (contents.getParent() != null) ((ViewGroup) contents.getParent()).removeView(contents);
            frame.addView(contents);
            window = frame;
        } else if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = view.getHeight() / 2;
        // Unlike the real map, which draws the info window as an image, this stub adds the live
        // view: later changes to it show, and clickable children take their own taps.
        view.addView(window, params);
        infoWindow = window;
        infoWindowMarker = marker;
    }

    private void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }
}
