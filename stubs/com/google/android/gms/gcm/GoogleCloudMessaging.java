// Stand-in for Google Play Services' com.google.android.gms.gcm.GoogleCloudMessaging (no push service here):
// register gives this install a registration id, kept until unregister.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
        // Made locally, unlike GCM, which asks Google's servers.
        if (registrationId == null) registrationId = "stub-" + UUID.randomUUID();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
