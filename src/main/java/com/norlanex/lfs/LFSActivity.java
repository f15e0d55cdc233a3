/*
 * Hosts the Cocos2d-x game and ties the Android lifecycle to it. The native "game" library is
 * loaded when the class loads, and onCreate retries through LibraryLoaderHelper if that failed.
 * onCreate then sets up the keyboard observer, the edit-text overlay, one billing backend chosen
 * by ApplicationUtility.IsProvideKddi(), analytics and a PermissionRequester, and onDestroy tears
 * them down along the same branch. Stop, restart and trim-memory events go to native hooks. URIs
 * and MENU/BACK keys are handed to the GL thread with runOnGLThread, and activity and permission
 * results are routed to their controllers. The static mThis exposes the latest created instance
 * through getActivity().
 */
package com.norlanex.lfs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;

import com.norlanex.lfs.adjust.AdjustUtility;
import com.norlanex.lfs.application.ApplicationUtility;
import com.norlanex.lfs.appsflyer.AppsFlyerJNI;
import com.norlanex.lfs.ausmartpass.AuMarketHelper;
import com.norlanex.lfs.billing.BillingProcessor;
import com.norlanex.lfs.intent.NativeIntent;
import com.norlanex.lfs.location.LocationManagerContractController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;

public class LFSActivity extends Cocos2dxActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Assigned in onCreate after super.onCreate, so getActivity() returns null before the first
     * onCreate and otherwise returns the most recently created instance.
     */
    private static LFSActivity mThis = null;
    private Dialog mCheckGooglePlayServiceDialog = null;
    /**
     * Nothing in this class resets it, so once killProcessNextPause() is called, every later
     * onPause ends the process through Cocos2dxHelper.
     */
    private boolean _isKillProcessNextPause = false;
    /**
     * Null before onCreate finishes and again after onDestroy, which is why
     * onRequestPermissionsResult checks for null.
     */
    private PermissionRequester mPermissionRequester = null;
    private KeyboardVisibilityObserver mKeyboardVisibilityObserver = null;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    private static final String TAG = LFSActivity.class.getSimpleName();
    private static boolean _mIsLoadedGameLibrary;

    public static LFSActivity getActivity() {
        return mThis;
    }

    public boolean isKillProcessNextPause() {
        return _isKillProcessNextPause;
    }

    public void killProcessNextPause() {
        _isKillProcessNextPause = true;
    }

    public PermissionRequester getPermissionRequester(){
        return mPermissionRequester;
    }

    public KeyboardVisibilityObserver getKeyboardVisibilityObserver(){
        return mKeyboardVisibilityObserver;
    }

    static {
        // Runs once at class load. An UnsatisfiedLinkError is recorded instead of rethrown, so the
        // activity can still be created and onCreate can retry by copying the library out of the
        // APK.
        try{
            System.loadLibrary("game");
            _mIsLoadedGameLibrary = true;
        }catch(UnsatisfiedLinkError e){
            _mIsLoadedGameLibrary = false;
            Log.e(TAG, "Failed to load library libgame.so", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // LibraryLoaderHelper calls crash() on every failure path, and crash() throws, so if
        // control reaches the next line the library did load and the flag can be set
        // unconditionally.
        if(!_mIsLoadedGameLibrary) {
            LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(this, "game");
            _mIsLoadedGameLibrary = true;
        }

        Log.d(TAG, "onCreate.");
        super.onCreate(savedInstanceState);
        mThis = this;

        // It is created here and disposed in onDestroy, which relies on this order: onDestroy
        // calls dispose() without a null check.
        mKeyboardVisibilityObserver = new KeyboardVisibilityObserver(this);
        EditTextLayout edittextLayout = EditTextLayout.initialize(getContext());
        // The overlay is added to the frame layout inherited from Cocos2dxActivity;
        // EditTextLayout.terminate() in onDestroy is its counterpart.
        mFrameLayout.addView(edittextLayout);


        // Only one billing backend is initialised. onDestroy and onResume test the same flag, so
        // each only terminates or resumes the backend that was started here.
        if(ApplicationUtility.IsProvideKddi()){
            AuMarketHelper.initialize();
        }else {
            BillingProcessor.getInstance().initialize(this);
        }

        // 以下、GreeWebViewの設定
        Cocos2dxWebView.clearCache();

        //FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AppsFlyerJNI.start();
        AdjustUtility.start();

        // Created last in onCreate, so a permission result that arrives earlier is dropped by the
        // null check in onRequestPermissionsResult.
        mPermissionRequester = new PermissionRequester(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so permission results delivered while the activity is being torn down are
        // ignored.
        mPermissionRequester = null;
        if(ApplicationUtility.IsProvideKddi()){
            AuMarketHelper.terminate();
        }else{
            BillingProcessor.getInstance().terminate();
        }
        EditTextLayout.terminate();

        mKeyboardVisibilityObserver.dispose();
        mKeyboardVisibilityObserver = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The location-settings request code goes only to the location controller, never to
        // billing or the base class. getInstance() may return null, and in that case the result is
        // dropped.
        if(requestCode == LocationManagerContractController.REQUEST_CHECK_LOCATION_SETTINGS){
            LocationManagerContractController controller = LocationManagerContractController.getInstance();
            if(controller != null){
                controller.onActivityResult(requestCode, resultCode, data);
            }
        }else{
            // BillingProcessor returns true when it consumed the result; only results it does not
            // claim reach Cocos2dxActivity.
            if(!BillingProcessor.getInstance().onActivityResult(requestCode, resultCode, data)){
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns false when Play services is not ConnectionResult.SUCCESS and shows the platform
     * error dialog. A dialog that is still showing is kept, so several resumes in a row produce
     * one dialog, not a stack of them.
     */
    public boolean checkGooglePlayServices() {
        Log.d(TAG, "check google play services.");

        boolean usingGooglePlay = true;

        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LFSActivity.getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (mCheckGooglePlayServiceDialog == null || !mCheckGooglePlayServiceDialog.isShowing()) {

                // getErrorDialog can return null for codes it cannot resolve, so show() is
                // guarded. The request code is 0.
                mCheckGooglePlayServiceDialog = GooglePlayServicesUtil.getErrorDialog(result, LFSActivity.getActivity(), 0);
                if (mCheckGooglePlayServiceDialog != null) {
                    mCheckGooglePlayServiceDialog.show();
                }
            }

            usingGooglePlay = false;
        }

        return usingGooglePlay;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume.");
        super.onResume();

        // Called for its dialog only; the boolean result is not used here.
        checkGooglePlayServices();
        if (!ApplicationUtility.IsProvideKddi()) {
            BillingProcessor.getInstance().resume();
        }

        EditTextLayout.resumeEditTextLayout();
        AdjustUtility.resume();
    }

    protected void onStop(){
        Log.d(TAG, "onStop.");
        // The native side hears about the stop before the base class stops. In onRestart the order
        // is reversed: the base class restarts first, then native is notified.
        getActivity().nativeOnStop();
        super.onStop();
    }

    protected void onRestart(){
        Log.d(TAG, "onRestart.");
        super.onRestart();
        getActivity().nativeOnRestart();
    }

    protected void onNewIntent(final Intent intent) {
        Log.i(TAG, "onNewIntent.");
        // The intent is handled on the GL thread rather than the UI thread, so
        // NativeIntent.onOpenURI runs alongside the game's rendering work.
        runOnGLThread(new Runnable() {
            public void run() {
                NativeIntent.onOpenURI(intent);
            }
        });
    }

    public void onPause() {
        Log.d(TAG, "onPause.");
        super.onPause();
        // Checked after super.onPause, so the base class has paused before the process is ended.
        if (isKillProcessNextPause())
        {
            Cocos2dxHelper.terminateProcess();
        }
        AdjustUtility.pause();
    }

    @Override
    public void onRequestPermissionsResult(int _requestCode, String[] _permissions, int[] _grantResults) {
        if(mPermissionRequester != null){
            mPermissionRequester.onRequestPermissionsResult(_requestCode, _permissions, _grantResults);
        }
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        // MENU is always forwarded to the game and consumed. BACK first steps back in the current
        // web view's history and reaches the game only when there is no page to return to. Both
        // branches return true, so the base class never receives these keys.
        switch (pKeyCode) {
        case KeyEvent.KEYCODE_MENU:
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxGLSurfaceView.getInstance().onKeyDown(pKeyCode, pKeyEvent);
                }
            });
            return true;
        case KeyEvent.KEYCODE_BACK:
            Cocos2dxWebView webView = Cocos2dxWebView.getCurrentInstance();
            if (!goBackWebView(webView)) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxGLSurfaceView.getInstance().onKeyDown(pKeyCode, pKeyEvent);
                    }
                });
            }

            return true;
        default:
            return super.onKeyDown(pKeyCode, pKeyEvent);
        }
    }

    /**
     * Returns true only when a web view exists and has history to go back to. For example, a null
     * view or a first page gives false, and the key then goes to the game.
     */
    protected boolean goBackWebView(final Cocos2dxWebView webView) {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return false;
    }

    public void onTrimMemory(int _level) {
        // The level is passed straight to native through mThis, and the base class implementation
        // is not called.
        getActivity().nativeOnTrimMemory(_level);
    }

    protected native void nativeOnTrimMemory(int _level);
    protected native void nativeOnRestart();
    protected native void nativeOnStop();
}
