package com.lanvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test helpers: finds views the screens build in code, picks an alerts history entry for a caller,
 * and waits for the screens' worker threads.
 */
final class Views {
    private Views() { }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int child = 0; child < group.getChildCount(); child++) views.add(group.getChildAt(child));
            }
        }
        return views;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T described(View root, String description) {
        for (View view : all(root)) {
            if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) return (T) view;
        }
        throw new AssertionError("no view described " + description);
    }

    /** The first text view whose text starts with prefix. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T text(View root, String prefix) {
        for (View view : all(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (T) view;
        }
        throw new AssertionError("no view reads " + prefix);
    }

    static WebView webView(Activity activity) {
        return (WebView) all(activity.findViewById(android.R.id.content)).stream().filter(v -> v instanceof WebView).findFirst().get();
    }

    /**
     * Opens the alerts screen that caller started for a result, taps the history entry whose text
     * starts with prefix, and hands the screen's result back to caller.
     */
    static void pickHistoryEntry(Activity caller, String prefix) {
        ShadowActivity shadow = shadowOf(caller);
        ShadowActivity.IntentForResult alerts = shadow.getNextStartedActivityForResult();
        assertEquals(AlertsActivity.class.getName(), alerts.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AlertsActivity.class, alerts.intent).setup().get();
        text(screen.findViewById(android.R.id.content), prefix).performClick();
        shadow.receiveResult(alerts.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until condition holds, so a worker thread's posted UI work lands. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }
}
