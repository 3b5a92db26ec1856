package com.yandex.metrica;

/**
 * The kind of session a reporter sends; its config gives the period of the background flush and
 * the token the flush is scheduled under.
 */
abstract class Session {

    private final SessionManager manager;

    /**
     * The manager is read at each getSessionConfig call rather than copied.
     */
    Session(SessionManager manager) {
        this.manager = manager;
    }

    /**
     * Read at each call, so a changed session timeout takes effect at the next scheduling.
     */
    SessionConfig getSessionConfig() {
        return new SessionConfig(manager.getConfiguration().getSessionTimeout(), manager.getApiKey());
    }

    abstract static class SessionFactory {
        abstract Session create(SessionManager sessionManager);
    }

    static final class SessionConfig {
        private final int intervalSeconds;
        private final String token;

        /**
         * Immutable: a new config is made whenever the timeout might have changed.
         */
        SessionConfig(int intervalSeconds, String token) {
            this.intervalSeconds = intervalSeconds;
            this.token = token;
        }

        int getIntervalSeconds() {
            return intervalSeconds;
        }

        /**
         * The API key string itself: Handler tokens are compared by identity.
         */
        String getToken() {
            return token;
        }
    }
}
