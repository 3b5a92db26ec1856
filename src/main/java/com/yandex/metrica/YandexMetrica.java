package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

import com.yandex.metrica.Event.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Public entry point of the analytics package: the app initializes it with its API key and hands it
 * activity lifecycle calls and named events.
 */
public final class YandexMetrica {

    /**
     * Version of the library's content provider database (MetricaContentProvider uses it as the
     * SQLite version, so raising it upgrades the provider's tables).
     */
    private static final int LIBRARY_API_LEVEL = 1;

    /**
     * One reporter per API key; the last key initialized gets the app's calls.
     */
    private static final Map<String, Reporter> reporters = new HashMap<String, Reporter>();
    /**
     * Null until the first initialize with a non-empty key; calls made before then are dropped.
     */
    private static Reporter reporter;

    private YandexMetrica() {
    }

    /**
     * Without a key there is no one to report to, and later calls are ignored.
     */
    public static synchronized void initialize(final Context context, final String apiKey) {
        if (EmptyStringChecker.isEmpty(apiKey)) {
            return;
        }
        // Initializing a known key reuses its reporter, makes it current again and still reports a
        // new INIT event.
        reporter = reporters.get(apiKey);
        if (null == reporter) {
            reporter = new Reporter(context.getApplicationContext(), apiKey);
            reporters.put(apiKey, reporter);
        }
        reporter.reportEvent(new Event(EventType.EVENT_TYPE_INIT.getName(), "", EventType.EVENT_TYPE_INIT));
    }

    public static synchronized void onResumeActivity(final Activity activity) {
        // The count changes even with no reporter, so isActive stays right once one exists.
        StateChecker.onResume();
        if (null != reporter) {
            reporter.onResumeActivity();
        }
    }

    public static synchronized void onPauseActivity(final Activity activity) {
        StateChecker.onPause();
        if (null != reporter) {
            reporter.onPauseActivity();
        }
    }

    public static synchronized void reportEvent(final String eventName) {
        if (null != reporter) {
            reporter.reportEvent(new Event(eventName, "", EventType.EVENT_TYPE_REGULAR));
        }
    }

    public static int getLibraryApiLevel() {
        return LIBRARY_API_LEVEL;
    }
}
