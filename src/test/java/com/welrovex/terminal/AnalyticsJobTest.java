package com.welrovex.terminal;

import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.welrovex.terminal.util.Registry;
import com.yandex.metrica.MetricaMessages.SessionMessage;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry;
import com.yandex.metrica.MetricaMessages.SessionMessage.EventEntry.EventRecord;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h780dp")
public class AnalyticsJobTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The analytics package keeps a reporter per key and a count of resumed activities for the
     * life of the process; earlier tests in this JVM leave theirs (their context, their stopped
     * server). A new process starts with none.
     */
    private static void newProcess() throws Exception {
        // The fields are private, so reflection is the only way to reset them.
        Field reporters = YandexMetrica.class.getDeclaredField("reporters");
        reporters.setAccessible(true);
        ((Map<?, ?>) reporters.get(null)).clear();
        // StateChecker is package-private, so it is loaded by name.
        Field resumed = Class.forName("com.yandex.metrica.StateChecker").getDeclaredField("resumedActivities");
        resumed.setAccessible(true);
        // Without this reset, a resume left over from an earlier test would keep the app "active",
        // and the background flush would not start.
        resumed.setInt(null, 0);
        FlurryAgent.calls.clear();
    }

    @Test
    public void sessionsAndEventsReachTheAnalyticsServers() throws Exception {
        host = AppHost.start();
        ShadowChoreographer.setPaused(true); // the head's spinning loader would keep an idle going
        newProcess();
        FeedbackJobTest.drawer(host, host.startApp(), R.string.feedback);
        host.back();
        host.back(); // the app goes to the background: the reports are sent
        // A wall-clock limit of 30 s, while the emulated clock moves one second per pass.
        long end = System.currentTimeMillis() + 30000;
        while (!host.metrica.eventNames().contains("feedback") && System.currentTimeMillis() < end)
            host.advance(1000);
        assertTrue(host.metrica.eventNames().toString(), host.metrica.eventNames().contains("feedback"));
        boolean started = false; // the screens' resumes start a session
        for (SessionMessage report : host.metrica.reports())
            for (EventEntry entry : report.getEventEntriesList())
                for (int i = 0; i < entry.getEventRecordsCount(); i++)
                    started |= entry.getEventRecords(i).getEventType() == EventRecord.EventType.EVENT_START;
        assertTrue(started);
        String key = Registry.get("flurry_key");
        // containsAll ignores order and any other calls.
        assertTrue(FlurryAgent.calls.toString(), FlurryAgent.calls.containsAll(Arrays.asList("init " + key, "start " + key, "event feedback", "end")));
    }
}
