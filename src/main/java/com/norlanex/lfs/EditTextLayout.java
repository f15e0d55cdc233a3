/*
 * Hosts a hidden text-entry overlay that is driven from outside through static methods. They post
 * to the UI thread and act on the single instance that initialize stores, until terminate clears
 * it. Opening maps the caller's integer mode, flag and return type to an Android input type, an
 * IME action and a button label, then focuses the field and shows the soft keyboard. Submitting
 * through an IME action or the right button sends the text as UTF-8 bytes to native code on the GL
 * thread and then closes. Closing always signals native dismissal before it hides the overlay and
 * the keyboard.
 */
package com.norlanex.lfs;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.DrateVex.logres.R;

public class EditTextLayout extends FrameLayout implements KeyboardVisibilityObserver.OnKeyboardVisibilityListener {

    private static final String	TAG = "EditTextLayout";

    /**
     * The one instance the static show, hide and resume requests act on; while it is null, for
     * example before initialize or after terminate, those requests do nothing.
     */
    private static EditTextLayout		sThis       			= null;

    private EditTextKeyboard mInputEditText = null;
    private Button mRightButton = null;
    /**
     * The IME options of the inflated field, read once so that each open starts from them and does
     * not keep the action bits ORed in by earlier opens.
     */
    private int mDefaultImeOption = 0;

    /**
     * Set only for the Default return type or an unknown one; it decides the multi-line input flag
     * and the setSingleLine call.
     */
    private boolean mIsMultiline = false;
    /**
     * The title, mode, flag, return type and length fields keep the last open's arguments so that
     * resumeKeyboard can reopen with the same settings.
     */
    private String mTitle; /*!< A text label appearing above the textbox.  */
    private String mMessage; /*!< A text label appearing within the textbox.  */
    private int mInputMode = 0; /*!< EditBox input mode. */
    private int mInputFlag = 0; /*< EditBox input flag. */
    private int mReturnType = 0; /*!< Indicate the way the textbox should improve in the virtual keyboard. */
    private int mMaxLength = 0; /*!< Max length of the editbox input data. */
    /**
     * Rebuilt from zero on each open, then ORed together into a single setInputType call.
     */
    private int mInputModeContraints = 0;
    private int mInputFlagConstraints = 0;

    /**
     * Codes the caller passes as inputMode. Any and SingleLine produce the same input bits,
     * because single-line behaviour comes only from the return type.
     */
    private final int kEditBoxInputModeAny              = 0;
    private final int kEditBoxInputModeEmailAddr        = 1;
    private final int kEditBoxInputModeNumeric          = 2;
    private final int kEditBoxInputModePhoneNumber      = 3;
    private final int kEditBoxInputModeUrl              = 4;
    private final int kEditBoxInputModeDecimal          = 5;
    private final int kEditBoxInputModeSingleLine       = 6;

    /**
     * Codes the caller passes as inputFlag. Password is code 0, so an inputFlag of 0 gives a
     * masked field.
     */
    private final int kEditBoxInputFlagPassword                 = 0;
    private final int kEditBoxInputFlagSensitive                = 1;
    private final int kEditBoxInputFlagInitialCapsWord          = 2;
    private final int kEditBoxInputFlagInitialCapsSentence      = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
    private final int kEditBoxInputFlagDefault                  = 5;
 
    /**
     * Codes the caller passes as returnType. Each one picks an IME action and a button label, and
     * Default also makes the field multi-line.
     */
    private final int kKeyboardReturnTypeDefault    = 0;
    private final int kKeyboardReturnTypeDone       = 1;
    private final int kKeyboardReturnTypeSend       = 2;
    private final int kKeyboardReturnTypeSearch     = 3;
    private final int kKeyboardReturnTypeGo         = 4;

    /**
     * Replaces any earlier instance as the target of the static calls, and the caller must attach
     * the returned view. The constructor registers the new view with the observer that the
     * activity returns.
     */
    final public static EditTextLayout initialize( Context inContext )
    {
        sThis = new EditTextLayout( inContext );
        return sThis;
    }

    final public static void terminate()
    {
        // After this, show, hide and resume requests are dropped, because each posted task checks
        // sThis when it runs.
        sThis = null;
    }

    /** コールバック定義
    *@brief     テキスト入力レイアウト表示
    */
    public static void showEditTextLayout( final String title, final String message, final int inputMode, final int inputFlag, final int returnType, final int maxLength )
    {
        // Views may only be touched on the UI thread, so the work is posted. sThis is checked when
        // the post runs, so a terminate in between makes the request a no-op.
        LFSActivity.getActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if(sThis != null)
                {
                    sThis.openEditText( title, message, inputMode, inputFlag, returnType, maxLength );
                }
            }
        });
    }

    /**
    *@brief     テキスト入力レイアウト非表示
    */
    public static void hideEditTextLayout( )
    {
        LFSActivity.getActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if(sThis != null)
                {
                    // Goes through closeKeyboard, so native code is told of the dismissal even if
                    // the overlay was not open.
                    sThis.closeKeyboard();
                }
            }
        });
    }
    public static void resumeEditTextLayout( )
    {
        LFSActivity.getActivity().runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if(sThis != null)
                {
                    sThis.resumeKeyboard();
                }
            }
        });
    }
    /**
     * @brief   コンストラクタ
     */
    public EditTextLayout(Context context)
    {
        super(context);

        // The field and button ids must exist in edittext_layout, because the field is used
        // straight away to read its IME options.
        final View inView = View.inflate( context, R.layout.edittext_layout, this );
        mInputEditText      = inView.findViewById( R.id.edit_text_out );
        mRightButton        = inView.findViewById(  R.id.button_right );
        mDefaultImeOption   = mInputEditText.getImeOptions();

        // Starts hidden; only openKeyboard makes it visible.
        setVisibility(INVISIBLE);

        // 戻るボタン
        mInputEditText.setOnPressBackkeyCallback(new Runnable() {
            @Override
            public void run() {
                onPressBackkey();
            }
        });

        mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves these two to the default handling, such as a newline in
                // a multiline field. Every other action submits the text and closes.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_NONE){
                    return false;
                }
                else{
                    // The result is posted to the GL thread, but closeKeyboard calls
                    // nativeEditBoxDismiss directly on this thread, so native code may see the
                    // dismissal before the text.
                    setEditTextLayoutResult( mInputEditText.getText().toString() );
                    closeKeyboard();
                    return true;
                }

            }
        });

        mRightButton.setOnClickListener( new View.OnClickListener()	{
            public void onClick( View v )
            {
                // Same submit path as an IME action. In multi-line mode the action is NONE and is
                // left to the default handling, so this button is the way to submit there.
                setEditTextLayoutResult( mInputEditText.getText().toString() );
                closeKeyboard();
            }
        });

        // Registers for keyboard notifications; the overrides at the end of this class leave them
        // unused.
        final KeyboardVisibilityObserver keyboardVisibilityObserver = LFSActivity.getActivity().getKeyboardVisibilityObserver();
        keyboardVisibilityObserver.addOnKeyboardVisibilityListener(this);
    }

    /**
     * Runs on the UI thread. It resets the IME options, the input-type bits and the filters on
     * every call, so nothing from a previous open carries over. resumeKeyboard reopens through
     * here, passing the field's current text as the message.
     */
    private void openEditText(final String title, final String message, final int inputMode, final int inputFlag, final int returnType, final int maxLength) {
        mTitle      = title;
        mMessage    = message;
        mInputMode  = inputMode;
        mInputFlag  = inputFlag;
        mReturnType = returnType;
        mMaxLength  = maxLength;

        mInputEditText.setHint( mTitle );
        mInputEditText.setText( mMessage );
        // IME_FLAG_NO_EXTRACT_UI keeps a landscape keyboard from replacing the screen with its own
        // full-screen editor, so this overlay's field stays the one being edited.
        mInputEditText.setImeOptions( this.mDefaultImeOption | EditorInfo.IME_FLAG_NO_EXTRACT_UI );

        // Read back after the reset, so each case below ORs exactly one action onto the base
        // options.
        int imeOptions = mInputEditText.getImeOptions();
        mIsMultiline            = false;
        mInputModeContraints    = 0;
        mInputFlagConstraints   = 0;

        // Example: returnType 2 gives IME_ACTION_SEND and the Send label on a single-line field.
        // returnType 0, or an unknown value such as 7, gives IME_ACTION_NONE, the Default label
        // and a multi-line field.
        switch ( mReturnType )
        {
            case kKeyboardReturnTypeDefault:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_NONE );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Default) );
                mIsMultiline = true;
                break;
            case kKeyboardReturnTypeDone:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_DONE );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Done) );
                break;
            case kKeyboardReturnTypeSend:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_SEND );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Send) );
                break;
            case kKeyboardReturnTypeSearch:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_SEARCH );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Search) );
                break;
            case kKeyboardReturnTypeGo:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_GO );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Go) );
                break;
            default:
                mInputEditText.setImeOptions( imeOptions | EditorInfo.IME_ACTION_NONE );
                mRightButton.setText( getContext().getString(R.string.EditTextRightButton_Default) );
                mIsMultiline = true;
                break;
        }

        // An unknown mode leaves the mode bits at 0, so no input class is set unless a flag adds
        // one.
        switch ( mInputMode )
        {
            case kEditBoxInputModeAny:
                mInputModeContraints |= InputType.TYPE_CLASS_TEXT;
                break;
            case kEditBoxInputModeEmailAddr:
                mInputModeContraints |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case kEditBoxInputModeNumeric:
                mInputModeContraints |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModePhoneNumber:
                mInputModeContraints |= InputType.TYPE_CLASS_PHONE;
                break;
            case kEditBoxInputModeUrl:
                mInputModeContraints |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case kEditBoxInputModeDecimal:
                mInputModeContraints |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModeSingleLine:
                mInputModeContraints |= InputType.TYPE_CLASS_TEXT;
                break;
            default:
                break;
        }

        // Flag bits are ORed with the mode bits at setInputType. Password takes the number password
        // variation for a number mode, and otherwise also ORs in TYPE_CLASS_TEXT.
        switch ( mInputFlag ) {
            case kEditBoxInputFlagPassword:
                // Example: mode Numeric (number class, signed) with flag 0 gives the number
                // password variation. Mode Any with flag 0 gives the text class with the text
                // password variation.
                mInputFlagConstraints |= ( mInputModeContraints & InputType.TYPE_MASK_CLASS ) == InputType.TYPE_CLASS_NUMBER
                        ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case kEditBoxInputFlagSensitive:
                mInputFlagConstraints |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case kEditBoxInputFlagInitialCapsWord:
                mInputFlagConstraints |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case kEditBoxInputFlagInitialCapsSentence:
                mInputFlagConstraints |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case kEditBoxInputFlagInitialCapsAllCharacters:
                mInputFlagConstraints |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case kEditBoxInputFlagDefault:
                break;

            default:
                break;
        }

        // This happens only with the Default or an unknown return type.
        if( mIsMultiline )
        {
            mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // A multi-line field grows to at most five visible lines and then scrolls.
        mInputEditText.setMaxLines( 5 );

        // Filters from an earlier open are dropped before the line mode is set.
        mInputEditText.setFilters(new InputFilter[0]);

        // setSingleLine runs after setInputType, so the single-line setting is the last thing to
        // change the field's line mode. It also replaces the transformation, so a password field
        // gets its mask back afterwards.
        mInputEditText.setInputType(mInputFlagConstraints | mInputModeContraints);
        mInputEditText.setSingleLine(!mIsMultiline);
        if ( mInputFlag == kEditBoxInputFlagPassword )
        {
            mInputEditText.setTransformationMethod( PasswordTransformationMethod.getInstance() );
        }

        // A length of zero or less installs no filter of its own.
        if ( mMaxLength > 0 )
        {
            // Example: maxLength 20 limits later typing or pasting to 20 characters.
            mInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
        }

        // 編集フィールドにフォーカスを当ててソフトキーボードを表示
        mInputEditText.requestFocus();
        // Puts the cursor after the preset message, so typing appends to it.
        mInputEditText.setSelection(mInputEditText.length());
        // Makes the overlay visible before it asks for the soft keyboard, because showSoftInput
        // acts on a focused view that can be shown.
        openKeyboard();
    }

    /**
     * @brief       Dipsをピクセルに変換
     * @param       dips    変換するDip値
     * @return      ピクセル値
     */
    private int convertDipsToPixels( float dips )
    {
        // Example: 48 dips at density 2.0 round to 96 pixels.
        final float             density = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dips * density);
    }

    /**
     * @brief   ソフトキーボードを開く
     */
    private void openKeyboard()
    {
        setVisibility(VISIBLE);
        final InputMethodManager	imManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imManager.showSoftInput(mInputEditText, 0);
    }

    /**
     * Unconditional: every call signals native dismissal, even when the overlay is already closed.
     */
    public void closeKeyboard() 
    {
        nativeEditBoxDismiss();

        setVisibility(INVISIBLE);

        final InputMethodManager imManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so it hides the soft keyboard shown for that window.
        imManager.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }

    /**
     * Native code decides whether the field should come back. If it should, the overlay is hidden
     * and then reopened after 500 ms with the field's current text, so earlier edits are kept;
     * otherwise closing also signals dismissal.
     */
    private void resumeKeyboard() {
        if (nativeIsOpenKeyboard()) {
            setVisibility(INVISIBLE);
            // A Handler created this way binds to the current thread's looper, which is the UI
            // thread when the call comes from resumeEditTextLayout.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openEditText(mTitle, mInputEditText.getText().toString(), mInputMode, mInputFlag, mReturnType, mMaxLength);
                }
            }, 500L);
        } else {
            closeKeyboard();
        }
    }

    // キーボード画面上で戻るボタンを押された時のハンドラ
    private void onPressBackkey() {
        // Only closes the overlay; unlike the button, it does not send the typed text to native
        // code.
        closeKeyboard();
    }

    // 編集した内容をネイティブ側に返す
    private void setEditTextLayoutResult( String inResult )
    {
        try {
            // Encoded on the UI thread, and the final array is captured by the posted task. The
            // encoding is named "UTF8", which Java accepts as UTF-8.
            final byte[] bytesUTF8 = inResult.getBytes( "UTF8" );
            // Native code receives the result on the GL thread through the activity's
            // runOnGLThread.
            LFSActivity.getActivity().runOnGLThread( new Runnable()
            {
                @Override
                public void run()
                {
                    nativeSetEditTextLayoutResult( bytesUTF8 );
                }
            } );
        } catch( final UnsupportedEncodingException e ) {
            // 例外は握りつぶす。
        }
    }

    /**
     * The dismissal notice, called directly on the UI thread from closeKeyboard.
     */
    private static native   void    nativeEditBoxDismiss();
						    private static native	void	        nativeSetEditTextLayoutResult( byte[] inResultBytesUTF8 );

    // キーボードを開いているときはtrueを、閉じているときはfalseを返す
    private static native boolean nativeIsOpenKeyboard();

    /**
     * The keyboard notifications are received but ignored; the overlay's visibility follows the
     * show, hide and resume calls alone.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) { }

    @Override
    public void onKeyboardHidden() { }

    @Override
    public void onKeyboardHeightChanged(int keyboardHeight) { }
}
