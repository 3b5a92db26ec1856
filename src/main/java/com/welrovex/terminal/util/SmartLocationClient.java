/*
 * Supplies a recent device location through the Google Play services LocationClient and announces
 * it with an app-wide LOCATION_UPDATED broadcast. actualizeLocation reuses a cached fix; failing
 * that it connects the client and takes the last known location, and failing that it subscribes to
 * high-accuracy updates until one arrives. Each found location passes through notifyLocationFound,
 * which unsubscribes, disconnects, caches the location and broadcasts, so callers read it
 * afterwards with getActualLocation.
 */
package com.welrovex.terminal.util;

import android.location.Location;
import android.os.Bundle;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartLocationClient implements EMLSLocationClient {
    /**
     * Freshness window in milliseconds, taken from the registry key location_actual in seconds;
     * the default 120 gives 120000. It is read once, when the object is created.
     */
    private final long MAX_LOCATION_TIME = Registry.optI("location_actual", 120) * 1000;

    private Location actualLocation;
    private LocationClient client;
    private LocationListener listener;

    @Override
    public Location getActualLocation() {
        // A cached fix counts only if its timestamp falls within the window; with 120000 ms, a fix
        // taken 2.5 minutes ago gives null.
        if (actualLocation != null &&
            (actualLocation.getTime() >= System.currentTimeMillis() - MAX_LOCATION_TIME))
        {
            return actualLocation;
        }
        return null;
    }

    @Override
    public void actualizeLocation() {
        // Попытаться взять уже полученную недавнюю локацию
        Easy.logD("Обновить местоположение");
        Location location = getActualLocation();
        if (location != null) {
            Easy.logD("Местоположение и так есть");
            notifyLocationFound(location);
        } else {
            // The client and its callbacks are created once and kept after disconnect, so later
            // calls reconnect the same instance.
            if (client == null) {
                Easy.logD("New location client instantiate");
                client = new LocationClient(EMLSApp.getAppContext(), new GooglePlayServicesClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle data) {
                        Easy.logD("Connected");

                        // The last known location is accepted only within the same freshness
                        // window.
                        Location loc = client.getLastLocation();
                        if (loc != null) {
                            Easy.logD("Location found");
                            long minLastUpdate = System.currentTimeMillis() - MAX_LOCATION_TIME;
                            if (loc.getTime() >= minLastUpdate) {
                                String date = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss").format(new Date(loc.getTime()));
                                Easy.logD("Есть недавняя локация.", "Последнее обновление:", date);
                                notifyLocationFound(loc);
                                return;
                            }
                        }

                        Easy.logD("Нет недавних локаций");
                        // Нет недавних локаций
                        if (listener == null) {
                            Easy.logD("new Location listener");
                            listener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location loc) {
                                    Easy.logD("Location listener: location changed");
                                    notifyLocationFound(loc);
                                }
                            };
                            LocationRequest request = new LocationRequest();
                            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            client.requestLocationUpdates(request, listener);
                        }
                    }

                    @Override
                    public void onDisconnected() {
                        Easy.logD("Disconnected");
                    }
                }, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Easy.logD("Connection failed");
                    }
                });
            }
            client.connect();
            Easy.logD("Location client connected");
        }
    }

    @Override
    public void unregister() {
        // removeLocationUpdates can throw IllegalStateException when the client is not connected;
        // the error is logged and the listener is still dropped.
        if (client != null) {
            if (listener != null) {
                try {
                    client.removeLocationUpdates(listener);
                } catch (IllegalStateException e) {
                    Easy.logE("Client already not connected");
                }
                Easy.logD("Location listener removed");
                listener = null;
            }
            client.disconnect();
            Easy.logD("Location client disconnected");
        }
    }

    private void notifyLocationFound(Location loc) {
        // Unregistering first stops further updates before the location is cached and broadcast.
        unregister();
        actualLocation = loc;
        // Оповестить о найденной локации
        EMLSApp.broadcast(BroadcastConstants.LOCATION_UPDATED);
    }
}
