/*
 * Checks what the Adjust bridge hands the SDK, with Adjust's static methods mocked for the whole
 * run. Starting the app creates, resumes and then pauses the activity, and the bridge must pass
 * each step on to the SDK. It then sends three events whose values arrive as a map, a single
 * string and an empty string. The test checks how each kind of value becomes revenue, currency,
 * order id or callback parameters.
 */
package com.norlanex.lfs.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.norlanex.lfs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** J11: what the Adjust bridge hands the SDK (the SDK refuses the placeholder app token). */
@RunWith(RobolectricTestRunner.class)
public class AdjustUtilityTest {
    @Test
    public void bridgeFollowsTheActivityAndBuildsEventsFromTheirValues() throws Exception {
        // The static mock is opened before the app starts, so the configuration built during
        // activity creation is caught too.
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            adjust.when(Adjust::getAdid).thenReturn("adid");
            ActivityController<?> controller = AppHost.start();
            // Pausing must reach Adjust.onPause, which is checked along with onCreate and onResume
            // below.
            controller.pause();
            ArgumentCaptor<AdjustConfig> config = ArgumentCaptor.forClass(AdjustConfig.class);
            adjust.verify(() -> Adjust.onCreate(config.capture()));
            assertEquals("YOUR_ADJUST_APP_TOKEN", config.getValue().appToken);
            assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, config.getValue().environment);
            adjust.verify(Adjust::onResume);
            adjust.verify(Adjust::onPause);

            // A LinkedHashMap keeps insertion order, although only the level key is expected to
            // survive as a callback parameter.
            Map<String, String> values = new LinkedHashMap<>();
            values.put("af_revenue", "120");
            values.put("af_receipt_id", "GPA.1");
            values.put("level", "5");
            AdjustUtility.sendEvent("purchase", values);
            AdjustUtility.sendEvent("login", "3");
            AdjustUtility.sendEvent("logout", "");

            ArgumentCaptor<AdjustEvent> events = ArgumentCaptor.forClass(AdjustEvent.class);
            // The three sends produce exactly three tracked events, in the order they were sent.
            adjust.verify(() -> Adjust.trackEvent(events.capture()), times(3));
            List<AdjustEvent> sent = events.getAllValues();
            // The af_revenue value "120" becomes revenue 120.0, always in JPY, and af_receipt_id
            // becomes the order id, so neither is left among the callback parameters.
            assertEquals(120.0, sent.get(0).revenue, 0);
            assertEquals("JPY", sent.get(0).currency);
            assertEquals("GPA.1", sent.get(0).orderId);
            assertEquals(Collections.singletonMap("level", "5"), sent.get(0).callbackParameters);
            // A single string value is filed under the key "value".
            assertEquals(Collections.singletonMap("value", "3"), sent.get(1).callbackParameters);
            // An empty string adds no callback parameters at all.
            assertNull(sent.get(2).callbackParameters);
            // The UID is whatever the SDK's getAdid returns, here the mocked "adid".
            assertEquals("adid", AdjustUtility.getAdjustUID());
        }
    }
}
