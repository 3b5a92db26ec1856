package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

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

    private YandexMetrica() {
    }

    public static void initialize(final Context context, final String apiKey) {
    }

    public static void onResumeActivity(final Activity activity) {
    }

    public static void onPauseActivity(final Activity activity) {
    }

    public static void reportEvent(final String eventName) {
    }

    public static int getLibraryApiLevel() {
        return LIBRARY_API_LEVEL;
    }
}
