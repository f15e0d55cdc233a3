/*
 * Copies a string to the Android clipboard via the Cocos2d-x activity context, then reads it back
 * to report success.
 */
package com.norlanex.lfs.copytoclipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CopyToClipboard {
	public static boolean CopyToClipboard(String dataToCopy){
	    // dataToCopyをクリップボードにコピー 
		ClipboardManager cm = (ClipboardManager)Cocos2dxActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// No clipboard service means nothing is copied, so false.
		if (cm == null)
			return false; 
		ClipData clip = ClipData.newPlainText("", dataToCopy);
		cm.setPrimaryClip(clip);
		//クリップボードに読み取った値を入れられたかどうかチェック
		if(dataToCopy.equals(String.valueOf(cm.getText()))){
			return true;	//クリップボードに入れられた
		}else{
			// Any read-back mismatch counts as failure.
			return false;	//クリップボードに入れられなかった
		}
	}
}
