// Stand-in for Google Play Services' com.google.android.gms.common.ConnectionResult (not served by any registry here):
// the status codes the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
