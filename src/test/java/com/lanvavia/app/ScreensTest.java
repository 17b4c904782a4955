/*
 * Robolectric tests for the alerts, settings and saved-offers screens, plus direct checks of
 * AppPreferences and LocalAnalytics rules. Each test starts a DealsSite holding one product and
 * switches quiet hours off. It opens a screen and finds its code-built views through Views by text
 * prefix or content description. Then it checks the effects in AppPreferences, the JobScheduler,
 * the notification manager and the intents the screen starts. Dialog buttons go through press,
 * which runs the main looper on both sides of the click. Results from worker threads are awaited
 * with Views.waitFor, which idles the looper up to 500 times with 20 ms sleeps. tearDown pauses
 * the last screen and stops the site.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.DealsSite;
import site.DealsSite.Product;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of product page URLs as they appear in seen products, history and saved offers; a
     * product's entry is this plus its slug and a slash, e.g. PRODUCT + "robot-aspirador/".
     */
    private static final String PRODUCT = "https://www.deals.example/product/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private DealsSite site;
    /**
     * The controller of the screen opened last; it stays null in tests that open none, such as
     * preferenceRules, which tearDown checks for.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        site = DealsSite.start();
        // This product is on the site before any screen opens, so the first baseline a test builds
        // already counts it.
        site.products.add(new Product("robot-aspirador", "Robot aspirador", "", ""));
        preferences.setQuietEnabled(false);
    }

    @After
    public void tearDown() {
        // Pausing stops the screen's resumed polling; the site is stopped in every case so its
        // server shuts down.
        if (screen != null) screen.pause();
        site.stop();
    }

    private View open(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume, so the views exist and
        // resume-time work has been posted.
        screen = Robolectric.buildActivity(type).setup();
        return screen.get().findViewById(android.R.id.content);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, so this must be called after the click that shows it;
        // calls within one step return the same dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static List<EditText> fields(AlertDialog dialog) {
        // Views.all walks breadth-first, so get(0) and get(1) are the first and second fields in
        // layout order.
        return Views.all(dialog.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText)
                .map(v -> (EditText) v).collect(Collectors.toList());
    }

    private static Spinner spinner(View root, int index) {
        // index counts spinners in that same breadth-first order; get() throws if fewer spinners
        // exist.
        return (Spinner) Views.all(root).stream().filter(v -> v instanceof Spinner).skip(index).findFirst().get();
    }

    /** Dialogs take their show listener and button clicks through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        // Idling first runs the pending show work before the click, and idling after lets the
        // click's posted work land before the caller asserts.
        idle();
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertSwitchesBuildBaselineAndScheduleUntilBothAreOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        View root = open(AlertsActivity.class);
        // Views.text throws when no text matches, so this line asserts the status reads pending
        // before any baseline is built.
        Views.text(root, "Estado: pendiente");
        Switch products = Views.text(root, "Avisos de productos");
        Switch coupons = Views.text(root, "Avisos de cupones");
        // A screen left before the baseline is built polls again only once it resumes.
        products.setChecked(true);
        screen.pause();
        // While paused, the switch has scheduled exactly one job, but 500 ms later the site has
        // seen no new request.
        Views.waitFor(() -> jobs.getAllPendingJobs().size() == 1);
        int requests = site.requests.size();
        Thread.sleep(500);
        assertEquals(requests, site.requests.size());
        screen.resume();
        // Resuming is what sends the next request.
        Views.waitFor(() -> site.requests.size() > requests);
        coupons.setChecked(true);
        // With both switches on and both baselines built, a single pending job serves both kinds
        // of alert.
        Views.waitFor(() -> preferences.productsInitialized() && preferences.couponsInitialized()
                && jobs.getAllPendingJobs().size() == 1);
        // The job stays while either switch is on and is cancelled only when both are off.
        products.setChecked(false);
        assertEquals(1, jobs.getAllPendingJobs().size());
        coupons.setChecked(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        Views.text(root, "Canal de ofertas en Telegram").performClick();
        assertEquals(AppConfig.TELEGRAM_URL, shadowOf(screen.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void keywordRulesAndProductMode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Product alerts were on once and are off now.
        preferences.setProductsInitialized(true);
        View root = open(AlertsActivity.class);
        Views.text(root, "+  Crear alerta").performClick();
        AlertDialog create = dialog();
        // A one-character keyword is rejected. The field shows the error, the dialog stays open
        // and no rule is stored.
        fields(create).get(0).setText("a");
        press(create, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Escribe al menos 2 caracteres", fields(create).get(0).getError().toString());
        assertTrue(create.isShowing() && preferences.alerts().isEmpty());
        // Surrounding spaces are trimmed: " robot " is stored as "robot". The second field holds
        // the categories.
        fields(create).get(0).setText(" robot ");
        fields(create).get(1).setText("aspirador");
        press(create, AlertDialog.BUTTON_POSITIVE);
        assertFalse(create.isShowing());
        AppPreferences.AlertRule rule = preferences.alerts().get(0);
        assertEquals("robot", rule.keyword);
        assertEquals("aspirador", rule.categories);
        // Saving a rule also switches product alerts on, in preferences and on the screen's
        // switch.
        assertTrue(preferences.productsEnabled() && Views.<Switch>text(root, "Avisos de productos").isChecked());
        // Saving the rule rebuilds the old baseline, so the offer listed meanwhile is not notified.
        Views.waitFor(() -> preferences.seenProducts().contains(PRODUCT + "robot-aspirador/"));
        // The baseline now counts the product present before the rule was saved. Nothing is queued
        // or notified for it.
        assertEquals(0, preferences.queue().length());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // The rule's row switch reads the keyword and its match mode; unchecking it disables the
        // rule but keeps it.
        Views.<Switch>text(root, "robot · amplia").setChecked(false);
        assertFalse(preferences.alerts().get(0).enabled);
        Views.text(root, "Editar").performClick();
        AlertDialog edit = dialog();
        fields(edit).get(0).setText("robot cocina");
        // The first check box in the edit dialog sets exact matching, as the assertion on
        // edited.exact shows.
        Views.all(edit.getWindow().getDecorView()).stream().filter(v -> v instanceof CheckBox)
                .findFirst().get().performClick();
        press(edit, AlertDialog.BUTTON_POSITIVE);
        AppPreferences.AlertRule edited = preferences.alerts().get(0);
        // Editing keeps the rule's id, its disabled state and the single entry rather than adding
        // a second rule.
        assertEquals(rule.id, edited.id);
        assertEquals("robot cocina", edited.keyword);
        assertTrue(edited.exact && !edited.enabled && preferences.alerts().size() == 1);
        Views.text(root, "Editar").performClick();
        // The neutral button of the edit dialog deletes the rule, and the empty-list text then
        // shows.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(preferences.alerts().isEmpty());
        Views.text(root, "Todavía no hay palabras clave");

        // A real mode change rebuilds the product baseline: a product added meanwhile is not notified.
        idle();
        site.products.add(new Product("patinete", "Patinete", "", ""));
        // Spinner 0 is the product mode, and its second entry stores "all"; idling on both sides
        // lets the selection callback run.
        spinner(root, 0).setSelection(1);
        idle();
        assertEquals("all", preferences.productMode());
        // The patinete product added before the mode change ends up in the rebuilt baseline, so no
        // notification is posted.
        Views.waitFor(() -> preferences.seenProducts().contains(PRODUCT + "patinete/"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void frequencyStatusTestNotificationAndCheckNow() throws Exception {
        // One failed sync is recorded, which the status line reports as an error with one retry
        // pending.
        preferences.recordAlertSync(false);
        View root = open(AlertsActivity.class);
        assertTrue(Views.text(root, "Última comprobación con error").getText().toString().endsWith("Reintentos pendientes: 1."));
        idle();
        // Spinner 1 is the frequency, and its second entry stores "daily".
        spinner(root, 1).setSelection(1);
        idle();
        assertEquals("daily", preferences.frequency());

        // Without the notification permission, the test button shows a dialog. Its positive button
        // requests POST_NOTIFICATIONS.
        Views.text(root, "Enviar notificación de prueba").performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, the same button posts the notification directly, and a
        // row starting with its title and a line break appears.
        Views.text(root, "Enviar notificación de prueba").performClick();
        Notification test = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Prueba de LanvaVia", test.extras.getString(Notification.EXTRA_TITLE));
        Views.text(root, "Prueba de LanvaVia\n");

        // Preferences are set directly and the baseline is built before patinete is added, so the
        // manual check finds patinete as new.
        preferences.setFrequency("immediate");
        preferences.setProductsEnabled(true);
        preferences.setProductMode("all");
        AlertEngine.initializeAlertBaselines(app);
        site.products.add(new Product("patinete", "Patinete", "", ""));
        View check = Views.text(root, "Comprobar novedades ahora");
        check.performClick();
        // The check button is disabled while the check runs. The wait ends once it is enabled
        // again and a row reading "Patinete" then a line break has appeared.
        Views.waitFor(() -> check.isEnabled() && Views.all(root).stream().anyMatch(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Patinete\n")));
    }

    @Test
    public void settingsSwitchesEditorsAndTheme() {
        View root = open(SettingsActivity.class);
        Views.<Switch>text(root, "Horas de silencio").setChecked(false);
        // A fresh AppPreferences reads the stored value, showing the switch wrote it through.
        assertFalse(new AppPreferences(app).quietEnabled());
        Views.<Switch>text(root, "Abrir tiendas fuera").setChecked(false);
        assertFalse(preferences.externalLinksOutside());

        Views.text(root, "Horario: 22:00 - 08:00").performClick();
        // The start field "tarde" is not a number, so the start stays 22. The end 25 is clamped to
        // 23, as in preferenceRules.
        fields(dialog()).get(0).setText("tarde");
        fields(dialog()).get(1).setText("25");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(22, preferences.quietStart());
        assertEquals(23, preferences.quietEnd());
        Views.text(root, "Horario: 22:00 - 23:00");
        Views.text(root, "Hora del resumen: 19:00").performClick();
        fields(dialog()).get(0).setText("7");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, preferences.dailyHour());
        Views.text(root, "Hora del resumen: 07:00");

        // Turning analytics on gives consent, so the next record is counted once.
        Views.<Switch>text(root, "Analítica local").setChecked(true);
        LocalAnalytics.record(app, "visit");
        assertEquals(1L, app.getSharedPreferences("lanvavia_local_analytics", Context.MODE_PRIVATE).getLong("visit", 0L));

        Activity before = screen.get();
        idle();
        // Theme entry 2 stores "dark" and recreates the activity, so the controller then holds a
        // new instance.
        spinner(root, 0).setSelection(2);
        idle();
        assertEquals("dark", preferences.theme());
        assertNotSame(before, screen.get());
    }

    @Test
    public void privacyRightsAndLinks() {
        View root = open(SettingsActivity.class);
        Views.text(root, "Política de privacidad").performClick();
        assertEquals(AppConfig.PRIVACY_NOTICE, shadowOf(dialog()).getMessage().toString());
        // The privacy dialog's neutral button opens PRIVACY_URL.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(AppConfig.PRIVACY_URL, shadowOf(screen.get()).getNextStartedActivity().getDataString());
        Views.text(root, "Imágenes y enlaces afiliados").performClick();
        assertEquals(AppConfig.CONTENT_RIGHTS_TITLE, shadowOf(dialog()).getTitle().toString());
        assertEquals(AppConfig.CONTENT_RIGHTS_NOTICE, shadowOf(dialog()).getMessage().toString());

        Views.text(root, "Canal de ofertas en Telegram").performClick();
        assertEquals(AppConfig.TELEGRAM_URL, shadowOf(screen.get()).getNextStartedActivity().getDataString());
        // A history entry picked on the alerts screen opens in the main screen.
        preferences.addHistory("Robot", "Nueva oferta", PRODUCT + "robot/", 1L);
        // This row starts the alerts screen for a result. pickHistoryEntry taps the entry and
        // returns the result, and the settings screen then starts MainActivity, whose web view
        // loads the entry's URL.
        Views.text(root, "Mis alertas y preferencias").performClick();
        Views.pickHistoryEntry(screen.get(), "Robot\n");
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
        assertEquals(PRODUCT + "robot/", Views.webView(main).getUrl());
        Views.text(root, "Ofertas guardadas").performClick();
        assertEquals(SavedOffersActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearLocalData() {
        preferences.setAnalyticsConsent(true);
        LocalAnalytics.record(app, "visit");
        preferences.setCouponsEnabled(true);
        // The scheduler is updated with coupons on, and after clearing the test expects no pending
        // job.
        AlertScheduler.update(app);
        CookieManager.getInstance().setCookie(AppConfig.HOME_URL, "session=1");
        View root = open(SettingsActivity.class);
        Views.text(root, "Borrar datos locales").performClick();
        // Confirming clears the alert switches, consent, the counts, all jobs and the site cookie.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        idle();
        assertFalse(preferences.couponsEnabled() || preferences.analyticsConsent());
        assertTrue(app.getSharedPreferences("lanvavia_local_analytics", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(AppConfig.HOME_URL));
    }

    @Test
    public void savedOffersListRemoveAndClear() {
        preferences.toggleSavedOffer("Robot", PRODUCT + "robot/", 1L);
        preferences.addRecentOffer("Patinete", PRODUCT + "patinete/", 2L);
        View root = open(SavedOffersActivity.class);
        // Recent offers are found by content description, and the saved offer's remove button by
        // its description.
        Views.described(root, "Patinete. Abrir oferta");
        Views.described(root, "Quitar Robot de guardados").performClick();
        assertTrue(preferences.savedOffers().isEmpty());
        Views.text(root, "No tienes ofertas guardadas.");
        Views.text(root, "Borrar productos recientes").performClick();
        assertTrue(preferences.recentOffers().isEmpty());
        Views.text(root, "No hay productos recientes.");
    }

    @Test
    public void preferenceRules() {
        // A blank URL is not saved and gives false.
        assertFalse(preferences.toggleSavedOffer("Vacía", " ", 1L));
        // The 101 saves keep 100, newest first; the first one saved, Oferta 0, is dropped.
        for (int i = 0; i <= 100; i++) preferences.toggleSavedOffer("Oferta " + i, PRODUCT + i, i + 1L);
        assertEquals(100, preferences.savedOffers().size());
        assertEquals("Oferta 100", preferences.savedOffers().get(0).title);
        assertFalse(preferences.isOfferSaved(PRODUCT + 0));
        // Toggling an offer that is already saved removes it and gives false.
        assertFalse(preferences.toggleSavedOffer("Oferta 5", PRODUCT + 5, 1L));

        // 45 views keep the newest 40, so Vista 44 down to Vista 5 remain. Re-adding Vista 10
        // moves it to the front with no duplicate and leaves 40.
        for (int i = 0; i < 45; i++) preferences.addRecentOffer("Vista " + i, PRODUCT + i, i + 1L);
        preferences.addRecentOffer("Vista 10", PRODUCT + 10, 99L);
        assertEquals(40, preferences.recentOffers().size());
        assertEquals(PRODUCT + 10, preferences.recentOffers().get(0).url);
        assertEquals(PRODUCT + 44, preferences.recentOffers().get(1).url);

        preferences.saveAlert(new AppPreferences.AlertRule("r1", "robot", false, true, ""));
        preferences.saveAlert(new AppPreferences.AlertRule("r2", "tablet", false, true, ""));
        // Saving with an existing id replaces that rule in place, so r1 stays first with its new
        // keyword.
        preferences.saveAlert(new AppPreferences.AlertRule("r1", "robot cocina", true, true, ""));
        assertEquals("robot cocina", preferences.alerts().get(0).keyword);
        preferences.deleteAlert("r1");
        assertEquals("r2", preferences.alerts().get(0).id);
        assertEquals(1, preferences.alerts().size());

        // Hours are clamped to 0–23: 25 gives 23 and -1 gives 0.
        preferences.setQuietStart(25);
        preferences.setQuietEnd(-1);
        assertEquals(23, preferences.quietStart());
        assertEquals(0, preferences.quietEnd());
    }

    @Test
    public void localAnalyticsCountsOnlyWithConsent() {
        // Without consent, record stores nothing.
        LocalAnalytics.record(app, "visit");
        SharedPreferences analytics = app.getSharedPreferences("lanvavia_local_analytics", Context.MODE_PRIVATE);
        assertTrue(analytics.getAll().isEmpty());
        preferences.setAnalyticsConsent(true);
        LocalAnalytics.record(app, "visit");
        LocalAnalytics.record(app, "visit");
        // Each record adds one to the count and stores a positive visit_last value.
        assertEquals(2L, analytics.getLong("visit", 0L));
        assertTrue(analytics.getLong("visit_last", 0L) > 0L);
        LocalAnalytics.clear(app);
        assertTrue(analytics.getAll().isEmpty());
    }
}
