/*
 * Thin wrapper over android.util.Log under one tag; warnings record only the error's class name,
 * never its message or stack trace.
 */
package com.lanvavia.app;

import android.util.Log;

final class AppLog {
    private static final String TAG = "LanvaVia";

    private AppLog() {}

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void warning(String message, Throwable error) {
        Log.w(TAG, message + " [" + (error == null ? "unknown" : error.getClass().getSimpleName()) + "]");
    }
}
