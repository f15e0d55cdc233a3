/*
 * Builds device and OS description strings from Build fields, and turns the keep-screen-on window
 * flag on or off for the activity that LFSActivity.getActivity() returns.
 */
package com.norlanex.lfs.systeminformation;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.norlanex.lfs.LFSActivity;

public class SystemInformation {
	/** デバイスモデル名を取得する
		<モデル名>(<製品名>)
		 例) Xperia VL(SOL23)
	 */
	public static String getDeviceModel () {
		return Build.MODEL + "(" + Build.PRODUCT + ")";
	}
	
	/** OS 名とバージョンを取得する
		<OS 名> <バージョン>
		例) Android 1.6
	*/
	public static String getOSVersion () {
		return "Android " + Build.VERSION.RELEASE;
	}
	
	/** 端末のスリープ可否を設定する (false の場合は画面を常時点灯させる) */
	public static void setDeviceSleepable (final boolean isSleepable) {
		// Window flags are changed on the UI thread, so the change is only posted here and may
		// take effect after this method returns.
		LFSActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window window = LFSActivity.getActivity().getWindow();
				if (!isSleepable) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}	
}
