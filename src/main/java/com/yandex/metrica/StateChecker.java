package com.yandex.metrica;

/**
 * Whether the application has an Activity resumed, counted from YandexMetrica's resume and pause
 * calls.
 */
final class StateChecker {

    private static int resumedActivities = 0;

    private StateChecker() {
    }

    static synchronized void onResume() {
        resumedActivities++;
    }

    static synchronized void onPause() {
        // Clamped at zero, so an unmatched pause cannot hide the next resume.
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    static synchronized boolean isActive() {
        return resumedActivities > 0;
    }
}
