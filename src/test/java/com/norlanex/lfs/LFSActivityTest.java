/*
 * Starts LFSActivity through AppHost before each test and clears NativeGame's call log, so each
 * test sees only the native calls its own steps cause. The tests cover lifecycle reporting, new
 * intents that carry a URI, exit at the next pause, back and menu key routing, a single Play
 * services dialog, and routing of activity results by request code.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;

import com.norlanex.lfs.application.ApplicationUtility;
import com.norlanex.lfs.intent.NativeIntent;

import game.NativeGame;

import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.DrateVex.logres.R;

import static org.robolectric.Shadows.shadowOf;

/** J1 start and lifecycle, J2 keys, J17 deep link, J25 Play services check, J26 activity results. */
@RunWith(RobolectricTestRunner.class)
public class LFSActivityTest {
    private ActivityController<LFSActivity> controller;
    private LFSActivity activity;

    @Before
    public void start() throws Exception {
        controller = AppHost.start();
        activity = controller.get();
        NativeGame.clear();
    }

    @Test
    public void startsFromTheManifestAndReportsLifecycleToTheGame() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LFSApplication);
        assertSame(activity, LFSActivity.getActivity());

        // Pause alone records nothing; stop, restart and trim memory each give one call, in that
        // order.
        controller.pause().stop();
        controller.restart();
        activity.onTrimMemory(80);
        assertEquals(Arrays.asList("nativeOnStop()", "nativeOnRestart()", "nativeOnTrimMemory(80)"), NativeGame.calls());
    }

    @Test
    public void newIntentHandsItsUriToTheGame() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lfs://open/event?id=3")));
        // An intent without data gives no call.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(Arrays.asList("nativeOnOpenURI(lfs://open/event?id=3)"), NativeGame.calls());
        // The launcher intent carries no data.
        assertNull(NativeIntent.getCurrentURI());
    }

    @Test
    public void exitEndsTheProcessAtTheNextPauseOnly() {
        ApplicationUtility.exit();
        // exit does not kill the process by itself; the kill comes at the following pause.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        controller.pause();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backStepsBackInTheWebViewElseReachesTheGame() {
        Cocos2dxWebView webView = new Cocos2dxWebView(activity);
        shadowOf(webView).setCanGoBack(true);
        // While the web view can go back, back is consumed by exactly one goBack and never reaches
        // the game.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(NativeGame.calls().isEmpty());

        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back (4) and menu (82) reach the game as key events with true, while other keys such as
        // A are not handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("nativeKeyEvent(4, true)", "nativeKeyEvent(82, true)"), NativeGame.calls());
    }

    @Test
    public void playServicesCheckShowsOneDialogHoweverOftenItRuns() {
        // Both checks fail under Robolectric, and the pause and resume give the check another
        // chance to run, yet only one dialog may be shown.
        assertFalse(activity.checkGooglePlayServices());
        assertFalse(activity.checkGooglePlayServices());
        controller.pause().resume();
        assertEquals(1, playServicesDialogs().size());
        assertTrue(playServicesDialogs().get(0).isShowing());
    }

    @Test
    public void activityResultCodeOneGoesToLocationOthersToBilling() {
        // Code 1 goes to the location failure callback; 1001 goes to billing and records no native
        // call here.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("nativeFailureSettingRequestLocationServiceCallbackFunction()"), NativeGame.calls());
    }

    /** Dialogs shown other than billing's add-account question. */
    private List<Dialog> playServicesDialogs() {
        // Billing's add-account dialog is recognized by this message and left out of the count.
        String addAccount = activity.getString(R.string.billing_init_failed_message);
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are not alerts are always kept; alerts are kept unless their message
            // matches.
            if (!(dialog instanceof AlertDialog) || !addAccount.equals(shadowOf((AlertDialog) dialog).getMessage())) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }
}
