package com.yandex.metrica;

/**
 * String check used by the content provider.
 */
final class bf {

    private bf() {
    }

    /**
     * True for a null or empty string.
     */
    static boolean a(final String value) {
        return EmptyStringChecker.isEmpty(value);
    }
}
