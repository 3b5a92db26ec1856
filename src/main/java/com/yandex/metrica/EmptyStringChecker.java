package com.yandex.metrica;

final class EmptyStringChecker {

    private EmptyStringChecker() {
    }

    /**
     * Null becomes an empty string; anything else is returned as is.
     */
    static String normalize(String value) {
        return null == value ? "" : value;
    }

    static boolean isEmpty(String value) {
        return null == value || value.length() == 0;
    }

    /**
     * Returns true when no arguments are given at all, since none of them is non-empty.
     */
    static boolean isAllEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return false;
            }
        }
        return true;
    }
}
