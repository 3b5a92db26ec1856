package com.yandex.metrica;

import java.util.Map;

/**
 * Receives the identifiers once startup has given them.
 */
public interface IIdentifierCallback {
    /**
     * Keys are the client startup keys, e.g. "UUID" and "DEVICEID".
     */
    void onReceive(Map<String, String> identifiers);
}
