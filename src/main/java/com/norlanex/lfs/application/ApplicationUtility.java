/*
 * Gives the game engine app and device facts through static helpers that read from the Cocos2dx
 * context. These cover the package name, the version name and code, and file, cache and temp
 * directory paths that end in a slash. requestGetCacheDirectory picks external or internal storage
 * and delivers its result through a native callback rather than a return value. Other helpers exit
 * by moving the task back, open URIs or other apps with a fallback to the store, and check the
 * package against a carrier variant or the device for root signs.
 */
package com.norlanex.lfs.application;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.norlanex.lfs.LFSActivity;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ApplicationUtility
{
   	private static final String PACKAGE_NAME_KDDI = "jp.Marvelous.kddi.logres";

    protected static native void nativeOnGetCacheDirectory(final String directoryPath);

    public static String getPackageName()
    {
    	return Cocos2dxActivity.getContext().getPackageName();
    }
 
    /**
     * ストアに表示されているバージョンを取得します
     */
    public static String getStoreVersion() throws PackageManager.NameNotFoundException
    {
    	Context context = Cocos2dxActivity.getContext();
    	// Both version getters look up this app's own package, and a NameNotFoundException is
    	// passed up to the caller.
    	PackageInfo packageInfo = context.getPackageManager().
        getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

        return packageInfo.versionName;
    }
    
    /**
     * バージョンコードを文字列で取得します
     */
    public static String getServiceVersion() throws PackageManager.NameNotFoundException
    {
    	Context context = Cocos2dxActivity.getContext();
    	PackageInfo packageInfo = context.getPackageManager().
    	getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

    	return Integer.toString(packageInfo.versionCode);
    }

    /**
     * ファイルを保存するディレクトリを取得します
     */
    public static String getDataDirectory()
    {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/";
    }

	public static void requestGetCacheDirectory()
	{
		Log.d("ApplicationUtility", "[requestGetCacheDirectory]");

		final Context context = Cocos2dxActivity.getContext();
		// getExternalFilesDir returns null when external storage is not available, so internal
		// storage is the fallback.
		File filesDirectory = context.getExternalFilesDir(null);

		// 取得に失敗したら内部ストレージを有効にする
		if (filesDirectory == null) {
			Log.i("ApplicationUtility", "[requestGetCacheDirectory] select internal storage(1).");
			filesDirectory = context.getFilesDir();
		} else {
			File externalStorageCacheDir = new File (filesDirectory, "cache");
			File internalStorageCacheDir = new File (context.getFilesDir(), "cache");
			// If the external cache exists, external storage is used. If neither cache exists,
			// external storage is also chosen. If only the internal cache exists, internal storage
			// is kept so files already cached there are still found.
			if (!externalStorageCacheDir.exists() && internalStorageCacheDir.exists()) {
				// 外部ストレージに作成されていなくて、内部なら存在するときは内部ストレージを有効にする
				Log.i("ApplicationUtility", "[requestGetCacheDirectory] select internal storage(2).");
				filesDirectory = context.getFilesDir();
			} else {
				Log.i("ApplicationUtility", "[requestGetCacheDirectory] select external storage.");
			}
		}
		// Whichever root was chosen, the native side receives it with /cache/ appended.
		nativeOnGetCacheDirectory(filesDirectory.getAbsolutePath() + "/cache/");
	}
    
    /**
     * 一時ファイルを保存するディレクトリを取得します
     */
    public static String getTmpDirectory()
    {
        return Cocos2dxActivity.getContext().getCacheDir().getAbsolutePath() + "/";
    }

    public static void exit()
    {
        // 次回のポーズ時にプロセスを終了
	    LFSActivity.getActivity().killProcessNextPause();

		// バックキー同一
	    LFSActivity.getActivity().moveTaskToBack(true);
    }
    
    /**
     * ACTION_VIEWを実行します
     */
	public static boolean startActionView(String uri)
	{
		try
		{
			Intent intent  = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uri));
			Cocos2dxActivity.getContext().startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
            // Only a missing handler becomes false; other exceptions from startActivity reach the
            // caller.
            return false;
        }

		return true;
	}
	
	/**
	 * 別アプリケーションを起動 インストールされていない場合マーケットの取得URLへ
	 */
	public static boolean openOtherAppcationActionView(String package_name ,String _uri)
	{
		boolean bRet = false;
		PackageManager pm=Cocos2dxActivity.getContext().getPackageManager();
		Intent launchIntent=pm.getLaunchIntentForPackage(package_name);
		
		String strURL = _uri;
		if(launchIntent==null)
		{
			strURL = "market://details?id="+package_name;
		}
		bRet = startActionView(strURL);
		// If that fails, the bare store URI is tried, but the result stays false either way.
		if (!bRet)
		{
			startActionView("market://");
			bRet = false;
		}
		return bRet;
	}
	
	public static boolean IsProvideKddi()
	{
		if (ApplicationUtility.getPackageName().equals(PACKAGE_NAME_KDDI))
		{
			// kddi.
			return true;
		}

		// not kddi.
		return false;
	}

	// 不正なデバイスを判定
	public static boolean IsIllegalDevice()
	{
		// テスト用キーで署名されたビルドか
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) { 
			return true;
		}

		// Superuserアプリが置かれているか
		String paths[] = { "/system/app/Superuser.apk" };
		for (String path : paths)
		{
			try
			{
				if (new File(path).exists())
				{
					return true;
				}
			}
			catch (SecurityException e)
			{
				// A SecurityException here returns false at once and skips the PATH search below.
				return false;
			}
		}

		// su権限のあるバイナリがおいてあることは多い
		String[] binaryPaths = System.getenv("PATH").split(":");
		// Each PATH entry is checked for an su file: /sbin:/system/bin checks /sbin/su and then
		// /system/bin/su. A SecurityException ends the search, and the method returns false.
		try
		{
			for( String userDir : binaryPaths )
			{
				if(new File(userDir, "su").exists())
				{
					return true;
				}
			}
		}
		catch (SecurityException e)
		{
		}

		return false;
	}
}
