package com.yandex.metrica;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Tables of MetricaContentProvider's database, one row each: device_id_info(DEVICE_ID),
 * api_level_info(API_LEVEL) and GeoLocationInfo(GeoLocation BLOB). The provider only updates these
 * rows, so they are created here.
 */
final class ProviderTables {

    private ProviderTables() {
    }

    /**
     * Creates the missing tables and gives each empty table its row.
     */
    static void create(final SQLiteDatabase db) {
        // IF NOT EXISTS and the empty-table checks below let this run again on an existing
        // database without adding rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_id_info (DEVICE_ID TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS api_level_info (API_LEVEL INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS GeoLocationInfo (GeoLocation BLOB)");
        if (0 == DatabaseUtils.queryNumEntries(db, "device_id_info")) {
            final ContentValues deviceId = new ContentValues();
            // An empty device id until MetricaContentProvider.updateDeviceId stores the real one.
            deviceId.put("DEVICE_ID", "");
            db.insert("device_id_info", null, deviceId);
        }
        if (0 == DatabaseUtils.queryNumEntries(db, "api_level_info")) {
            db.insert("api_level_info", null, ApiLevelRow.contentValues());
        }
        if (0 == DatabaseUtils.queryNumEntries(db, "GeoLocationInfo")) {
            // SQLite cannot insert a row with no columns. The null-column hack inserts GeoLocation
            // as NULL instead.
            db.insert("GeoLocationInfo", "GeoLocation", new ContentValues());
        }
    }

    /**
     * Upgrade steps: the tables and rows of every earlier version are the ones create(db) makes.
     */
    static void upgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Since create only adds what is missing, existing rows keep their values across an
        // upgrade.
        create(db);
    }

    static final class ApiLevelRow {

        private ApiLevelRow() {
        }

        /**
         * The api_level_info row: the library's API level.
         */
        static ContentValues contentValues() {
            final ContentValues values = new ContentValues();
            values.put("API_LEVEL", YandexMetrica.getLibraryApiLevel());
            return values;
        }
    }
}
