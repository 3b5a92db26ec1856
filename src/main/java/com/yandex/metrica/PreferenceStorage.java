/*
 * Opens the app's private SharedPreferences files and defines the key names stored in them. Each
 * file name is the package name followed by a suffix. Most keys are a fixed prefix followed by an
 * api key string, so values for different api keys sit side by side in one file.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceStorage {

    static SharedPreferences getPreferences(Context context, String mode) {
        // Package "com.app" with suffix "_startupserviceinfopreferences" opens the file
        // "com.app_startupserviceinfopreferences".
        return context.getSharedPreferences(context.getPackageName() + mode, Context.MODE_PRIVATE);
    }

    /**
     * Internally this method puts the same key one time again with different data type, to migrate int to long
     */
    static void migrateIntToLong(SharedPreferences preferences, String key, int defaultValue) {
        if (null == preferences) {
            return;
        }

        // An absent key is left absent rather than written as a long default.
        if (!preferences.contains(key)) {
            return;
        }

        // getInt throws ClassCastException when the key already holds a long or another type, so a
        // second call on a migrated key changes nothing. A stored int 5 is removed and written
        // back as long 5 in one commit.
        try {
            long value = preferences.getInt(key, defaultValue);
            preferences.edit().remove(key).putLong(key, value).commit();
        } catch (ClassCastException ignored) {
        }
    }

    enum ClientStartupKey {
        KEY_CLIENT_STARTUP_UUID("UUID"),
        KEY_CLIENT_STARTUP_DEVICE_ID("DEVICEID"),
        KEY_CLIENT_STARTUP_AD_URL_GET("AD_URL_GET"),
        KEY_CLIENT_STARTUP_AD_URL_REPORT("AD_URL_REPORT");

        private final String key;

        private ClientStartupKey(String key) {
            this.key = key;
        }

        /**
         * These keys are used as they are, without an api key appended.
         */
        public String getKey() {
            return key;
        }
    }

    enum PreferenceKeys {
        UNDEFINED("UNDEFINED_"),
        KEY_SESSION_SLEEP_START("SESSION_SLEEP_START_"),
        KEY_SESSION_ID("SESSION_ID_"),
        KEY_SESSION_COUNTER("SESSION_COUNTER_ID_"),
        KEY_SESSION_INIT_TIME("SESSION_INIT_TIME_"),
        KEY_SESSION_ALIVE_TIME("SESSION_ALIVE_TIME_"),
        KEY_SESSION_BACKGROUND_COUNTER("SESSION_BACKGROUND_COUNTER_ID_");

        private final String prefix;

        private PreferenceKeys(String prefix) {
            this.prefix = prefix;
        }

        public String getKey(String protocolApiKey) {
            return prefix + protocolApiKey;
        }

        static SharedPreferences getPreferences(Context context) {
            return PreferenceStorage.getPreferences(context, "_boundentrypreferences");
        }
    }

    /**
     * Keys to store preferences and corresponding preference prefixes
     */
    enum StartupKey {
        UNDEFINED("UNDEFINED_"),
        KEY_STARTUP_OBTAIN_TIME("PREF_KEY_STARTUP_OBTAIN_TIME_"),
        KEY_STARTUP_UUID("PREF_KEY_UID_"),
        KEY_STARTUP_DEVICE_ID("PREF_KEY_DEVICE_ID_"),
        KEY_STARTUP_HOST_URL("PREF_KEY_HOST_URL_"),
        KEY_STARTUP_REPORT_URL("PREF_KEY_REPORT_URL_"),
        KEY_STARTUP_GET_AD_URL("PREF_KEY_GET_AD_URL"),
        KEY_STARTUP_REPORT_AD_URL("PREF_KEY_REPORT_AD_URL");

        private final String prefix;

        private StartupKey(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }

        /**
         * Builds the per-api-key name, for example "PREF_KEY_UID_" followed by the key; getPrefix
         * gives the bare prefix for a value that does not vary by api key.
         */
        public String getKey(String protocolApiKey) {
            return prefix + protocolApiKey;
        }

        static SharedPreferences getPreferences(Context context) {
            return PreferenceStorage.getPreferences(context, "_startupserviceinfopreferences");
        }
    }


}
