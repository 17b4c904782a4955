/*
 * Fetches a product listing page and a coupon page over HTTP, finds entries not seen before,
 * queues notifications for them and delivers the queue either at once or as one daily digest. The
 * public entry points all hold one static lock, so the read-modify-write of the stored seen sets
 * and queue never interleaves between runs. The first sync of each channel only records what is
 * listed now, so later syncs notify only on new entries. When the listing yields no offers and the
 * mode is not "all", product sync instead queries the search API once per alert keyword. Downloads
 * retry once on I/O errors and transient HTTP statuses, and loops stop when the thread is
 * interrupted.
 */
package com.lanvavia.app;

import android.content.Context;
import android.os.Build;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlertEngine {
    /**
     * Held by every public entry point so seen sets and the queue stored in preferences are
     * changed by one sync at a time.
     */
    private static final Object SYNC_LOCK = new Object();

    /**
     * Group 1 is a relative /product/.../ path and group 2 the first h3 after it; DOTALL lets the
     * lazy .*? span the lines between anchor and heading.
     */
    private static final Pattern PRODUCT_LINK =
            Pattern.compile("<a\\s+href=\"(/product/[^\"]+/)\"[^>]*>.*?<h3[^>]*>(.*?)</h3>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Used only when PRODUCT_LINK finds nothing; the title then comes from the alt attribute of an
     * img directly inside the anchor.
     */
    private static final Pattern PRODUCT_FALLBACK =
            Pattern.compile("<a\\s+href=\"(/product/[^\"]+/)\"[^>]*>\\s*<img[^>]+alt=\"([^\"]+)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern ARTICLE =
            Pattern.compile("<article[^>]*>(.*?)</article>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern HEADING =
            Pattern.compile("<h2[^>]*>(.*?)</h2>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Captures the text of an element with class copyable-code up to the next closing tag.
     */
    private static final Pattern COUPON_CODE =
            Pattern.compile("class=\"copyable-code\"[^>]*>(.*?)</", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * The name or property attribute must come before content, so a tag that lists content first
     * is not matched.
     */
    private static final Pattern META_CONTENT = Pattern.compile(
            "<meta[^>]+(?:name|property)=\"(?:description|keywords|og:description)\"[^>]+content=\"([^\"]*)\"",
            Pattern.CASE_INSENSITIVE);
    /**
     * Total attempts, so a failed download is retried once.
     */
    private static final int DOWNLOAD_ATTEMPTS = 2;

    private AlertEngine() { }

    public static SyncResult run(Context context) {
        synchronized (SYNC_LOCK) {
            return runLocked(context, false, true);
        }
    }

    /**
     * Products are synced whenever enabled (syncProducts only baselines on its first run and
     * otherwise enqueues), coupons only until initialized. Each channel's failure is caught on its
     * own so the other still runs; both the return value and recordAlertSync report whether both
     * succeeded. The queue is not flushed here, so anything enqueued waits for the next run.
     */
    public static boolean initializeAlertBaselines(Context context) {
        synchronized (SYNC_LOCK) {
            AppPreferences preferences = new AppPreferences(context);
            boolean complete = true;
            try {
                if (preferences.productsEnabled()) {
                    syncProducts(context, preferences);
                    // Set only after syncProducts returned without throwing.
                    preferences.setRealtimeInitialized(true);
                }
            } catch (Exception error) {
                complete = false;
                AppLog.warning("keyword_baseline_error", error);
                LocalAnalytics.record(context, "keyword_baseline_error");
            }
            try {
                if (preferences.couponsEnabled() && !preferences.couponsInitialized()) {
                    syncCoupons(context, preferences);
                }
            } catch (Exception error) {
                complete = false;
                AppLog.warning("coupon_baseline_error", error);
                LocalAnalytics.record(context, "coupon_baseline_error");
            }
            preferences.recordAlertSync(complete);
            return complete;
        }
    }

    /** Syncs products, and coupons only when includeCoupons is set. */
    public static SyncResult runRealtime(Context context, boolean includeCoupons) {
        synchronized (SYNC_LOCK) {
            return runLocked(context, true, includeCoupons);
        }
    }

    /**
     * A failure in one channel is counted and logged but does not stop the other channel or the
     * queue flush.
     */
    private static SyncResult runLocked(Context context, boolean realtime, boolean includeCoupons) {
        AppPreferences preferences = new AppPreferences(context);
        SyncResult result = new SyncResult();

        if (preferences.productsEnabled()) {
            result.attempted++;
            try {
                syncProducts(context, preferences);
                result.succeeded++;
            } catch (Exception error) {
                result.failed++;
                String kind = realtime ? "realtime_product_error" : "product_sync_error";
                AppLog.warning(kind, error);
                LocalAnalytics.record(context, kind);
            }
        }

        if (includeCoupons && preferences.couponsEnabled()) {
            result.attempted++;
            try {
                syncCoupons(context, preferences);
                result.succeeded++;
            } catch (Exception error) {
                result.failed++;
                String kind = realtime ? "realtime_coupon_error" : "coupon_sync_error";
                AppLog.warning(kind, error);
                LocalAnalytics.record(context, kind);
            }
        }

        /*
         * Queued notifications are delivered on every run, whether or not
         * this run did any network work.
         */
        try {
            // Only RuntimeException is caught because flushQueue declares no checked exceptions.
            flushQueue(context, preferences);
        } catch (RuntimeException error) {
            AppLog.warning("notification_queue_error", error);
            LocalAnalytics.record(context, "notification_queue_error");
        }
        // A run with no enabled channel has failed 0 and is recorded as successful.
        preferences.recordAlertSync(!result.shouldRetry());
        return result;
    }

    /**
     * Sends one search request per distinct keyword, compared trimmed and lower-cased, for at most
     * 10 keywords. Example: rules "TV", " tv " and "Phone" give two requests. With initialize set,
     * results are only marked seen.
     */
    private static void syncKeywordProducts(AppPreferences preferences, boolean initialize) throws Exception {
        Set<String> seen = preferences.seenProducts();
        HashSet<String> keywordsToSearch = new HashSet<>();
        // Seen URLs are saved even when a later keyword's download throws, so the offers already
        // queued, which runLocked still delivers, are not notified again.
        try {
            for (AppPreferences.AlertRule rule : preferences.alerts()) {
                throwIfInterrupted();
                if (!rule.enabled || rule.keyword.length() == 0) continue;
                // The cap is checked before adding, so the eleventh distinct keyword ends the
                // loop; repeated keywords do not count toward it.
                if (keywordsToSearch.size() >= 10) break;
                if (!keywordsToSearch.add(rule.keyword.trim().toLowerCase(Locale.ROOT))) continue;
                String body = download(
                        AppConfig.SEARCH_API_URL
                                + URLEncoder.encode(rule.keyword, "UTF-8"),
                        "application/json",
                        1024 * 1024
                );
                // A body that is not JSON throws JSONException out of the method, after the
                // finally block has saved the seen set.
                JSONObject json = new JSONObject(body);
                JSONArray products = json.optJSONArray("products");
                if (products == null) continue;
                for (int index = 0; index < products.length(); index++) {
                    throwIfInterrupted();
                    JSONObject item = products.optJSONObject(index);
                    if (item == null) continue;
                    String url = item.optString("url");
                    String title = item.optString("name");
                    if (url.length() == 0 || title.length() == 0) continue;
                    // Relative URLs are made absolute so they compare equal to the absolute URLs
                    // stored by the listing path.
                    if (!url.startsWith("http")) url = "https://" + AppConfig.HOME_HOST + url;
                    if (initialize) {
                        seen.add(url);
                        continue;
                    }
                    // add returns false for a known URL, so a URL returned by several keywords
                    // notifies at most once.
                    if (!seen.add(url)) continue;
                    // The title is checked again against every rule; the message names the first
                    // matching rule, which may differ from the keyword just searched.
                    String matched = matchingKeyword(preferences, title, url);
                    if (matched != null) {
                        enqueue(preferences, "product", title, "Nueva oferta para \"" + matched + "\"", url, url);
                    }
                }
            }
        } finally {
            preferences.saveSeenProducts(seen);
        }
    }

    /**
     * Rules are checked in stored order against the normalized title plus URL slug words; the
     * first enabled rule whose keyword or any category alternative matches wins.
     */
    private static String matchingKeyword(AppPreferences preferences, String title, String url) {
        String text = normalize(title + " " + slugWords(url));
        for (AppPreferences.AlertRule rule : preferences.alerts()) {
            if (rule.enabled && matches(text, rule.keyword, rule.exact)) return rule.keyword;
            if (rule.enabled && rule.categories.length() > 0
                    && AlertRules.matchesAnyAlternative(text, rule.categories)) {
                return rule.keyword;
            }
        }
        return null;
    }

    /**
     * An empty listing is an error in "all" mode, so the run counts a failure; otherwise the
     * keyword search path runs and the channel is marked initialized once it returns.
     */
    private static void syncProducts(Context context, AppPreferences preferences) throws Exception {
        List<Offer> offers = parseProducts(download(AppConfig.PRODUCTS_URL));
        Set<String> seen = preferences.seenProducts();
        boolean firstRun = !preferences.productsInitialized();

        if (offers.isEmpty()) {
            if ("all".equals(preferences.productMode())) throw new IOException("No products found in response");
            syncKeywordProducts(preferences, firstRun);
            preferences.setProductsInitialized(true);
            return;
        }

        // First run: every listed offer is marked seen and nothing is notified.
        if (firstRun) {
            for (Offer offer : offers) seen.add(offer.url);
            preferences.saveSeenProducts(seen);
            preferences.setProductsInitialized(true);
            return;
        }

        // Seen URLs are saved also when an interrupted sync throws, so the offers already queued,
        // which runLocked still delivers, are not notified again.
        try {
            for (Offer offer : offers) {
                throwIfInterrupted();
                if (seen.contains(offer.url)) continue;
                seen.add(offer.url);
                // In keyword mode each new offer's page is downloaded for its meta text so rules
                // can also match descriptions; in "all" mode every new offer notifies, so that
                // download is skipped.
                Offer candidate = "all".equals(preferences.productMode()) ? offer : enrichOffer(offer);
                if (shouldNotifyProduct(preferences, candidate)) {
                    // The URL doubles as the queue id, so enqueue drops it if the same URL is
                    // still queued.
                    enqueue(preferences, "product", offer.title, "Nueva oferta publicada", offer.url, offer.url);
                }
            }
        } finally {
            preferences.saveSeenProducts(seen);
        }
    }

    /**
     * Same rule order as matchingKeyword, but the text also includes the offer's metadata.
     */
    private static boolean shouldNotifyProduct(AppPreferences preferences, Offer offer) {
        if ("all".equals(preferences.productMode())) return true;
        String text = normalize(offer.title + " " + slugWords(offer.url) + " " + offer.metadata);
        for (AppPreferences.AlertRule rule : preferences.alerts()) {
            if (rule.enabled && matches(text, rule.keyword, rule.exact)) return true;
            if (rule.enabled && rule.categories.length() > 0
                    && AlertRules.matchesAnyAlternative(text, rule.categories)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coupon ids are content hashes, so a coupon whose code or text changes gets a new id and is
     * notified again as new or updated.
     */
    private static void syncCoupons(Context context, AppPreferences preferences) throws Exception {
        List<CouponEntry> coupons = parseCoupons(download(AppConfig.COUPONS_URL));
        Set<String> seen = preferences.seenCoupons();
        boolean firstRun = !preferences.couponsInitialized();

        if (firstRun) {
            for (CouponEntry coupon : coupons) seen.add(coupon.id);
            preferences.saveSeenCoupons(seen);
            preferences.setCouponsInitialized(true);
            return;
        }

        // As for products, seen ids are saved also when an interrupted sync throws.
        try {
            for (CouponEntry coupon : coupons) {
                throwIfInterrupted();
                if (seen.contains(coupon.id)) continue;
                seen.add(coupon.id);
                if (preferences.couponsEnabled()) {
                    // All coupons link to the same page; the id keeps them apart in the queue.
                    enqueue(preferences, "coupon", coupon.title, "Hay cupones nuevos o actualizados",
                            AppConfig.COUPONS_URL, coupon.id);
                }
            }
        } finally {
            preferences.saveSeenCoupons(seen);
        }
    }

    /**
     * Paths are deduplicated across both passes, and at most 60 offers are kept.
     */
    static List<Offer> parseProducts(String html) {
        ArrayList<Offer> offers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        collectProducts(html, PRODUCT_LINK, offers, seen);
        if (offers.isEmpty()) {
            collectProducts(html, PRODUCT_FALLBACK, offers, seen);
        }
        return offers;
    }

    private static void collectProducts(String html, Pattern pattern, List<Offer> offers, Set<String> seen) {
        Matcher matcher = pattern.matcher(html);
        // A path is recorded as seen even when its title is empty, so a later match with the same
        // path and a title is skipped.
        while (matcher.find() && offers.size() < 60) {
            String path = matcher.group(1);
            if (!seen.add(path)) continue;
            String title = cleanHtml(matcher.group(2));
            if (title.length() > 0) {
                offers.add(new Offer(title, "https://" + AppConfig.HOME_HOST + path));
            }
        }
    }

    /**
     * Takes up to 40 article blocks that contain an h2; blocks without one are skipped.
     */
    static List<CouponEntry> parseCoupons(String html) {
        ArrayList<CouponEntry> coupons = new ArrayList<>();
        Matcher articles = ARTICLE.matcher(html);
        while (articles.find() && coupons.size() < 40) {
            String block = articles.group(1);
            Matcher title = HEADING.matcher(block);
            if (!title.find()) continue;

            String name = cleanHtml(title.group(1));
            StringBuilder identity = new StringBuilder(name);
            Matcher codes = COUPON_CODE.matcher(block);
            while (codes.find()) identity.append('|').append(cleanHtml(codes.group(1)));
            // The whole cleaned block joins the identity, with counters of the form number plus
            // "vistas" removed so a changing view count does not change the id.
            identity.append('|').append(cleanHtml(block).replaceAll("(?i)\\d+\\s+vistas", ""));

            // Normalizing before hashing means changes only in case, accents or punctuation keep
            // the same id.
            coupons.add(new CouponEntry(name, sha256(normalize(identity.toString()))));
        }
        return coupons;
    }

    /**
     * Appends the content of description, keywords and og:description meta tags; the 4000 limit is
     * checked before each append, so the last one may overshoot. Any failure returns the offer
     * unchanged; an interrupted download is swallowed here too, but the interrupt flag stays set,
     * so the next throwIfInterrupted in syncProducts stops the loop.
     */
    private static Offer enrichOffer(Offer offer) {
        try {
            String html = download(offer.url);
            StringBuilder metadata = new StringBuilder();
            Matcher matcher = META_CONTENT.matcher(html);
            while (matcher.find() && metadata.length() < 4000) {
                metadata.append(' ').append(cleanHtml(matcher.group(1)));
            }
            return new Offer(offer.title, offer.url, metadata.toString());
        } catch (Exception ignored) {
            return offer;
        }
    }

    static boolean matches(String text, String keyword, boolean exact) {
        return AlertRules.matches(text, keyword, exact);
    }

    /**
     * Does nothing if an item with the same id is already queued. A JSONException leaves the
     * stored queue unchanged.
     */
    private static void enqueue(AppPreferences preferences, String type, String title, String body,
                                String url, String id) {
        JSONArray queue = preferences.queue();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return;
        }

        JSONObject item = new JSONObject();
        try {
            item.put("type", type);
            item.put("title", title);
            item.put("message", body);
            item.put("url", url);
            item.put("id", id);
            item.put("timestamp", System.currentTimeMillis());
            queue.put(item);
            // Each pass copies all but the first element, dropping the oldest; a queue of 101
            // items loses its first one.
            while (queue.length() > 100) {
                JSONArray trimmed = new JSONArray();
                for (int index = 1; index < queue.length(); index++) trimmed.put(queue.get(index));
                queue = trimmed;
            }
            preferences.saveQueue(queue);
        } catch (JSONException ignored) { }
    }

    /**
     * Drops items whose channel is disabled or older than the age limit, saving only when
     * something was dropped. Nothing is posted while the queue is empty, notifications are blocked
     * or it is quiet hours, so items wait until they age out. Daily mode posts one digest;
     * otherwise each item is posted on its own.
     */
    private static void flushQueue(Context context, AppPreferences preferences) {
        JSONArray queue = preferences.queue();
        JSONArray fresh = new JSONArray();
        long now = System.currentTimeMillis();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item == null) continue;
            String type = item.optString("type");
            boolean activeChannel = "coupon".equals(type) ? preferences.couponsEnabled()
                    : preferences.productsEnabled();
            if (activeChannel && AlertRules.isQueueItemFresh(item.optLong("timestamp"), now)) {
                fresh.put(item);
            }
        }
        if (fresh.length() != queue.length()) preferences.saveQueue(fresh);
        queue = fresh;
        if (queue.length() == 0 || !NotificationHelper.canNotify(context)) return;

        Calendar calendar = Calendar.getInstance();
        // Uses the device's local hour of day.
        if (preferences.quietEnabled() && inQuietHours(calendar.get(Calendar.HOUR_OF_DAY), preferences)) {
            return;
        }

        if ("daily".equals(preferences.frequency())) {
            // The date in the default time zone is compared with the stored digest date, allowing
            // one digest per calendar day.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Example: with dailyHour 9, a run at 08:40 returns; the first run from 09:00 whose
            // post succeeds records the date, and later runs that day return here.
            if (calendar.get(Calendar.HOUR_OF_DAY) < preferences.dailyHour()
                    || today.equals(preferences.lastDailyDigest())) {
                return;
            }
            int products = 0;
            int coupons = 0;
            // The queue is FIFO, so the newest item is its last element.
            JSONObject newest = queue.optJSONObject(queue.length() - 1);
            if (newest == null) {
                preferences.saveQueue(new JSONArray());
                return;
            }
            // Any item not typed "coupon" is counted as a product.
            for (int index = 0; index < queue.length(); index++) {
                JSONObject item = queue.optJSONObject(index);
                if (item != null && "coupon".equals(item.optString("type"))) coupons++;
                else if (item != null) products++;
            }
            String message = products + " ofertas nuevas";
            if (coupons > 0) message += " y " + coupons + " novedades de cupones";
            // The queue is cleared and the date recorded only when the post returns true;
            // otherwise both stay and the next run tries again.
            if (NotificationHelper.post(context, "product", "Resumen diario de DealsApp",
                    message, newest.optString("url", AppConfig.HOME_URL), "digest-" + today)) {
                preferences.saveQueue(new JSONArray());
                preferences.setLastDailyDigest(today);
            }
            return;
        }

        // Items are posted in queue order; those whose post returns false are kept for the next
        // flush and the rest are dropped.
        JSONArray pending = new JSONArray();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item == null) continue;
            if (!NotificationHelper.post(context, item.optString("type"), item.optString("title"),
                    item.optString("message"), item.optString("url", AppConfig.HOME_URL),
                    item.optString("id"))) {
                pending.put(item);
            }
        }
        preferences.saveQueue(pending);
    }

    private static boolean inQuietHours(int hour, AppPreferences preferences) {
        return AlertRules.inQuietHours(hour, preferences.quietStart(), preferences.quietEnd());
    }

    private static String download(String url) throws Exception {
        return download(url, "text/html,application/xhtml+xml", 3 * 1024 * 1024);
    }

    private static String download(String url, String accept) throws Exception {
        return download(url, accept, 3 * 1024 * 1024);
    }

    /**
     * A status error is retried only when transient; any other IOException is retried once. Non-IO
     * exceptions, such as the size limit's IllegalStateException, propagate at once. The one pause
     * is retryDelayMillis(0), 500 ms.
     */
    private static String download(String url, String accept, int maxBytes) throws Exception {
        IOException lastError = null;
        for (int attempt = 0; attempt < DOWNLOAD_ATTEMPTS; attempt++) {
            throwIfInterrupted();
            try {
                return downloadOnce(url, accept, maxBytes);
            } catch (HttpStatusException error) {
                lastError = error;
                if (!AlertRules.isTransientHttpStatus(error.code) || attempt + 1 >= DOWNLOAD_ATTEMPTS) {
                    throw error;
                }
            } catch (IOException error) {
                lastError = error;
                if (attempt + 1 >= DOWNLOAD_ATTEMPTS) throw error;
            }
            try {
                Thread.sleep(AlertRules.retryDelayMillis(attempt));
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("Sync interrupted", error);
            }
        }
        throw lastError == null ? new IOException("Download failed") : lastError;
    }

    /**
     * A status outside 2xx becomes HttpStatusException carrying the code so download can decide
     * whether to retry. Gzip bodies are decoded when the server reports that encoding, and the
     * body is always read as UTF-8.
     */
    private static String downloadOnce(String url, String accept, int maxBytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "DealsApp/" + AppConfig.VERSION_NAME + " Android");
        connection.setRequestProperty("Accept", accept);
        connection.setRequestProperty("Accept-Encoding", "gzip");

        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new HttpStatusException(status);
            InputStream rawStream = connection.getInputStream();
            InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                    ? new GZIPInputStream(rawStream)
                    : rawStream;
            try (BufferedReader reader =
                         new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder output = new StringBuilder();
                char[] chunk = new char[8192];
                int count;
                while ((count = reader.read(chunk)) != -1) {
                    throwIfInterrupted();
                    // The limit is compared with the number of characters read, not bytes.
                    if (output.length() + count > maxBytes) {
                        throw new IllegalStateException("Response too large");
                    }
                    output.append(chunk, 0, count);
                }
                return output.toString();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Subclass of IOException so callers catching IOException also handle it, while download reads
     * the code.
     */
    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Html.fromHtml strips tags and decodes entities, with the flag overload on API 24 and up;
     * whitespace runs then collapse to one space.
     */
    private static String cleanHtml(String value) {
        String text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
                : Html.fromHtml(value).toString();
        return text.replaceAll("\\s+", " ").trim();
    }

    private static String normalize(String value) {
        return AlertRules.normalize(value);
    }

    /**
     * Removes the HOME_URL plus "product/" prefix and turns hyphens into spaces, so HOME_URL +
     * "product/smart-tv-55/" gives "smart tv 55/"; normalize later drops the slash. A URL without
     * that prefix is kept whole.
     */
    private static String slugWords(String url) {
        return url.replace(AppConfig.HOME_URL + "product/", "").replace('-', ' ');
    }

    /**
     * Returns 64 lower-case hex digits, or the decimal String.hashCode if the digest cannot be
     * computed.
     */
    private static String sha256(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte item : hash) hex.append(String.format(Locale.US, "%02x", item));
            return hex.toString();
        } catch (Exception ignored) {
            return String.valueOf(value.hashCode());
        }
    }

    /**
     * isInterrupted does not clear the flag, so every later check also throws.
     */
    private static void throwIfInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Sync interrupted");
    }

    static final class Offer {
        final String title;
        final String url;
        final String metadata;

        Offer(String title, String url) {
            this(title, url, "");
        }

        Offer(String title, String url, String metadata) {
            this.title = title;
            this.url = url;
            this.metadata = metadata;
        }
    }

    static final class CouponEntry {
        final String title;
        final String id;

        CouponEntry(String title, String id) {
            this.title = title;
            this.id = id;
        }
    }

    static final class SyncResult {
        int attempted;
        int succeeded;
        int failed;

        /**
         * True when any channel failed, even if another succeeded.
         */
        boolean shouldRetry() {
            return failed > 0;
        }
    }
}
