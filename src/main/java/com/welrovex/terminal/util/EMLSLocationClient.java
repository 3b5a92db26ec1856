/*
 * Declares three methods for a location client: actualizeLocation, unregister, and
 * getActualLocation, which returns an Android Location.
 */
package com.welrovex.terminal.util;

import android.location.Location;

public interface EMLSLocationClient {

    public void actualizeLocation();
    public void unregister();
    public Location getActualLocation();

}
