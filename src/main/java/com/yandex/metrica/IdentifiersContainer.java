/*
 * Keeps device id and uuid in an IdentifiersStorage and hands identifier maps to registered
 * callbacks once the storage holds them. While anything is missing, it asks the StartupLoader for
 * startup data. Registration and storage updates happen under one lock. notifyCallbacks takes
 * snapshots under that lock and calls the callbacks after releasing it. Each callback is notified
 * once and then dropped, and callbacks are held weakly, so one with no other reference may be
 * collected before it is called.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class IdentifiersContainer implements IdentifiersProvider {

    private final IdentifiersStorage storage = new IdentifiersStorage();

    private final Object lock = new Object();
    private final Context appContext;
    private final StartupLoader startup;

    private final Map<IIdentifierCallback, Object> identifierCallbacks = new WeakHashMap<IIdentifierCallback, Object>();
    private final Map<IIdentifierCallback, Object> fullCallbacks = new WeakHashMap<IIdentifierCallback, Object>();

    IdentifiersContainer(StartupLoader startup, Context appContext) {
        this.startup = startup;
        // Keeps the application context, so the container holds no shorter-lived context.
        this.appContext = appContext.getApplicationContext();
        this.storage.init(this.appContext);
    }

    @Override
    public String getDeviceId() {
        return storage.deviceId;
    }

    @Override
    public String getUuid() {
        return storage.uuid;
    }

    void requestIdentifiers(IIdentifierCallback callback) {
        synchronized (lock) {
            // Re-reads storage only when it is incomplete, then asks for startup data only if it
            // is still incomplete after the re-read.
            if (!storage.has(IdentifiersStorage.Scope.ALL)) {
                storage.init(appContext);
            }

            fullCallbacks.put(callback, null);

            if (!storage.has(IdentifiersStorage.Scope.ALL)) {
                startup.loadStartup();
            }
        }
        // Called outside the lock. If the storage is already complete, the callback just
        // registered is answered at once.
        notifyCallbacks();
    }

    void updateFromBundle(Bundle bundle) {
        synchronized (lock) {
            storage.update(appContext, bundle);
        }
        notifyCallbacks();
    }

    void requestStartup() {
        // Unlike requestIdentifiers, this checks without taking the lock and registers nothing.
        if (!storage.has(IdentifiersStorage.Scope.ALL)) {
            startup.loadStartup();
        }
    }

    void notifyCallbacks() {
        Map<IIdentifierCallback, Object> identifierCallbacksMap = new WeakHashMap<IIdentifierCallback, Object>();
        Map<String, String> identifiersSnapshot = new HashMap<String, String>();

        Map<IIdentifierCallback, Object> fullCallbacksMap = new WeakHashMap<IIdentifierCallback, Object>();
        Map<String, String> allSnapshot = new HashMap<String, String>();
        // Callbacks are moved out only for a complete scope; those waiting on an incomplete scope
        // stay registered for a later call.
        synchronized (lock) {
            if (storage.has(IdentifiersStorage.Scope.IDENTIFIERS)) {
                identifierCallbacksMap.putAll(identifierCallbacks);
                identifierCallbacks.clear();
                storage.fillIdentifiers(identifiersSnapshot);
            }
            if (storage.has(IdentifiersStorage.Scope.ALL)) {
                fullCallbacksMap.putAll(fullCallbacks);
                fullCallbacks.clear();
                storage.fillAll(allSnapshot);
            }
        }

        for (IIdentifierCallback callback : identifierCallbacksMap.keySet()) {
            callback.onReceive(new HashMap<String, String>(identifiersSnapshot));
        }

        for (IIdentifierCallback callback : fullCallbacksMap.keySet()) {
            callback.onReceive(new HashMap<String, String>(allSnapshot));
        }
        // Each callback gets its own copy, so clearing the snapshot maps after the calls leaves
        // what a callback keeps intact.
        identifierCallbacksMap.clear();
        identifiersSnapshot.clear();

        fullCallbacksMap.clear();
        allSnapshot.clear();
    }

}
