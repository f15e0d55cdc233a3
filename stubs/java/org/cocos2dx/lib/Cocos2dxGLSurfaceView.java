/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView (the engine and its renderer are not
 * served): a plain view that getInstance answers once created, and that hands key presses to the
 * game the way the native stand-in reports calls.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import game.NativeGame;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView sInstance = null;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NativeGame.record("nativeKeyEvent(" + keyCode + ", true)");
        return true;
    }
}
