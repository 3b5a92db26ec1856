package com.yandex.metrica;

/**
 * A session whose events are built into records by EventConverter's builders.
 */
abstract class BaseSession extends Session {

    BaseSession(SessionManager manager) {
        super(manager);
    }

    protected abstract long getStartOffset();

    protected abstract long getDelay();

    /**
     * Only sessions with a version of their own report one.
     */
    protected String getVersion() {
        return "";
    }

    /**
     * Subclasses may override this to adjust the record; by default the builder's result is used
     * as is.
     */
    protected MetricaMessages.SessionMessage.EventEntry.EventRecord buildEvent(EventConverter.EventRecordBuilder builder) {
        return builder.build();
    }
}
