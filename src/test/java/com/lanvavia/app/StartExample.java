/*
 * Launches the app's launcher activity against a running DealsSite and prints what the screen
 * shows. The activity class is read from the package manager's launch intent, then built and set
 * up with that intent. The output gives its name and the app name, the URL its web view last
 * loaded, and the text and description of each text view. The site is stopped in a finally block
 * even if setup fails.
 */
package com.lanvavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.DealsSite;

/** The start (README): mvn -B test -Dtest=StartExample. Not part of the default test run. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        DealsSite site = DealsSite.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
            System.out.println("Started " + screen.getSimpleName() + " (" + app.getString(R.string.app_name) + ")");
            for (View view : Views.all(activity.findViewById(android.R.id.content))) {
                // The last URL passed to the web view is read from its Robolectric shadow.
                if (view instanceof WebView) System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
                else if (view instanceof TextView) {
                    System.out.println("Toolbar: " + ((TextView) view).getText() + " - " + view.getContentDescription());
                }
            }
        } finally {
            site.stop();
        }
    }
}
