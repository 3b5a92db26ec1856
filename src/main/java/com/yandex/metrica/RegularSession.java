/*
 * The standard session variant, with start offset -1, no delay and version "13". Its factory gives
 * SessionManager a way to create it.
 */
package com.yandex.metrica;

class RegularSession extends BaseSession {
    static final String VERSION = "13";

    @Override
    protected long getStartOffset() {
        return -1;
    }

    @Override
    protected long getDelay() {
        return 0;
    }

    public RegularSession(SessionManager manager) {
        super(manager);
    }

    public static Session.SessionFactory createFactory() {
        return new RegularSessionFactory();
    }

    static class RegularSessionFactory extends Session.SessionFactory {
        RegularSessionFactory() {
        }

        @Override
        Session create(SessionManager sessionManager) {
            return new RegularSession(sessionManager);
        }
    }

    @Override
    protected String getVersion() {
        return VERSION;
    }

    @Override
    protected MetricaMessages.SessionMessage.EventEntry.EventRecord buildEvent(EventConverter.EventRecordBuilder builder) {
        // Forces session number 0 on every event built through this session, replacing any number
        // the caller set, before the base class builds the record.
        return super.buildEvent(builder.withSessionNumber(0));
    }
}
