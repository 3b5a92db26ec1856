package com.yandex.metrica;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * 32 random hex digits.
     */
    static String getRandomId() {
        // Removing the four hyphens from the 36-character UUID leaves 32 characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The application's agent: "package/version.build (manufacturer model; Android release)".
     */
    static String buildUserAgent(Context context, CounterConfiguration configuration, String name) {
        return String.format(Locale.US, "%s/%s.%s (%s %s; Android %s)", context.getPackageName(),
                configuration.getAppVersion(), configuration.getAppBuildNumber(),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
    }

    /**
     * MD5 of the android id and the build's hardware fields, as 32 hex digits.
     */
    static String getHardwareId(Context context) {
        String source = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            // %032x keeps leading zeros that BigInteger's own hex form would drop. Signum 1 reads
            // the digest as positive.
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure, including a missing MD5 or encoding, gives "" rather than an id.
            return "";
        }
    }

    /**
     * A new random device id, kept in the startup preferences where DeviceEnvironment reads it and
     * StartupLoader sends it, so it stays the same.
     */
    static String generateDeviceId(Context context) {
        String deviceId = getRandomId();
        // commit writes at once rather than in the background, so the id is stored before it is
        // returned.
        PreferenceStorage.StartupKey.getPreferences(context).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), deviceId).commit();
        return deviceId;
    }

    /**
     * The package's version name, or "" when it has none or is not installed.
     */
    static String getAppVersion(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        // A package without a version name reports "".
        return null == info ? "" : EmptyStringChecker.normalize(info.versionName);
    }

    /**
     * The package's version code as a string, or "" when it is not installed.
     */
    static String getBuildNumber(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return null == info ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
