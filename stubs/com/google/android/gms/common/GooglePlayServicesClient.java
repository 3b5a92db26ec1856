// Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesClient (its connection callbacks).
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }
}
