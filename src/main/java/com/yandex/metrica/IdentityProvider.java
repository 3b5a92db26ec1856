package com.yandex.metrica;

import android.content.Context;

import org.json.JSONObject;

/**
 * Reads the identity an IDENTITY or AD_IDENTITY event carries in its value.
 */
class IdentityProvider {

    private final String value;

    IdentityProvider(String value) {
        this.value = value;
    }

    /**
     * The value as a JSON object, or the value itself (empty for null) when it is not JSON.
     */
    Object getIdentity(Context context) {
        // Only JSON object text gives a JSONObject; an array, plain text or null falls through to
        // the string.
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return EmptyStringChecker.normalize(value);
        }
    }
}
