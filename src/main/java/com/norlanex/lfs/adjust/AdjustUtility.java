/*
 * Wraps the Adjust SDK for the game's activity. start builds a configuration bound to LFSActivity,
 * attaches listeners that only log event and session results, and hands the configuration to the
 * SDK. start must run before resume, pause or any event is sent. Both sendEvent forms log at once
 * but build and track the event later on the UI thread, so they return before tracking happens.
 * getAdjustUID reads the device identifier the SDK holds.
 */
package com.norlanex.lfs.adjust;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.norlanex.lfs.LFSActivity;

import java.util.Map;

public final class AdjustUtility {
    private static final String APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";

    private static final String TAG = "LfsAdjust";

    // アプリケーションの起動時にAdjustSDKの初期化を行う
    public static void start()
    {
        // Adjust SDK initialization
        AdjustConfig config = new AdjustConfig(LFSActivity.getActivity(), APP_TOKEN, AdjustCommon.ENVIRONMENT_KEY);
        // Each listener must be set on config before Adjust.onCreate receives it. None of them
        // does anything beyond writing the result to the debug log.
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                Log.d(TAG, "Adjust onFinishedEventTrackingSucceeded:" + adjustEventSuccess.toString());
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                Log.d(TAG, "Adjust onFinishedEventTrackingFailed:" + adjustEventFailure.toString());
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                Log.d(TAG, "Adjust onFinishedSessionTrackingSucceeded:" + adjustSessionSuccess.toString());
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                Log.d(TAG, "Adjust onFinishedSessionTrackingFailed:" + adjustSessionFailure.toString());
            }
        });

        Adjust.onCreate(config);
    }

    // Onresumeの際にAdjustSDKに通知
    public static void resume()
    {
        Log.d(TAG, "resume");
   	 	Adjust.onResume();
    }

    // Onpauseの際にAdjustSDKに通知
    public static void pause()
    {
        Log.d(TAG, "pause");
   	 	Adjust.onPause();
    }

    /**
     * The runnable captures the arguments, so tracking uses them as they are when it runs on the
     * UI thread, not as they were when this method returned.
     */
    public static void sendEvent(final String name, final String value)
    {
        Log.d(TAG, "sendEvent name : " + name);

        // Javaメインスレッドでイベントを送信する
        LFSActivity.getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                AdjustEvent event = new AdjustEvent(name);
                // value must not be null. An empty string sends the event with no callback
                // parameter; any other string is attached under the key value.
                if(!value.isEmpty()) {
                    event.addCallbackParameter("value",value);
                }
                Adjust.trackEvent(event);
            }
        });
    }

    public static void sendEvent(final String name, final Map<String, String> values)
    {
        Log.d(TAG, "sendEvent map name : " + name);

        // Javaメインスレッドでイベントを送信する
        LFSActivity.getActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                Log.d(TAG, "sendEvent map _name : " + name);
                AdjustEvent event = new AdjustEvent(name);
                for (Map.Entry<String, String> pair : values.entrySet())
                {
                    Log.d(TAG, "sendEvent map key : " + pair.getKey() + " - value : " + pair.getValue());

                    // Two keys set event fields instead of callback parameters: af_revenue is
                    // parsed as a double and set as revenue in JPY, and af_receipt_id becomes the
                    // order ID. For {af_revenue: "480", af_receipt_id: "R1", item: "gem"} the
                    // event gets revenue 480.0 JPY, order ID R1 and one callback parameter,
                    // item=gem. A non-numeric af_revenue throws NumberFormatException on the UI
                    // thread.
                    if (pair.getKey().equals("af_revenue"))
                    {
                        event.setRevenue(Double.parseDouble(pair.getValue()), "JPY");
                    } else if (pair.getKey().equals("af_receipt_id")) {
                        event.setOrderId(pair.getValue());
                    }
                    else {
                        event.addCallbackParameter(pair.getKey(),pair.getValue());
                    }
                }
                Adjust.trackEvent(event);
            }
        });
    }

    public static String getAdjustUID()
    {
        return Adjust.getAdid();
    }
}
