package com.yandex.metrica;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of MetricaService, in the shape the aidl tool gives; it has no calls yet.
 */
public interface IMetricaService extends IInterface {

    abstract class Stub extends Binder implements IMetricaService {

        /**
         * queryLocalInterface matches on this descriptor, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.yandex.metrica.IMetricaService";

        public Stub() {
            // Registers this object so that asInterface in the same process returns it without a
            // proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a proxy; null for null.
         */
        public static IMetricaService asInterface(IBinder binder) {
            if (null == binder) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMetricaService) {
                return (IMetricaService) local;
            }
            // The proxy only wraps the remote binder; there are no calls to forward yet.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IMetricaService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
