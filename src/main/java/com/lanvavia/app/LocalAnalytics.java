/*
 * Counts named events in a separate preferences file, only while analytics consent is on. For each
 * event it stores a running total under the event name and the last time under the name plus
 * _last.
 */
package com.lanvavia.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class LocalAnalytics {
    private static final String FILE = "lanvavia_local_analytics";

    private LocalAnalytics() { }

    public static void record(Context context, String event) {
        AppPreferences preferences = new AppPreferences(context);
        if (!preferences.analyticsConsent()) return;
        SharedPreferences analytics = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        long current = analytics.getLong(event, 0L);
        analytics.edit()
                .putLong(event, current + 1L)
                .putLong(event + "_last", System.currentTimeMillis())
                .apply();
    }

    /**
     * Wipes the counters whether or not consent is set; AppPreferences.clearLocalData does not
     * touch this file.
     */
    public static void clear(Context context) {
        context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
