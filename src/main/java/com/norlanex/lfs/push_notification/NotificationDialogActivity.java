/*
 * Hosts the push dialog. On first creation it forwards its Intent extras unchanged as the
 * arguments of a non-cancelable NotificationDialogFragment, and it receives that fragment's button
 * callbacks. The positive button launches LFSActivity in a new task and closes this activity; the
 * negative button only closes it.
 */
package com.norlanex.lfs.push_notification;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norlanex.lfs.LFSActivity;

public class NotificationDialogActivity extends Activity implements NotificationDialogFragment.DialogListener {
    private static final String TAG = "NotificationDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[ notification dialog activity ] on create.");

        // Shown only on first creation. After a configuration change the FragmentManager restores
        // the retained fragment, and showing it again would stack a second dialog.
        if (savedInstanceState == null) {
            final Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                Log.d(TAG, "[ notification dialog activity ] savedInstanceState is null.");
            }

            final String title = bundle.getString("title");
            final String text = bundle.getString("text");

            Log.d(TAG, "[ notification dialog activity ] title:" + title + " text:" + text);

            final DialogFragment fragment = new NotificationDialogFragment();
            fragment.setArguments(bundle);
            // Back presses and outside taps cannot close the dialog, so only the two buttons end
            // it, and each button path finishes this activity.
            fragment.setCancelable(false);
            fragment.show(getFragmentManager(), "notification");
        }
    }

    /**
     * Override functions from NotificationDialogFragment.DialogListener.
     */
    @Override
    public void onClickPositiveButton(DialogFragment dialogFragment) {
        Log.d(TAG, "[ notification dialog activity ] on click positive button.");

        final Intent intent = new Intent(NotificationDialogActivity.this, LFSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Finishing right after the start leaves LFSActivity in front and removes this dialog
        // host.
        startActivity(intent);
        finish();
    }

    @Override
    public void onClickNegativeButton(DialogFragment dialogFragment) {
        Log.d(TAG, "[ notification dialog activity ] on click negative button.");

        finish();
    }
}
