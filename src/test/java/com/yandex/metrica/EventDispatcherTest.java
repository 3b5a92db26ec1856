/*
 * Tests how a session manager sends reports when the report URL answers with an error. setUp
 * points the startup host for one key at a local metrics server, creates the manager, and sends an
 * init event. Each test then stores a report URL that leads to a local HTTP server, which counts
 * requests and answers every one with a fixed status. A 400 gets exactly one attempt. A 500 gets
 * four attempts, and the events stay stored until a later flush reaches the metrics server.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.yandex.metrica.Event.EventType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MetricaServer;

/**
 * Error paths of sending reports: what a refusal and a failure do to the retries and the stored
 * events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventDispatcherTest {

    /**
     * Scopes every startup preference and the manager to one counter key.
     */
    private static final String KEY = "dispatch-key";

    private Context context;
    private MetricaServer metricaServer;
    private HttpServer failingServer;
    /**
     * Incremented on the HTTP server's handler threads and read by the test thread, so it is
     * atomic.
     */
    private final AtomicInteger failedAttempts = new AtomicInteger();
    private SessionManager manager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        metricaServer = MetricaServer.start(0);
        // commit() writes synchronously, so the manager created next already sees the startup
        // host.
        PreferenceStorage.StartupKey.getPreferences(context).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_HOST_URL.getKey(KEY),
                        "http://127.0.0.1:" + metricaServer.port() + "/")
                .commit();
        manager = new SessionManager(context, KEY, new CounterConfiguration(context, KEY));
        // An init event is sent first, before any test event.
        manager.handleEvent(new Event("init", "", EventType.EVENT_TYPE_INIT));
    }

    @After
    public void tearDown() {
        manager.shutdown();
        metricaServer.stop();
        // Only created by tests that call failingServer.
        if (failingServer != null) {
            failingServer.stop(0);
        }
    }

    @Test
    public void aReportRefusedWith400IsNotRetried() throws Exception {
        reportTo(failingServer(400));
        manager.handleEvent(new Event("refused", "", EventType.EVENT_TYPE_REGULAR));

        manager.flush();

        // Waits up to 10 s for the first refused attempt.
        waitFor(1, 10000);
        // a retry would come after the short delay
        Thread.sleep(HttpRequest.Timeouts.SHORT_DELAY + 1000);
        // After the short retry delay plus a second's margin, the count is still 1.
        assertEquals(1, failedAttempts.get());
    }

    @Test
    public void aFailedSendKeepsTheEventsForTheNextFlush() throws Exception {
        reportTo(failingServer(500));
        manager.handleEvent(new Event("kept", "", EventType.EVENT_TYPE_REGULAR));

        manager.flush();
        // four tries with their delays in between
        waitFor(4, 40000);
        // Gives the last failed attempt time to finish before the report URL is cleared.
        Thread.sleep(500);
        // the next flush asks the stand-in's startup for the report URL again
        PreferenceStorage.StartupKey.getPreferences(context).edit()
                .remove(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(KEY)).commit();
        manager.flush();

        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 s until the kept event shows up on the metrics server.
        while (!metricaServer.eventNames().contains("kept") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("received: " + metricaServer.eventNames(), metricaServer.eventNames().contains("kept"));
        // Still 4, so the later send went to the newly fetched URL and not back to the failing
        // server.
        assertEquals(4, failedAttempts.get());
    }

    private String failingServer(final int code) throws Exception {
        // Port 0 lets the system choose a free loopback port; the actual port is read back below.
        failingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A context on "/" matches every path, including "/report".
        failingServer.createContext("/", exchange -> {
            failedAttempts.incrementAndGet();
            // Length -1 sends the status with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        failingServer.start();
        return "http://127.0.0.1:" + failingServer.getAddress().getPort() + "/report";
    }

    private void reportTo(String url) {
        PreferenceStorage.StartupKey.getPreferences(context).edit()
                .putString(PreferenceStorage.StartupKey.KEY_STARTUP_REPORT_URL.getKey(KEY), url).commit();
    }

    /**
     * Returns quietly at the deadline even if the count was not reached; the assertions that
     * follow report the shortfall.
     */
    private void waitFor(int attempts, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (failedAttempts.get() < attempts && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
    }
}
