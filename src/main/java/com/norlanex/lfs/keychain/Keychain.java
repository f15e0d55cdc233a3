package com.norlanex.lfs.keychain;

import android.content.Context;
import android.content.SharedPreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * SharedPreferences を使用した Keychain クラス
 */
public class Keychain {

    /**
     * キーを指定してデータを読み込む
     *
     * @param key           キー
     * @param defaultValue  存在しない場合に返すデフォルト値
     * @return              読み込んだデータ、存在しない場合は defaultValue を返す
     */
    public static String read(String key, String defaultValue) {
        // All methods share the private preferences file named "keychain". Values are stored as
        // plain strings.
        SharedPreferences pref = Cocos2dxActivity.getContext().getSharedPreferences("keychain", Context.MODE_PRIVATE);
        // A key stored with a non-string type throws ClassCastException here, and read does not
        // catch it.
        return pref.getString(key, defaultValue);
    }

    /**
     * キーを指定して値をセットする
     *
     * @param key           キー
     * @param value         値
     * @return              値の保存に成功した場合は true、失敗した場合は false
     */
    public static boolean write(String key, String value) {
        try {
            SharedPreferences pref = Cocos2dxActivity.getContext().getSharedPreferences("keychain", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            // commit writes before returning, and its result tells whether the value was saved.
            return editor.commit();
        } catch(ClassCastException e) {
            return false;
        }
    }

    /**
     * キーを指定して値を 削除する
     *
     * @param key           キー
     * @return              値の削除に成功した場合は true、失敗した場合は false
     */
    public static boolean remove(String key) {
        try {
            SharedPreferences pref = Cocos2dxActivity.getContext().getSharedPreferences("keychain", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            // Removing a key that does not exist still returns true when the commit succeeds.
            return editor.commit();
        } catch(ClassCastException e) {
            return false;
        }
    }

    /**
     * データをクリアする
     *
     */
    public static void clear() {
        // Removes every entry in the "keychain" file.
        SharedPreferences pref = Cocos2dxActivity.getContext().getSharedPreferences("keychain", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
