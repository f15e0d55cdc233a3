/*
 * Turns each incoming Firebase Cloud Messaging message into a deferred WorkManager job.
 * onMessageReceived reads title, text, ticker and dialog from the data map, or only title and body
 * from the notification part when the data map is empty. It drops the message when
 * checkRunningSelf finds the app in the foreground. Otherwise the fields, plus the button labels,
 * go into a Data bundle for FCMIntentWorker, queued as unique work under one fixed name.
 * Foreground detection uses running-process importance on API 21+, and LFSApplication's own flag
 * below that.
 */
package com.norlanex.lfs.push_notification;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norlanex.lfs.LFSApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives FCM messages. Unless this app is in the foreground, it hands title, text, ticker and a
 * data message's "dialog" request to FCMIntentWorker with fixed "Open" and "Close" button labels.
 */
public class FCMBroadcastService extends FirebaseMessagingService {
    private static final String TAG = "FCMBroadcastService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "[ fcm broadcast service ] onMessageReceived");

        if (remoteMessage == null) {
            return;
        }

        // These defaults only survive for notification messages: that branch leaves ticker as ""
        // and dialog as null. The data branch overwrites all four values.
        String ticker = "";
        String title = "";
        String text = "";
        String dialog = null;

        final Map<String, String> data = remoteMessage.getData();
        final RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (data != null && data.size() > 0) {
            // The data map takes priority over the notification part. A key missing from the map
            // yields null here, not the empty default.
            title = data.get("title");
            text = data.get("text");
            ticker = data.get("ticker");
            dialog = data.get("dialog");

            Log.i(TAG, "[ fcm broadcast service ] payload message. title:" + title + " text:" + text + " ticker:" + ticker);
        } else if (notification != null) {
            title = notification.getTitle();
            text = notification.getBody();

            Log.i(TAG, "[ fcm broadcast service ] notification message. title:" + title + " text:" + text);
        } else {
            Log.i(TAG, "[ fcm broadcast service ] unknown message.");
            return;
        }

        // The foreground check runs only after parsing, so messages of an unknown kind have
        // already returned. While the app is in the foreground, nothing is posted or shown for the
        // message.
        if (checkRunningSelf(getApplicationContext())) {
            return;
        }

        final Data payloadData =
                new Data.Builder()
                        .putString("title", title)
                        .putString("text", text)
                        .putString("ticker", ticker)
                        .putString("dialog", dialog)
                        .putString("positive", "Open")
                        .putString("negative", "Close")
                        .build();

        final OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FCMIntentWorker.class)
                .setInputData(payloadData)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build();
        // Fixed unique name with REPLACE: if a second message arrives during the one-second delay,
        // the first request is cancelled, so only the latest push is displayed.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("FCMIntentWorker", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);
    }

    /**
     * Returns true when the app's package name appears in the package list of any process whose
     * importance is IMPORTANCE_FOREGROUND. The inner break and the outer isForeground check
     * together stop the scan at the first match.
     */
    private boolean checkRunningSelf(Context context) {
        boolean isForeground = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "[ fcm broadcast service ] api level is Lollipop and later.");

            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (!runningProcesses.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && processInfo.pkgList != null && (processInfo.pkgList.length > 0)) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (context.getPackageName().equals(activeProcess)) {
                                isForeground = true;
                                break;
                            }
                        }
                    }
                    if (isForeground) {
                        break;
                    }
                }
            }
        }
        else {
            Log.d(TAG, "[ fcm broadcast service ] api level is Lollipop more earlier.");

            // The pre-Lollipop path requires the application context to be an LFSApplication and
            // uses the foreground flag that class keeps.
            LFSApplication application = (LFSApplication)context;
            if (application != null) {
                isForeground = application.isForeground();
            }
            else {
                Log.e(TAG, "[ fcm broadcast service ] could not cast.");
            }
        }

        Log.d(TAG, "[ fcm broadcast service ] is foreground : " + String.valueOf(isForeground));
        return isForeground;
    }
}
