/*
 * Android-independent rules for the engine: keyword matching on normalized text, retry delays,
 * quiet-hour windows, queue item age and which HTTP statuses count as transient.
 */
package com.lanvavia.app;

import java.text.Normalizer;
import java.util.Locale;

/** Android-independent matching rules used by the alert engine. */
final class AlertRules {
    static final long MAX_QUEUE_AGE_MS = 48L * 60L * 60L * 1000L;

    private AlertRules() { }

    /**
     * Keyword words of two characters or fewer must appear as whole words; longer words pass if
     * the text contains the word or its first six characters anywhere. Example: "headphones"
     * matches text containing "headph".
     */
    static boolean matches(String rawText, String rawKeyword, boolean exactPhrase) {
        String text = normalize(rawText);
        String keyword = normalize(rawKeyword);
        if (keyword.length() == 0 || text.length() == 0) return false;
        if (exactPhrase) return containsPhrase(text, keyword);

        for (String word : keyword.split("\\s+")) {
            if (word.length() <= 2) {
                if (!containsPhrase(text, word)) return false;
                continue;
            }
            String prefix = word.substring(0, Math.min(word.length(), 6));
            if (!text.contains(word) && !text.contains(prefix)) return false;
        }
        return true;
    }

    static boolean matchesAnyAlternative(String rawText, String rawAlternatives) {
        if (rawAlternatives == null || rawAlternatives.trim().length() == 0) return false;
        for (String alternative : rawAlternatives.split("[,;|]")) {
            if (matches(rawText, alternative, false)) return true;
        }
        return false;
    }

    /**
     * Index 0 gives 500, 1 gives 1000, 2 gives 2000, and 3 or more give 4000 ms.
     */
    static long retryDelayMillis(int retryIndex) {
        if (retryIndex <= 0) return 500;
        return Math.min(4_000, 500L << Math.min(retryIndex, 3));
    }

    static String normalize(String raw) {
        return Normalizer.normalize(raw == null ? "" : raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    private static boolean containsPhrase(String text, String phrase) {
        return (" " + text + " ").contains(" " + phrase + " ");
    }

    /**
     * Equal bounds disable quiet hours; start after end wraps midnight, so 22 to 7 makes hours 23
     * and 3 quiet but not 7.
     */
    static boolean inQuietHours(int hour, int start, int end) {
        if (start == end) return false;
        if (start < end) return hour >= start && hour < end;
        return hour >= start || hour < end;
    }

    static boolean isQueueItemFresh(long timestamp, long now) {
        // Items without a timestamp, or with one in the future, are always kept.
        if (timestamp <= 0) return true;
        return timestamp > now || (now - timestamp) <= MAX_QUEUE_AGE_MS;
    }

    static boolean isTransientHttpStatus(int status) {
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }
}
