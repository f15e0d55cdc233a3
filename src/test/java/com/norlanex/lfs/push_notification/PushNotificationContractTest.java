/*
 * Runs one push registration through PushNotificationContract on a started LFSActivity and checks
 * what the game is told and which permission the activity asks for. Game calls are cleared after
 * the start, and the test polls while draining the main looper until one call arrives, then
 * compares the full call list and the last permission request.
 */
package com.norlanex.lfs.push_notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import game.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J23: push registration reports to the game, then asks for the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationContractTest {
    @Test
    public void registrationResultReachesTheGameThenNotificationPermissionIsRequested() throws Exception {
        LFSActivity activity = AppHost.start().get();
        // Starting the activity can record game calls of its own; clearing here leaves only what
        // registration reports, which the exact list check below needs.
        NativeGame.clear();
        PushNotificationContract contract = PushNotificationContract.getInstance();
        contract.setSenderID("123456789012");
        assertTrue(contract.registerDevice());

        // Firebase answers from its own threads; with no Play services here, registration fails.
        for (int wait = 0; wait < 200 && NativeGame.calls().isEmpty(); wait++) {
            // At most 200 rounds of 50 ms, so the wait gives up after about 10 seconds.
            Thread.sleep(50);
            // Main-looper tasks do not run by themselves while the test thread sleeps, so anything
            // posted there is run here.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one call: registration failed and no token was passed.
        assertEquals(Arrays.asList("nativeOnRegistered(false, null)"), NativeGame.calls());
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Unregistering is expected to succeed even after the failed registration.
        assertTrue(contract.unregisterDevice());
    }
}
