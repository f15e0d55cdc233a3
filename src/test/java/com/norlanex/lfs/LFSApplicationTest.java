package com.norlanex.lfs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * J1: the foreground flag follows the process lifecycle. Alone in its class: the process
 * lifecycle attaches to the first application of a process, as on Android.
 */
@RunWith(RobolectricTestRunner.class)
public class LFSApplicationTest {
    @Test
    public void foregroundFlagFollowsResumeAndPause() throws Exception {
        LFSApplication app = (LFSApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.isForeground());

        ActivityController<LFSActivity> controller = AppHost.start();
        assertTrue(app.isForeground());

        controller.pause();
        // The process lifecycle reports a pause after its 700 ms grace period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(app.isForeground());

        controller.resume();
        assertTrue(app.isForeground());
    }
}
