/*
 * Runs alert syncing on one background thread while alerts are enabled. start schedules a
 * repeating task, with fifteen seconds between the end of one run and the start of the next. The
 * task calls AlertEngine.runRealtime and stops itself once both products and coupons are switched
 * off.
 */
package com.lanvavia.app;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ForegroundAlertPoller {
    private static final long POLL_SECONDS = 15L;
    private ScheduledExecutorService executor;
    /**
     * stop does not reset this count, so a restart continues from where it was. A fresh poller's
     * first run is cycle 0 and is a full sync.
     */
    private int cycle;

    synchronized void start(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        // A non-null executor means polling is already running, so repeated starts are ignored.
        if (executor != null || (!preferences.productsEnabled() && !preferences.couponsEnabled())) {
            return;
        }

        Context application = context.getApplicationContext();
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    AppPreferences current = new AppPreferences(application);
                    if (!current.productsEnabled() && !current.couponsEnabled()) {
                        stop();
                        return;
                    }
                    // Every 20th cycle runs a full sync.
                    boolean fullSync = cycle++ % 20 == 0;
                    AlertEngine.runRealtime(application, fullSync);
                } catch (RuntimeException error) {
                    AppLog.warning("foreground_sync_crash", error);
                }
            }
        }, 0L, POLL_SECONDS, TimeUnit.SECONDS);
    }

    synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
