package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service MetricaServiceConnector binds (found through ServiceIntents' action).
 */
public class MetricaService extends Service {

    /**
     * One binder for every client; onBind returns the same object each time.
     */
    private final IMetricaService.Stub binder = new IMetricaService.Stub() {
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
