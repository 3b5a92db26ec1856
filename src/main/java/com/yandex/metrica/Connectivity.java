/*
 * Gathers the device's network state into JSON strings: getNetworkInfo, getCellInfo and
 * getWifiInfo each build one and return its text. Every reading first checks the matching
 * permission through PermissionChecker, and a value that is missing, not permitted or unreadable
 * is left out, so a result may be an empty object or array. The active network decides the
 * connection type. The telephony operator string gives the country and operator codes, and a GSM
 * cell location supplies the area code and the cell id.
 */
package com.yandex.metrica;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The network the device is on, as the JSON that EventSender stores and EventConverter reads:
 * network_info {country_code, net_type, operator_id, lac, conn_type}, cell {cell_id} and wifi
 * [{mac, signal_strength, ssid}]. Values that are not known or not permitted are left out.
 */
final class Connectivity {

    /**
     * Codes written under conn_type in network_info.
     */
    enum ConnectionType {
        CONN_CELL(0),
        CONN_WIFI(1);

        private final int value;

        ConnectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Connectivity() {
    }

    /**
     * Wi-Fi when the active network is Wi-Fi; anything else, or no network, counts as cellular.
     */
    static ConnectionType getConnectionType(Context context) {
        NetworkInfo active = getActiveNetwork(context);
        return null != active && active.getType() == ConnectivityManager.TYPE_WIFI
                ? ConnectionType.CONN_WIFI : ConnectionType.CONN_CELL;
    }

    static String getNetworkInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            // Written first, so conn_type is kept even when a later step ends the block; when the
            // active network cannot be read it falls back to cellular.
            json.put("conn_type", getConnectionType(context).getValue());
            NetworkInfo active = getActiveNetwork(context);
            if (null != active && !EmptyStringChecker.isEmpty(active.getSubtypeName())) {
                json.put("net_type", active.getSubtypeName());
            }
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator is MCC (3 digits) followed by MNC.
            String operator = null == telephony ? null : telephony.getNetworkOperator();
            // A length over 3 ensures that an MNC follows the MCC.
            if (null != operator && operator.length() > 3) {
                // With operator "25001" the country code is 250 and the operator id 1. A
                // non-numeric part throws NumberFormatException, which ends the block, so every
                // value after it, lac included, is left out.
                json.put("country_code", Integer.parseInt(operator.substring(0, 3)));
                json.put("operator_id", Integer.parseInt(operator.substring(3)));
            }
            GsmCellLocation cell = getCellLocation(context);
            // A negative LAC means the platform does not know it, so it is left out.
            if (null != cell && cell.getLac() >= 0) {
                json.put("lac", cell.getLac());
            }
        } catch (JSONException | NumberFormatException ignored) {
        }
        return json.toString();
    }

    static String getCellInfo(Context context) {
        JSONObject json = new JSONObject();
        GsmCellLocation cell = getCellLocation(context);
        try {
            if (null != cell && cell.getCid() >= 0) {
                json.put("cell_id", cell.getCid());
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    static String getWifiInfo(Context context) {
        JSONArray json = new JSONArray();
        // Without ACCESS_WIFI_STATE the result is "[]".
        if (hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> results = null == wifi ? null : wifi.getScanResults();
                if (null != results) {
                    // Each scan result becomes one object; an exception partway through keeps the
                    // entries already added.
                    for (ScanResult result : results) {
                        json.put(new JSONObject().put("mac", result.BSSID)
                                .put("signal_strength", result.level).put("ssid", result.SSID));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return json.toString();
    }

    static boolean hasPermission(Context context, String permission) {
        return PermissionChecker.hasPermission(context.getPackageManager(), context.getPackageName(), permission);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        // Without ACCESS_NETWORK_STATE there is no active network, which getConnectionType reads
        // as cellular and getNetworkInfo as no net_type.
        if (!hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return null == manager ? null : manager.getActiveNetworkInfo();
    }

    private static GsmCellLocation getCellLocation(Context context) {
        // Cell data needs ACCESS_COARSE_LOCATION, and only a GSM location is used, so other cell
        // types give null and leave out lac and cell_id.
        if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return null;
        }
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Object location = null == telephony ? null : telephony.getCellLocation();
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (Exception e) {
            return null;
        }
    }
}
