/*
 * IdentifiersStorage keeps the identifiers the app's callbacks receive. init loads the four
 * strings from the client startup preferences, with empty strings for missing keys, and update
 * merges a startup result bundle into them and writes all four back. has tells whether the
 * identifiers or all values are known, and the fill methods copy them into a caller's map under
 * the same keys the preferences and bundle use. The fields stay null until init or update sets
 * them, so one of those should run before has or the fill methods.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

/**
 * The identifiers handed to the app's callbacks, kept under the client startup keys ("UUID",
 * "DEVICEID", "AD_URL_GET", "AD_URL_REPORT") in "&lt;package&gt;_clientstartuppreferences"; a
 * startup result bundle carries the same keys.
 */
class IdentifiersStorage {

    /**
     * How much has() requires: IDENTIFIERS needs only the device id and uuid, while ALL also needs
     * both ad URLs.
     */
    enum Scope {
        /**
         * Device id and uuid.
         */
        IDENTIFIERS,
        /**
         * The identifiers and both ad URLs.
         */
        ALL
    }

    /**
     * Package-visible fields that the methods below read and write directly.
     */
    String deviceId;
    String uuid;
    String adUrlGet;
    String adUrlReport;

    void init(Context context) {
        SharedPreferences preferences = getPreferences(context);
        uuid = preferences.getString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_UUID.getKey(), "");
        deviceId = preferences.getString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKey(), "");
        adUrlGet = preferences.getString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKey(), "");
        adUrlReport = preferences.getString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKey(), "");
    }

    boolean has(Scope scope) {
        // Both ids must be non-empty for either scope, so a known uuid with an empty device id
        // fails even for IDENTIFIERS.
        boolean identifiers = !EmptyStringChecker.isEmpty(deviceId) && !EmptyStringChecker.isEmpty(uuid);
        if (Scope.IDENTIFIERS == scope) {
            return identifiers;
        }
        // ALL reaches this line only after the ids check and also demands both ad URLs.
        return identifiers && !EmptyStringChecker.isEmpty(adUrlGet) && !EmptyStringChecker.isEmpty(adUrlReport);
    }

    /**
     * Values the bundle has replace the stored ones; the rest are kept.
     */
    void update(Context context, Bundle bundle) {
        // Each field takes the bundle's value only when it is non-empty. For example, a bundle
        // holding just UUID "u2" replaces uuid, and deviceId and both URLs keep their current
        // values.
        uuid = valueOf(bundle, PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_UUID, uuid);
        deviceId = valueOf(bundle, PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID, deviceId);
        adUrlGet = valueOf(bundle, PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET, adUrlGet);
        adUrlReport = valueOf(bundle, PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT, adUrlReport);
        // All four values are written, including unchanged ones; commit writes synchronously, so
        // the preferences hold the merged values once update returns.
        getPreferences(context).edit()
                .putString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_UUID.getKey(), uuid)
                .putString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKey(), deviceId)
                .putString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKey(), adUrlGet)
                .putString(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKey(), adUrlReport)
                .commit();
    }

    void fillIdentifiers(Map<String, String> map) {
        map.put(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_UUID.getKey(), uuid);
        map.put(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_DEVICE_ID.getKey(), deviceId);
    }

    /**
     * Fills the same two identifier keys as fillIdentifiers and then adds both ad URL keys.
     */
    void fillAll(Map<String, String> map) {
        fillIdentifiers(map);
        map.put(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_GET.getKey(), adUrlGet);
        map.put(PreferenceStorage.ClientStartupKey.KEY_CLIENT_STARTUP_AD_URL_REPORT.getKey(), adUrlReport);
    }

    private static String valueOf(Bundle bundle, PreferenceStorage.ClientStartupKey key, String current) {
        // A null bundle or a missing or empty key yields the current value, so update never clears
        // a field.
        String value = null == bundle ? null : bundle.getString(key.getKey());
        return EmptyStringChecker.isEmpty(value) ? current : value;
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceStorage.getPreferences(context, "_clientstartuppreferences");
    }
}
