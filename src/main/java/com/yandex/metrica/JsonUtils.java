package com.yandex.metrica;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A JSON object that reads a null or empty string as an empty object, so a column that was
     * never filled parses; the getters still throw for a missing key.
     */
    static class SafeJsonObject extends JSONObject {
        SafeJsonObject(String json) throws JSONException {
            // Only null or empty is replaced, so "[]" or any other text that is not an object
            // still throws JSONException.
            super(EmptyStringChecker.isEmpty(json) ? "{}" : json);
        }
    }
}
