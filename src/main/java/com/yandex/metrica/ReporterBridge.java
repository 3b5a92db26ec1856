package com.yandex.metrica;

import android.content.Context;

/**
 * What DeviceEnvironment reads of a reporter: its context, its API key (given as the package
 * name its preferences are kept under) and its configuration.
 */
class ReporterBridge {

    private final Context context;
    private final String apiKey;
    private final CounterConfiguration configuration;

    ReporterBridge(Context context, String apiKey, CounterConfiguration configuration) {
        this.context = context;
        this.apiKey = apiKey;
        this.configuration = configuration;
    }

    Context getContext() {
        return context;
    }

    /**
     * Returns the API key, not the context's package name, so each key gets its own preferences.
     */
    String getPackageName() {
        return apiKey;
    }

    CounterConfiguration getConfiguration() {
        return configuration;
    }
}
