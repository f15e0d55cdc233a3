/*
 * Receives GCM broadcasts and decides by the app's foreground state whether to forward them. When
 * the app is not in the foreground, onReceive readdresses the same intent to GCMIntentService and
 * starts it with startWakefulService, then sets RESULT_OK. startWakefulService holds a wake lock
 * until the service calls completeWakefulIntent. When the app is in the foreground, the intent is
 * not forwarded and no result code is set. The foreground test uses a different method depending
 * on the API level.
 */
package com.norlanex.lfs.push_notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

//
// GCM broadcast receiver
//
//  * wrapping : Base custom broadcast receiver.
//  * detail   : GoogleCloudMessage broadcast receiver.
//
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();

    // GCM Receive: get message bundle.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "[ gcm broadcast receiver ] " + "onReceive");
        //
        //  - application is foreground
        //    : true  = nothing is done here
        //    : false = the intent is handed to the notification service.
        //
        // launch notication receiver service
        if(!checkRunningSelf(context)) {
            // route the intent to the notification intent service
            ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());

            // Start the service, keeping the device awake while it is launching
            startWakefulService(context, (intent.setComponent(comp)));

            //
            // (1-1) app status : success return
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Returns true only when this app's package is found in the foreground; onReceive forwards the
     * intent when this returns false.
     */
    private boolean checkRunningSelf(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Stays false when the lists are empty or no entry matches, so those cases count as
        // background.
        boolean isForeground = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "[ gcm broadcast receiver ] api level is Lollipop and later.");
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if(!runningApps.isEmpty()) {
                for(Iterator<ActivityManager.RunningAppProcessInfo> it = runningApps.iterator(); it.hasNext();)
                {
                    ActivityManager.RunningAppProcessInfo runningApp = it.next();

                    // Only processes at exactly IMPORTANCE_FOREGROUND count; a merely visible or
                    // service process holding the package is skipped.
                    if (runningApp.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if (runningApp.pkgList != null && runningApp.pkgList.length > 0) {
                            // A process may list several packages, so a match on any entry of
                            // pkgList counts.
                            if (Arrays.asList(runningApp.pkgList).contains(context.getPackageName())) {
                                isForeground = true;
                                // Stops at the first matching process, since later ones cannot
                                // change the result.
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "[ gcm broadcast receiver ] api level is Lollipop more earlier.");
            // Requests up to five tasks but reads only the first, the most recently active one,
            // and the package of its top activity decides the result.
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(5);
            if(!runningTasks.isEmpty()) {
                String topActivityPackage = runningTasks.get(0).topActivity.getPackageName();
                isForeground = topActivityPackage.equals(context.getPackageName());
            } else {
                isForeground = false;
            }
        }

        Log.d(TAG, "[ gcm broadcast receiver ] is foreground : " + String.valueOf(isForeground));
        return isForeground;
    }
}
