/*
 * Drives the analytics package end to end under Robolectric. A helper stores a local
 * MetricaServer's address as the startup host for a key, initializes the package and resumes an
 * activity. Each test then pauses the activity and advances the main looper to see one of three
 * results: a reported event reaching the server, the service connection being released, or the
 * content provider returning a stored device id. The server field is shared so tearDown can stop
 * whichever server a test started.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.yandex.metrica.MetricaMessages.SessionMessage;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MetricaServer;

/**
 * The app's jobs on the analytics package: an event it reports reaches the server in a session,
 * the paused app lets go of the analytics service, and the content provider gives other apps the
 * device id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetricaJobTest {

    /**
     * Set only by resumedWith, so it stays null in the provider test and tearDown checks it before
     * stopping.
     */
    private MetricaServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The package started with that key, its startup host the stand-in, and an activity resumed. */
    private Activity resumedWith(String key) throws Exception {
        server = MetricaServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the host URL under this key's preference name is
        // already stored when initialize runs below.
        PreferenceStorage.StartupKey.getPreferences(app).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey(key),
                        "http://127.0.0.1:" + server.port() + "/")
                .commit();

        YandexMetrica.initialize(app, key);
        // setup() takes the activity through create, start and resume, and onResumeActivity then
        // reports that resume to the package.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YandexMetrica.onResumeActivity(activity);
        return activity;
    }

    @Test
    public void aReportedEventReachesTheServerInASession() throws Exception {
        Activity activity = resumedWith("job-key");
        YandexMetrica.reportEvent("Поиск по карте");
        YandexMetrica.onPauseActivity(activity);

        // the background flush comes half a session timeout after the pause
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds. Each pass advances Robolectric's paused main looper by one
        // second so delayed posted work runs, then sleeps 100 ms to give work off the main thread
        // time to finish.
        while (!server.eventNames().contains("Поиск по карте") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Scans every record of every entry of every report for the action decoded as UTF-8. If
        // none matches, the assertion message lists the event names the server did see.
        SessionMessage report = null;
        for (SessionMessage message : server.reports()) {
            for (EventEntry entry : message.getEventEntriesList()) {
                for (int i = 0; i < entry.getEventRecordsCount(); i++) {
                    if ("Поиск по карте".equals(entry.getEventRecords(i).getAction().toStringUtf8())) {
                        report = message;
                    }
                }
            }
        }
        assertTrue("reports: " + server.eventNames(), report != null);
    }

    @Test
    public void thePausedAppLetsGoOfTheServiceAfterTheConnectTimeout() throws Exception {
        Activity activity = resumedWith("bind-key");
        Application app = RuntimeEnvironment.getApplication();
        YandexMetrica.onPauseActivity(activity);
        // Advancing by exactly CONNECT_TIMEOUT is expected to run the delayed unbind: no binding
        // may remain and the shadow application must record exactly one unbind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MetricaServiceConnector.CONNECT_TIMEOUT));

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void theProviderAnswersTheDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is stored under the key's prefix rather than under a per-key name from
        // getKey, and it is committed before initialize.
        PreferenceStorage.StartupKey.getPreferences(app).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_DEVICE_ID.getPrefix(), "5f1e0c9a7b")
                .commit();

        YandexMetrica.initialize(app, "provider-key");

        // The cursor must have a first row whose DEVICE_ID column equals the value stored above;
        // try-with-resources closes it.
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://com.welrovex.terminal.MetricaContentProvider/DEVICE_ID"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5f1e0c9a7b", cursor.getString(cursor.getColumnIndex("DEVICE_ID")));
        }
    }
}
