package com.norlanex.lfs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, in Robolectric: LFSApplication from the manifest, then LFSActivity
 * from the launcher intent through create, start and resume, then pause, stop and destroy. Each
 * call the native game stand-in receives is printed. Not part of the test run: run it by name
 * (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<LFSActivity> controller = AppHost.start();
        System.out.println("[start] " + controller.get().getClass().getSimpleName() + " resumed");
        controller.pause().stop().destroy();
        System.out.println("[start] destroyed");
    }
}
