/*
 * Collects device, screen, locale, protocol and startup values for a reporter, and serves them
 * through getters that return a default in place of an empty value. initialize fills the fields in
 * a fixed order. It first reads platform data from the Context and takes the protocol version from
 * the first resolved service. It then loads stored startup values and fills missing identifiers
 * from a fallback file or a generated id. Next it applies the reporter configuration, and last it
 * reads app version and build number from the package if they are still empty. applyConfiguration
 * can also run on its own: it overrides held values with configured ones and drops the stored
 * report URL when the startup host changes.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

/**
 * Device, application and startup parameters of a reporter.
 */
class DeviceEnvironment {
    /**
     * Device strings are read from Build when the object is created; the getters still return an
     * empty string if they come out empty.
     */
    private String manufacturer = EmptyStringChecker.normalize(Build.MANUFACTURER);
    private String model = EmptyStringChecker.normalize(Build.MODEL);
    private String osVersion = Build.VERSION.RELEASE;
    private String androidId;
    private String hardwareId;
    /**
     * Parsed to an int by getLibraryVersionNumber; a non-numeric value passed to setLibraryVersion
     * yields 0 there.
     */
    private String libraryVersion = "160";
    private String randomId = EnvironmentUtils.getRandomId();
    private String userAgent;
    private String platform = "android";
    private String formatVersion = "2";
    private int screenWidth;
    private int screenHeight;
    private int densityDpi;
    private float density;
    private String locale;
    private String appVersion;
    private String buildNumber;
    private String reportUrl;

    /**
     * deviceId and uuid start null. initialize fills them from stored startup values, the fallback
     * file, generation (device id only) or the configuration.
     */
    private String deviceId;
    private String uuid;
    private String protocolVersion;

    /**
     * Lowercased with Locale.US so the enum name maps to the same text, here "phone", whatever the
     * device locale; initialize replaces it with the detected type.
     */
    private String deviceType = ConnectionTypes.DeviceType.PHONE.name().toLowerCase(Locale.US);

    private String reportAdUrl;

    private String adUrlGet;
    /**
     * Default startup host; readFromPreferences and getHostUrl fall back to this same value, so an
     * empty held host compares as this host in applyConfiguration.
     */
    private String hostUrl = "https://startup.example/";

    /**
     * Holds "0" until initialize derives a value from the advertising state; isLimitedAdTracking
     * counts only "1" as limited.
     */
    private String limitAdTracking = "0";

    public String getUserAgent() {
        return userAgent;
    }

    public String getUuid() {
        return valueOrDefault(uuid, "");
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getRandomId() {
        return randomId;
    }

    public void setLibraryVersion(String version) {
        this.libraryVersion = version;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Null or non-numeric text such as "1.2" makes parseInt throw, and the method then returns 0;
     * "160" gives 160. getLibraryVersionNumber and getBuildNumberValue follow the same rule.
     */
    public int getProtocolVersionNumber() {
        int version = 0;
        try {
            version = Integer.parseInt(protocolVersion);
        } catch (Exception ignored) {
        }
        return version;
    }

    public int getLibraryVersionNumber() {
        int version = 0;
        try {
            version = Integer.parseInt(libraryVersion);
        } catch (Exception ignored) {
        }
        return version;
    }

    public String getDeviceId() {
        return valueOrDefault(deviceId, "");
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAndroidId() {
        return valueOrDefault(androidId, "");
    }


    public String getHardwareId() {
        return valueOrDefault(hardwareId, "");
    }

    public String getManufacturer() {
        return valueOrDefault(manufacturer, "");
    }

    public String getModel() {
        return valueOrDefault(model, "");
    }

    public String getOsVersion() {
        return valueOrDefault(osVersion, "");
    }

    public void setOsVersion(final String osVersion) {
        this.osVersion = osVersion;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public float getDensity() {
        return density;
    }

    public String getLocale() {
        return valueOrDefault(locale, "");
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return valueOrDefault(appVersion, "");
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getBuildNumber() {
        return valueOrDefault(buildNumber, "");
    }

    public int getBuildNumberValue() {
        int value = 0;
        try {
            value = Integer.parseInt(buildNumber);
        } catch (Exception ignored) {
        }
        return value;
    }

    public void setReportUrl(String url) {
        reportUrl = url;
    }

    public void setAdUrlGet(String url) {
        this.adUrlGet = url;
    }

    public String getAdUrlGet() {
        return valueOrDefault(adUrlGet, "");
    }

    public String getReportAdUrl() {
        return valueOrDefault(reportAdUrl, "");
    }

    public void setReportAdUrl(String reportAdUrl) {
        this.reportAdUrl = reportAdUrl;
    }

    public String getReportUrl() {
        return valueOrDefault(reportUrl, "");
    }

    public String getHostUrl() {
        return valueOrDefault(hostUrl, "https://startup.example/");
    }

    public void setLimitAdTracking(String limitAdTracking) {
        this.limitAdTracking = limitAdTracking;
    }

    public String getLimitAdTracking() {
        return valueOrDefault(limitAdTracking, "0");
    }

    public boolean isLimitedAdTracking() {
        return "1".equals(limitAdTracking);
    }

    public String getDeviceType() {
        return valueOrDefault(deviceType, ConnectionTypes.DeviceType.PHONE.name().toLowerCase(Locale.US));
    }

    /**
     * Any value EmptyStringChecker judges empty becomes def, so the getters that use this return
     * def rather than an empty stored value.
     */
    private static String valueOrDefault(String value, String def) {
        return EmptyStringChecker.isEmpty(value) ? def : value;
    }

    /**
     * This method changes {@link #screenWidth} and {@link #screenHeight} values
     * in such way that screenWidth will not be less than screenHeight.
     */
    void orderScreenSize() {
        // Swaps so that width holds the longer side: 720 by 1280 becomes 1280 by 720, and equal
        // sides stay as they are.
        if (screenWidth < screenHeight) {
            final int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }
    }

    /**
     * True unless EmptyStringChecker finds uuid, device id and report URL all empty; each is read
     * through its defaulting getter.
     */
    public boolean hasIdentifiers() {
        return !EmptyStringChecker.isAllEmpty(getUuid(), getDeviceId(), getReportUrl());
    }

    /**
     * updateTime is in seconds, matching currentTimeMillis divided by 1000. With no identifiers
     * the result is false. Otherwise the age must lie between 0 and 86400 seconds inclusive: now
     * 100000 and updateTime 20000 give 80000, which is true, while an updateTime later than now
     * gives a negative age and false.
     */
    public boolean isUpdatedWithinDay(final long updateTime) {
        if (hasIdentifiers()) {
            final long delta = System.currentTimeMillis() / 1000 - updateTime;
            return delta <= 24 * 3600 && delta >= 0;
        }
        return false;
    }

    /**
     * Initializes {@link DeviceEnvironment} with {@link Context}
     *
     * @param bridge bridge for feeding the fields
     */
    public void initialize(ReporterBridge bridge) {
        final Context context = bridge.getContext();
        final String name = bridge.getPackageName();
        userAgent = EnvironmentUtils.buildUserAgent(context, bridge.getConfiguration(), name);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        hardwareId = EnvironmentUtils.getHardwareId(context);
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        density = context.getResources().getDisplayMetrics().density;
        deviceType = ConnectionTypes.getDeviceType(context).name().toLowerCase(Locale.US);
        screenWidth = ConnectionTypes.getScreenWidth(context);
        screenHeight = ConnectionTypes.getScreenHeight(context);
        // Runs after both dimensions are read, so the held width is the longer side in either
        // orientation.
        orderScreenSize();

        String preFormat = context.getResources().getConfiguration().locale.toString().trim();
        // An underscore at index 2 becomes a hyphen, and only the first one is replaced: "en_US"
        // gives "en-US". "en" has no underscore and "fil_PH" has it at index 3, so both stay
        // unchanged.
        locale = 2 == preFormat.indexOf("_") ? preFormat.replaceFirst("_", "-") : preFormat;

        // Services that resolve the intent within the bridge's package; the version code of the
        // first one picks the protocol version.
        List<ResolveInfo> services = ServiceIntents.queryServices(context,
                ServiceIntents.createIntent(context).setPackage(name));
        // With no matching service, or with a code VersionRegistry does not list, the protocol
        // version stays at the registry default.
        VersionRegistry.VersionInfo versionInfo = VersionRegistry.defaultVersion;
        if (!services.isEmpty()) {
            versionInfo = VersionRegistry.getVersion(
                    ServiceIntents.getServiceVersion(context, services.get(0).serviceInfo));
        }
        protocolVersion = versionInfo.version;

        limitAdTracking = String.valueOf(ConnectionTypes.AdvertisingState.getLimitAdTracking());

        // Overwrites device id, uuid, host URL, report URL and both ad URLs with stored startup
        // values, discarding earlier values. It must run before the fallbacks below, which fill
        // only what it left empty.
        readFromPreferences(bridge);

        // Identifiers still missing are taken from the "_bidoptpreferences" file
        SharedPreferences fallbackPreferences = PreferenceStorage.getPreferences(context, "_bidoptpreferences");
        // The uuid key carries the package name. The device id key below is the bare prefix, the
        // same key readFromPreferences uses, so the device id key does not depend on the reporter.
        if (EmptyStringChecker.isEmpty(uuid)) {
            uuid = fallbackPreferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_UUID.getKey(name), "");
        }
        if (EmptyStringChecker.isEmpty(deviceId)) {
            deviceId = fallbackPreferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "");
        }

        if (EmptyStringChecker.isEmpty(deviceId)) {
            // Last resort when neither preference file held a device id.
            deviceId = EnvironmentUtils.generateDeviceId(context);
        }

        // Runs after the stored values are loaded so that configured uuid, app version, build
        // number and host override them. It also lets the host comparison inside see the stored
        // host.
        applyConfiguration(bridge);

        // Package data is read only when the configuration left app version or build number empty,
        // so configured values win.
        if (EmptyStringChecker.isEmpty(appVersion)) {
            appVersion = EnvironmentUtils.getAppVersion(context, name);
        }

        if (EmptyStringChecker.isEmpty(buildNumber)) {
            buildNumber = EnvironmentUtils.getBuildNumber(context, name);
        }
    }

    public void applyConfiguration(ReporterBridge bridge) {
        Context context = bridge.getContext();
        String apiKey = bridge.getPackageName();
        CounterConfiguration configuration = bridge.getConfiguration();

        // Each configured value replaces the held one only when non-empty; an empty configured
        // field keeps whatever is already held.
        if (!EmptyStringChecker.isEmpty(configuration.getUuid())) {
            uuid = configuration.getUuid();
        }
        if (!EmptyStringChecker.isEmpty(configuration.getAppVersion())) {
            appVersion = configuration.getAppVersion();
        }
        if (!EmptyStringChecker.isEmpty(configuration.getAppBuildNumber())) {
            buildNumber = configuration.getAppBuildNumber();
        }

        if (!EmptyStringChecker.isEmpty(configuration.getStartupHostUrl())) {
            // A changed host invalidates the report URL learned from the old host. The field is
            // cleared and the stored key removed with a synchronous commit, so a later
            // readFromPreferences does not restore it. getHostUrl turns an empty held host into
            // the default host before comparing.
            if (!configuration.getStartupHostUrl().equals(getHostUrl())) {
                reportUrl = null;
                PreferenceStorage.StartupKey.getPreferences(context).edit().remove(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(apiKey)).commit();
            }
            hostUrl = configuration.getStartupHostUrl();
        }
    }

    /**
     * Reads the startup preference file. Every key except the device id includes the package name
     * from the bridge. Missing keys give "", except the host, which falls back to the default
     * startup host.
     */
    private void readFromPreferences(ReporterBridge bridge) {
        Context context = bridge.getContext();
        String apiKey = bridge.getPackageName();
        SharedPreferences preferences = PreferenceStorage.StartupKey.getPreferences(context);
        deviceId = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "");
        uuid = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_UUID.getKey(apiKey), "");
        hostUrl = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey(apiKey), "https://startup.example/");
        reportUrl = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(apiKey), "");
        adUrlGet = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_GET_AD_URL.getKey(apiKey), "");
        reportAdUrl = preferences.getString(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_AD_URL.getKey(apiKey), "");
    }
}
