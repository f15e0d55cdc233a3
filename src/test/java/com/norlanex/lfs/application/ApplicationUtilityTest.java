/*
 * Checks the application utilities with LFSActivity running: package and version strings, data and
 * temporary directories, the cache directory choice and the KDDI flag. It also covers opening
 * other apps with a store fallback and detecting a test-keys build. Results that go back to the
 * game are read from the NativeGame call log.
 */
package com.norlanex.lfs.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import game.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;

/** J12: application utilities. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationUtilityTest {
    /**
     * Holds the activity started before each test, for its directories and its shadow.
     */
    private LFSActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.start().get();
        // The log is cleared after startup, so it holds only the calls made by the test's own
        // steps.
        NativeGame.clear();
    }

    @Test
    public void packageVersionsAndDirectories() throws Exception {
        assertEquals("com.norlanex.lfs", ApplicationUtility.getPackageName());
        assertEquals("1.0", ApplicationUtility.getStoreVersion());
        assertEquals("1", ApplicationUtility.getServiceVersion());
        // Both directory paths carry a trailing slash.
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", ApplicationUtility.getDataDirectory());
        assertEquals(activity.getCacheDir().getAbsolutePath() + "/", ApplicationUtility.getTmpDirectory());
        assertFalse(ApplicationUtility.IsProvideKddi());
    }

    @Test
    public void cacheDirectoryPrefersExternalUnlessOnlyTheInternalCacheExists() {
        String external = activity.getExternalFilesDir(null).getAbsolutePath() + "/cache/";
        String internal = activity.getFilesDir().getAbsolutePath() + "/cache/";
        ApplicationUtility.requestGetCacheDirectory();
        assertTrue(new File(activity.getFilesDir(), "cache").mkdirs());
        ApplicationUtility.requestGetCacheDirectory();
        assertTrue(new File(activity.getExternalFilesDir(null), "cache").mkdirs());
        ApplicationUtility.requestGetCacheDirectory();
        // The first request finds neither cache directory and reports the external one. Once only
        // the internal cache exists it reports that one. After the external one is created too, it
        // reports external again.
        assertEquals(Arrays.asList("nativeOnGetCacheDirectory(" + external + ")", "nativeOnGetCacheDirectory(" + internal + ")",
                "nativeOnGetCacheDirectory(" + external + ")"), NativeGame.calls());
    }

    @Test
    public void actionViewsFallBackToTheStore() {
        assertTrue(ApplicationUtility.openOtherAppcationActionView("jp.example.other", "other://open"));
        assertEquals("market://details?id=jp.example.other", shadowOf(activity).getNextStartedActivity().getDataString());

        // Robolectric now fails any start for which no activity resolves, so both the plain action
        // view and the store fallback fail and return false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(ApplicationUtility.startActionView("unknown://nothing"));
        assertFalse(ApplicationUtility.openOtherAppcationActionView("jp.example.other", "other://open"));
    }

    @Test
    public void testKeysMakeAnIllegalDevice() {
        // A build whose tags contain test-keys counts as an illegal device.
        ShadowBuild.setTags("test-keys");
        assertTrue(ApplicationUtility.IsIllegalDevice());
    }
}
