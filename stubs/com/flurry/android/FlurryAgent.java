// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent (an analytics service not to be had here):
// accepts the calls and sends nothing; it keeps what it was told, in order, so a run can be read back.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlurryAgent {
    /** "init <key>", "start <key>", "end", "event <id>", in the order the calls came. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String apiKey) {
        calls.add("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        calls.add("start " + apiKey);
    }

    public static void onEndSession(Context context) {
        calls.add("end");
    }

    public static void logEvent(String eventId) {
        calls.add("event " + eventId);
    }
}
