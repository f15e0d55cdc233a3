/*
 * Wraps runtime permission requests. tryExecute checks each permission. If all are granted,
 * onAllowed runs at once. Otherwise requestPermission stores a ListenerInfo under a new request
 * code and asks the system. The activity forwards the system's answer to
 * onRequestPermissionsResult, which finds the entry, decides between allowed and denied, and may
 * show an alert. It chooses onDeniedFirstTime or onDenied by comparing
 * shouldShowRequestPermissionRationale before and after the request, then removes the entry.
 */
package com.norlanex.lfs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

/**
 * ( Android 6 以上の環境において危険権限のアクセス許可をチェック )
 */
public class PermissionRequester {
    private static final String TAG = PermissionRequester.class.getSimpleName();

    private Activity activity = null;
    /**
     * Incremented before each request, so the first request code is 1. It is never reset, so every
     * pending request has its own key in listeners.
     */
    private int counter = 0;
    /**
     * Holds pending requests keyed by request code; an entry lives until
     * onRequestPermissionsResult handles that code.
     */
    private HashMap<Integer, ListenerInfo> listeners = null;

    /**
     * 結果を受け取るためのリスナー
     */
    public static abstract class OnResultListener {

        /**
         * 権限を与えられた際にコールされます
         */
        abstract public void onAllowed();

        /**
         * 権限を与えなかった場合、 "今回はじめて" であるとき、コールされます
         */
        public void onDeniedFirstTime() { }

        /**
         * 権限を与えなかった場合にコールされます
         */
        public void onDenied() { }
    }

    // コールバック待ち受けに必要なクラス
    private class ListenerInfo {

        // パーミッション
        private final HashSet<String> permissions = new HashSet<String>();

        // リスナ
        private final OnResultListener listener;

        // 権限なしときに表示されるアラートメッセージ
        private final String alertMessage;

        // OK ボタンの表示文字列
        private final String buttonCaption;

        // permissionを送る前に保持していた
        // shouldShowRequestPermissionRationale の状態
        private final HashMap<String, Boolean> oldPermissions;

        // コンストラクタ
        public ListenerInfo(String _permissions[], OnResultListener _listener, String _alertMessage, String _buttonCaption, HashMap<String, Boolean> _oldPermissions){
            // Stored as a set, so duplicates collapse and the result check later tests membership
            // only.
            for(String s: _permissions){
                permissions.add(s);
            }
            listener = _listener;
            alertMessage = _alertMessage;
            buttonCaption = _buttonCaption;
            oldPermissions = _oldPermissions;
        }

        public HashSet<String> getPermissions(){
            return permissions;
        }

        public OnResultListener getListener(){
            return listener;
        }

        public String getAlertMessage(){
            return alertMessage;
        }

        public String getButtonCaption(){
            return buttonCaption;
        }

        public HashMap<String, Boolean> getOldPermissions(){
            return oldPermissions;
        }
    }

    /**
     * コンストラクタ
     */
    public PermissionRequester(Activity _activity){
        listeners = new HashMap<Integer, ListenerInfo>();
        activity = _activity;

        Log.d(TAG, "[ permission requester ] construct.");
    }

    /**
     * パーミッションへのアクセスを試みます
     * @param _permissions アクセスするパーミッション
     * @param _alertMessage 許可しなかったときのアラート文字列
     * @param _buttonCaption ボタンの表示文字列
     * @param _listener コールバックリスナー
     */
    public void tryExecute(String _permissions[], String _alertMessage, String _buttonCaption, OnResultListener _listener){

        // ログメッセージ
        StringBuilder permissionsString = new StringBuilder();
        for(String value: _permissions){
            if(permissionsString.length() > 0){
                permissionsString.append(", ");
            }
            permissionsString.append(value);
        }
        Log.d(TAG, String.format("[tryExecute] start. permissions: [ %s ]", permissionsString.toString()));

        boolean isNeedPermissionRequest = false;
        // Stops at the first permission that is not granted, but the whole array is still
        // requested. For example, if CAMERA is granted and LOCATION is not, both are sent to the
        // system.
        for(String value: _permissions){
            int status = ContextCompat.checkSelfPermission(activity, value);
            if(status != PackageManager.PERMISSION_GRANTED){
                isNeedPermissionRequest = true;
                break;
            }
        }

        if(isNeedPermissionRequest){
            requestPermission(_permissions, _listener, _alertMessage, _buttonCaption);
        }else{
            Log.d(TAG, "[tryExecute] allowed.");
            // Runs synchronously, before tryExecute returns.
            _listener.onAllowed();
        }
    }

    /**
     * パーミッションへのアクセスを試みます
     * @param _permissions アクセスするパーミッション
     * @param _listener コールバックリスナー
     */
    public void tryExecute(String _permissions[], OnResultListener _listener){
        // Passing a null alert message means no dialog is ever shown on denial.
        tryExecute(_permissions, null, null, _listener);
    }

    private void requestPermission(String _permissions[], OnResultListener _listener, String _alertMessage, String _buttonCaption){
        counter += 1;

        // ログメッセージ
        StringBuilder permissionsString = new StringBuilder();
        for(String value: _permissions){
            if(permissionsString.length() > 0){
                permissionsString.append(", ");
            }
            permissionsString.append(value);
        }
        Log.d(TAG, String.format("[requestPermission] requestCode: %d, permissions: [ %s ]", counter, permissionsString.toString()));

        HashMap<String, Boolean> oldPermissions = new HashMap<String, Boolean>();
        // Rationale states are recorded only on API 23 and above. Below that the map stays empty,
        // the first-time loop skips every permission, and a denial always reports onDenied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Permission 状態を取得
            for(String permission: _permissions){
                Boolean state = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                oldPermissions.put(permission, state);
            }
        }

        // The entry is stored before the request is sent, so the result callback can always find
        // it by code.
        listeners.put(counter, new ListenerInfo(_permissions, _listener, _alertMessage, _buttonCaption, oldPermissions));
        ActivityCompat.requestPermissions(activity, _permissions, counter);
    }

    /**
     * Activity からのコールバックより呼ばれます
     */
    public void onRequestPermissionsResult(int _requestCode, String[] _permissions, int[] _grantResults){

        // ログメッセージ
        StringBuilder permissionsString = new StringBuilder();
        for(String value: _permissions){
            if(permissionsString.length() > 0){
                permissionsString.append(", ");
            }
            permissionsString.append(value);
        }
        Log.d(TAG, String.format("[onRequestPermissionsResult] requestCode: %d, permissions: [ %s ]", _requestCode, permissionsString.toString()));

        // 対応するリザルトを受け取る
        ListenerInfo info = listeners.get(_requestCode);
        // Results for codes not issued by this instance, or already handled, are ignored.
        if(info != null){

            // Denied かどうかを判定 (1つでもDeniedがあったら権限無しと みなす)
            boolean isDenied = false;
            // An empty result array, as delivered when the request is interrupted, counts as a
            // denial.
            if(_permissions.length == 0){
                isDenied = true;
            }

            // Any returned permission that was not requested, has no matching grant entry, or is
            // not granted marks the request denied. For example, requesting [A, B] and getting
            // [GRANTED, DENIED] gives denied.
            for(int i = 0; i < _permissions.length; i++){
                if(info.getPermissions().contains(_permissions[i])){
                    if(i < _grantResults.length){
                        if(_grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            isDenied = true;
                            break;
                        }
                    }else{
                        isDenied = true;
                        break;
                    }
                }else{
                    isDenied = true;
                    break;
                }
            }

            if(isDenied){
                Log.d(TAG, "[onRequestPermissionsResult] denied");

                // アラートメッセージのダイアログを表示
                boolean isNeedAlert = false;
                // A dialog is shown only when an alert message was supplied and at least one
                // permission now wants a rationale. Its single button just dismisses it.
                if(info.getAlertMessage() != null){
                    for(String permission: _permissions){
                        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                            isNeedAlert = true;
                            break;
                        }
                    }
                }

                if(isNeedAlert){
                    Log.d(TAG, "[onRequestPermissionsResult] show dialogs.");

                    // ダイアログを表示
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setMessage(info.getAlertMessage());
                    // "OK" is used when no caption was supplied.
                    alertDialogBuilder.setPositiveButton((info.getButtonCaption() == null)? "OK" : info.getButtonCaption(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    alertDialogBuilder.show();
                }

                boolean isFirstTime = false;

                HashMap<String, Boolean> oldPermissions = info.getOldPermissions();
                for (String permission : _permissions) {

                    // oldPermissions に無ければ次へ
                    if(!oldPermissions.containsKey(permission)){
                        continue;
                    }

                    // Values come from boolean results, so unboxing cannot meet null. For example,
                    // on API 33 a permission whose flag was false before the request and true
                    // after gives onDeniedFirstTime. On API 30 it is enough that the flag was true
                    // before, whatever it is now.
                    boolean old = oldPermissions.get(permission);
                    boolean current = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                    // Android バージョン毎の判定
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                        // Android 13 以上であった場合、old が false、かつ、current が true の状況のみで isFirstTime = true と判断
                        if(!old && current){
                            isFirstTime = true;
                            break;
                        }
                    }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        // Android 11 以上であった場合、old が true の状況のみで isFirstTime = true と判断
                        if(old){
                            isFirstTime = true;
                            break;
                        }
                    }else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                        // Android 10 以下であった場合、current が true の状況のみで isFirstTime = true と判断
                        if(current){
                            isFirstTime = true;
                            break;
                        }
                    }
                }

                // At most one of the two denial callbacks runs, and onAllowed is never called on
                // this path.
                if(isFirstTime){
                    info.getListener().onDeniedFirstTime();
                }else{
                    info.getListener().onDenied();
                }
            }else{
                Log.d(TAG, "[onRequestPermissionsResult] allowed");
                info.getListener().onAllowed();
            }

            // The entry is removed after either outcome, so a repeated result with the same code
            // does nothing.
            listeners.remove(_requestCode);
        }
    }
}
