/*
 * Static helpers for logging under one tag, metrics events, nested timing and JUnit assertions,
 * each gated by a public static switch that ContentService sets from the Registry. METRICA starts
 * off, so events are only logged until it is enabled.
 */
package com.welrovex.terminal.util;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.yandex.metrica.YandexMetrica;

import java.util.Stack;

import junit.framework.Assert;

public class Easy {

	public static final String LOG_NAME = "EMLS_log";
	public static boolean INFO_LOG_ON = true,
			DEBUG_LOG_ON = true,
			ERROR_LOG_ON = true,
			ASSERTS = true,
			METRICA = false;

	/**
	 * Holds start times so start and finish pairs can nest; each finish pops the most recent
	 * start, and a finish without a start throws EmptyStackException.
	 */
	private static Stack<Long> times = new Stack<Long>();

	public static void logD(Object... values) {
		if (DEBUG_LOG_ON) {
			Log.d(LOG_NAME, createLogString(values));
		}
	}

	public static void logE(Object... values) {
		if (ERROR_LOG_ON) {
			Log.e(LOG_NAME, createLogString(values));
		}
	}

	public static void logI(Object... values) {
		if (INFO_LOG_ON) {
			Log.i(LOG_NAME, createLogString(values));
		}
	}

	public static void logE(Throwable throwable) {
		if (ERROR_LOG_ON) {
			Log.e(LOG_NAME, Log.getStackTraceString(throwable));
		}
	}

	public static void metricaEvent(String event) {
		if (METRICA) {
			YandexMetrica.reportEvent(event);
			FlurryAgent.logEvent(event);
		}
		// The event is logged at info level even while reporting is switched off.
		logI("Metrica event:", event);
	}

	/**
	 * Each value is appended through String.valueOf followed by a space, so ("a", 3) becomes "a 3
	 * " and null prints as "null".
	 */
	private static String createLogString(Object[] values) {
		StringBuilder logMessage = new StringBuilder();

		for (Object o : values) {
			logMessage.append(o);
			logMessage.append(" ");
		}

		return logMessage.toString();
	}

	public static void start() {
		times.push(System.currentTimeMillis());
	}

	public static void finish(String message) {
		long finish = System.currentTimeMillis();
		logD(message + Utils.timeString(finish - times.pop()));
	}

	/**
	 * Only the first message string is used. With ASSERTS off the check is skipped; with it on, a
	 * failed check throws AssertionFailedError.
	 */
	public static void assertTrue(boolean condition, String... message) {
		if (ASSERTS) {
			if (message.length == 0) {
				Assert.assertTrue(condition);
			} else {
				Assert.assertTrue(message[0], condition);
			}
		}
	}

	public static void assertFalse(boolean condition, String... message) {
		if (ASSERTS) {
			if (message.length == 0) {
				Assert.assertFalse(condition);
			} else {
				Assert.assertFalse(message[0], condition);
			}
		}
	}

	public static void assertNotNull(Object object, String... message) {
		if (ASSERTS) {
			if (message.length == 0) {
				Assert.assertNotNull(object);
			} else {
				Assert.assertNotNull(message[0], object);
			}
		}
	}

	public static void assertNull(Object object, String... message) {
		if (ASSERTS) {
			if (message.length == 0) {
				Assert.assertNull(object);
			} else {
				Assert.assertNull(message[0], object);
			}
		}
	}
	
	public static void fail(String message) {
		if (ASSERTS) {
			Assert.fail(message);
		}
	}

}
