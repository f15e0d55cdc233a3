/*
 * Infers soft-keyboard opening and closing from the height of the window's visible area. On each
 * global layout of the decor view it compares that height with the last one recorded and notifies
 * every registered listener. A shrink larger than the threshold (150 dp in pixels) is reported as
 * shown, and a growth larger than it as hidden. Any change of height is also reported, even a
 * small one. The first layout only records the height, and dispose removes the layout listener and
 * drops the view.
 */
package com.norlanex.lfs;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * キーボードの開閉状態を取得する
 */
public class KeyboardVisibilityObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    // 表示領域の高さが150dp以上変化した場合にキーボードの開閉と判断する
    private static final int MIN_KEYBOARD_HEIGHT_DP = 150;
    /**
     * The threshold in pixels; for example, density 2.0 gives 300 px.
     */
    private int minKeyboardHeightPX = 0;

    private View decorView = null;
    private List<OnKeyboardVisibilityListener> listeners = new ArrayList<OnKeyboardVisibilityListener>();

    private final Rect windowVisibleDisplayFrame = new Rect();
    /**
     * 0 means no layout has been seen yet, so the first pass records the height without reporting
     * shown or hidden.
     */
    private int lastVisibleDecorViewHeight = 0;

    public KeyboardVisibilityObserver(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        float windowDens = activity.getResources().getDisplayMetrics().density;
        minKeyboardHeightPX = Math.round(MIN_KEYBOARD_HEIGHT_DP * windowDens);
    }

    public void dispose() {
        if (decorView != null) {
            // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN); older versions offer
            // only the removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            decorView = null;
        }
    }

    public void addOnKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public void removeOnKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        listeners.remove(listener);
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardShown(int keyboardSizePix);
        void onKeyboardHidden();

        void onKeyboardHeightChanged(int keyboardSizePix);
    }

    @Override
    public void onGlobalLayout() {
        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

        if (lastVisibleDecorViewHeight != 0) {
            if (lastVisibleDecorViewHeight > visibleDecorViewHeight + minKeyboardHeightPX) {
                // The keyboard size is the part of the decor view below the visible frame, for
                // example 1920 - 1200 = 720 px.
                int currentKeyboardSize = decorView.getHeight() - windowVisibleDisplayFrame.bottom;
                for (OnKeyboardVisibilityListener listener : listeners) {
                    listener.onKeyboardShown(currentKeyboardSize);
                }
            } else if (lastVisibleDecorViewHeight + minKeyboardHeightPX < visibleDecorViewHeight) {
                for (OnKeyboardVisibilityListener listener : listeners) {
                    listener.onKeyboardHidden();
                }
            }
        }
        // Runs after the comparison, so the comparison still sees the old height. The value passed
        // here is the new visible height, not a keyboard size like the one onKeyboardShown
        // receives.
        if (lastVisibleDecorViewHeight != visibleDecorViewHeight) {
            lastVisibleDecorViewHeight = visibleDecorViewHeight;
            for (OnKeyboardVisibilityListener listener : listeners) {
                listener.onKeyboardHeightChanged(lastVisibleDecorViewHeight);
            }
        }
    }
}
