/*
 * A session whose start offset hook returns -2 and whose delay is zero. Its factory lets a
 * SessionManager create one without naming this class.
 */
package com.yandex.metrica;

class InitialSession extends BaseSession {
    @Override
    protected long getStartOffset() {
        return -2;
    }

    @Override
    protected long getDelay() {
        return 0;
    }

    public InitialSession(SessionManager manager) {
        super(manager);
    }

    public static Session.SessionFactory createFactory() {
        return new InitialSessionFactory();
    }

    static class InitialSessionFactory extends Session.SessionFactory {
        InitialSessionFactory() {
        }

        @Override
        Session create(SessionManager sessionManager) {
            return new InitialSession(sessionManager);
        }
    }
}
