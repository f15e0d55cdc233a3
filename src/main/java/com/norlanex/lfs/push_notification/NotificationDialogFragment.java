/*
 * Builds an alert dialog from the arguments bundle ("title", "text", "positive", "negative") and
 * reports button clicks to the hosting activity through DialogListener. The host is captured in
 * onAttach and released in onDetach. onAttach throws a ClassCastException naming the activity if
 * the host does not implement the interface. The instance is retained across configuration
 * changes, so the listener is re-bound to each new host on reattach.
 */
package com.norlanex.lfs.push_notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import jp.DrateVex.logres.R;

public class NotificationDialogFragment extends DialogFragment {
    private static final String TAG = "NotificationDialogFragment";

    /**
     * Implemented by the host activity. Each method runs before the fragment dismisses itself.
     */
    public interface DialogListener {
        void onClickPositiveButton(DialogFragment dialogFragment);
        void onClickNegativeButton(DialogFragment dialogFragment);
    }

    /**
     * Null from onDetach until the next onAttach, which is why the click handlers check it.
     */
    private DialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(TAG, "[ notification dialog fragment ] on attach.");

        try {
            mListener = (DialogListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments == null) {
            Log.d(TAG, "[ notification dialog fragment ] arguments is null.");
        }

        final String title = arguments.getString("title");
        final String text = arguments.getString("text");

        Log.d(TAG, "[ notification dialog fragment ] on create dialog. title:" + title + " text:" + text);

        final String positive = arguments.getString("positive");
        final String negative = arguments.getString("negative");

        return new AlertDialog.Builder(getActivity())
                // Set Dialog Title
                .setTitle(title)
                // Set Dialog Message
                .setMessage(text)
                // Set Dialog Icon
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A click while detached skips the callback but still dismisses the
                        // dialog.
                        if (mListener != null) {
                            mListener.onClickPositiveButton(NotificationDialogFragment.this);
                        }
                        // Runs after the callback. For NotificationDialogActivity, that callback
                        // has already called finish().
                        dismiss();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onClickNegativeButton(NotificationDialogFragment.this);
                        }
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[ notification dialog fragment ] on Create.");

        // Keeps this fragment instance when the host is recreated, which is why
        // NotificationDialogActivity creates a new fragment only when savedInstanceState is null.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "[ notification dialog fragment ] on Detach.");

        // Cleared so the retained fragment stops referencing an activity that is being destroyed.
        mListener = null;
    }
}
