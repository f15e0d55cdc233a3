/*
 * Checks the POST_NOTIFICATIONS runtime permission and, when it is missing, asks LFSActivity's
 * PermissionRequester to request it on the UI thread. Below API 33 the check returns at once. The
 * class is a ComponentActivity kept as a singleton, given LFSActivity's application context as its
 * base context. It registers its own permission launcher field, which logs results, while
 * checkNotificationPermission sends the actual request through PermissionRequester with empty
 * callbacks.
 */
package com.norlanex.lfs.push_notification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.PermissionRequester;

public class PushNotificationPermissionRequest extends ComponentActivity {
    /**
     * Built eagerly when the class initializes, so the null branch in getInstance finds it already
     * set.
     */
    private static PushNotificationPermissionRequest instance = new PushNotificationPermissionRequest();

    private Context context = null;                             //  Application Context

    private PushNotificationPermissionRequest() {
        context = LFSActivity.getActivity().getApplicationContext();
        // attachBaseContext gives this activity object a Context directly, without a system
        // activity launch.
        attachBaseContext(context);
    }

    public static PushNotificationPermissionRequest getInstance() {
        if (instance == null) {
            instance = new PushNotificationPermissionRequest();
        }
        return instance;
    }

    /**
     * Example: on API 33 this returns true, and on API 32 it returns false.
     */
    public static boolean isRequestPermissionEnabled() {
        // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Logs the result in three cases: granted; denied while a rationale is expected (a plain
     * denial); and denied with no rationale expected (logged as permanent denial). Below API 33 a
     * denial is not logged further.
     */
    public ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        Log.i("PushNotificationPermissionRequest", "Requested push notification permission.");

        //Check notification permission status
        if (isGranted) {
            Log.i("PushNotificationPermissionRequest", "push notification permission [ Allowed ]");
        } else if (isRequestPermissionEnabled()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Log.i("PushNotificationPermissionRequest", "push notification permission [ Denied ]");
            } else {
                Log.i("PushNotificationPermissionRequest", "push notification permission [ Forever deny ]");
            }
        }
    });

    public void checkNotificationPermission() {
        if (context == null) {
            return;
        }

        // Below API 33 notifications need no runtime grant, so there is nothing to request.
        if (!isRequestPermissionEnabled()) {
            return;
        }

        // Context.checkSelfPermission needs API 23, which the API 33 check above already
        // guarantees.
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // granted
            return;
        }
        // When the system expects a rationale, this returns without requesting, and no rationale
        // is shown from here.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // A rationale is expected; do not request here.
            return;
        }

        // Posted to LFSActivity's UI thread, where its PermissionRequester runs the request.
        LFSActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every callback is empty, so the result is not acted on here.
                LFSActivity.getActivity().getPermissionRequester().tryExecute(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, new PermissionRequester.OnResultListener() {
                            /**
                             * Called if permission has been allowed.
                             */
                            @Override
                            public void onAllowed() {
                            }

                            /**
                             * Called if permission has been denied.
                             */
                            @Override
                            public void onDenied() {
                            }

                            /**
                             * Called if permission has been denied for the first time.
                             */
                            @Override
                            public void onDeniedFirstTime() {
                            }
                        });
            }
        });

    }
}
