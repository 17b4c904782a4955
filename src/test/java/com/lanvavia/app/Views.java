package com.lanvavia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: finds views the screens build in code, and waits for their worker threads. */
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
