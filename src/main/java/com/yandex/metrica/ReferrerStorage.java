/*
 * A process-wide singleton that caches one referrer string in memory, backed by the
 * "_referrerpreferences" preferences under PREF_KEY_REFERRER. Every method is synchronized on the
 * instance, so cache updates and preference writes don't interleave. The cache starts null, so
 * hasReferrer and getReferrer only see a stored value after loadReferrer or saveReferrer has run.
 */
package com.yandex.metrica;

import android.content.Context;

class ReferrerStorage {
    private String cachedReferrer;

    static class InstanceHolder {
        /**
         * Created the first time InstanceHolder is used.
         */
        public static ReferrerStorage INSTANCE = new ReferrerStorage();

        InstanceHolder() {
        }
    }

    private ReferrerStorage() {
        this.cachedReferrer = null;
    }

    synchronized void loadReferrer(Context context) {
        // Reads preferences only while the cache is empty, so a value already saved in this
        // process is kept.
        if (EmptyStringChecker.isEmpty(this.cachedReferrer)) {
            this.cachedReferrer = PreferenceStorage.getPreferences(context, "_referrerpreferences").getString("PREF_KEY_REFERRER", null);
        }
    }

    synchronized boolean hasReferrer() {
        boolean hasReferrer;
        if (EmptyStringChecker.isEmpty(this.cachedReferrer)) {
            hasReferrer = false;
        } else {
            hasReferrer = true;
        }
        return hasReferrer;
    }

    synchronized String getReferrer() {
        return this.cachedReferrer;
    }

    synchronized void clearReferrer(Context context) {
        this.cachedReferrer = null;
        // commit() writes to storage synchronously before the method returns.
        PreferenceStorage.getPreferences(context, "_referrerpreferences").edit().remove("PREF_KEY_REFERRER").commit();
    }

    synchronized void saveReferrer(Context context, String referrer) {
        this.cachedReferrer = referrer;
        PreferenceStorage.getPreferences(context, "_referrerpreferences").edit().putString("PREF_KEY_REFERRER", referrer).commit();
    }
}
