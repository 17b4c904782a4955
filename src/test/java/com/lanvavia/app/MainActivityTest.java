package com.lanvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PRODUCT = "https://www.deals.example/product/robot-aspirador/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app);

    /** Starts the activity that the manifest's launcher intent resolves to. */
    private ActivityController<MainActivity> start(Intent extras) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        if (extras != null) launch.putExtras(extras).setData(extras.getData());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static View root(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf(Views.webView(activity));
    }

    @Test
    public void launcherOpensHomeUnderToolbar() {
        MainActivity activity = start(null).get();
        assertEquals(AppConfig.HOME_URL, web(activity).getLastLoadedUrl());
        WebView webView = Views.webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        for (String description : new String[]{"Mis alertas", "Ajustes", "Guardar oferta", "Compartir página",
                "Recargar página", "Abrir la tienda", "Abrir el canal de ofertas LanvaVia en Telegram"}) {
            TextView button = Views.described(root(activity), description);
            assertTrue(button.getText().length() > 0);
            assertTrue(button.getCompoundDrawables()[1] != null);
        }
    }

    @Test
    public void notificationLinkOpensInBrowserAndOnNewIntent() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        preferences.setAnalyticsConsent(true);
        assertTrue(NotificationHelper.post(app, "product", "Robot", "Nueva oferta", PRODUCT, PRODUCT));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        ActivityController<MainActivity> controller = start(tapped);
        assertEquals(PRODUCT, web(controller.get()).getLastLoadedUrl());
        assertEquals(1L, app.getSharedPreferences("lanvavia_local_analytics", Context.MODE_PRIVATE)
                .getLong("notification_opened", 0L));

        // A second link reaches the open screen through onNewIntent; data alone is enough.
        String other = "https://www.deals.example/product/patinete/";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        assertEquals(other, web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void recreatedScreenKeepsItsPageAndHandlesTheIntentOnce() {
        preferences.setAnalyticsConsent(true);
        ActivityController<MainActivity> controller = start(new Intent().putExtra(AppConfig.EXTRA_URL, PRODUCT)
                .putExtra(AppConfig.EXTRA_SOURCE, AppConfig.SOURCE_NOTIFICATION).putExtra(AppConfig.EXTRA_SUGGESTED_ALERT, "robot"));
        assertEquals(AlertsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Views.webView(controller.get())).pushEntryToHistory(PRODUCT);
        shadowOf(Views.webView(controller.get())).pushEntryToHistory(AppConfig.COUPONS_URL);
        controller.recreate();
        WebView webView = Views.webView(controller.get());
        assertEquals(AppConfig.COUPONS_URL, webView.getUrl());
        assertTrue(webView.canGoBack());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(1L, app.getSharedPreferences("lanvavia_local_analytics", Context.MODE_PRIVATE)
                .getLong("notification_opened", 0L));
    }

    @Test
    public void themeChosenInSettingsRebuildsTheScreenOnReturn() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity before = controller.get();
        shadowOf(Views.webView(before)).pushEntryToHistory(AppConfig.COUPONS_URL);
        controller.pause().stop();
        preferences.setTheme("dark");
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, controller.get());
        View content = ((ViewGroup) root(controller.get())).getChildAt(0);
        assertEquals(Ui.DARK, ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(AppConfig.COUPONS_URL, Views.webView(controller.get()).getUrl());
    }

    @Test
    public void savedOfferOpensInBrowser() {
        preferences.toggleSavedOffer("Robot", PRODUCT, 1L);
        Activity saved = Robolectric.buildActivity(SavedOffersActivity.class).setup().get();
        Views.described(root(saved), "Robot. Abrir oferta").performClick();
        Intent opened = shadowOf(saved).getNextStartedActivity();
        assertEquals(PRODUCT, web(start(opened).get()).getLastLoadedUrl());
    }

    @Test
    public void linksStayOnSiteHostsAndOtherHostsFollowTheSetting() {
        MainActivity activity = start(null).get();
        WebView webView = Views.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.deals.example/cupones/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://deals.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/item/1"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example/item/1", outside.getDataString());

        // A handed-in link to another host opens outside and the home page loads here.
        MainActivity handed = start(new Intent().putExtra(AppConfig.EXTRA_URL, "https://shop.example/item/2")).get();
        assertEquals("https://shop.example/item/2", shadowOf(handed).getNextStartedActivity().getDataString());
        assertEquals(AppConfig.HOME_URL, web(handed).getLastLoadedUrl());

        preferences.setExternalLinksOutside(false);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/item/1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backStepsThroughPagesThenLeaves() {
        MainActivity activity = start(null).get();
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void starSavesThePageShownAndProductPagesAreRecent() {
        Intent open = new Intent().putExtra(AppConfig.EXTRA_URL, PRODUCT);
        MainActivity activity = start(open).get();
        WebView webView = Views.webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PRODUCT);
        assertEquals(PRODUCT, preferences.recentOffers().get(0).url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConfig.COUPONS_URL);
        assertEquals(1, preferences.recentOffers().size());

        TextView star = Views.described(root(activity), "Guardar oferta");
        star.performClick();
        assertTrue(preferences.isOfferSaved(PRODUCT));
        assertEquals(R.drawable.ic_toolbar_star_filled, shadowOf(star.getCompoundDrawables()[1]).getCreatedFromResId());
        star.performClick();
        assertFalse(preferences.isOfferSaved(PRODUCT));
        assertEquals(R.drawable.ic_toolbar_star_outline, shadowOf(star.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void toolbarButtons() {
        MainActivity activity = start(null).get();
        ShadowActivity shadow = shadowOf(activity);
        View root = root(activity);

        // A history entry picked on the alerts screen comes back and opens here.
        preferences.addHistory("Robot", "Nueva oferta", PRODUCT, 1L);
        Views.described(root, "Mis alertas").performClick();
        Views.pickHistoryEntry(activity, "Robot\n");
        assertEquals(PRODUCT, web(activity).getLastLoadedUrl());

        Views.described(root, "Ajustes").performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        Views.described(root, "Compartir página").performClick();
        Intent send = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(PRODUCT));

        Views.described(root, "Recargar página").performClick();
        assertEquals(1, web(activity).getReloadInvocations());

        Views.described(root, "Abrir la tienda").performClick();
        assertEquals(AppConfig.AFFILIATE_URL, shadow.getNextStartedActivity().getDataString());
        Views.described(root, "Abrir el canal de ofertas LanvaVia en Telegram").performClick();
        assertEquals(AppConfig.TELEGRAM_URL, shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void suggestedAlertOpensFilledRuleDialog() {
        MainActivity activity = start(new Intent().putExtra(AppConfig.EXTRA_SUGGESTED_ALERT, "robot aspirador")).get();
        Intent alerts = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertsActivity.class.getName(), alerts.getComponent().getClassName());
        Robolectric.buildActivity(AlertsActivity.class, alerts).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("robot aspirador", Views.<TextView>text(dialog.getWindow().getDecorView(), "robot").getText().toString());
        assertEquals(AppConfig.HOME_URL, web(activity).getLastLoadedUrl());
    }
}
