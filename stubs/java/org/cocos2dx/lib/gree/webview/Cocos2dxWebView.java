/*
 * Stand-in for the cocos2d-x web view plug-in's Cocos2dxWebView (not served): a WebView with its
 * own back history; getCurrentInstance answers the one created last, or null.
 */
package org.cocos2dx.lib.gree.webview;

import android.content.Context;
import android.webkit.WebView;

public class Cocos2dxWebView extends WebView {
    private static Cocos2dxWebView sCurrentInstance = null;

    public Cocos2dxWebView(Context context) {
        super(context);
        sCurrentInstance = this;
    }

    public static Cocos2dxWebView getCurrentInstance() {
        return sCurrentInstance;
    }

    /** Clears the resource cache of the current web view, if there is one. */
    public static void clearCache() {
        if (sCurrentInstance != null) {
            sCurrentInstance.clearCache(true);
        }
    }
}
