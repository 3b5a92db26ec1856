// Stand-in for Google Play Services' com.google.android.gms.location.LocationClient (the fused location client):
// hands on to Android's LocationManager, so the fixes of the device (or of a test's simulated provider) reach the app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private final LocationManager manager;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connected;

    /**
     * The failedListener is dropped, so no failure is ever reported; the real client calls
     * onConnectionFailed on it when it cannot connect.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GoogleApiClient.OnConnectionFailedListener failedListener) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    /** Connects and reports onConnected on the main thread, as the real client does. */
    public void connect() {
        if (connected) return;
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connected) callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0]))
            removeLocationUpdates(listener);
        connected = false;
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) return;
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, platformListener);
        // Zero minimum time and distance: updates come as often as the provider gives them, where
        // the real client paces them by the request's interval.
        manager.requestLocationUpdates(provider, 0, 0, platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platformListener = listeners.remove(listener);
        if (platformListener != null) manager.removeUpdates(platformListener);
    }
}
