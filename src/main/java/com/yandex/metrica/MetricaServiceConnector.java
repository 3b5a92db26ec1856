package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

class MetricaServiceConnector {

    static final long CONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    private final Context context;

    private IMetricaService service = null;

    private final Handler handler;
    private ConnectionListener listener = null;

    private boolean bound = false;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // bound is already set when the bind was requested; the connection confirms it.
            bound = true;
            MetricaServiceConnector.this.service = IMetricaService.Stub.asInterface(service);
            if (null != MetricaServiceConnector.this.listener) {
                MetricaServiceConnector.this.listener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The binding stays held until unbind, and the system reconnects when the service
            // restarts.
            service = null;
            if (null != listener) {
                listener.onDisconnected();
            }
        }
    };

    public MetricaServiceConnector(final Context context) {
        this.context = context.getApplicationContext();
        // The handler takes the looper of the constructing thread, so this must be built on a
        // thread with a looper.
        handler = new Handler();
    }

    public synchronized void bind() {
        if (!bound) {
            final Intent serviceIntent = ServiceIntents.getServiceIntent(context);
            try {
                bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) {
            }
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    public void scheduleTimeout() {
        // Removing first keeps a single pending timeout; each call restarts the 10-second window.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, CONNECT_TIMEOUT);
    }

    void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Reports whether a service proxy is held, not the bound flag; the two differ while a bind is
     * pending or the service is disconnected, and after unbind.
     */
    public boolean isBound() {
        return null != service;
    }

    public IMetricaService getService() {
        return service;
    }

    synchronized void onTimeout() {
        // unbind runs while a bind is held, also one requested but not yet connected.
        if (context != null && connection != null && bound) {
            try {
                unbind();
            } catch (Exception ignored) {
            }
        }
        // Cleared unconditionally so later calls see no service after a timeout.
        service = null;
        if (null != listener) {
            listener.onTimeout();
        }
    }

    public void setListener(final ConnectionListener listener) {
        this.listener = listener;
    }

    interface ConnectionListener {
        void onConnected();

        void onDisconnected();

        void onTimeout();
    }
}
