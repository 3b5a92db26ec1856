/*
 * An abstract content provider that keeps a small SQLite database and serves three single-table
 * URIs: device id, API level and geolocation. query returns every row of the matched table and
 * ignores projection, selection and sort order. update writes only the device id and geolocation
 * tables. The static helpers build the device id URI from a package name and route reads and
 * writes through the ContentResolver, so they reach whichever provider is registered under that
 * package's authority.
 */
package com.yandex.metrica;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Locale;

public abstract class MetricaContentProvider extends ContentProvider {

    public static final String NAME = MetricaContentProvider.class.getSimpleName();
    /**
     * NAME comes from the base class literal, so subclasses share it. For example,
     * getAuthority("a.b") gives "a.b.MetricaContentProvider".
     */
    private static final String AUTHORITY_FORMAT = "%s." + NAME;

    /**
     * Each URI format keeps the %s package placeholder and is filled in with String.format under
     * Locale.US.
     */
    public static final String DEVICE_ID_URI_FORMAT = ContentResolver.SCHEME_CONTENT
            + "://" + AUTHORITY_FORMAT + "/DEVICE_ID";
    public static final String API_LEVEL_URI_FORMAT = ContentResolver.SCHEME_CONTENT
            + "://" + AUTHORITY_FORMAT + "/API_LEVEL";
    public static final String GEO_LOCATION_URI_FORMAT = ContentResolver.SCHEME_CONTENT
            + "://" + AUTHORITY_FORMAT + "/GeoLocation";

    /**
     * Because the database version follows the library API level, a higher level makes
     * DatabaseHelper.onUpgrade run the next time the database opens.
     */
    private static final int DATABASE_VERSION = YandexMetrica.getLibraryApiLevel();

    private UriMatcher uriMatcher;
    private SQLiteOpenHelper databaseHelper;

    public static String getAuthority(final String clientPackage) {
        return String.format(Locale.US, AUTHORITY_FORMAT, clientPackage);
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext(), "metrica_data.db", null, DATABASE_VERSION);
        // This authority must equal getAuthority(packageName), or URIs built by the static helpers
        // will not match. The match codes 0, 1 and 2 are the ones query and update switch on.
        final String authority = getContext().getPackageName() + "." + NAME;
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "DEVICE_ID", 0);
        uriMatcher.addURI(authority, "API_LEVEL", 1);
        uriMatcher.addURI(authority, "GeoLocation", 2);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A URI that matches nothing gives UriMatcher.NO_MATCH, which has no case here, so query
        // returns null.
        int code = uriMatcher.match(uri);
        Cursor cursor = null;
        switch (code) {
            case 0:
                //getting DeviceId
                cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM device_id_info", null);
                break;
            case 1:
                cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM api_level_info", null);
                break;
            case 2:
                cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM GeoLocationInfo", null);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Code 1 (API level) and unmatched URIs change nothing, and the method returns 0 whether
        // or not rows were written.
        int code = uriMatcher.match(uri);
        switch (code) {
            case 0: {
                String deviceId = values.getAsString("DEVICE_ID");
                // With no WHERE clause, every row in device_id_info gets the new id.
                databaseHelper.getWritableDatabase().execSQL("UPDATE device_id_info SET DEVICE_ID = ?", new Object[] { deviceId });
                break;
            }
            case 2: {
                byte[] blobData = values.getAsByteArray("GeoLocation");
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("GeoLocation", blobData);
                // The null whereClause overwrites the blob in every GeoLocationInfo row.
                db.update("GeoLocationInfo", cv, null, null);
                break;
            }
        }
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    static String getDeviceIdUri(final String pack) {
        return String.format(Locale.US, DEVICE_ID_URI_FORMAT, pack);
    }

    /**
     * The cursor must already sit on a row. If DEVICE_ID is not a column, getColumnIndex returns
     * -1.
     */
    static String getDeviceId(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
    }

    static Cursor queryDeviceId(final Context context) {
        final String uriString = getDeviceIdUri(context.getPackageName());
        return context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
    }

    static void updateDeviceId(final Context context, String deviceId) {
        updateDeviceId(context, context.getPackageName(), deviceId);
    }

    /**
     * The pack argument lets a caller write through another package's provider authority instead
     * of its own.
     */
    static void updateDeviceId(final Context context, final String pack, String deviceId) {
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("DEVICE_ID", deviceId);
            // Only non-empty ids are written. All exceptions are swallowed, so a
            // failed write is silent.
            if (!EmptyStringChecker.isEmpty(deviceId)) {
                final String deviceIdUri = getDeviceIdUri(pack);
                context.getContentResolver().update(Uri.parse(deviceIdUri), contentValues, null, null);
            }
        } catch (Exception e) {
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Table creation is delegated entirely to ProviderTables.
            ProviderTables.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade steps run before the api_level_info rewrite, so that table must exist
            // after ProviderTables.upgrade.
            ProviderTables.upgrade(db, oldVersion, newVersion);
            // After the upgrade steps, api_level_info is overwritten with the current API level row.
            db.update("api_level_info", ProviderTables.ApiLevelRow.contentValues(), null, null);
        }
    }
}
