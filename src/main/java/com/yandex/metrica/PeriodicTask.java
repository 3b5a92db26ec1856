/*
 * Flushes a Reporter again and again on a Handler while StateChecker reports no active state. One
 * TickRunnable is made per task and posted with the reporter's session token as the message token.
 * Each post first removes any pending post of that runnable with that token, so at most one is
 * queued. start() removes the pending tick and stop() posts one, and each tick that runs while the
 * state is inactive flushes and reposts itself.
 */
package com.yandex.metrica;

import android.os.Handler;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

class PeriodicTask {

    private final Handler handler;
    private final Reporter reporter;
    private final TickRunnable tick;

    PeriodicTask(final Handler handler, final Reporter reporter) {
        this.handler = handler;
        this.reporter = reporter;
        tick = new TickRunnable(handler, reporter);
    }

    void start() {
        cancelTick(handler, reporter, tick);
    }

    void stop() {
        postTick(handler, reporter, tick);
    }

    private static void postTick(final Handler handler,
                                 final Reporter reporter,
                                 final Runnable runnable) {
        cancelTick(handler, reporter, runnable);
        // The delay is the session interval in seconds times 500 ms, which is half the interval:
        // 30 seconds gives 15000 ms after the current uptime.
        handler.postAtTime(
                runnable,
                tokenOf(reporter),
                SystemClock.uptimeMillis() + reporter.getSession().getSessionConfig().getIntervalSeconds() * 500);
    }

    private static void cancelTick(final Handler handler,
                                   final Reporter reporter,
                                   final Runnable runnable) {
        handler.removeCallbacks(runnable, tokenOf(reporter));
    }

    private static String tokenOf(final Reporter reporter) {
        return reporter.getSession().getSessionConfig().getToken();
    }

    private static class TickRunnable implements Runnable {

        /**
         * These are weak references, so a queued tick does not keep the Handler or Reporter
         * reachable; once either has been collected, run() finds null and stops rescheduling.
         */
        private WeakReference<Handler> handlerRef;
        private WeakReference<Reporter> reporterRef;

        private TickRunnable(final Handler handler, final Reporter reporter) {
            handlerRef = new WeakReference<Handler>(handler);
            reporterRef = new WeakReference<Reporter>(reporter);
        }

        @Override
        public void run() {
            final Handler handler = handlerRef.get();
            final Reporter reporter = reporterRef.get();
            if (null != handler && null != reporter && !StateChecker.isActive()) {
                reporter.flush();
                postTick(handler, reporter, this);
            }
        }
    }
}
