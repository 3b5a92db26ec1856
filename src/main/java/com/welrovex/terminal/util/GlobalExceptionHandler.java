/*
 * Records an uncaught exception in SharedPreferences: its class name, a version report and the
 * HTML-encoded stack trace. It then passes the exception to whatever default handler existed when
 * this object was built.
 */
package com.welrovex.terminal.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.welrovex.terminal.app.EMLSApp;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
  final Thread.UncaughtExceptionHandler androidHandler;
  final SharedPreferences preferences;

  public GlobalExceptionHandler(SharedPreferences preferences) {
    // Read at construction, so build this before installing it as the default handler; built
    // afterwards, it would capture itself and recurse.
    androidHandler = Thread.getDefaultUncaughtExceptionHandler();
    this.preferences = preferences;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Easy.logE("Обнаружена непойманная ошибка", ex.toString());
    String report = "Crash. " +
        "Android version: " + Build.VERSION.SDK_INT + " " +
        "Application version: " + EMLSApp.getVersion() + " " +
        "Version code: " + EMLSApp.getVersionCode();

    String stackTrace = Utils.stackTraceToString(ex);
    stackTrace = TextUtils.htmlEncode(stackTrace);

    // commit writes synchronously, so the entries are stored before control passes to the previous
    // handler.
    preferences.edit()
        .putString("uncaught_class", ex.getClass().getSimpleName())
        .putString("uncaught_message", report)
        .putString("uncaught_stack_trace", stackTrace)
        .commit();

    if(androidHandler!=null)
      androidHandler.uncaughtException(thread, ex);
  }
}
