/*
 * Handles the intents that GCMBroadcastReceiver forwards, one at a time on the IntentService
 * worker thread. For a non-empty bundle whose GCM type is an ordinary message, it reads ticker,
 * title and text and posts a status bar notification that opens LFSActivity. When the dialog key
 * is "true", it also starts NotificationDialogActivity with the title, text and button labels.
 * Every notification uses the fixed NOTIFICATION_ID, so a new one replaces the one before.
 * Handling ends with completeWakefulIntent, which releases the wake lock the receiver took.
 */
package com.norlanex.lfs.push_notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.R;
import com.norlanex.lfs.notification.NotificationUtility;
import com.google.android.gms.gcm.GoogleCloudMessaging;

//
// GCM intent service
//
//  * wrapping : Base intent service.
//  * detail : android gcm intent service.
//
public class GCMIntentService extends IntentService {
    // (1) log tag name
    private static final String TAG = GCMIntentService.class.getSimpleName();

    // (2) notification id
    public  static final int    NOTIFICATION_ID = 1;

    // (X) real notification controller
    private NotificationManager mNotificationManager;

    //  (X) application package name
    private String mPackageName = "";

    // constructor
    public GCMIntentService() {
        // The name given to the superclass names the worker thread; the system creates the service
        // through this no-argument constructor.
        super("GCMIntentService");
        Log.d(TAG, "[ gcm intent service ] " + "construct.");
    }

    public GCMIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "[ gcm intent service ] onHandleIntent.");

        // (1) extract getinfo.
        Bundle extras = intent.getExtras();
        // getMessageType sorts the intent by type, such as message, deleted or send error; only
        // plain messages are displayed below.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // service check message type.
        String messageType = gcm.getMessageType(intent);

        // package name get
        ComponentName componentInfo = intent.getComponent();
        // The receiver set this component before forwarding, so its package is normally this
        // app's; without a component the field keeps its previous value.
        if (null != componentInfo) {
            mPackageName = componentInfo.getPackageName();
            Log.d(TAG, "[ gcm intent service ] intent component package name : " + mPackageName);
        }
           
        // Intents with no extras, or with a type other than message, skip display but still reach
        // the wake lock release below.
        if (!extras.isEmpty()) {
            // has data.
            Log.d(TAG, "[ gcm intent service ] on handle intent. msgType:"+messageType +" data:"+ extras.toString());

            // checking message content.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                processNotificationContent(extras);
            }
        }
        //
        // (3) firing receiver (reset broadcast receiver)
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processNotificationContent(Bundle extras) {
        String ticker = extras.getString("ticker");
        String title = extras.getString("title");
        String text = extras.getString("text");
        // Missing keys give null for ticker, title and text, which are passed on as they are;
        // dialog defaults to "false".
        String displayDialog = extras.getString("dialog", "false");
        Log.d(TAG, "[ gcm intent service ] process notification content. "
                + "ticker:"+ ticker + " title:" + title + " text:" + text + " dialog:" + displayDialog
        );

        // (1) status bar display.
        displayStatusBar(ticker, title, text);

        // The check is exact and case-sensitive: only "true" opens the dialog, while "True" or "1"
        // do not.
        if (displayDialog.equals("true")) {
            // Button labels fall back to "Open" and "Close" when the payload omits them.
            String positive = extras.getString("positive", "Open");
            String negative = extras.getString("negative", "Close");
            displayDialog(title, text, positive, negative);
        }
    }

    private void displayStatusBar(String ticker, String title, String text) {
        Log.d(TAG, "[ gcm intent service ] display status bar.");
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // target class set
        Intent startActivity = new Intent(this, LFSActivity.class);
        // With request code 0 and an equal intent, the same PendingIntent is reused across
        // notifications. From API 31 it must declare its mutability; it is never filled in later.
        PendingIntent startLauncher =
                PendingIntent.getActivity(this, 0, startActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The channel id and localized channel name go to NotificationUtility; BigTextStyle lets
        // long text expand, the defaults add sound and lights but no vibration, and auto cancel
        // removes the entry once tapped.
        NotificationCompat.Builder builder = NotificationUtility.getNotificationBuilder(this, "logres_push_notification_channel", getString(R.string.push_notification_channel_name)).setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_status_small)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setColor(ContextCompat.getColor(this, R.color.color_primary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(startLauncher)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true);

        // notification issue
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void displayDialog(String title, String text, String positive, String negative) {
        Log.d(TAG, "[ gcm intent service ] display dialog.");

        // NEW_TASK is required to start an activity from a service context; NO_HISTORY drops it
        // from the back stack once the user leaves, and SINGLE_TOP reuses an instance already on
        // top.
        Intent startActivity = new Intent(this, NotificationDialogActivity.class);
        startActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The dialog receives the same four keys, with the button labels already defaulted by
        // processNotificationContent.
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "text", text );
        bundle.putString( "positive", positive );
        bundle.putString( "negative", negative );
        startActivity.putExtras( bundle );
        startActivity( startActivity );
    }
}
