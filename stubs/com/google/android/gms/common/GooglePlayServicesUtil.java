// Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesUtil: the stand-ins of
// stubs/com/google/android/gms are present, so it answers that the services are available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS, whatever the device; the real check can return other codes.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
