/*
 * Checks SystemInformation's device strings, the memory JSON from ProcessInformation, and that
 * setDeviceSleepable switches the keep-screen-on flag on the running activity's window. Build
 * values are set through ShadowBuild, and the strings are built from them.
 */
package com.norlanex.lfs.systeminformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** J24: system information. */
@RunWith(RobolectricTestRunner.class)
public class SystemInformationTest {
    @Test
    public void deviceStringsMemoryJsonAndKeepScreenOn() throws Exception {
        ShadowBuild.setModel("Xperia VL");
        ShadowBuild.setProduct("SOL23");
        ShadowBuild.setVersionRelease("15");
        // Model, then product in brackets: "Xperia VL" and "SOL23" give "Xperia VL(SOL23)".
        assertEquals("Xperia VL(SOL23)", SystemInformation.getDeviceModel());
        // "Android " plus the release string.
        assertEquals("Android 15", SystemInformation.getOSVersion());

        JSONObject memory = new JSONObject(ProcessInformation.getProcessMemoryInfo());
        // The native part must hold exactly three entries; their names are not checked.
        assertEquals(3, memory.getJSONObject("native").length());
        JSONObject dalvik = memory.getJSONObject("dalvik");
        // The heap limit is at least the heap in use.
        assertTrue(dalvik.getLong("limit") >= dalvik.getLong("total"));
        // Used is positive and free is never negative.
        assertTrue(dalvik.getLong("used") > 0 && dalvik.getLong("free") >= 0);

        // The flag is read back from this running activity's window.
        LFSActivity activity = AppHost.start().get();
        SystemInformation.setDeviceSleepable(false);
        // Not sleepable sets the flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        SystemInformation.setDeviceSleepable(true);
        // Sleepable clears it, so the masked value is zero.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
