package com.lanvavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.DealsSite;
import site.DealsSite.Coupon;
import site.DealsSite.Product;

@RunWith(RobolectricTestRunner.class)
public class AlertEngineTest {
    private static final String SITE = "https://www.deals.example/product/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences preferences = new AppPreferences(app);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private DealsSite site;

    @Before
    public void setUp() throws Exception {
        site = DealsSite.start();
        site.products.add(new Product("robot-aspirador-s8", "Robot aspirador S8", "Limpieza", "hogar"));
        site.products.add(new Product("sarten-28", "Sartén 28 cm", "Cocina", "menaje"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        preferences.setQuietEnabled(false);
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private List<String> postedTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private long requests(String prefix) {
        return site.requests.stream().filter(path -> path.startsWith(prefix)).count();
    }

    private void rule(String keyword, boolean exact, boolean enabled, String categories) {
        preferences.saveAlert(new AppPreferences.AlertRule(null, keyword, exact, enabled, categories));
    }

    @Test
    public void newProductIsNotifiedOnceAfterTheBaseline() throws Exception {
        preferences.setProductsEnabled(true);
        preferences.setProductMode("all");
        assertTrue(AlertEngine.initializeAlertBaselines(app));
        assertTrue(postedTitles().isEmpty());

        site.products.add(new Product("patinete-x", "Patinete X", "", ""));
        assertFalse(AlertEngine.run(app).shouldRetry());
        AlertEngine.run(app);
        assertEquals(List.of("Patinete X"), postedTitles());
        assertEquals(SITE + "patinete-x/", preferences.history().getJSONObject(0).getString("url"));
    }

    @Test
    public void keywordModeMatchesTitleSlugPageTextAndCategories() {
        preferences.setProductsEnabled(true);
        rule("robot", false, true, "");
        rule("patinete", false, true, "");
        rule("energia portatil", true, true, "");
        rule("tablet", false, true, "ebook; kindle");
        rule("sarten", false, false, "");
        assertTrue(AlertEngine.initializeAlertBaselines(app));

        site.products.add(new Product("robot-limpiacristales", "Robot limpiacristales", "", ""));
        site.products.add(new Product("patinete-electrico-m365", "Xiaomi M365", "", ""));
        site.products.add(new Product("power-500", "Power station 500W", "Estación de energía portátil", ""));
        site.products.add(new Product("paperwhite", "Kindle Paperwhite", "", ""));
        site.products.add(new Product("sarten-24", "Sartén 24 cm", "", ""));
        site.products.add(new Product("cafetera", "Cafetera italiana", "portátil", "energía"));
        AlertEngine.run(app);
        assertEquals(Set.of("Robot limpiacristales", "Xiaomi M365", "Power station 500W", "Kindle Paperwhite"),
                new HashSet<>(postedTitles()));
    }

    @Test
    public void emptyListingSearchesEachKeywordInKeywordModeAndFailsInAllMode() throws Exception {
        site.listing = false;
        preferences.setProductsEnabled(true);
        rule("robot", false, true, "");
        rule(" ROBOT", false, true, "");
        for (int i = 1; i <= 10; i++) rule("modelo" + i, false, true, "");
        assertTrue(AlertEngine.initializeAlertBaselines(app));
        assertEquals(10, requests("/api/search-suggestions/"));

        site.products.add(new Product("robot-limpiacristales", "Robot limpiacristales", "", ""));
        assertFalse(AlertEngine.run(app).shouldRetry());
        assertEquals(List.of("Robot limpiacristales"), postedTitles());
        assertEquals("Nueva oferta para \"robot\"", preferences.history().getJSONObject(0).getString("message"));
        assertEquals(SITE + "robot-limpiacristales/", preferences.history().getJSONObject(0).getString("url"));

        preferences.setProductMode("all");
        assertTrue(AlertEngine.run(app).shouldRetry());
        assertFalse(preferences.lastAlertSyncSuccessful());
    }

    @Test
    public void failedKeywordSearchDoesNotRepeatOffersAlreadyNotified() throws Exception {
        site.listing = false;
        preferences.setProductsEnabled(true);
        rule("robot", false, true, "");
        rule("tablet", false, true, "");
        assertTrue(AlertEngine.initializeAlertBaselines(app));

        site.products.add(new Product("robot-limpiacristales", "Robot limpiacristales", "", ""));
        site.answer(200, 2);
        site.answer(503, 2);
        assertTrue(AlertEngine.run(app).shouldRetry());
        AlertEngine.run(app);
        assertEquals(List.of("Robot limpiacristales"), postedTitles());
        assertEquals(1, preferences.history().length());
    }

    @Test
    public void interruptedCheckDoesNotRepeatOffersAlreadyNotified() throws Exception {
        preferences.setProductsEnabled(true);
        preferences.setProductMode("all");
        preferences.setCouponsEnabled(true);
        assertTrue(AlertEngine.initializeAlertBaselines(app));
        site.products.add(new Product("patinete-x", "Patinete X", "", ""));
        site.products.add(new Product("patinete-y", "Patinete Y", "", ""));
        site.coupons.add(new Coupon("Cupón A", "A5", 0));
        site.coupons.add(new Coupon("Cupón B", "B5", 0));
        // Stopping the job or the poller interrupts a check; here as soon as an item is queued.
        SharedPreferences stored = app.getSharedPreferences("lanvavia_preferences", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener stop = (shared, key) -> {
            if ("notification_queue".equals(key)) Thread.currentThread().interrupt();
        };
        stored.registerOnSharedPreferenceChangeListener(stop);
        for (boolean products : new boolean[]{true, false}) {
            preferences.setProductsEnabled(products);
            preferences.setCouponsEnabled(!products);
            for (int check = 0; check < 2; check++) {
                AlertEngine.run(app);
                Thread.interrupted();
            }
        }
        stored.unregisterOnSharedPreferenceChangeListener(stop);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < preferences.history().length(); i++) titles.add(preferences.history().getJSONObject(i).getString("title"));
        assertEquals(Set.of("Patinete X", "Patinete Y", "Cupón A", "Cupón B"), titles);
        assertEquals(4, preferences.history().length());
    }

    @Test
    public void offersStillListedStaySeenPastTheLimit() throws Exception {
        site.products.clear();
        preferences.setProductsEnabled(true);
        preferences.setProductMode("all");
        for (int check = 0; check < 22; check++) {
            for (int i = 0; i < 30; i++) {
                site.products.add(new Product(Integer.toHexString((check * 30 + i) * 0x9E3779B1), "Oferta " + i, "", ""));
            }
            if (site.products.size() > 60) site.products.subList(0, 30).clear();
            AlertEngine.run(app);
        }
        // With the listing unchanged nothing is notified again.
        String newest = preferences.history().get(0).toString();
        AlertEngine.run(app);
        assertEquals(newest, preferences.history().get(0).toString());
    }

    @Test
    public void newOrChangedCouponIsNotifiedButNotAViewCount() throws Exception {
        site.coupons.add(new Coupon("Descuento hogar", "HOGAR10", 10));
        preferences.setCouponsEnabled(true);
        assertTrue(AlertEngine.initializeAlertBaselines(app));

        site.coupons.get(0).views = 250;
        AlertEngine.run(app);
        assertTrue(postedTitles().isEmpty());

        site.coupons.add(new Coupon("Cupón móviles", "MOVIL5", 0));
        site.coupons.set(0, new Coupon("Descuento hogar", "HOGAR15", 250));
        AlertEngine.run(app);
        assertEquals(Set.of("Cupón móviles", "Descuento hogar"), new HashSet<>(postedTitles()));
        assertEquals(AppConfig.COUPONS_URL, preferences.history().getJSONObject(0).getString("url"));
    }

    @Test
    public void deliveryQueue() throws Exception {
        preferences.setProductsEnabled(true);
        preferences.setProductMode("all");
        AlertEngine.initializeAlertBaselines(app);

        // Quiet hours hold the queue; an offer found again while queued is not queued twice.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        preferences.setQuietEnabled(true);
        preferences.setQuietStart(hour);
        preferences.setQuietEnd((hour + 1) % 24);
        site.products.add(new Product("patinete-x", "Patinete X", "", ""));
        AlertEngine.run(app);
        Set<String> seen = preferences.seenProducts();
        seen.remove(SITE + "patinete-x/");
        preferences.saveSeenProducts(seen);
        AlertEngine.run(app);
        assertTrue(postedTitles().isEmpty());
        assertEquals(1, preferences.queue().length());

        // After quiet hours the queue goes out, less what is over 48 hours old.
        JSONArray queue = preferences.queue();
        queue.put(new JSONObject().put("type", "product").put("title", "Vieja").put("id", "old")
                .put("timestamp", System.currentTimeMillis() - AlertRules.MAX_QUEUE_AGE_MS - 60_000L));
        preferences.saveQueue(queue);
        preferences.setQuietEnabled(false);
        AlertEngine.run(app);
        assertEquals(List.of("Patinete X"), postedTitles());
        assertEquals(0, preferences.queue().length());

        // The daily summary goes out once a day after its hour.
        preferences.setFrequency("daily");
        preferences.setDailyHour(0);
        site.products.add(new Product("tablet-a", "Tablet A", "", ""));
        site.products.add(new Product("tablet-b", "Tablet B", "", ""));
        AlertEngine.run(app);
        assertTrue(postedTitles().contains("Resumen diario de DealsApp"));
        assertEquals("2 ofertas nuevas", preferences.history().getJSONObject(0).getString("message"));
        site.products.add(new Product("tablet-c", "Tablet C", "", ""));
        AlertEngine.run(app);
        assertEquals(2, postedTitles().size());
        assertEquals(1, preferences.queue().length());

        // A post that fails, here on a channel the user blocked, stays queued.
        preferences.setFrequency("immediate");
        manager.createNotificationChannel(new NotificationChannel("lanvavia_offers", "Ofertas", NotificationManager.IMPORTANCE_NONE));
        AlertEngine.run(app);
        assertEquals(2, postedTitles().size());
        assertEquals(1, preferences.queue().length());
        assertEquals(2, preferences.history().length());
    }

    @Test
    public void schedulerKeepsOnePeriodicJobWhileAnyAlertIsOn() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        AlertScheduler.update(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        preferences.setCouponsEnabled(true);
        AlertScheduler.update(app);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        AlertScheduler.cancel(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        AlertScheduler.reschedule(app);
        assertEquals(1, scheduler.getAllPendingJobs().size());

        preferences.setCouponsEnabled(false);
        AlertScheduler.update(app);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    private static Thread worker() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("LanvaVia-alert-sync")) return thread;
        return null;
    }

    @Test
    public void jobServiceSyncsReportsRetryAndStops() throws Exception {
        preferences.setProductsEnabled(true);
        AlertSyncJobService service = Robolectric.buildService(AlertSyncJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        Views.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(preferences.productsInitialized());

        AlertSyncJobService failing = Robolectric.buildService(AlertSyncJobService.class).create().get();
        site.answer(503, 2);
        failing.onStartJob(null);
        Views.waitFor(() -> shadowOf(failing).getIsJobFinished());
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());

        // Stopped while it waits to retry: the worker is interrupted and never reports.
        AlertSyncJobService stopped = Robolectric.buildService(AlertSyncJobService.class).create().get();
        site.answer(503, 2);
        stopped.onStartJob(null);
        Thread thread = worker();
        Views.waitFor(() -> requests("/products/") == 4);
        assertTrue(stopped.onStopJob(null));
        thread.join(5_000);
        assertFalse(thread.isAlive());
        assertFalse(shadowOf(stopped).getIsJobFinished());
        assertEquals(4, requests("/products/"));
    }

    @Test
    public void pollerSyncsAndStopsItselfOnceAlertsAreOff() throws Exception {
        preferences.setProductsEnabled(true);
        ForegroundAlertPoller poller = new ForegroundAlertPoller();
        poller.start(app);
        Views.waitFor(() -> preferences.productsInitialized());
        preferences.setProductsEnabled(false);
        Thread.sleep(15_500);
        preferences.setProductsEnabled(true);
        long before = requests("/products/");
        poller.start(app);
        Views.waitFor(() -> requests("/products/") > before);
        poller.stop();
        assertEquals(1, before);
    }

    @Test
    public void downloadsRetryTransientStatusesOnce() {
        preferences.setProductsEnabled(true);
        site.answer(503, 1);
        assertFalse(AlertEngine.run(app).shouldRetry());
        assertEquals(2, requests("/products/"));
        site.answer(404, 1);
        assertTrue(AlertEngine.run(app).shouldRetry());
        assertEquals(3, requests("/products/"));
        site.answer(429, 2);
        assertTrue(AlertEngine.run(app).shouldRetry());
        assertEquals(5, requests("/products/"));
    }

    @Test
    public void matchingRules() {
        assertTrue(AlertRules.matches("Portátil gaming 16\"", "portatiles", false));
        assertTrue(AlertRules.matches("Smart TV 4K", "tv 4k", false));
        assertFalse(AlertRules.matches("Pack de 3 TVs", "tv", false));
        assertFalse(AlertRules.matches("Robot aspirador", "robot cocina", false));
        assertTrue(AlertRules.matches("Estación de energía", "estacion de energia", true));
        assertFalse(AlertRules.matches("Estación portátil de energía", "estacion de energia", true));
        assertFalse(AlertRules.matches("Robot", "", false));
        assertTrue(AlertRules.matchesAnyAlternative("Kindle Paperwhite", "tablet|ebook;kindle"));
        assertFalse(AlertRules.matchesAnyAlternative("Kindle Paperwhite", " "));
    }

    @Test
    public void timingRules() {
        assertTrue(AlertRules.inQuietHours(23, 22, 7));
        assertTrue(AlertRules.inQuietHours(3, 22, 7));
        assertFalse(AlertRules.inQuietHours(7, 22, 7));
        assertTrue(AlertRules.inQuietHours(13, 13, 15));
        assertFalse(AlertRules.inQuietHours(15, 13, 15));
        assertFalse(AlertRules.inQuietHours(10, 10, 10));

        long now = 1_000_000_000_000L;
        assertTrue(AlertRules.isQueueItemFresh(0, now));
        assertTrue(AlertRules.isQueueItemFresh(now + 5, now));
        assertTrue(AlertRules.isQueueItemFresh(now - AlertRules.MAX_QUEUE_AGE_MS, now));
        assertFalse(AlertRules.isQueueItemFresh(now - AlertRules.MAX_QUEUE_AGE_MS - 1, now));

        for (int status : new int[]{408, 425, 429, 500, 503}) assertTrue(AlertRules.isTransientHttpStatus(status));
        for (int status : new int[]{400, 403, 404, 410}) assertFalse(AlertRules.isTransientHttpStatus(status));
        assertEquals(500, AlertRules.retryDelayMillis(0));
        assertEquals(1000, AlertRules.retryDelayMillis(1));
        assertEquals(4000, AlertRules.retryDelayMillis(9));
    }

    @Test
    public void parsesListingsAndCoupons() {
        List<AlertEngine.Offer> offers = AlertEngine.parseProducts(
                "<a href=\"/product/a-b/\" class=\"c\"><img alt=\"x\"><h3>Caf&eacute; <b>A</b></h3></a>"
                        + "<a href=\"/product/a-b/\"><h3>Again</h3></a><a href=\"/product/c/\"><h3> </h3></a>");
        assertEquals(1, offers.size());
        assertEquals("Café A", offers.get(0).title);
        assertEquals(SITE + "a-b/", offers.get(0).url);
        assertEquals("Foto", AlertEngine.parseProducts("<a href=\"/product/f/\"> <img src=\"f.jpg\" alt=\"Foto\"></a>").get(0).title);

        String coupon = "<article><h2>Hogar</h2><span class=\"copyable-code\">HOGAR10</span> %d vistas</article><article><p>sin título</p></article>";
        List<AlertEngine.CouponEntry> first = AlertEngine.parseCoupons(String.format(coupon, 10));
        assertEquals(1, first.size());
        assertEquals(first.get(0).id, AlertEngine.parseCoupons(String.format(coupon, 99)).get(0).id);
        assertNotEquals(first.get(0).id, AlertEngine.parseCoupons(String.format(coupon.replace("HOGAR10", "HOGAR15"), 10)).get(0).id);
    }

    @Test
    public void syncRecordKeepsFailureCount() {
        preferences.recordAlertSync(false);
        preferences.recordAlertSync(false);
        assertEquals(1, preferences.consecutiveSyncFailures());
        assertFalse(preferences.lastAlertSyncSuccessful());
        preferences.recordAlertSync(true);
        assertEquals(0, preferences.consecutiveSyncFailures());
        assertTrue(preferences.lastAlertSyncSuccessful() && preferences.lastAlertSyncAt() > 0);
    }
}
