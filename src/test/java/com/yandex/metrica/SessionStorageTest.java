/*
 * Tests session handling and event storage on a SessionManager built in setUp for key "key" and
 * shut down after each test. Events go in through handleEvent or straight to the EventSender, and
 * the tests read the stored rows back from EventSender's database. They check event type ids, the
 * connection kind stored with each row, row order and session id, and when a new session starts
 * relative to the sleep start kept in preferences. They also check that a flush posts to a local
 * MetricaServer only once the flush interval is reached.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import com.yandex.metrica.Event.EventType;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.NetworkInfo.Connection.ConnectionKind;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.MetricaServer;

/**
 * The rules sessions and stored events rest on: event type ids, the network a stored event
 * records, the session timeout, and what EventSender keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionStorageTest {

    private Context context;
    private SessionManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Manager and configuration share the key "key", and backgroundedSecondsAgo writes the
        // sleep start under that same key, so the two must match.
        manager = new SessionManager(context, "key", new CounterConfiguration(context, "key"));
    }

    @After
    public void tearDown() {
        // Each test gets a new manager from setUp, so each one is shut down here.
        manager.shutdown();
    }

    @Test
    public void eventTypeIdsRoundTripThroughFromId() {
        for (EventType type : EventType.values()) {
            assertEquals(type, EventType.fromId(type.getTypeId()));
        }
        // No type uses id 0, so fromId returns null for it.
        assertNull(EventType.fromId(0));
    }

    @Test
    public void storedEventRecordsTheCurrentConnectionTypeAsEventConverterReadsIt() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is switched between the two sendEvent calls, so each stored row must
        // capture the network present at the moment it was sent.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        manager.getEventSender().sendEvent(event("on wifi"), 1, 1, 5);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        manager.getEventSender().sendEvent(event("on cell"), 2, 2, 5);

        List<ContentValues> rows = storedEvents();
        // storedEvents orders rows by id, so row 0 is the Wi-Fi event and row 1 the cellular one.
        assertEquals(ConnectionKind.CONN_WIFI, EventConverter.parseNetworkInfo(rows.get(0)).getKind());
        assertEquals(ConnectionKind.CONN_CELL, EventConverter.parseNetworkInfo(rows.get(1)).getKind());
    }

    @Test
    public void eventsAreReadBackInOrderWithTheirSession() {
        // The session id is read after init, and every following event must carry that same id.
        manager.handleEvent(new Event("init", "", EventType.EVENT_TYPE_INIT));
        long sessionId = manager.getSessionId();
        manager.handleEvent(event("first"));
        manager.handleEvent(event("second"));

        List<ContentValues> rows = storedEvents();
        List<String> names = new ArrayList<>();
        for (ContentValues row : rows) {
            names.add(row.getAsString("name"));
            assertEquals(sessionId, (long) row.getAsLong("session_id"));
        }
        // An activity_start row is stored after init, giving four rows in insertion order. The
        // sessions table must hold exactly one row with that id.
        assertEquals(List.of("init", "activity_start", "first", "second"), names);
        assertEquals(1, DatabaseUtils.queryNumEntries(manager.getEventSender().getDatabase(), EventSender.TABLE_SESSIONS,
                "id = ?", new String[] {String.valueOf(sessionId)}));
    }

    @Test
    public void aNewSessionStartsAfterTheSessionTimeoutAndNotBefore() {
        // The timeout is compared in seconds against a sleep start that backgroundedSecondsAgo
        // writes in epoch seconds.
        int timeout = manager.getConfiguration().getSessionTimeout();
        manager.handleEvent(new Event("init", "", EventType.EVENT_TYPE_INIT));
        // Init alone already stores one activity start.
        assertEquals(1, activityStarts());

        // the app went to the background timeout - 2 seconds ago (a clock second may pass before the
        // check): the session goes on
        manager.handleEvent(new Event("end", "", EventType.EVENT_TYPE_ACTIVITY_END));
        // The ACTIVITY_END handled just before may store its own sleep start; this write comes
        // after it and replaces it.
        backgroundedSecondsAgo(timeout - 2);
        manager.handleEvent(new Event("start", "", EventType.EVENT_TYPE_ACTIVITY_START));
        assertEquals(1, activityStarts());

        // timeout seconds ago: a new session starts with its own activity start
        manager.handleEvent(new Event("end", "", EventType.EVENT_TYPE_ACTIVITY_END));
        // A sleep start exactly timeout seconds back counts as expired, so this start adds a
        // second activity-start row.
        backgroundedSecondsAgo(timeout);
        manager.handleEvent(new Event("start", "", EventType.EVENT_TYPE_ACTIVITY_START));
        assertEquals(2, activityStarts());
    }

    @Test
    public void reachingTheFlushIntervalSendsTheStoredEvents() throws Exception {
        MetricaServer server = MetricaServer.start(0);
        PreferenceStorage.StartupKey.getPreferences(context).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey("flush-key"),
                        "http://127.0.0.1:" + server.port() + "/")
                .commit();
        // A separate manager with its own key, so the host URL written above for flush-key applies
        // to it and not to the shared manager.
        SessionManager flushing = new SessionManager(context, "flush-key", new CounterConfiguration(context, "flush-key"));
        try {
            // init stores counters 0 and 1; each event in the session adds one
            flushing.handleEvent(new Event("init", "", EventType.EVENT_TYPE_INIT));
            flushing.flushIfNeeded();
            int interval = flushing.getConfiguration().getEventsFlushInterval();
            // Event names follow the counters. With interval 20, init uses counters 0 and 1 and
            // the loop adds counters 2 to 19, and none of these flush. Event 20 then reaches the
            // interval and 21 records are sent.
            for (int i = 2; i < interval; i++) {
                flushing.handleEvent(event("event " + i));
                flushing.flushIfNeeded();
            }
            // Gives any upload a second to arrive, so the assertion of zero reports means
            // something.
            Thread.sleep(1000);
            assertEquals(0, server.reports().size());

            flushing.handleEvent(event("event " + interval));
            flushing.flushIfNeeded();
            long deadline = System.currentTimeMillis() + 10000;
            // Polls for up to 10 seconds, since the report may arrive after flushIfNeeded returns.
            while (server.reports().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            int records = 0;
            for (EventEntry entry : server.reports().get(0).getEventEntriesList()) {
                records += entry.getEventRecordsCount();
            }
            // Records are summed over all entries because the stored events may be grouped into
            // several entries of the one report.
            assertEquals(interval + 1, records);
        } finally {
            // Shuts down this manager and stops the server even when an assertion fails.
            flushing.shutdown();
            server.stop();
        }
    }

    private void backgroundedSecondsAgo(long seconds) {
        // Writes the sleep start as the current epoch seconds minus the given count under the
        // shared key, as if the app went to the background that long ago.
        PreferenceStorage.PreferenceKeys.getPreferences(context).edit()
                .putLong(PreferenceStorage.PreferenceKeys.KEY_SESSION_SLEEP_START.getKey("key"),
                        System.currentTimeMillis() / 1000 - seconds)
                .commit();
    }

    private long activityStarts() {
        // Counts ACTIVITY_START rows by their stored type id, which is how the session tests see
        // that a new session began.
        return DatabaseUtils.queryNumEntries(manager.getEventSender().getDatabase(), EventSender.TABLE_EVENTS,
                "type = ?", new String[] {String.valueOf(EventType.EVENT_TYPE_ACTIVITY_START.getTypeId())});
    }

    private static Event event(String name) {
        return new Event(name, "", EventType.EVENT_TYPE_REGULAR);
    }

    private List<ContentValues> storedEvents() {
        List<ContentValues> rows = new ArrayList<>();
        // Copies every column of every events row, ordered by id so the rows keep their insertion
        // order.
        try (Cursor cursor = manager.getEventSender().getDatabase().rawQuery("SELECT * FROM events ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
