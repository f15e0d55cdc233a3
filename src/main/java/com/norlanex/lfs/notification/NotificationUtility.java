/*
 * Returns NotificationCompat builders tied to a caller-chosen channel ID, first registering that
 * channel with the system when running on API 26 or later, so callers post notifications the same
 * way on every SDK level.
 */
package com.norlanex.lfs.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationUtility {
    /**
     * Get the Notification Builder for the current SDK version.
     * On API 26 and later the default notification channel is created first.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelID, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDefaultNotificationChannel(context, channelID, channelName);
        }

        return new NotificationCompat.Builder(context, channelID);
    }

    /**
     * Create a notification channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createDefaultNotificationChannel(Context context, String channelID, String channelName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Runs on every builder request. Re-creating an existing channel ID keeps that channel and
        // its user-chosen settings, and at most updates its name.
        NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
