/*
 * Singleton that links Firebase device registration to native code. registerDevice requests the
 * instance token asynchronously, passes the outcome and token to nativeOnRegistered, then starts
 * the notification-permission check. unregisterDevice deletes the instance ID on an AsyncTask
 * background thread and only logs the outcome. The instance is built eagerly at class
 * initialization and takes its application context from LFSActivity.getActivity() at that moment.
 */
package com.norlanex.lfs.push_notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norlanex.lfs.LFSActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

public final class PushNotificationContract {
    private static final String TAG = "PushNotificationContract";

    /**
     * Created when the class initializes, not lazily in getInstance.
     */
    private static PushNotificationContract instance = new PushNotificationContract();

    /**
     * Set only by a successful token fetch; a later failed attempt leaves the earlier value in
     * place.
     */
    private String registrationID;                              //  Registration Token.
    private String senderID = "";
    private Context context = null;                             //  Application Context

    private PushNotificationContract() {
        context = LFSActivity.getActivity().getApplicationContext();
    }

    public static PushNotificationContract getInstance() {
        return instance;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    /**
     * Returning true means only that the request was issued; whether registration succeeded
     * arrives later through nativeOnRegistered.
     */
    public boolean registerDevice(){
        if (this.context == null) {
            return false;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // Stays false when the task fails, and is reset to false if reading the result
                // throws SecurityException.
                Boolean isSuccess = false;

                if (task.isSuccessful()) {
                    try {
                        isSuccess = true;
                        registrationID = task.getResult().getToken();

                        Log.d(TAG, "Firebase token:" + registrationID);
                    } catch (java.lang.SecurityException se) {
                        isSuccess = false;
                    }
                }

                // Called on failure as well. isSuccess is then false, and registrationID is null
                // or still holds the token from an earlier success.
                nativeOnRegistered(isSuccess, registrationID);

                // The permission check follows every registration attempt, whether it succeeded or
                // not.
                PushNotificationPermissionRequest.getInstance().checkNotificationPermission();
            }
        });

        return true;
    }

    /**
     * Returning true means only that deletion was scheduled. Both IOException and
     * SecurityException are caught and logged as failure, and nothing is reported back.
     */
    public boolean unregisterDevice() {
        if (this.context == null) {
            return false;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    Log.i(TAG, "FCM device unregistered success.");
                } catch (IOException e) {
                    Log.i(TAG, "FCM device unregistered failure.");
                } catch (java.lang.SecurityException se) {
                    Log.i(TAG, "FCM device unregistered failure.");
                }
                return null;
            }
        }.execute(null, null, null);

        return true;
    }

    /**
     * Implemented in native code through JNI; its name and signature must match the native side.
     */
    private static native void nativeOnRegistered(boolean isSuccess, String registrationID);
}
