package com.yandex.metrica;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;

/**
 * Stores the sessions and events of one API key in SQLite ("metrica_&lt;apiKey&gt;.db") until
 * EventDispatcher has sent them.
 */
class EventSender implements Closeable {

    /**
     * sessions: one row a session SessionManager started. id is the session id (epoch seconds of
     * its start), start_time its start in epoch seconds.
     */
    static final String TABLE_SESSIONS = "sessions";
    /**
     * events: one row an event, in the order stored (id). session_id is a sessions.id, or -1 (an
     * unhandled exception) or -2 (an event outside any session), which have no sessions row;
     * number is the event's counter in its session; time is seconds since the session's init
     * time (epoch seconds for session ids -1 and -2); type is an Event.EventType id; name and value
     * are the event's (the record's action and payload). network_info, cell, wifi and location are
     * the JSON EventConverter parses (see Connectivity), location being
     * {lon, lat, altitude, direction, precision, speed, timestamp}; "{}" or "[]" when unknown.
     */
    static final String TABLE_EVENTS = "events";

    private final Context context;
    /**
     * One database file per API key, so keys never share rows.
     */
    private final SQLiteOpenHelper helper;

    private EventSender(final Context context, final String apiKey) {
        this.context = context;
        // Version 1: onCreate runs only when the file does not exist yet.
        helper = new SQLiteOpenHelper(context, "metrica_" + apiKey + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No AUTOINCREMENT here: startSession supplies id.
                db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY, start_time INTEGER NOT NULL)");
                // AUTOINCREMENT never reuses the id of a deleted row, so a later event can never
                // fall under an "id <= lastEventId" bound that was already used.
                db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL,"
                        + " number INTEGER NOT NULL, time INTEGER NOT NULL, type INTEGER NOT NULL, name TEXT, value TEXT,"
                        + " network_info TEXT, cell TEXT, wifi TEXT, location TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static EventSender create(final SessionManager manager) {
        return new EventSender(manager.getContext(), manager.getApiKey());
    }

    /**
     * The database EventDispatcher reads and deletes sent rows from.
     */
    SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * Two sessions started in the same second share an id; the first row stays.
     */
    void startSession(final long id) {
        final ContentValues values = new ContentValues();
        values.put("id", id);
        // Seconds, the same unit as the session id.
        values.put("start_time", System.currentTimeMillis() / 1000);
        getDatabase().insertWithOnConflict(TABLE_SESSIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void sendEvent(final Event event, final long counter, final long time, final long sessionId) {
        final ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("number", counter);
        values.put("time", time);
        values.put("type", event.getType());
        values.put("name", event.getName());
        values.put("value", event.getValue());
        // Connectivity and location are captured when the event is stored, not when it is sent.
        values.put("network_info", Connectivity.getNetworkInfo(context));
        values.put("cell", Connectivity.getCellInfo(context));
        values.put("wifi", Connectivity.getWifiInfo(context));
        values.put("location", getLocation());
        getDatabase().insert(TABLE_EVENTS, null, values);
    }

    /**
     * The newest last known location of the enabled providers, when location may be read.
     */
    private String getLocation() {
        final JSONObject json = new JSONObject();
        // Either permission is enough; without both, the column gets "{}".
        if (Connectivity.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || Connectivity.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location newest = null;
                // getProviders(true) lists enabled providers only; a provider with no fix returns
                // null and is passed over.
                for (String provider : manager.getProviders(true)) {
                    final Location location = manager.getLastKnownLocation(provider);
                    if (null != location && (null == newest || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                if (null != newest) {
                    // The int casts cut to whole units, e.g. an accuracy of 12.9 m is sent as 12;
                    // the fix time goes from milliseconds to seconds.
                    json.put("lon", newest.getLongitude()).put("lat", newest.getLatitude())
                            .put("altitude", (int) newest.getAltitude()).put("direction", (int) newest.getBearing())
                            .put("precision", (int) newest.getAccuracy()).put("speed", (int) newest.getSpeed())
                            .put("timestamp", newest.getTime() / 1000);
                }
            } catch (JSONException | RuntimeException ignored) {
            }
        }
        return json.toString();
    }

    @Override
    public void close() {
        helper.close();
    }
}
