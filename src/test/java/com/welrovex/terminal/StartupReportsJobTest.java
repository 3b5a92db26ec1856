/*
 * Tests two reports the app makes at startup, each against a fresh app host. In the first, an
 * uncaught exception on a worker thread is stored but not sent. When the application is created
 * again, the exception goes to the server's "log" endpoint, is kept as last_error, and the hidden
 * settings screen can resend it. The other tests read the streets table through the database task
 * queue. They check that a start replaces the table unless the server's list is no newer than the
 * stored update time.
 */
package com.welrovex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The start's own reports: the previous run's crash, and the streets update. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class StartupReportsJobTest {
    /**
     * Set by each test; stop() shuts it down after every test.
     */
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aCrashIsReportedAtTheNextStart() throws Exception {
        host = AppHost.start();
        MainActivity main = host.startApp();
        // An exception thrown here is uncaught on a thread other than the main one, which brings
        // in the app's uncaught-exception handling.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Сбой при разборе ответа");
        });
        worker.start();
        // join() waits for the thread to die, so the handler has run before the checks that
        // follow.
        worker.join();
        host.idle();
        // The crash is only recorded during this run; nothing reaches the log endpoint yet.
        assertTrue(host.server.received("log").isEmpty());

        host.app().onCreate(); // the next start: the application is created again on the same files
        host.settle();
        // The first "log" request after the restart carries the exception's simple class name in
        // "url" and its message text in "message".
        Map<String, String> report = host.server.received("log").get(0);
        assertEquals("IllegalStateException", report.get("url"));
        assertTrue(report.get("query"), report.get("query").startsWith("Crash. Android version: 35"));
        assertTrue(report.get("message"), report.get("message").contains("Сбой при разборе ответа"));
        SharedPreferences global = host.app().getSharedPreferences("global", 0);
        // The sent message is also kept as last_error, and the stored class key is gone, so the
        // same crash is not reported at a later start.
        assertEquals(report.get("message"), global.getString("last_error", null));
        assertFalse(global.contains("uncaught_class"));

        SettingsJobTest.login(host, main, "settings", "root-h6-2026"); // the hidden settings show and resend it
        Activity settings = host.follow(main);
        host.settle();
        // The settings screen shows the kept last_error text.
        assertTrue(((TextView) settings.findViewById(R.id.tv_settings_error)).getText().toString().contains("Сбой при разборе ответа"));
        settings.findViewById(R.id.b_settings_error).performClick();
        host.settle();
        // Resending posts a second "log" request with the same message as the first one.
        assertEquals(report.get("message"), host.server.received("log").get(1).get("message"));
    }

    /** The streets table as the app reads it: cluster -> street name -> street id. */
    private Map<String, Map<String, String>> streets() {
        // The task runs on the database worker, so the result passes back through an
        // AtomicReference and the test polls for it for up to 10000 ms.
        AtomicReference<Map<String, Map<String, String>>> read = new AtomicReference<>();
        DatabaseInvoker.addTask(new DatabaseTask<Object>() {
            @Override
            protected Object run(DBAdapter db) {
                read.set(db.getStreets());
                return null;
            }
        }, "streets");
        host.waitFor(() -> read.get() != null, 10000);
        assertNotNull(read.get());
        return read.get();
    }

    @Test
    public void theStreetsUpdateReplacesTheTable() throws Exception {
        host = AppHost.start();
        host.startApp();
        // After the startup update, cluster "30" exists and cluster "42" is gone, so the update
        // replaces the table rather than merging into it.
        assertEquals("39", streets().get("30").get("Владимирский пр."));
        assertFalse(streets().containsKey("42"));
    }

    @Test
    public void notModifiedKeepsTheStreets() throws Exception {
        host = AppHost.start();
        // updated a moment ago (the first update time the app knows is in seconds)
        File global = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.welrovex.terminal-dataDir").toFile(),
                "shared_prefs/global.xml");
        // Written before startApp so the app reads streets_last_update as the current time in
        // seconds, for example 1700000000123 ms / 1000 = 1700000000; the server then answers not
        // modified.
        Files.write(global.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n<long name=\"streets_last_update\" value=\""
                + System.currentTimeMillis() / 1000 + "\" />\n</map>\n").getBytes(StandardCharsets.UTF_8));
        host.startApp();
        // The table from before any update remains, with cluster "42" and no Владимирский пр. in
        // "30".
        assertEquals("39", streets().get("42").get("Полевая ул."));
        assertFalse(streets().get("30").containsKey("Владимирский пр."));
    }

    @Test
    public void aListChangedSinceTheLastUpdateComesAtTheNextStart() throws Exception {
        host = AppHost.start();
        File list = new File("stubs/standin/data/streets.txt"); // the server's list, changed when the file was
        long changed = list.lastModified();
        try {
            // With the list older than the app's known update time, the first start keeps the old
            // table.
            list.setLastModified(1388534400000L); // before the first update time the app knows: not modified
            host.startApp();
            assertEquals("39", streets().get("42").get("Полевая ул."));
            // One second in the future is newer than any stored update time, so the second start
            // downloads and replaces the table.
            list.setLastModified(System.currentTimeMillis() + 1000);
            host.startApp();
            assertEquals("39", streets().get("30").get("Владимирский пр."));
        } finally {
            // Restores the file's time so later tests see the list as it was.
            list.setLastModified(changed);
        }
    }
}
