/*
 * Checks location handling through LocationManagerContract while LFSActivity runs, using
 * NativeGame's log of callbacks. The first test answers permission requests by hand and then
 * allows mock locations. The second replaces Play services' settings and fused location clients
 * with mocks, captures the location callback and feeds it results. It also checks that stopping
 * twice removes the callback once.
 */
package com.norlanex.lfs.location;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import game.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** J18: location through LocationManagerContract with LFSActivity running. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerContractTest {
    /**
     * Fine and coarse location, in the order the permission answers below are given.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Set before each test; permission answers and the shadow package manager act on it.
     */
    private LFSActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.start().get();
        // The log is cleared after startup, so each test sees only the location callbacks it
        // causes.
        NativeGame.clear();
    }

    @Test
    public void permissionAnswersAndMockLocationReachTheGame() {
        LocationManagerContract.startUpdatingLocation(false);
        // Both permissions are denied while no rationale is shown. The game gets
        // nativeDisabledLocationServiceCallbackFunction, the first entry in the check below.
        AppHost.answerPermissions(activity, LOCATION, DENIED, DENIED);

        LocationManagerContract.startUpdatingLocation(false);
        // With a rationale now shown for fine location, the next denial gives the second entry,
        // nativeDisabledFirstTimeLocationServiceCallbackFunction.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        AppHost.answerPermissions(activity, LOCATION, DENIED, DENIED);

        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        // Permissions are granted and ALLOW_MOCK_LOCATION is 1, so a start with true reaches
        // nativeUsedMockLocationServiceCallbackFunction.
        LocationManagerContract.startUpdatingLocation(true);

        assertEquals(Arrays.asList("nativeDisabledLocationServiceCallbackFunction()",
                "nativeDisabledFirstTimeLocationServiceCallbackFunction()",
                "nativeUsedMockLocationServiceCallbackFunction()"), NativeGame.calls());
    }

    @Test
    public void locationResultsReachTheGameAndStopRemovesTheCallbackOnce() {
        // Permission is granted first, so the start goes through to the settings check.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        SettingsClient settings = mock(SettingsClient.class);
        FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class);
        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        when(settings.checkLocationSettings(any())).thenReturn(Tasks.forResult(mock(LocationSettingsResponse.class)));
        // The captured callback is the one later fed results; updates are requested with a null
        // Looper.
        when(fused.requestLocationUpdates(any(LocationRequest.class), callback.capture(), isNull())).thenReturn(Tasks.forResult(null));
        // The last known location is null, so no fix exists until the callback delivers one.
        when(fused.getLastLocation()).thenReturn(Tasks.forResult(null));
        when(fused.removeLocationUpdates(any(LocationCallback.class))).thenReturn(Tasks.forResult(null));
        // The static mock only has to cover the start, where the clients are fetched.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getSettingsClient(any(Context.class))).thenReturn(settings);
            services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);
            LocationManagerContract.startUpdatingLocation(false);
            // The task success listeners run on the main looper, so it is idled to let the update
            // request happen.
            shadowOf(Looper.getMainLooper()).idle();
        }

        Location fix = new Location("fused");
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        // A result with a fix reports true with its coordinates; the longitude shows as 139.767 in
        // the game's log.
        callback.getValue().onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // An empty result reports false with 0 and 0.
        callback.getValue().onLocationResult(LocationResult.create(Collections.<Location>emptyList()));
        assertEquals(Arrays.asList("nativeLocationRequestCallbackFunction(true, 35.6812, 139.767)",
                "nativeLocationRequestCallbackFunction(false, 0, 0)"), NativeGame.calls());
        // The empty result does not replace the last location; it keeps the earlier fix at full
        // precision.
        assertEquals(35.6812, LocationManagerContract.getLastLocation().getLatitude(), 0);
        assertEquals(139.7671, LocationManagerContract.getLastLocation().getLongitude(), 0);

        LocationManagerContract.stopUpdatingLocation();
        LocationManagerContract.stopUpdatingLocation();
        // The second stop removes nothing, so the callback is removed exactly once.
        verify(fused, times(1)).removeLocationUpdates(callback.getValue());
    }
}
