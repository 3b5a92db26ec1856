package com.yandex.metrica;

import android.os.Build;

import java.io.Closeable;
import java.util.Locale;

final class CloseUtils {

    private CloseUtils() {
    }

    /**
     * Closes quietly; null is allowed.
     */
    static void close(Closeable closeable) {
        if (null != closeable) {
            try {
                // Any failure on close is swallowed, not only IOException.
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Observers give null for a state that is gone.
     */
    static boolean isActive(Object object) {
        return null != object;
    }

    /**
     * "name/version (manufacturer model; Android release)", version being the library's.
     */
    static String buildUserAgent(String name) {
        // Locale.US keeps the formatting independent of the device's locale.
        return String.format(Locale.US, "%s/%s (%s %s; Android %s)", name, VersionRegistry.defaultVersion.version,
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
    }
}
