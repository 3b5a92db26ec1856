package com.yandex.metrica;

import android.content.Context;
import android.os.ResultReceiver;

/**
 * Settings of one API key. The startup host is read from the startup preferences
 * ("&lt;package&gt;_startupserviceinfopreferences", key "PREF_KEY_HOST_URL_&lt;apiKey&gt;"), the
 * same entry DeviceEnvironment reads and StartupLoader keeps; the app's version and build number
 * default to its package's.
 */
class CounterConfiguration {

    static final String DEFAULT_STARTUP_HOST_URL = "https://startup.example/";
    /**
     * Seconds without an alive event after which the next activity start opens a new session.
     */
    static final int DEFAULT_SESSION_TIMEOUT = 10;
    /**
     * Events are flushed whenever the stored session and background counters add up to a multiple
     * of this; never 0.
     */
    static final int DEFAULT_EVENTS_FLUSH_INTERVAL = 20;

    private final String startupHostUrl;
    private final String appVersion;
    private final String appBuildNumber;

    /**
     * apiKey only selects which stored host applies. Version and build number come from this app's
     * own package whatever the key.
     */
    CounterConfiguration(Context context, String apiKey) {
        // A host stored for this key wins; the default is used only when none is stored.
        startupHostUrl = PreferenceStorage.StartupKey.getPreferences(context).getString(
                PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey(apiKey), DEFAULT_STARTUP_HOST_URL);
        // Both values fall back to "" when the package info cannot be read.
        appVersion = EnvironmentUtils.getAppVersion(context, context.getPackageName());
        appBuildNumber = EnvironmentUtils.getBuildNumber(context, context.getPackageName());
    }

    /**
     * Unhandled exceptions are handled for every key; nothing here turns that off.
     */
    boolean handleUnhandledExceptions() {
        return true;
    }

    int getSessionTimeout() {
        return DEFAULT_SESSION_TIMEOUT;
    }

    int getEventsFlushInterval() {
        return DEFAULT_EVENTS_FLUSH_INTERVAL;
    }

    /**
     * No one waits for startup results of this configuration.
     */
    ResultReceiver getResultReceiver() {
        return null;
    }

    /**
     * Empty: the uuid comes from startup.
     */
    String getUuid() {
        return "";
    }

    String getAppVersion() {
        return appVersion;
    }

    String getAppBuildNumber() {
        return appBuildNumber;
    }

    String getStartupHostUrl() {
        return startupHostUrl;
    }
}
