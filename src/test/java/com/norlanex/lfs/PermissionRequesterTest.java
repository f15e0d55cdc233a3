/*
 * Tests the PermissionRequester that LFSActivity owns, recording each listener outcome as a
 * string. Grants and rationale flags are set on Robolectric's shadows, and requests are read back
 * through the activity shadow. Answers return through AppHost.answerPermissions, as the system's
 * activity result would. The tests cover granting without a request, one answer per request code,
 * the denied-first-time rule, when the alert appears, and answers that do not match the request.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J6: runtime permissions through LFSActivity's PermissionRequester (SDK 35 rules). */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private LFSActivity activity;
    private PermissionRequester requester;
    private final List<String> results = new ArrayList<>();

    private final PermissionRequester.OnResultListener listener = new PermissionRequester.OnResultListener() {
        public void onAllowed() { results.add("allowed"); }
        public void onDenied() { results.add("denied"); }
        public void onDeniedFirstTime() { results.add("denied first time"); }
    };

    @Before
    public void start() throws Exception {
        activity = AppHost.start().get();
        requester = activity.getPermissionRequester();
    }

    private void rationale(String permission, boolean show) {
        // Sets what shouldShowRequestPermissionRationale reports for one permission, before or
        // after a request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /** Requests FINE and COARSE with the given alert message and answers with the given results. */
    private void requestAndAnswer(String alert, String[] permissions, int... grants) {
        // Every call requests FINE and COARSE; only the alert message, the answered names and the
        // grants vary.
        requester.tryExecute(new String[] {FINE, COARSE}, alert, null, listener);
        AppHost.answerPermissions(activity, permissions, grants);
    }

    @Test
    public void allGrantedAllowsAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        requester.tryExecute(new String[] {FINE, COARSE}, listener);
        assertEquals(Arrays.asList("allowed"), results);
        // When all permissions are already held, no system request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void oneMissingRequestsAllAndEachCodeIsAnsweredOnce() {
        // Only FINE is held, yet both permissions are requested, under request code 1.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        requester.tryExecute(new String[] {FINE, COARSE}, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE, COARSE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        // An answer under another code, such as 7, is ignored.
        activity.onRequestPermissionsResult(7, new String[] {FINE, COARSE}, new int[] {GRANTED, GRANTED});
        assertTrue(results.isEmpty());
        activity.onRequestPermissionsResult(1, new String[] {FINE, COARSE}, new int[] {GRANTED, GRANTED});
        // A second answer under code 1 adds nothing, so each request gives exactly one result.
        activity.onRequestPermissionsResult(1, new String[] {FINE, COARSE}, new int[] {GRANTED, GRANTED});
        assertEquals(Arrays.asList("allowed"), results);
    }

    @Test
    public void deniedFirstTimeOnlyWhenTheRationaleAppearsAfterTheRequest() {
        requester.tryExecute(new String[] {FINE, COARSE}, listener);
        // The rationale turns on between request and answer, as after a first refusal, and this
        // gives denied first time.
        rationale(FINE, true);
        AppHost.answerPermissions(activity, new String[] {FINE, COARSE}, DENIED, DENIED);

        // Here the rationale is already on before the request, so the denial is a plain one.
        requestAndAnswer(null, new String[] {FINE, COARSE}, DENIED, DENIED);
        assertEquals(Arrays.asList("denied first time", "denied"), results);
    }

    @Test
    public void alertShowsOnlyWithAMessageAndARationale() {
        // The latest dialog from before any request is the reference that no new alert may
        // replace.
        AlertDialog startDialog = ShadowAlertDialog.getLatestAlertDialog();
        // No message means no alert, and a message without a shown rationale brings no alert
        // either.
        requestAndAnswer(null, new String[] {FINE, COARSE}, DENIED, DENIED);
        requestAndAnswer("Location is off", new String[] {FINE, COARSE}, DENIED, DENIED);
        assertSame(startDialog, ShadowAlertDialog.getLatestAlertDialog());

        rationale(COARSE, true);
        // With a message set and COARSE's rationale shown, denying COARSE brings up the alert with
        // an OK button.
        requestAndAnswer("Location is off", new String[] {FINE, COARSE}, GRANTED, DENIED);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void resultsThatDoNotMatchTheRequestCountAsDenied() {
        // An empty answer, a different set of permissions and a grant list shorter than the
        // request each count as denied.
        requestAndAnswer(null, new String[] {}, new int[] {});
        requestAndAnswer(null, new String[] {FINE, Manifest.permission.CAMERA}, GRANTED, GRANTED);
        requestAndAnswer(null, new String[] {FINE, COARSE}, GRANTED);
        assertEquals(Arrays.asList("denied", "denied", "denied"), results);
    }
}
