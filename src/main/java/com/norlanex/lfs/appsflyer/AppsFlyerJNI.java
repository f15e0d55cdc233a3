/*
 * Wraps the AppsFlyer SDK. start initializes and starts tracking on the UI thread, using a
 * listener that only logs conversion and attribution data, and sets JPY as the currency before
 * tracking starts. Both sendEvent forms copy their data into a new map on the UI thread and log it
 * as an in-app event. getAppsFlyerUID reads the device identifier from the SDK.
 */
package com.norlanex.lfs.appsflyer;

import android.util.Log;

import com.norlanex.lfs.LFSActivity;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerJNI {
    public static void start()
	{
		LFSActivity.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
		        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
		            @Override
		            public void onConversionDataSuccess(Map<String, Object> conversionData) {
		                // called when install data is received
		                for (String attrName : conversionData.keySet()) {
		                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
		                }
		            }

		            @Override
		            public void onConversionDataFail(String errorMessage){
		                // called when install data fails to be received
		                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
		            }

		            @Override
		            public void onAppOpenAttribution(Map<String, String> attributionData) {
		                // called when the user is coming from deep linking
		                for (String attrName : attributionData.keySet()) {
		                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
		                }
		            }

		            @Override
		            public void onAttributionFailure(String errorMessage){
		                // called when deep link attribution fails
		                Log.d("LOG_TAG","error onAttributionFailure : " + errorMessage);
		            }
		        };

				Log.d("LOG_TAG","start");
				// init registers the key and the listener, the currency is set next, and start
				// then begins tracking against the application object.
				AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, LFSActivity.getActivity().getApplicationContext());
				AppsFlyerLib.getInstance().setCurrencyCode("JPY");
				AppsFlyerLib.getInstance().start(LFSActivity.getActivity().getApplication(),"YOUR_APPSFLYER_DEV_KEY");
			}
		});
    }

    public static void sendEvent(final String name, final String value)
	{
		LFSActivity.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d("LOG_TAG","sendEvent string name : " + name);
				Map<String, Object> eventValue = new HashMap<String, Object>();
				// The single value is stored under the event name itself, so name login with value
				// 1 sends the map {login: 1}.
				eventValue.put(name, value);
				AppsFlyerLib.getInstance().logEvent(LFSActivity.getActivity().getApplicationContext(), name, eventValue);
			}
		});
	}

    public static void sendEvent(final String name, final Map<String, String> values)
	{
		Log.d("LOG_TAG","sendEvent map name : " + name);
		LFSActivity.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

				// The entries are copied into a Map<String, Object> because logEvent takes that
				// type. The copy is made when the runnable runs, so changes made to values before
				// then are included.
				Map<String, Object> eventValue = new HashMap<String, Object>();
				for (Map.Entry<String, String> pair : values.entrySet())
				{
					eventValue.put(pair.getKey(),pair.getValue());
				}
				AppsFlyerLib.getInstance().logEvent(LFSActivity.getActivity().getApplicationContext(), name, eventValue);
            }
        });
    }

    public static String getAppsFlyerUID()
    {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(LFSActivity.getActivity().getApplicationContext());
    }

}
