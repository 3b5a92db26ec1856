/*
 * Finds a recent device location through the platform LocationManager. actualizeLocation first
 * looks for a last-known fix from every provider that is under five minutes old and keeps the most
 * accurate one. If there is none, it registers one listener instance per provider, kept in the
 * static list. The first fix any of them receives removes all listeners, is stored and is
 * announced with a LOCATION_UPDATED broadcast, so callers then read it through getActualLocation.
 * The listener list and the stored location are static, so every instance shares them.
 */
package com.welrovex.terminal.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Устаревший способ получения обновлённой локации.
 * Реализует простой [stupid :)] интерфейс с
 * использованием стандартных служб платформы
 */
@Deprecated
public class StupidLocationClient implements EMLSLocationClient, LocationListener {
    // Зарегистрированные слушатели локации
    private static List<StupidLocationClient> instances = new LinkedList<StupidLocationClient>();
    // Время старости координаты (5 минуток)
    private final static long MAX_LOCATION_TIME = 300000L;
    // Последняя доступная локация
    private static Location actualLocation;

    public StupidLocationClient() {
    }

    @Override
    public Location getActualLocation() {
        // The stored fix is returned only while its time is within MAX_LOCATION_TIME of now. For
        // example, with now = 1,000,000 ms and a fix at 650,000 ms, the cutoff is 700,000, so null
        // is returned.
        return actualLocation != null && actualLocation.getTime() >= System.currentTimeMillis() - MAX_LOCATION_TIME ? actualLocation : null;
    }

    @Override
    public void actualizeLocation() {
        LocationManager manager = (LocationManager) EMLSApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            // Fixes must be newer than this cutoff to count as recent.
            long minLastUpdate = System.currentTimeMillis() - MAX_LOCATION_TIME;
            List<String> providers = manager.getAllProviders();
            float bestAccuracy = 0;
            long bestTime = 0;
            Location bestResult = null;
            // Ищем локацию, полученную не раньше пяти минут назад
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    float nextAccuracy = location.getAccuracy();
                    long nextTime = location.getTime();

                    // The first recent fix is always taken, because bestTime is still 0 and so
                    // below the cutoff. After that, a recent fix replaces it only if its accuracy
                    // radius is smaller, so the tightest recent fix wins.
                    if (nextTime > minLastUpdate && (bestTime <= minLastUpdate || nextAccuracy < bestAccuracy)) {
                        bestResult = location;
                        bestAccuracy = nextAccuracy;
                        bestTime = nextTime;
                    } else if (nextTime < minLastUpdate && bestAccuracy == Float.MAX_VALUE) {
                        if (nextTime > bestTime) {
                            bestResult = location;
                            bestTime = nextTime;
                        }
                    }
                }
            }

            // Если в базе есть подходящая локация
            if (bestResult != null) {
                actualLocation = bestResult;
                String timeString = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss").format(new Date(bestResult.getTime()));
                Easy.logD("Есть недавняя локация.", "Последнее обновление:", timeString);
            }
            // Иначе зарегистрируем слушателей
            else {
               Easy.logD("Нет недавних локаций");

               // Listeners are registered only when the static list is empty, so repeated calls
               // while waiting do not stack duplicate registrations. Each listener asks for
               // updates with zero minimum time and distance.
               if(instances.isEmpty()) {
                   try {
                       for (String provider : providers) {
                           StupidLocationClient listener = new StupidLocationClient();
                           manager.requestLocationUpdates(provider, 0, 0, listener);
                           instances.add(listener);
                       }
                       Easy.logD("Количество слушателей геолокаций:", instances.size());
                       Easy.logD("Зарегистрированы слушатели");
                   } catch (Exception e) {
                       // Any exception, such as a missing location permission, is only logged.
                       // Listeners registered before it stay in the list, so unregister can still
                       // remove them.
                       Easy.logE(e);
                   }
               }
            }
        }
     }

    @Override
    public void unregister() {
        if (!instances.isEmpty()) {
            Easy.logD("Unregister location listener");
            LocationManager manager = (LocationManager) EMLSApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (StupidLocationClient instance : instances) {
                    manager.removeUpdates(instance);
                }
            }
            // The list is cleared even when the manager is null, which lets a later
            // actualizeLocation register again.
            instances.clear();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix from any provider stops all providers' listeners, not just this one,
        // before it is stored in the shared static field.
        unregister();
        actualLocation = location;
        // Оповещаем приложение об обновлении локации
        EMLSApp.broadcast(BroadcastConstants.LOCATION_UPDATED);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Easy.logD("onStatusChanged()");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Easy.logD("onProviderEnabled()");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Easy.logD("onProviderDisabled()");
    }
}
