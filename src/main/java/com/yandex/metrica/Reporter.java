package com.yandex.metrica;

import android.content.Context;

import com.yandex.metrica.Event.EventType;

/**
 * Reports the events of one API key: hands them to its SessionManager on the manager's task
 * thread, and flushes in the background once no Activity is resumed.
 */
class Reporter {

    private final SessionManager manager;
    private final DeviceEnvironment environment = new DeviceEnvironment();
    private final Session session;
    private final PeriodicTask periodicTask;
    private final MetricaServiceConnector connector;

    Reporter(final Context context, final String apiKey) {
        final CounterConfiguration configuration = new CounterConfiguration(context, apiKey);
        manager = new SessionManager(context, apiKey, configuration);
        // The environment must be initialized before its device id and report URL are read in the
        // next steps.
        environment.initialize(new ReporterBridge(manager.getContext(), apiKey, configuration));
        // The provider answers other apps with this device id.
        MetricaContentProvider.updateDeviceId(manager.getContext(), environment.getDeviceId());
        // Until startup has given a report URL the sessions are initial ones.
        session = (EmptyStringChecker.isEmpty(environment.getReportUrl())
                ? InitialSession.createFactory() : RegularSession.createFactory()).create(manager);
        // The periodic task runs on the same task handler as the events, so it is ordered with
        // them.
        periodicTask = new PeriodicTask(manager.getTaskHandler(), this);
        connector = new MetricaServiceConnector(manager.getContext());
    }

    void reportEvent(final Event event) {
        // Handling and flushing run on the manager's task thread, so events are handled in the
        // order they were reported.
        manager.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                manager.handleEvent(event);
                manager.flushIfNeeded();
            }
        });
    }

    void onResumeActivity() {
        // Cancelled before binding, so that a background flush scheduled by an earlier pause does
        // not start while an Activity is in front.
        connector.cancelTimeout();
        connector.bind();
        periodicTask.start();
        reportEvent(new Event(EventType.EVENT_TYPE_ACTIVITY_START.getName(), "", EventType.EVENT_TYPE_ACTIVITY_START));
    }

    /**
     * The background flush begins half a session timeout after the pause, unless an Activity
     * resumes first.
     */
    void onPauseActivity() {
        // The end event is queued before the periodic task stops, so it is handled by the flush
        // that follows.
        reportEvent(new Event(EventType.EVENT_TYPE_ACTIVITY_END.getName(), "", EventType.EVENT_TYPE_ACTIVITY_END));
        periodicTask.stop();
        connector.scheduleTimeout();
    }

    Session getSession() {
        return session;
    }

    void flush() {
        manager.flush();
    }
}
