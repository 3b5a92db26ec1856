// Stand-in for Google Play Services' com.google.android.gms.common.api.GoogleApiClient (its connection-failed listener).
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface GoogleApiClient {
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
