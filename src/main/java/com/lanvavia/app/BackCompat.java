/*
 * Registers a back-gesture handler with the platform OnBackInvokedDispatcher at default priority,
 * forwarding each back event to the given Runnable.
 */
package com.lanvavia.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class BackCompat {
    private BackCompat() { }

    /**
     * The annotation only silences lint. This API exists from Android 13, so callers must check
     * the SDK level before calling.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static void register(Activity activity, Runnable callback) {
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        callback.run();
                    }
                }
        );
    }
}
