/*
 * Maps integer service version codes to protocol version strings in a static table built once when
 * the class is loaded. getVersion looks a code up and falls back to the shared default entry, so
 * callers always get a non-null VersionInfo.
 */
package com.yandex.metrica;

import android.util.SparseArray;

/**
 * Maps service version codes to protocol versions.
 */
final class VersionRegistry {

    static final VersionInfo defaultVersion;
    private static final SparseArray<VersionInfo> versionsByCode;

    static {
        EnvironmentUtils.getRandomId();
        defaultVersion = new VersionInfo("160");
        versionsByCode = new SparseArray<VersionInfo>();
        versionsByCode.put(1, new VersionInfo("100"));
        versionsByCode.put(2, new VersionInfo("110"));
        versionsByCode.put(3, new VersionInfo("111"));
        versionsByCode.put(4, new VersionInfo("120"));
        versionsByCode.put(5, new VersionInfo("121"));
        versionsByCode.put(6, new VersionInfo("122"));
        versionsByCode.put(7, new VersionInfo("123"));
        versionsByCode.put(8, new VersionInfo("124"));
        versionsByCode.put(9, new VersionInfo("126"));
        versionsByCode.put(10, new VersionInfo("127"));
        versionsByCode.put(11, new VersionInfo("140"));
        versionsByCode.put(12, new VersionInfo("141"));
        versionsByCode.put(13, new VersionInfo("142"));
        versionsByCode.put(14, new VersionInfo("150"));
        versionsByCode.put(15, new VersionInfo("151"));
    }

    /**
     * Protocol version holder.
     */
    static final class VersionInfo {
        String version;

        public VersionInfo(String version) {
            this.version = version;
        }
    }

    /**
     * Only codes 1 to 15 are in the table: getVersion(3) gives "111", while 0, negative codes or
     * larger ones such as 42 give the default "160".
     */
    static VersionInfo getVersion(int key) {
        VersionInfo value = versionsByCode.get(key);
        return value == null ? defaultVersion : value;
    }
}
