/*
 * Passes the data URI of an incoming Intent to native code, and returns the current activity's
 * intent URI string, or null when the activity, intent or data is missing.
 */
package com.norlanex.lfs.intent;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norlanex.lfs.LFSActivity;

/**
 * NativeIntent
 */
public final class NativeIntent {

    public static void onOpenURI(Intent inIntent) {
        Uri data = inIntent.getData();
        if (data != null) {
            String uri = data.toString();
            Log.i("logres", "URI : " + uri);
            nativeOnOpenURI(uri);
        }
    }

    public static String getCurrentURI() {
        try {
            return LFSActivity.getActivity().getIntent().getData().toString();
        }
        catch(NullPointerException e) {
            return null;
        }
    }

    public static native void nativeOnOpenURI(String uri);
}
