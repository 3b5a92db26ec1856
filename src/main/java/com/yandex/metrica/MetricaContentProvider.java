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

    public static final String a = MetricaContentProvider.class.getSimpleName();
    /**
     * Authority template: the package name fills %s, e.g. "com.app" gives
     * "com.app.MetricaContentProvider".
     */
    private static final String f = "%s." + a;

    public static final String b = ContentResolver.SCHEME_CONTENT
            + "://" + f + "/DEVICE_ID";
    public static final String c = ContentResolver.SCHEME_CONTENT
            + "://" + f + "/API_LEVEL";
    public static final String d = ContentResolver.SCHEME_CONTENT
            + "://" + f + "/GeoLocation";

    /**
     * The library API level is used as the database version, so raising it triggers onUpgrade.
     */
    private static final int g = YandexMetrica.getLibraryApiLevel();

    private UriMatcher e;
    private SQLiteOpenHelper h;

    public static String getAuthority(final String clientPackage) {
        return String.format(Locale.US, f, clientPackage);
    }

    @Override
    public boolean onCreate() {
        h = new a(getContext(), "metrica_data.db", null, g);
        final String authority = getContext().getPackageName() + "." + a;
        e = new UriMatcher(UriMatcher.NO_MATCH);
        e.addURI(authority, "DEVICE_ID", 0);
        e.addURI(authority, "API_LEVEL", 1);
        e.addURI(authority, "GeoLocation", 2);
        // Returns false though setup finished; the fields are still set here.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Codes 0, 1 and 2 match the paths added in onCreate; unmatched URIs return a null cursor.
        int code = e.match(uri);
        Cursor cursor = null;
        switch (code) {
            case 0:
                //getting DeviceId
                cursor = h.getReadableDatabase().rawQuery("SELECT * FROM device_id_info", null);
                break;
            case 1:
                cursor = h.getReadableDatabase().rawQuery("SELECT * FROM api_level_info", null);
                break;
            case 2:
                cursor = h.getReadableDatabase().rawQuery("SELECT * FROM GeoLocationInfo", null);
                break;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = e.match(uri);
        switch (code) {
            case 0: {
                String deviceId = values.getAsString("DEVICE_ID");
                // No WHERE clause: every row in device_id_info is given the new id.
                h.getWritableDatabase().execSQL("UPDATE device_id_info SET DEVICE_ID = ?", new Object[] { deviceId });
                break;
            }
            case 2: {
                byte[] blobData = values.getAsByteArray("GeoLocation");
                SQLiteDatabase db = h.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("GeoLocation", blobData);
                db.update("GeoLocationInfo", cv, null, null);
                break;
            }
        }
        // Always reports 0 rows whatever was changed; API_LEVEL cannot be updated here.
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

    static String a(final String pack) {
        return String.format(Locale.US, b, pack);
    }

    static String a(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("DEVICE_ID"));
    }

    static Cursor a(final Context context) {
        final String uriString = a(context.getPackageName());
        return context.getContentResolver().query(Uri.parse(uriString), null, null, null, null);
    }

    static void a(final Context context, String deviceId) {
        a(context, context.getPackageName(), deviceId);
    }

    static void a(final Context context, final String pack, String deviceId) {
        try {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("DEVICE_ID", deviceId);
            // Only non-empty ids are written. All exceptions are swallowed, so a
            // failed write is silent.
            if (!EmptyStringChecker.isEmpty(deviceId)) {
                final String deviceIdUri = a(pack);
                context.getContentResolver().update(Uri.parse(deviceIdUri), contentValues, null, null);
            }
        } catch (Exception e) {
        }
    }

    private static class a extends SQLiteOpenHelper {
        public a(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            ProviderTables.create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ProviderTables.upgrade(db, oldVersion, newVersion);
            // After the upgrade steps, api_level_info is overwritten with the current API level row.
            db.update("api_level_info", ProviderTables.ApiLevelRow.contentValues(), null, null);
        }
    }
}
