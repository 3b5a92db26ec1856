// Stand-in for Google Play Services' com.google.android.gms.location.LocationRequest: the priority picks the
// provider LocationClient asks Android's LocationManager for.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;

    public LocationRequest setPriority(int priority) {
        // Unknown priorities are accepted, unlike the library.
        this.priority = priority;
        return this;
    }
}
