/*
 * Drives the push code from message to screen: FCM messages through FCMBroadcastService and the
 * WorkManager worker it enqueues, GCM broadcasts through the receiver and GCMIntentService, and
 * the buttons of NotificationDialogActivity. Before each test the test WorkManager is installed
 * and the app's only process is reported as cached, the background state most tests need;
 * foreground tests overwrite it. Results are read back from Robolectric shadows: posted
 * notifications, started activities and started services.
 */
package com.norlanex.lfs.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.norlanex.lfs.LFSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import jp.DrateVex.logres.R;

/** J20 FCM push, J21 GCM push, J22 the notification dialog screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow keeps every posted notification, which onlyNotification and the empty checks
     * read.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void background() {
        // Installs the test WorkManager, so enqueued work runs on this thread when the test driver
        // releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Cached importance makes the app look backgrounded to any process check.
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    /**
     * Replaces the process list the ActivityManager shadow returns with a single entry, so any
     * lookup of the running processes sees only this one.
     */
    private void appProcess(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = importance;
        // Names this app's package, so a search for the app's own process finds this entry.
        process.pkgList = new String[] {app.getPackageName()};
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Reads arguments in pairs, key then value, so ("title", "Event", "dialog", "true") gives two
     * string extras; an odd count throws on the last key.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** Hands the message to the service, then runs the worker it enqueued, if any. */
    private List<WorkInfo> receiveFcm(Bundle message) throws Exception {
        // Builds the service through its create step and wraps the bundle as the message's data.
        Robolectric.buildService(FCMBroadcastService.class).create().get().onMessageReceived(new RemoteMessage(message));
        // Empty when the service enqueued nothing, which the foreground test relies on.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("FCMIntentWorker").get();
        for (WorkInfo info : work) {
            // Marks the initial delay as met so the worker runs now instead of after its delay.
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
        }
        return work;
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification was posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private void assertDialogStarted(String title, String text) {
        // Takes the oldest activity start not yet read; null when there is none.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(title, dialog.getStringExtra("title"));
        assertEquals(text, dialog.getStringExtra("text"));
        // The messages carry no button words, so "Open" and "Close" come from the code itself.
        assertEquals("Open", dialog.getStringExtra("positive"));
        assertEquals("Close", dialog.getStringExtra("negative"));
    }

    @Test
    public void fcmDataMessageInTheBackgroundPostsTheNotificationAndTheDialog() throws Exception {
        // The "dialog" key asks for the dialog screen as well as the notification.
        receiveFcm(message("title", "Event", "text", "Starts now", "ticker", "New event", "dialog", "true"));
        Notification notification = onlyNotification();
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("New event", notification.tickerText.toString());
        // The channel the notification names must exist with the name from resources.
        assertEquals(app.getString(R.string.push_notification_channel_name),
                notifications.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(R.drawable.ic_notification_status_small, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.color_primary), notification.color);
        // Tapping the notification opens the game activity.
        assertEquals(LFSActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertDialogStarted("Event", "Starts now");
    }

    @Test
    public void fcmNotificationMessageUsesTitleAndBodyWithoutADialog() throws Exception {
        // The gcm.n. keys give the message a notification part, whose title and body are used in
        // place of the title and text data keys.
        receiveFcm(message("gcm.n.e", "1", "gcm.n.title", "Maintenance", "gcm.n.body", "Tonight"));
        Notification notification = onlyNotification();
        assertEquals("Maintenance", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tonight", notification.extras.getString(Notification.EXTRA_TEXT));
        // No "dialog" key, so no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fcmInTheForegroundEnqueuesNothing() throws Exception {
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground no unique work is enqueued, so the list comes back empty.
        assertTrue(receiveFcm(message("title", "Event", "text", "Starts now")).isEmpty());
    }

    private void receiveGcm(Bundle message) {
        // Sent as an ordered broadcast with the receive action, so a receiver registered for that
        // action gets it.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message), null);
        // Delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow only records service starts; it does not run them.
        Intent started = shadowOf(app).getNextStartedService();
        // Null when the receiver started no service.
        if (started != null) {
            // The service is built and handed the intent by hand because the recorded start is
            // never run.
            GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
            service.onHandleIntent(started);
        }
    }

    @Test
    public void gcmMessageInTheBackgroundPostsTheNotificationAndTheDialogWithDefaultWords() {
        receiveGcm(message("title", "Event", "text", "Starts now", "ticker", "New event", "dialog", "true"));
        Notification notification = onlyNotification();
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New event", notification.tickerText.toString());
        // GCM posts to this fixed channel ID.
        assertEquals("logres_push_notification_channel", notification.getChannelId());
        assertEquals(app.getString(R.string.push_notification_channel_name),
                notifications.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertDialogStarted("Event", "Starts now");
    }

    @Test
    public void gcmDeletedMessagesAndForegroundPostNothing() {
        // A "message_type" of "deleted_messages" is not the plain message type, so no notification
        // is expected.
        receiveGcm(message("message_type", "deleted_messages", "title", "Event"));
        // In the foreground even a plain message is expected to post nothing.
        appProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        receiveGcm(message("title", "Event"));
        // One check covers both messages above.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private ActivityController<NotificationDialogActivity> dialogScreen() {
        Intent intent = new Intent(app, NotificationDialogActivity.class)
                .putExtras(message("title", "Event", "text", "Starts now", "positive", "Open", "negative", "Close"));
        // Setup runs create, start and resume; idling then lets the dialog show.
        ActivityController<NotificationDialogActivity> controller = Robolectric.buildActivity(NotificationDialogActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void dialogPositiveOpensTheGameAndNegativeOnlyCloses() {
        NotificationDialogActivity screen = dialogScreen().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Event", shadowOf(dialog).getTitle().toString());
        assertEquals("Starts now", shadowOf(dialog).getMessage().toString());
        // The dialog uses the launcher icon.
        assertEquals(R.mipmap.ic_launcher, shadowOf(dialog).getIconId());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the game and ends the screen.
        assertEquals(LFSActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A fresh screen, because the first one has finished.
        screen = dialogScreen().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button starts nothing and only finishes.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }
}
