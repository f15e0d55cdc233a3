/*
 * Starts and stops high-accuracy fused location updates and reports each stage to native code
 * through static native callbacks. startUpdatingLocation hops to the UI thread and requests
 * permission. When permission is granted it optionally checks for mock locations or root, then
 * checks the device location settings. If the settings allow it, updates start in
 * requestLocationUpdate. Otherwise a system dialog is shown, and its answer comes back through
 * onActivityResult. _isRequesting stops duplicate requests until stopUpdatingLocation or a failure
 * clears it, and each fix is written into the shared _lastLocation.
 */
package com.norlanex.lfs.location;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.provider.Settings;

import com.norlanex.lfs.LFSActivity;
import com.norlanex.lfs.PermissionRequester;
import com.norlanex.lfs.crash_report.CrashReport;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * LocationManagerContractController
 */
public final class LocationManagerContractController {

    /**
     * Created eagerly, so getInstance normally returns this instance.
     */
    private static LocationManagerContractController instance = new LocationManagerContractController();

    /**
     * Created lazily in requestLocationUpdate and then reused.
     */
    private FusedLocationProviderClient _locationClient;
    private SettingsClient _settingsClient;
    private LocationSettingsRequest _locationSettingsRequest;
    /**
     * Stored before the permission prompt because onAllowed runs later and reads it.
     */
    private boolean _useMockLocationCheck = false;
    /**
     * getLastLocation returns this one object, which is fed through updateLocation by both the
     * update callback and the last-location lookup.
     */
    private LocationInformation _lastLocation = new LocationInformation();
    /**
     * True from issuing the update request until stop or a request failure; while true,
     * startUpdatingLocation skips the settings check.
     */
    private boolean _isRequesting = false;

    /**
     * Passed to startResolutionForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CHECK_LOCATION_SETTINGS = 1;    // 位置情報設定処理リクエストコード

    // 位置情報取得設定
    private final LocationRequest _locationRequest = new LocationRequest()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)    // 精度
        .setInterval(1000)                                      // 位置情報更新頻度(ms)
        .setFastestInterval(1000);                              // 位置情報更新頻度の最大値(ms)

    // 位置情報取得時コールバック
    private final LocationCallback _locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // A missing result and a missing location are both reported as failure with
            // coordinates 0, 0.
            if (locationResult == null) {
                nativeLocationRequestCallbackFunction(false, 0, 0);
                return;
            }
            Location lastLocation = locationResult.getLastLocation();
            if (lastLocation == null) {
                nativeLocationRequestCallbackFunction(false, 0, 0);
                return;
            }
            _lastLocation.updateLocation(lastLocation);
            // The coordinates are narrowed to float: near latitude 35 a float resolves only to
            // about 0.000004 degrees.
            nativeLocationRequestCallbackFunction(true, (float)lastLocation.getLatitude(), (float)lastLocation.getLongitude());
        }
    };

    // 位置情報取得失敗時コールバック
    private final OnFailureListener _onLocationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // Clearing the flag lets a later startUpdatingLocation request updates again.
            CrashReport.Report(e);
            nativeDisabledLocationServiceCallbackFunction();
            _isRequesting = false;
        }
    };

    // 直近位置取得時コールバック
    private final OnSuccessListener<Location> _onLastLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            // With no cached fix, the previous value stays and native code is not notified either
            // way.
            if (location != null) {
                _lastLocation.updateLocation(location);
                // 取得くんだけれど位置情報の更新が起こっていなかったとき、nativeにコールバックを投げるべきか検討（前回までの情報を引き続き使う形）
            }
        }
    };

    private LocationManagerContractController() {
    }

    public static LocationManagerContractController getInstance() {
        if (instance == null) {
            instance = new LocationManagerContractController();
        }
        return instance;
    }

    /**
     * Returns at once; every outcome reaches native code only through the native callbacks.
     */
    public void startUpdatingLocation(boolean inCheckMocking) {
        _useMockLocationCheck = inCheckMocking;

        // The permission request and the settings dialog are started from the UI thread.
        LFSActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LFSActivity.getActivity().getPermissionRequester().tryExecute(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, new PermissionRequester.OnResultListener() {
                    @Override
                    public void onAllowed() {
                        // 許可
                        if (_useMockLocationCheck && isUsingMockLocation()) {
                            // Runs only when mock checking was requested; if the check is
                            // positive, no updates are requested.
                            nativeUsedMockLocationServiceCallbackFunction();
                            return;
                        }
                        // While updates are already running, a repeated start is a silent no-op
                        // after the permission step.
                        if (!_isRequesting) {
                            if (_settingsClient == null) {
                                _settingsClient = LocationServices.getSettingsClient(LFSActivity.getContext());
                                if (_settingsClient == null) {
                                    nativeDisabledLocationServiceCallbackFunction();
                                    return;
                                }
                            }
                            if (_locationSettingsRequest == null) {
                                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                                builder.setAlwaysShow(true);
                                builder.addLocationRequest(_locationRequest);
                                _locationSettingsRequest = builder.build();
                                if (_locationSettingsRequest == null) {
                                    nativeDisabledLocationServiceCallbackFunction();
                                    return;
                                }
                            }
                            // Asynchronous; exactly one of the two listeners below runs.
                            _settingsClient.checkLocationSettings(_locationSettingsRequest)

                                // 位置情報の取得に必要な端末の状態がクリアされている場合
                                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                                    @Override
                                    public void onSuccess(LocationSettingsResponse response) {
                                        // 現在の位置情報設定で処理可能な場合、位置情報更新をリクエストする
                                        requestLocationUpdate();
                                    }
                                })

                                // 位置情報の取得に必要な端末の状態がクリアされていない場合
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e){
                                        int statusCode = ((ApiException) e).getStatusCode();
                                        // Only RESOLUTION_REQUIRED leads to the system dialog; any
                                        // other status code is reported as a settings failure.
                                        if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                            // なんかわからん問題が起こった場合
                                            nativeFailureSettingRequestLocationServiceCallbackFunction();
                                        } else {
                                            // ダイアログで位置情報設定変更をユーザーに促す
                                            try {
                                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                                // The user's answer reaches this class only through
                                                // onActivityResult with
                                                // REQUEST_CHECK_LOCATION_SETTINGS.
                                                resolvable.startResolutionForResult(LFSActivity.getActivity(), REQUEST_CHECK_LOCATION_SETTINGS);
                                            } catch (IntentSender.SendIntentException sendException) {
                                                // なんかわからん問題が起こった場合
                                                CrashReport.Report(sendException);
                                                nativeFailureSettingRequestLocationServiceCallbackFunction();
                                            }
                                        }
                                    }
                                });
                        }
                    }

                    @Override
                    public void onDenied() {
                        // 許可されなかった場合、位置情報許可が必要な機能が使用できない状態
                        nativeDisabledLocationServiceCallbackFunction();
                    }

                    @Override
                    public void onDeniedFirstTime() {
                        // 許可が一度も行われていない場合
                        nativeDisabledFirstTimeLocationServiceCallbackFunction();
                    }
                });
            }
        });
    }

    /**
     * Updates are removed only when a client exists and a request is active. The flag is cleared
     * even if removal throws, so the next start begins afresh.
     */
    public void stopUpdatingLocation() {
        LFSActivity.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if ((_locationClient != null) && (_isRequesting)) {
                        _locationClient.removeLocationUpdates(_locationCallback);
                    }
                } catch (Exception e) {
                    CrashReport.Report(e);
                }
                _isRequesting = false;
            }
        });
    }

    public boolean isUsingMockLocation() {
        // The first signal: the mock-location setting is nonzero.
        if (Settings.Secure.getInt(LFSActivity.getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0) {
            return true;
        }

        // check root
        try {
            // Any exception from starting "su" falls through to the package check.
            Process proc = Runtime.getRuntime().exec("su");
            // Only whether the process could start matters, so it is destroyed at once.
            proc.destroy();
            return true;
        } catch (Exception e) {
            try {
                // True if a package with this name is installed; a lookup failure means false.
                LFSActivity.getActivity().getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
                return true;
            } catch (Exception ee) {
                return false;
            }
        }
    }

    /**
     * Called after a successful settings check and after an OK from the settings dialog; the flag
     * check makes a repeated call do nothing.
     */
    private void requestLocationUpdate() {
        if (_locationClient == null) {
            _locationClient = LocationServices.getFusedLocationProviderClient(LFSActivity.getContext());
        }

        if ((!_isRequesting) && (_locationClient != null)) {
            try {
                // 現在の位置情報設定で処理可能な場合、位置情報更新をリクエストする
                _locationClient.requestLocationUpdates(_locationRequest, _locationCallback, null)
                    .addOnFailureListener(_onLocationFailureListener);
                // Also fetches the cached last location, which can fill _lastLocation before the
                // first periodic update arrives.
                _locationClient.getLastLocation().addOnSuccessListener(_onLastLocationSuccessListener);
                // Set right after issuing the request; if the request later fails,
                // _onLocationFailureListener resets it.
                _isRequesting = true;
            } catch (SecurityException e) {
                // なんかわからん問題が起こった場合
                CrashReport.Report(e);
                // Reported as a disabled location service, the same as any other exception below.
                nativeDisabledLocationServiceCallbackFunction();
                _isRequesting = false;
            } catch (Exception e) {
                CrashReport.Report(e);
                nativeDisabledLocationServiceCallbackFunction();
                _isRequesting = false;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CHECK_LOCATION_SETTINGS is handled; other request codes are ignored.
        switch (requestCode) {
          case REQUEST_CHECK_LOCATION_SETTINGS:         // 位置情報設定確認
            switch (resultCode) {
              case LFSActivity.RESULT_OK:
                requestLocationUpdate();
                break;
              // Any result other than RESULT_OK, such as the user declining the dialog, is
              // reported as a settings failure.
              default:
                nativeFailureSettingRequestLocationServiceCallbackFunction();
                break;
            }
        }
    }

    public LocationInformation getLastLocation() {
        return _lastLocation;
    }

    public static native void nativeDisabledFirstTimeLocationServiceCallbackFunction();
    public static native void nativeDisabledLocationServiceCallbackFunction();
    public static native void nativeFailureSettingRequestLocationServiceCallbackFunction();
    /**
     * latitude and longitude are 0 whenever success is false.
     */
    public static native void nativeLocationRequestCallbackFunction(boolean success, float latitude, float longitude);
    public static native void nativeUsedMockLocationServiceCallbackFunction();
}
