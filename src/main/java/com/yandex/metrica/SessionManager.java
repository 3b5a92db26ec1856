/*
 * Tracks session state for one API key in SharedPreferences and passes each incoming event to an
 * EventSender, tagged with a session id, a counter and a time value. The constructor loads the
 * stored init time, alive time, id and counters, starts a dedicated handler thread, then creates
 * the sender and the dispatcher. handleEvent uses the event type and the stored sleep start to
 * decide whether a new session begins and whether to send synthetic start or alive events. When
 * there is no session id or the timeout has passed, events go out under id -2 with a separate
 * background counter. Flushing goes through the dispatcher, either directly, from flushIfNeeded
 * when a flag is pending or the counters reach a multiple, or after a delay on the handler thread.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;

import com.yandex.metrica.Event.EventType;

import java.util.concurrent.TimeUnit;

/**
 * Manage sessions
 */
class SessionManager {

    private final Context context;
    private final String apiKey;
    /**
     * Shared store for all session values; every key read here is suffixed per API key in the
     * constructor.
     */
    private SharedPreferences preferences;
    private CounterConfiguration configuration;
    /**
     * Set by crash, identity and background-init events; flushIfNeeded clears it after flushing.
     */
    private boolean flushPending = false;
    private boolean shutdown = false;
    private SessionObservers listeners = new SessionObservers();
    private EventDispatcher dispatcher = null;
    private EventSender eventSender = null;
    /**
     * A single instance, so shutdown's removeCallbacksAndMessages(null) also drops any delayed
     * posts of it that are still queued.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };
    private String initTimeKey = "UNDEFINED";
    private String aliveTimeKey = "UNDEFINED";
    private String sessionIdKey = "UNDEFINED";
    private String sessionCounterKey = "UNDEFINED";
    private String backgroundCounterKey = "UNDEFINED";
    private String sleepStartKey = "UNDEFINED";
    /**
     * A negative value means no session (-1 is the stored default); hasSessionId treats only
     * values >= 0 as a session.
     */
    private long sessionId;
    /**
     * Seconds since sessionInitTime at the last save; reportEvent compares it with the current
     * elapsed seconds against the session timeout.
     */
    private long aliveTime;
    private long sessionCounter;
    private long backgroundCounter;
    /**
     * Wall-clock milliseconds; elapsedSeconds measures from this value.
     */
    private long sessionInitTime;
    private final HandlerThread taskThread;
    private final Handler taskHandler;

    public SessionManager(Context context, String apiKey, CounterConfiguration initialConfiguration) {
        this.context = context.getApplicationContext();
        this.apiKey = apiKey;

        this.preferences = PreferenceStorage.PreferenceKeys.getPreferences(this.context);

        this.initTimeKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_INIT_TIME.getKey(apiKey);
        this.aliveTimeKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_ALIVE_TIME.getKey(apiKey);
        this.sessionIdKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_ID.getKey(apiKey);
        this.sessionCounterKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_COUNTER.getKey(apiKey);
        this.sleepStartKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_SLEEP_START.getKey(apiKey);
        this.backgroundCounterKey = PreferenceStorage.PreferenceKeys.KEY_SESSION_BACKGROUND_COUNTER.getKey(apiKey);

        // Runs before the getLong reads of these keys below, which would throw ClassCastException
        // if a value were still stored as an int.
        PreferenceStorage.migrateIntToLong(this.preferences, this.aliveTimeKey, -1);
        PreferenceStorage.migrateIntToLong(this.preferences, this.sleepStartKey, 0);
        PreferenceStorage.migrateIntToLong(this.preferences, this.sessionCounterKey, 0);

        // On first launch this defaults to now and is written back, so later instances keep
        // measuring from the same base.
        sessionInitTime = preferences.getLong(this.initTimeKey, System.currentTimeMillis());
        this.preferences.edit().putLong(this.initTimeKey, sessionInitTime).commit();

        aliveTime = preferences.getLong(this.aliveTimeKey, this.elapsedSeconds());
        this.preferences.edit().putLong(this.aliveTimeKey, aliveTime).commit();

        sessionId = preferences.getLong(this.sessionIdKey, -1);
        sessionCounter = preferences.getLong(this.sessionCounterKey, 0);
        backgroundCounter = preferences.getLong(this.backgroundCounterKey, 0);

        // The thread name includes the API key; the handler runs scheduleFlush posts, and shutdown
        // clears it and quits the thread.
        this.taskThread = new HandlerThread("TaskHandler [" + this.apiKey + "]");
        this.taskThread.start();
        this.taskHandler = new Handler(this.taskThread.getLooper());

        setConfiguration(initialConfiguration);

        listeners.register(this);

        eventSender = EventSender.create(this);
        dispatcher = new EventDispatcher(this);
    }

    /**
     * Does nothing unless CloseUtils reports the current listener as active. Purge, activity-end
     * and (if enabled) unhandled-exception events return before any session logic runs.
     */
    void handleEvent(Event event) {
        if (CloseUtils.isActive(listeners.getCurrent())) {
            // A negative elapsed time means the clock is now earlier than the init time, so the
            // base is reset and aliveTime restarts at 0.
            if (elapsedSeconds() < 0) {
                // the clock went backwards: restart the init time and store the session state
                sessionInitTime = System.currentTimeMillis();
                aliveTime = 0;
                preferences.edit()
                        .putLong(this.initTimeKey, sessionInitTime)
                        .putLong(this.sessionIdKey, sessionId)
                        .putLong(this.sleepStartKey, (System.currentTimeMillis() / 1000))
                        .putLong(this.sessionCounterKey, sessionCounter)
                        .putLong(this.aliveTimeKey, aliveTime)
                        .commit();
            }
            if (EventType.EVENT_TYPE_PURGE_BUFFER.getTypeId() == event.getType()) {
                flush();
                return;
            }
            if (EventType.EVENT_TYPE_ACTIVITY_END.getTypeId() == event.getType()) {
                saveSession();
                return;
            }
            // If the configuration disables this, unhandled exceptions fall through to the general
            // path and instead set flushPending below.
            if (configuration.handleUnhandledExceptions() && EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == event.getType()) {
                handleUncaughtException(event);
                return;
            }

            // Snapshot taken before handleNewSession, so it still holds the stored id and the
            // stored counter plus one from before any new session starts.
            SessionInfo info = sessionInfo();

            resetSleepIfNeeded(event);
            handleNewSession(info, event);

            if (EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType()) {
                return;
            }

            // An activity start within a running session only refreshes the sleep start and alive
            // time.
            if (!info.newSession && (EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType())) {
                saveSession();//update sleepStart
                return;
            }

            if (!info.newSession && EventType.EVENT_TYPE_INIT.getTypeId() == event.getType()) {
                return;
            }

            // Only a new session gets here. After startNewSession the counter is 0, so it
            // increments to 1: INIT is sent with 0 and its ACTIVITY_START copy with 1, then 1 is
            // stored.
            if (EventType.EVENT_TYPE_INIT.getTypeId() == event.getType()) {
                long counter = incrementSessionCounter();
                eventSender.sendEvent(event, counter - 1, elapsedSeconds(), sessionId);
                Event newEvent = new Event(event);
                newEvent.setName(EventType.EVENT_TYPE_ACTIVITY_START.getName());
                newEvent.setType(EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
                eventSender.sendEvent(newEvent, counter, elapsedSeconds(), sessionId);
                preferences.edit().putLong(this.sessionCounterKey, counter).commit();
                return;
            }

            if (EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType()) {
                sessionAlive(info, event);
            }
            if (EventType.EVENT_TYPE_EXCEPTION_UNHANDLED.getTypeId() == event.getType()) {
                preferences.edit().putLong(this.sleepStartKey, 0).commit();
                flushPending = true;
            }
            // Native crashes flush at once and also mark a flush as pending.
            if (EventType.EVENT_TYPE_NATIVE_CRASH.getTypeId() == event.getType()) {
                flush();
            }
            if (EventType.EVENT_TYPE_NATIVE_CRASH.getTypeId() == event.getType()) {
                flushPending = true;
            }
            if (EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == event.getType()) {
                // The start time is one second before now in epoch seconds, clamped at 0. It
                // serves as both the session start and the id of the INIT copy, which is sent with
                // counter 0.
                long startTime = Math.max(System.currentTimeMillis() / 1000 - 1, 0);
                eventSender.startSession(startTime);
                flushPending = true;

                Event newEvent = new Event(event);
                newEvent.setType(EventType.EVENT_TYPE_INIT.getTypeId());
                eventSender.sendEvent(newEvent, 0, elapsedSeconds(), startTime);
                return;
            }

            // The value becomes the string form of the identity that IdentityProvider derives from
            // the original value and the context.
            if (EventType.EVENT_TYPE_IDENTITY.getTypeId() == event.getType() || EventType.EVENT_TYPE_AD_IDENTITY.getTypeId() == event.getType()) {
                String decoded = new IdentityProvider(event.getValue()).getIdentity(context).toString();
                flushPending = true;

                Event newEvent = new Event(event);
                newEvent.setValue(decoded);
                reportEvent(newEvent);
                return;
            }

            reportEvent(event);
        }
    }

    /**
     * Reads the counter from preferences instead of memory, sends absolute epoch seconds as the
     * time, and uses session id -1.
     */
    private void handleUncaughtException(Event event) {
        flushPending = true;
        long sessionCounter = preferences.getLong(this.sessionCounterKey, 0);
        eventSender.sendEvent(event, sessionCounter, System.currentTimeMillis() / 1000, -1);
    }

    private void resetSleepIfNeeded(Event event) {
        if ((EventType.EVENT_TYPE_INIT.getTypeId() == event.getType())
                || (EventType.EVENT_TYPE_INIT_BACKGROUND.getTypeId() == event.getType())
                || (EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType())) {
            preferences.edit().putLong(this.sleepStartKey, 0).commit();
        }
    }

    /**
     * Example with a timeout of 30 and aliveTime 100: at elapsed 125, 25 <= 30, so the session
     * counter and id are used. At elapsed 140 the event gets the background counter, id -2 and
     * absolute epoch seconds.
     */
    private void reportEvent(Event event) {
        long finalSessionCounter, finalSessionId, finalLastAliveTime;
        if (hasSessionId() && (elapsedSeconds() - aliveTime <= configuration.getSessionTimeout())) {
            finalSessionCounter = incrementSessionCounter();
            finalSessionId = sessionId;
            finalLastAliveTime = elapsedSeconds();

            // Session-counter increments stay in memory until a caller commits them, as is done
            // here.
            preferences.edit().putLong(this.sessionCounterKey, finalSessionCounter).commit();
        } else {
            finalSessionCounter = incrementBackgroundSessionCounter();
            finalLastAliveTime = System.currentTimeMillis() / 1000;
            finalSessionId = -2;
        }

        eventSender.sendEvent(event, finalSessionCounter, finalLastAliveTime, finalSessionId);
    }

    /**
     * A new session starts if at least the timeout in seconds has passed since the stored sleep
     * start. Example: sleep start 1000, now 1040, timeout 30 gives 40 >= 30. A sleep start of 0
     * always qualifies.
     */
    private void handleNewSession(SessionInfo info, Event event) {
        if ((EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() == event.getType())
                || (EventType.EVENT_TYPE_SESSION_START_MANUALLY.getTypeId() == event.getType())
                || (EventType.EVENT_TYPE_INIT.getTypeId() == event.getType())) {
            long sleepStart = preferences.getLong(this.sleepStartKey, 0);

            if (((System.currentTimeMillis() / 1000) - sleepStart) >= configuration.getSessionTimeout()) {
                startNewSession();
                saveSession();

                info.newSession = true;
            } else {
                // Within the timeout, the stored id and counter are reloaded and the sleep start
                // is moved to now.
                sessionId = preferences.getLong(this.sessionIdKey, -1);
                sessionCounter = preferences.getLong(this.sessionCounterKey, 0);
                preferences.edit().putLong(this.sleepStartKey, (System.currentTimeMillis() / 1000)).commit();

                // Resumed within the timeout but no id was ever stored, so a session is created
                // anyway.
                info.newSession = -1 == sessionId;
                if (info.newSession) {
                    startNewSession();
                    saveSession();
                }
            }
        }

        // newSession can only be set for activity start, manual start or init, so this branch runs
        // only for a manual start. It sends an alive event for the previous session, then a
        // synthetic ACTIVITY_START.
        if (info.newSession && (EventType.EVENT_TYPE_INIT.getTypeId() != event.getType()) && (EventType.EVENT_TYPE_ACTIVITY_START.getTypeId() != event.getType())) {
            sessionAlive(info, event);
            long counter = incrementSessionCounter();
            Event newEvent = new Event(event);
            newEvent.setName(EventType.EVENT_TYPE_ACTIVITY_START.getName());
            newEvent.setType(EventType.EVENT_TYPE_ACTIVITY_START.getTypeId());
            eventSender.sendEvent(newEvent, counter, elapsedSeconds(), sessionId);
            preferences.edit().putLong(this.sessionCounterKey, counter).commit();
        }
    }

    /**
     * Reports the previous session from the snapshot. It is skipped when that snapshot had no
     * stored session.
     */
    private void sessionAlive(SessionInfo info, Event event) {
        if (info.sessionId >= 0) {
            Event newEvent = new Event(event);
            newEvent.setName(EventType.EVENT_TYPE_ALIVE.getName());
            newEvent.setType(EventType.EVENT_TYPE_ALIVE.getTypeId());
            eventSender.sendEvent(newEvent, info.sessionCounter, info.lastAliveTime, info.sessionId);
        }
    }

    private void startNewSession() {
        // The new id is the current epoch seconds, and the counter restarts at 0.
        sessionId = System.currentTimeMillis() / 1000;
        sessionCounter = 0;
        eventSender.startSession(sessionId);
        sessionInit();
    }

    /**
     * Sets the sleep start to now, so the next timeout check in handleNewSession measures from
     * this save.
     */
    private void saveSession() {
        aliveTime = elapsedSeconds();
        preferences.edit()
                .putLong(this.sessionIdKey, sessionId)
                .putLong(this.sleepStartKey, (System.currentTimeMillis() / 1000))
                .putLong(this.sessionCounterKey, sessionCounter)
                .putLong(this.aliveTimeKey, aliveTime)
                .commit();
    }

    private void sessionInit() {
        sessionInitTime = System.currentTimeMillis();
        preferences.edit().putLong(this.initTimeKey, sessionInitTime).commit();
    }

    synchronized void setConfiguration(CounterConfiguration configuration) {
        this.configuration = configuration;
        listeners.notifyObservers(this);
    }

    /**
     * Unlike the session counter, this counter is persisted on every increment.
     */
    private long incrementBackgroundSessionCounter() {
        backgroundCounter += 1;
        preferences.edit().putLong(this.backgroundCounterKey, backgroundCounter).commit();

        return backgroundCounter;
    }

    private long incrementSessionCounter() {
        sessionCounter += 1;
        return sessionCounter;
    }

    private long elapsedSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.sessionInitTime);
    }

    public void flushIfNeeded() {
        // The interval must be nonzero or the modulo throws. Example: an interval of 10 with
        // counters 7 and 3 gives 10 % 10 == 0, so it flushes.
        boolean needFlush = (0 == (sessionCounter + backgroundCounter) % configuration.getEventsFlushInterval());
        if (needFlush | flushPending) {
            flush();
            flushPending = false;
        }
    }

    synchronized void shutdown() {
        shutdown = true;

        // The dispatcher and sender are closed first, then queued handler work is dropped and the
        // looper stops.
        CloseUtils.close(dispatcher);
        CloseUtils.close(eventSender);

        taskHandler.removeCallbacksAndMessages(null);
        taskThread.quit();
    }

    void scheduleFlush() {
        // The delayed runnable calls flush() once the connect timeout passes. Posting it again
        // adds another delayed call.
        taskHandler.postDelayed(flushRunnable, MetricaServiceConnector.CONNECT_TIMEOUT);
    }

    synchronized void resumeDispatcher() {
        if (dispatcher != null) {
            dispatcher.resume();
        }
    }

    boolean hasSessionId() {
        return sessionId >= 0;
    }

    synchronized void flush() {
        if (dispatcher != null) {
            dispatcher.flush();
        }
    }

    /**
     * sessionCounter is the stored value plus one, the number the next event in the stored session
     * would get.
     */
    private SessionInfo sessionInfo() {
        return new SessionInfo(preferences.getLong(this.sessionIdKey, -1),
                1 + preferences.getLong(this.sessionCounterKey, 0), aliveTime);
    }

    SessionObservers getListeners() {
        return listeners;
    }

    EventSender getEventSender() {
        return eventSender;
    }

    CounterConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Returns null rather than failing while no configuration is set.
     */
    ResultReceiver getResultReceiver() {
        return this.configuration != null ? this.configuration.getResultReceiver() : null;
    }

    EventDispatcher getDispatcher() {
        return dispatcher;
    }

    String getApiKey() {
        return apiKey;
    }

    Context getContext() {
        return context;
    }

    long getSessionId() {
        return sessionId;
    }

    Handler getTaskHandler() {
        return taskHandler;
    }

    synchronized boolean isShutdown() {
        return shutdown;
    }

    /**
     * Immutable pair whose toString joins key and value with '#', for example "a#b".
     */
    final static class KeyValuePair {

        public final String key;
        public final String value;

        public KeyValuePair(String k, String v) {
            this.key = k;
            this.value = v;
        }

        @Override
        public String toString() {
            return key + "#" + value;
        }
    }

    /**
     * Mutable per-event snapshot. handleNewSession sets newSession, and the later branches of
     * handleEvent read it.
     */
    final static class SessionInfo {
        long sessionId;
        long sessionCounter;
        long lastAliveTime;
        boolean newSession;

        public SessionInfo(long sessionId, long sessionCounter, long lastAliveTime) {
            this.sessionId = sessionId;
            this.sessionCounter = sessionCounter;
            this.lastAliveTime = lastAliveTime;
            newSession = false;
        }
    }
}
