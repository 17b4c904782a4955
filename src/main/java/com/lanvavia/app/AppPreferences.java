/*
 * Keeps all app settings and local state in one private SharedPreferences file. Simple options
 * have typed getters and setters with defaults. Lists such as alert rules, notification history,
 * saved and recent offers, seen product and coupon ids, and a notification queue are stored as
 * JSON strings; each method that changes a list reads the whole list, edits it and writes it back.
 * The synchronized methods lock the instance, so they order only callers that share one
 * AppPreferences object. AlertRule and SavedOffer normalise their fields in their constructors, so
 * values decoded from JSON get the same trimming, defaults and length limits as new ones.
 */
package com.lanvavia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppPreferences {
    private static final String FILE = "lanvavia_preferences";
    private static final String KEY_ALERTS = "alerts";
    private static final String KEY_HISTORY = "notification_history";
    private static final String KEY_SAVED_OFFERS = "saved_offers";
    private static final String KEY_RECENT_OFFERS = "recent_offers";
    private static final String KEY_SEEN_PRODUCTS = "seen_products";
    private static final String KEY_SEEN_COUPONS = "seen_coupons";
    private static final String KEY_QUEUE = "notification_queue";
    private static final String KEY_LAST_SYNC_AT = "last_alert_sync_at";
    private static final String KEY_LAST_SYNC_OK = "last_alert_sync_ok";
    private static final String KEY_SYNC_FAILURES = "alert_sync_failures";
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Using the application context means an instance never keeps a caller's Activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean productsEnabled() { return preferences.getBoolean("products_enabled", false); }
    public void setProductsEnabled(boolean value) { preferences.edit().putBoolean("products_enabled", value).apply(); }
    public boolean couponsEnabled() { return preferences.getBoolean("coupons_enabled", false); }
    public void setCouponsEnabled(boolean value) { preferences.edit().putBoolean("coupons_enabled", value).apply(); }
    public String productMode() { return preferences.getString("product_mode", "keywords"); }
    public void setProductMode(String value) { preferences.edit().putString("product_mode", value).apply(); }
    public String frequency() { return preferences.getString("frequency", "immediate"); }
    public void setFrequency(String value) { preferences.edit().putString("frequency", value).apply(); }
    /**
     * Hour settings are stored as 0 to 23 because the setters clamp through clampHour, so 25 is
     * saved as 23 and -3 as 0.
     */
    public int dailyHour() { return preferences.getInt("daily_hour", 19); }
    public void setDailyHour(int value) { preferences.edit().putInt("daily_hour", clampHour(value)).apply(); }
    /**
     * Quiet hours default to on, from 22 to 8, so the default window runs across midnight.
     */
    public boolean quietEnabled() { return preferences.getBoolean("quiet_enabled", true); }
    public void setQuietEnabled(boolean value) { preferences.edit().putBoolean("quiet_enabled", value).apply(); }
    public int quietStart() { return preferences.getInt("quiet_start", 22); }
    public void setQuietStart(int value) { preferences.edit().putInt("quiet_start", clampHour(value)).apply(); }
    public int quietEnd() { return preferences.getInt("quiet_end", 8); }
    public void setQuietEnd(int value) { preferences.edit().putInt("quiet_end", clampHour(value)).apply(); }
    public boolean externalLinksOutside() { return preferences.getBoolean("external_links_outside", true); }
    public void setExternalLinksOutside(boolean value) { preferences.edit().putBoolean("external_links_outside", value).apply(); }
    public String theme() { return preferences.getString("theme", "system"); }
    public void setTheme(String value) { preferences.edit().putString("theme", value).apply(); }

    /**
     * A stored "dark" or "light" forces the answer. Anything else, including the default "system",
     * follows the night-mode bit of the given context's current configuration.
     */
    public boolean isDark(Context context) {
        String mode = theme();
        if ("dark".equals(mode)) return true;
        if ("light".equals(mode)) return false;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean analyticsConsent() { return preferences.getBoolean("analytics_consent", false); }
    public void setAnalyticsConsent(boolean value) { preferences.edit().putBoolean("analytics_consent", value).apply(); }
    public boolean productsInitialized() { return preferences.getBoolean("products_initialized", false); }
    public void setProductsInitialized(boolean value) { preferences.edit().putBoolean("products_initialized", value).apply(); }
    public boolean realtimeInitialized() { return preferences.getBoolean("realtime_initialized", false); }
    public void setRealtimeInitialized(boolean value) { preferences.edit().putBoolean("realtime_initialized", value).apply(); }
    public boolean couponsInitialized() { return preferences.getBoolean("coupons_initialized", false); }
    public void setCouponsInitialized(boolean value) { preferences.edit().putBoolean("coupons_initialized", value).apply(); }
    public String lastDailyDigest() { return preferences.getString("last_daily_digest", ""); }
    public void setLastDailyDigest(String value) { preferences.edit().putString("last_daily_digest", value).apply(); }

    /**
     * Decodes the stored JSON array. If an entry fails to parse, the rules read before it are
     * returned and the rest are lost; a corrupt string yields an empty list.
     */
    public synchronized List<AlertRule> alerts() {
        List<AlertRule> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(KEY_ALERTS, "[]"));
            for (int i = 0; i < array.length(); i++) result.add(AlertRule.fromJson(array.getJSONObject(i)));
        } catch (JSONException ignored) { }
        return result;
    }

    /**
     * Works as an upsert by id: a matching rule is replaced in place and keeps its position,
     * otherwise the rule is appended. The whole list is then re-encoded.
     */
    public synchronized void saveAlert(AlertRule rule) {
        List<AlertRule> current = alerts();
        boolean replaced = false;
        for (int i = 0; i < current.size(); i++) {
            if (current.get(i).id.equals(rule.id)) {
                current.set(i, rule);
                replaced = true;
                break;
            }
        }
        if (!replaced) current.add(rule);
        writeAlerts(current);
    }

    public synchronized void deleteAlert(String id) {
        List<AlertRule> current = alerts();
        // Walks backwards so that removing an element doesn't shift entries still to be checked.
        // Every rule with the id is removed, and an unknown id rewrites the list unchanged.
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).id.equals(id)) current.remove(i);
        }
        writeAlerts(current);
    }

    private void writeAlerts(List<AlertRule> rules) {
        JSONArray array = new JSONArray();
        for (AlertRule rule : rules) array.put(rule.toJson());
        // apply writes in the background, unlike the offer and set writers below, which commit
        // synchronously.
        preferences.edit().putString(KEY_ALERTS, array.toString()).apply();
    }

    /**
     * Returns a fresh array on each call; a corrupt stored value reads as empty.
     */
    public synchronized JSONArray history() {
        try { return new JSONArray(preferences.getString(KEY_HISTORY, "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    /**
     * Keeps the newest entry first and caps the list at 100: the new entry plus the first 99 old
     * ones. With 100 already stored, the oldest is dropped.
     */
    public synchronized void addHistory(String title, String message, String url, long timestamp) {
        JSONArray old = history();
        JSONArray updated = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("title", title);
            item.put("message", message);
            item.put("url", url);
            item.put("timestamp", timestamp);
            updated.put(item);
            for (int i = 0; i < old.length() && i < 99; i++) updated.put(old.getJSONObject(i));
            preferences.edit().putString(KEY_HISTORY, updated.toString()).apply();
        } catch (JSONException ignored) { }
    }

    public synchronized List<SavedOffer> savedOffers() { return readOffers(KEY_SAVED_OFFERS); }

    public synchronized List<SavedOffer> recentOffers() { return readOffers(KEY_RECENT_OFFERS); }

    /**
     * Matches exactly against stored URLs, which SavedOffer has already trimmed and cut to 2048
     * characters.
     */
    public synchronized boolean isOfferSaved(String url) {
        if (url == null) return false;
        for (SavedOffer offer : savedOffers()) {
            if (url.equals(offer.url)) return true;
        }
        return false;
    }

    /**
     * Returns the saved state after the call. It is false when the URL is blank or an existing
     * entry was removed, and true when the offer was added at the front. At 100 entries, an
     * addition drops the last and oldest one.
     */
    public synchronized boolean toggleSavedOffer(String title, String url, long timestamp) {
        if (url == null || url.trim().length() == 0) return false;
        List<SavedOffer> offers = savedOffers();
        for (int i = offers.size() - 1; i >= 0; i--) {
            if (url.equals(offers.get(i).url)) {
                offers.remove(i);
                writeOffers(KEY_SAVED_OFFERS, offers, 100);
                return false;
            }
        }
        offers.add(0, new SavedOffer(title, url, timestamp));
        writeOffers(KEY_SAVED_OFFERS, offers, 100);
        return true;
    }

    /**
     * Removes every entry with this URL. A null URL leaves the list as it is, but the list is
     * still rewritten.
     */
    public synchronized void removeSavedOffer(String url) {
        List<SavedOffer> offers = savedOffers();
        for (int i = offers.size() - 1; i >= 0; i--) {
            if (url != null && url.equals(offers.get(i).url)) offers.remove(i);
        }
        writeOffers(KEY_SAVED_OFFERS, offers, 100);
    }

    /**
     * Moves the URL to the front without duplicates, so [A, B, C] plus B becomes [B, A, C]; only
     * 40 entries are kept.
     */
    public synchronized void addRecentOffer(String title, String url, long timestamp) {
        if (url == null || url.trim().length() == 0) return;
        List<SavedOffer> offers = recentOffers();
        for (int i = offers.size() - 1; i >= 0; i--) {
            if (url.equals(offers.get(i).url)) offers.remove(i);
        }
        offers.add(0, new SavedOffer(title, url, timestamp));
        writeOffers(KEY_RECENT_OFFERS, offers, 40);
    }

    /**
     * commit returns only once the key has been removed from storage.
     */
    public synchronized void clearRecentOffers() {
        preferences.edit().remove(KEY_RECENT_OFFERS).commit();
    }

    /**
     * Skips entries that are not objects and those whose URL is empty after normalising. A parsing
     * error ends the read, as it does in alerts.
     */
    private List<SavedOffer> readOffers(String key) {
        List<SavedOffer> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.optJSONObject(i);
                if (value != null) {
                    SavedOffer offer = SavedOffer.fromJson(value);
                    if (offer.url.length() > 0) result.add(offer);
                }
            }
        } catch (JSONException ignored) { }
        return result;
    }

    /**
     * Keeps the first limit entries, so callers put the newest at index 0 to have the oldest
     * trimmed. commit blocks until the data is written.
     */
    private void writeOffers(String key, List<SavedOffer> offers, int limit) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < offers.size() && i < limit; i++) array.put(offers.get(i).toJson());
        preferences.edit().putString(key, array.toString()).commit();
    }

    /**
     * Seen ids keep insertion order in a LinkedHashSet, and writeStringSet's trimming depends on
     * that order.
     */
    public synchronized Set<String> seenProducts() { return readStringSet(KEY_SEEN_PRODUCTS); }
    public synchronized void saveSeenProducts(Set<String> values) { writeStringSet(KEY_SEEN_PRODUCTS, values, 600); }
    public synchronized Set<String> seenCoupons() { return readStringSet(KEY_SEEN_COUPONS); }
    public synchronized void saveSeenCoupons(Set<String> values) { writeStringSet(KEY_SEEN_COUPONS, values, 250); }

    private Set<String> readStringSet(String key) {
        Set<String> result = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } catch (JSONException ignored) { }
        return result;
    }

    /**
     * The sets keep their stored order, newest last, so past the limit (600 products, 250 coupons)
     * the oldest ids are dropped and the most recent survive.
     */
    private void writeStringSet(String key, Set<String> values, int limit) {
        JSONArray array = new JSONArray();
        // With 605 ids and a limit of 600, skip is 5 and the first five ids are left out. At or
        // below the limit, skip is zero or negative and nothing is skipped.
        int skip = values.size() - limit;
        for (String value : values) {
            if (skip-- > 0) continue;
            array.put(value);
        }
        preferences.edit().putString(key, array.toString()).commit();
    }

    /**
     * The queue is passed through as a raw JSONArray; the format of its entries belongs to the
     * callers.
     */
    public synchronized JSONArray queue() {
        try { return new JSONArray(preferences.getString(KEY_QUEUE, "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    public synchronized void saveQueue(JSONArray queue) {
        preferences.edit().putString(KEY_QUEUE, queue.toString()).commit();
    }

    /**
     * Throttles writes: a result equal to the last recorded one within 60 seconds is ignored. The
     * defaults are success at time 0, so the first call always records. Example: success at 0 s is
     * recorded, success at 30 s is skipped, and failure at 30 s is recorded and raises the failure
     * count.
     */
    public synchronized void recordAlertSync(boolean successful) {
        long now = System.currentTimeMillis();
        long previous = preferences.getLong(KEY_LAST_SYNC_AT, 0L);
        boolean previousState = preferences.getBoolean(KEY_LAST_SYNC_OK, true);
        if (successful == previousState && now - previous < 60_000L) return;

        // Success resets the consecutive count to 0; each recorded failure adds one, capped at
        // 100.
        int failures = successful
                ? 0
                : Math.min(100, preferences.getInt(KEY_SYNC_FAILURES, 0) + 1);
        preferences.edit()
                .putLong(KEY_LAST_SYNC_AT, now)
                .putBoolean(KEY_LAST_SYNC_OK, successful)
                .putInt(KEY_SYNC_FAILURES, failures)
                .apply();
    }

    public long lastAlertSyncAt() { return preferences.getLong(KEY_LAST_SYNC_AT, 0L); }
    public boolean lastAlertSyncSuccessful() { return preferences.getBoolean(KEY_LAST_SYNC_OK, true); }
    public int consecutiveSyncFailures() { return preferences.getInt(KEY_SYNC_FAILURES, 0); }

    /**
     * Clears every key in this file, settings and alert rules included, but not the separate
     * LocalAnalytics file.
     */
    public void clearLocalData() {
        preferences.edit().clear().apply();
    }

    public SharedPreferences raw() { return preferences; }
    private static int clampHour(int hour) { return Math.max(0, Math.min(23, hour)); }

    /**
     * Immutable alert rule whose keyword and categories are trimmed, with null turned into an
     * empty string.
     */
    public static final class AlertRule {
        public final String id;
        public final String keyword;
        public final boolean exact;
        public final boolean enabled;
        public final String categories;

        public AlertRule(String id, String keyword, boolean exact, boolean enabled, String categories) {
            // A null or empty id gets a random UUID. A stored rule without an id therefore gets a
            // different id on each read and cannot be found again by saveAlert or deleteAlert.
            this.id = id == null || id.length() == 0 ? UUID.randomUUID().toString() : id;
            this.keyword = keyword == null ? "" : keyword.trim();
            this.exact = exact;
            this.enabled = enabled;
            this.categories = categories == null ? "" : categories.trim();
        }

        public JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("id", id);
                value.put("keyword", keyword);
                value.put("exact", exact);
                value.put("enabled", enabled);
                value.put("categories", categories);
            } catch (JSONException ignored) { }
            return value;
        }

        /**
         * Missing fields default to an empty string, exact false and enabled true.
         */
        public static AlertRule fromJson(JSONObject value) {
            return new AlertRule(
                    value.optString("id"),
                    value.optString("keyword"),
                    value.optBoolean("exact", false),
                    value.optBoolean("enabled", true),
                    value.optString("categories")
            );
        }
    }

    public static final class SavedOffer {
        public final String title;
        public final String url;
        public final long timestamp;

        /**
         * Normalises every offer, whether new or read back: a blank title becomes the default
         * label, titles are cut to 160 characters and URLs to 2048.
         */
        public SavedOffer(String title, String url, long timestamp) {
            String safeTitle = title == null ? "" : title.trim();
            String safeUrl = url == null ? "" : url.trim();
            this.title = safeTitle.length() == 0
                    ? "Oferta de LanvaVia"
                    : safeTitle.substring(0, Math.min(160, safeTitle.length()));
            this.url = safeUrl.substring(0, Math.min(2048, safeUrl.length()));
            // A missing or non-positive timestamp, such as one absent from stored JSON, is
            // replaced with the current time at construction.
            this.timestamp = timestamp <= 0L ? System.currentTimeMillis() : timestamp;
        }

        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("title", title);
                value.put("url", url);
                value.put("timestamp", timestamp);
            } catch (JSONException ignored) { }
            return value;
        }

        static SavedOffer fromJson(JSONObject value) {
            return new SavedOffer(
                    value.optString("title"),
                    value.optString("url"),
                    value.optLong("timestamp")
            );
        }
    }
}
