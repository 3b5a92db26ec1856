// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent (an analytics service not to be had here):
// accepts the calls and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }
}
