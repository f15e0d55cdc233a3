/*
 * Does the deferred part of push handling queued by FCMBroadcastService. doWork reads the input
 * Data and posts a status-bar notification on every run. When "dialog" is exactly "true", it also
 * starts NotificationDialogActivity with the title, text and button labels. Every push uses one
 * channel ID and one notification ID, so a new push replaces the visible one. Tapping the
 * notification opens LFSActivity and clears the notification.
 */
package com.norlanex.lfs.push_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.notification.NotificationUtility;

import jp.DrateVex.logres.R;

/**
 * Worker that shows a received push notification in the status bar
 * and, if requested, as a dialog.
 */
public class FCMIntentWorker extends Worker {
    private static final String TAG = "FCMIntentWorker";
    /**
     * Passed to NotificationUtility, which registers this channel on API 26+ under the name from
     * the push_notification_channel_name string resource.
     */
    private static final String PUSH_NOTIFICATION_CHANNEL_ID ="logres_push_notification_channel";

    /**
     * notify() with an ID already showing replaces that notification rather than adding a second
     * one.
     */
    public static final int NOTIFICATION_ID = 1;   //  ID of the notification

    /**
     * Assigned anew on each displayStatusBar call; nothing else reads it.
     */
    private NotificationManager mNotificationManager;
    private String mPackageName = "";

    /**
     * Constructor
     * Required constructor of the parent
     */
    public FCMIntentWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);

        Log.d(TAG, "[ fcm intent worker ] construct.");
    }

    /**
     * Called when the Worker is running.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "[ fcm intent worker ] doWork.");

        final Data data = getInputData();
        Log.d(TAG, "[ fcm intent worker ] on handle intent. data:" + data.toString());

        processNotificationContent(data);

        // Reports success once both display steps return, so WorkManager does not run this message
        // again.
        return Result.success();
    }

    @Override
    public void onStopped() {
        // do nothing, just stop it.
    }

    /**
     * Process the message.
     */
    private void processNotificationContent(Data data) {
        final String ticker = data.getString("ticker");
        final String title = data.getString("title");
        final String text = data.getString("text");
        final String dialog = data.getString("dialog");

        Log.d(TAG, "[ fcm intent worker ] process notification content. ticker:" + ticker + " title:" + title + " text:" + text + " dialog:" + dialog);

        displayStatusBar(ticker, title, text);
        // Only the exact string "true" opens the dialog. A null value (a notification message, or
        // a data message without the key) or "TRUE" shows the status-bar entry alone.
        if ("true".equals(dialog)) {
            displayDialog(title, text, data.getString("positive"), data.getString("negative"));
        }
    }

    /**
     * Display the notification to the status bar.
     */
    private void displayStatusBar(String ticker, String title, String text) {
        Log.d(TAG, "[ fcm intent worker ] display status bar.");

        // From API 31 (S) a PendingIntent must state its mutability, so it is marked immutable
        // there; earlier versions pass no flags.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;

        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and the same plain Intent on every call resolve to one shared
        // PendingIntent that opens LFSActivity.
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), LFSActivity.class), flags);

        final String channelName = getApplicationContext().getString(R.string.push_notification_channel_name);
        // BigTextStyle shows the full text when the notification is expanded, while setContentText
        // gives the one-line collapsed form. setAutoCancel removes the entry once it is tapped.
        final NotificationCompat.Builder builder = NotificationUtility.getNotificationBuilder(getApplicationContext(), PUSH_NOTIFICATION_CHANNEL_ID, channelName)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_status_small)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_primary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Display the dialog.
     */
    private void displayDialog(String title, String text, String positive, String negative) {
        Log.d(TAG, "[ fcm intent worker ] display dialog.");

        final Intent intent = new Intent(getApplicationContext(), NotificationDialogActivity.class);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        // SINGLE_TOP reuses the dialog activity if it is already on top, and NO_HISTORY drops it
        // from the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

        // These keys must match what NotificationDialogFragment reads, because
        // NotificationDialogActivity passes the extras to it unchanged as fragment arguments.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("positive", positive);
        bundle.putString("negative", negative);
        intent.putExtras(bundle);

        getApplicationContext().startActivity(intent);
    }
}
