/*
 * Checks what the AppsFlyer bridge hands the SDK once the activity is running.
 * AppsFlyerLib.getInstance is mocked to return a mock SDK, and the bridge is started and sends two
 * events. The test checks the order of init, currency and start, the maps logged for each event
 * and the UID read back.
 */
package com.norlanex.lfs.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** J10: what the AppsFlyer bridge hands the SDK (AppsFlyer's servers are not here). */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerJNITest {
    @Test
    public void bridgeInitialisesInJpyAndLogsEventsWithTheirValues() throws Exception {
        // The app is started before the static mock opens, so only the calls made inside the block
        // below reach the mock SDK.
        LFSActivity activity = AppHost.start().get();
        Context app = activity.getApplicationContext();
        AppsFlyerLib sdk = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> appsFlyer = mockStatic(AppsFlyerLib.class)) {
            appsFlyer.when(AppsFlyerLib::getInstance).thenReturn(sdk);
            // The UID is looked up with the application context, not the activity.
            when(sdk.getAppsFlyerUID(app)).thenReturn("af-uid");

            AppsFlyerJNI.start();
            AppsFlyerJNI.sendEvent("login", "1");
            Map<String, String> values = new HashMap<>();
            values.put("af_revenue", "120");
            AppsFlyerJNI.sendEvent("purchase", values);

            // init, setCurrencyCode("JPY") and start must happen in this order; the event logs are
            // checked without regard to order.
            InOrder order = inOrder(sdk);
            order.verify(sdk).init(eq("YOUR_APPSFLYER_DEV_KEY"), any(), eq(app));
            order.verify(sdk).setCurrencyCode("JPY");
            order.verify(sdk).start(activity.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
            // A single string value is logged under the event's own name, so login with "1"
            // becomes {login=1}.
            verify(sdk).logEvent(app, "login", Collections.<String, Object>singletonMap("login", "1"));
            // A value map is passed on with the same entries.
            verify(sdk).logEvent(app, "purchase", Collections.<String, Object>singletonMap("af_revenue", "120"));
            assertEquals("af-uid", AppsFlyerJNI.getAppsFlyerUID());
        }
    }
}
