package com.yandex.metrica;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.yandex.metrica.MetricaMessages.SessionMessage;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.NetworkInfo;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.NetworkInfo.Connection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Sends the events EventSender stored for one API key: one gzip-compressed SessionMessage a
 * report, POSTed on its own RequestSenderThread to the report URL startup gave. The rows sent are
 * deleted once the server took them, or refused them with 400 (a resend would be refused again);
 * after any other failure they stay for the next flush.
 */
class EventDispatcher implements Closeable {

    private final SessionManager manager;
    private final RequestSenderThread sender = new RequestSenderThread();
    /**
     * closed is set only by close and never cleared, so after close both flush and resume do
     * nothing.
     */
    private boolean closed = false;

    EventDispatcher(SessionManager manager) {
        this.manager = manager;
    }

    /**
     * Starts the sender thread once.
     */
    synchronized void resume() {
        // A Thread may be started only once, so isAlive keeps a running sender from being started
        // a second time.
        if (!closed && !sender.isAlive()) {
            sender.start();
        }
    }

    /**
     * Queues a startup request first when no report URL is known yet, then the report; the sender
     * thread sends them in that order.
     */
    synchronized void flush() {
        if (closed) {
            return;
        }
        if (EmptyStringChecker.isEmpty(getStartupPreferences().getString(
                PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(manager.getApiKey()), ""))) {
            new StartupLoader(manager.getContext(), manager.getApiKey(),
                    manager.getConfiguration().getStartupHostUrl(), sender).loadStartup();
        }
        // Queued even when no URL is known yet; if isValid still finds none when the sender takes
        // it, the request is dropped without being sent.
        sender.enqueue(new ReportRequest());
        resume();
    }

    @Override
    public synchronized void close() {
        closed = true;
        sender.stopSending();
    }

    private SharedPreferences getStartupPreferences() {
        return PreferenceStorage.StartupKey.getPreferences(manager.getContext());
    }

    /**
     * An entry per session (session ids -1 and -2 included) holding its events' records, in the
     * order stored; the session's network info is that of its first event.
     */
    private static SessionMessage buildMessage(List<ContentValues> rows) {
        // LinkedHashMap keeps sessions in the order of their first event, and rows arrive ordered
        // by id.
        Map<Long, EventEntry.EventEntryBuilder> entries = new LinkedHashMap<>();
        for (ContentValues row : rows) {
            // session_id is NOT NULL in the schema, so this unboxing does not meet a null.
            long sessionId = row.getAsLong("session_id");
            EventEntry.EventEntryBuilder entry = entries.get(sessionId);
            if (entry == null) {
                NetworkInfo.NetworkInfoBuilder networkInfo = NetworkInfo.newBuilder()
                        .setHeader(EventConverter.buildTimeInfo(sessionId))
                        .setLocale(Locale.getDefault().toString());
                Connection connection = EventConverter.parseNetworkInfo(row);
                if (connection != null) {
                    networkInfo.setConnection(connection);
                }
                // The entry's timestamp is the session id itself: the session start in epoch
                // seconds, or -1 or -2.
                entry = EventEntry.newBuilder().setTimestamp(sessionId).setNetworkInfo(networkInfo.build());
                entries.put(sessionId, entry);
            }
            entry.addEventRecords(EventConverter.EventRecordBuilder.forType(row.getAsInteger("type"))
                    .withAction(row.getAsString("name"))
                    .withPayload(row.getAsString("value"))
                    .withSessionNumber(row.getAsInteger("number"))
                    .withTimestamp(row.getAsLong("time"))
                    .withLocationJson(row.getAsString("location"))
                    .withWifiJson(row.getAsString("wifi"))
                    .withCellJson(row.getAsString("cell"))
                    .build());
        }
        List<EventEntry> built = new ArrayList<>();
        for (EventEntry.EventEntryBuilder entry : entries.values()) {
            built.add(entry.build());
        }
        // No server time is known, so the offset sent in the header is 0.
        return SessionMessage.newBuilder().setHeader(EventConverter.buildTimeInfo(0))
                .addAllEventEntries(built).build();
    }

    /**
     * Closing the gzip stream writes its trailer, so the bytes are taken only after the finally
     * block has run.
     */
    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try {
            gzip.write(data);
        } finally {
            CloseUtils.close(gzip);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads the stored events when the sender thread takes it (isValid), not when it is queued, so
     * it never holds rows an earlier report is still sending.
     */
    private class ReportRequest extends HttpRequest {

        /**
         * -1 until isValid builds a body. Row ids start at 1, so deleting "id <= -1" removes
         * nothing.
         */
        private long lastEventId = -1;

        ReportRequest() {
            setTag("report_" + manager.getApiKey());
        }

        @Override
        public int getMethod() {
            return 2;
        }

        @Override
        public String getUrl() {
            SharedPreferences startup = getStartupPreferences();
            String apiKey = manager.getApiKey();
            // Read at send time, so a URL stored by a startup that ran after queuing is used. The
            // device id is read by the key's prefix alone, one value for all API keys, while the
            // URL and uuid are per API key.
            return Uri.parse(startup.getString(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(apiKey), ""))
                    .buildUpon()
                    .appendQueryParameter("api_key", apiKey)
                    .appendQueryParameter("deviceid", startup.getString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), ""))
                    .appendQueryParameter("uuid", startup.getString(PreferenceStorage.StartupKey.KEY_STARTUP_UUID.getKey(apiKey), ""))
                    .build().toString();
        }

        /**
         * Valid when startup gave a report URL and there are events to send.
         */
        @Override
        public boolean isValid() {
            if (EmptyStringChecker.isEmpty(getStartupPreferences().getString(
                    PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(manager.getApiKey()), ""))) {
                return false;
            }
            List<ContentValues> rows = new ArrayList<>();
            try {
                // Ordered by id, so the last row holds the highest id, and rows stored after this
                // query get higher ones.
                Cursor cursor = manager.getEventSender().getDatabase().query(EventSender.TABLE_EVENTS,
                        null, null, null, null, null, "id");
                try {
                    while (cursor.moveToNext()) {
                        ContentValues row = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, row);
                        rows.add(row);
                    }
                } finally {
                    cursor.close();
                }
                // Nothing stored means no request, rather than a message with no entries.
                if (rows.isEmpty()) {
                    return false;
                }
                setExtraData(gzip(buildMessage(rows).toByteArray()));
                // Set only after the body is built, so a failure above leaves the previous bound.
                lastEventId = rows.get(rows.size() - 1).getAsLong("id");
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean isComplete() {
            return getResponseCode() == 200;
        }

        @Override
        public void setResponseCode(int responseCode) {
            super.setResponseCode(responseCode);
            // Only rows up to lastEventId go, so events stored while this report was in flight
            // stay for the next one.
            if (responseCode == 200 || responseCode == 400) {
                try {
                    SQLiteDatabase db = manager.getEventSender().getDatabase();
                    db.delete(EventSender.TABLE_EVENTS, "id <= ?", new String[]{String.valueOf(lastEventId)});
                    // Sessions left without events are done with, but for the current one.
                    db.delete(EventSender.TABLE_SESSIONS, "id != ? AND id NOT IN (SELECT session_id FROM "
                            + EventSender.TABLE_EVENTS + ")", new String[]{String.valueOf(manager.getSessionId())});
                } catch (Exception e) {
                }
            }
        }
    }
}
