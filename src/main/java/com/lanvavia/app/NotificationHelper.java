/*
 * Posts offer and coupon notifications that reopen MainActivity with the offer address. post first
 * checks permission and system settings through canNotify, makes sure both channels exist, and
 * refuses a channel the user has blocked. It then builds a PendingIntent and a notification keyed
 * by the group key or the URL. Only a notification the manager accepts is added to AppPreferences
 * history and counted in LocalAnalytics.
 */
package com.lanvavia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

public final class NotificationHelper {
    private static final String OFFERS_CHANNEL = "lanvavia_offers";
    private static final String COUPONS_CHANNEL = "lanvavia_coupons";
    private static final String ALERTS_GROUP = "lanvavia_alerts";

    private NotificationHelper() {
    }

    public static void createChannels(Context context) {
        // Channels exist only from Android 8. Re-creating an existing channel is allowed and
        // leaves the user's importance choice intact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel offers = new NotificationChannel(
                OFFERS_CHANNEL,
                "Ofertas y alertas",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        offers.setDescription("Productos nuevos y coincidencias con tus alertas");
        offers.enableLights(true);
        offers.setLightColor(Ui.ORANGE);

        NotificationChannel coupons = new NotificationChannel(
                COUPONS_CHANNEL,
                "Cupones",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        coupons.setDescription("Cupones nuevos o actualizados");
        coupons.enableLights(true);
        coupons.setLightColor(Ui.ORANGE);

        try {
            manager.createNotificationChannel(offers);
            manager.createNotificationChannel(coupons);
        } catch (RuntimeException error) {
            AppLog.warning("notification_channel_error", error);
        }
    }

    /**
     * Returns false when the Android 13+ runtime permission POST_NOTIFICATIONS is missing, when
     * the manager is unavailable, or, from Android 7, when the user has disabled the app's
     * notifications.
     */
    public static boolean canNotify(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) {
            return false;
        }
        return true;
    }

    public static boolean post(
            Context context,
            String kind,
            String title,
            String text,
            String url,
            String groupKey
    ) {
        if (!canNotify(context)) return false;
        createChannels(context);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;

        // Any kind other than exactly "coupon", null included, goes to the offers channel.
        String channel = "coupon".equals(kind) ? COUPONS_CHANNEL : OFFERS_CHANNEL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel selectedChannel = manager.getNotificationChannel(channel);
            // If the user has deleted the channel or set it to no importance, post returns false
            // and nothing is recorded in history.
            if (selectedChannel == null || selectedChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Setting the URL as the Intent's data makes Intents for different offers unequal, so
        // their PendingIntents are not merged.
        intent.setData(Uri.parse(url));
        intent.putExtra(AppConfig.EXTRA_URL, url);
        intent.putExtra(AppConfig.EXTRA_SOURCE, AppConfig.SOURCE_NOTIFICATION);
        // With these flags, a MainActivity already on top receives the Intent instead of a new one
        // being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The same key gives the same request code and notification id. Posting twice with
        // groupKey "x" replaces the first notification, and FLAG_UPDATE_CURRENT swaps in the newer
        // extras; a null url with an empty key gives id 0.
        String stableKey = groupKey == null || groupKey.length() == 0 ? url : groupKey;
        int requestCode = stableKey == null ? 0 : stableKey.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later require a mutability flag on PendingIntents; this one exists from
        // Android 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                flags
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(ALERTS_GROUP)
                .setColor(Ui.ORANGE)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        try {
            manager.notify(requestCode, builder.build());
        } catch (RuntimeException error) {
            AppLog.warning("notification_post_error", error);
            return false;
        }

        new AppPreferences(context).addHistory(title, text, url, System.currentTimeMillis());
        LocalAnalytics.record(context, "notification_received");
        return true;
    }
}
