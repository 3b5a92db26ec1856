package com.yandex.metrica;

/**
 * Holds the session manager whose state decides whether events are handled; a manager registers
 * itself when it is built and is notified again when its configuration changes.
 */
class SessionObservers {

    /**
     * Guarded by this object's lock.
     */
    private SessionManager current;

    SessionObservers() {
    }

    synchronized void register(SessionManager manager) {
        // A later registration replaces the earlier manager.
        current = manager;
    }

    /**
     * The registered manager, or null before one registers and after it is shut down.
     */
    synchronized Object getCurrent() {
        // The return type is Object, so callers see only whether a manager is live.
        return null == current || current.isShutdown() ? null : current;
    }

    /**
     * A registered manager that changed its configuration stays the current one; before
     * registration there is no one to tell.
     */
    synchronized void notifyObservers(SessionManager manager) {
        if (null != current) {
            current = manager;
        }
    }
}
