package com.yandex.metrica;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Kind of device and its screen.
 */
final class ConnectionTypes {

    private ConnectionTypes() {
    }

    enum DeviceType {
        PHONE,
        TABLET,
        TV
    }

    /**
     * A television UI mode gives TV, a large or extra large screen TABLET, anything else PHONE.
     */
    static DeviceType getDeviceType(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // uiMode packs the type together with the night bits; the mask isolates the type.
        if ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return DeviceType.TV;
        }
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants rise from small to extra large, so >= LARGE covers large and extra large.
        // An undefined size counts as a phone.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? DeviceType.TABLET : DeviceType.PHONE;
    }

    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These are pixels as the resources report them, and they follow the current orientation.
        return metrics.widthPixels;
    }

    static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    static final class AdvertisingState {

        private AdvertisingState() {
        }

        /**
         * 1 when the user limited ad tracking. No advertising id provider is bundled, so there is
         * no such choice to read and tracking is reported as not limited.
         */
        static int getLimitAdTracking() {
            return 0;
        }
    }
}
