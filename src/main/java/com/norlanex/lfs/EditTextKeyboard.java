/*
 * Extends EditText so that a back-key release seen before the input method handles it runs a
 * registered callback. The event is then passed on to the default handling, so the keyboard's own
 * back behaviour still takes place.
 */
package com.norlanex.lfs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextKeyboard extends EditText {

    /**
     * Stays null until setOnPressBackkeyCallback is called; while it is null, a back release does
     * nothing extra.
     */
    private Runnable mOnPressBackkeyCallbackRunnable;

    public EditTextKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextKeyboard(Context context) {
        super(context);
    }

    void setOnPressBackkeyCallback(Runnable inRunnable)
    {
        mOnPressBackkeyCallbackRunnable = inRunnable;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP fires the callback, so one back press runs it once rather than on both
        // down and up.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if( mOnPressBackkeyCallbackRunnable != null ){
                mOnPressBackkeyCallbackRunnable.run();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
