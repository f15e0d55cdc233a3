/*
 * Tests the text input overlay. Before each test, LFSActivity is started through AppHost, and the
 * field, the right button and the overlay are looked up. NativeGame's recorded calls are then
 * cleared. Each test opens the overlay with showEditTextLayout's title, message, input mode, flag,
 * return type and max length. It then checks the field's state and the ordered list of native
 * calls.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import game.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import jp.DrateVex.logres.R;

/** J3: the text input overlay. */
@RunWith(RobolectricTestRunner.class)
public class EditTextLayoutTest {
    private EditTextKeyboard field;
    private Button button;
    private View overlay;

    @Before
    public void start() throws Exception {
        LFSActivity activity = AppHost.start().get();
        field = activity.findViewById(R.id.edit_text_out);
        button = activity.findViewById(R.id.button_right);
        // The overlay is the field's grandparent, and the visibility checks are made on it rather
        // than on the field.
        overlay = (View) field.getParent().getParent();
        // Cleared after startup so the call log holds only what the test itself triggers.
        NativeGame.clear();
    }

    private void show(String title, String message, int inputMode, int inputFlag, int returnType, int maxLength) {
        EditTextLayout.showEditTextLayout(title, message, inputMode, inputFlag, returnType, maxLength);
        // Idling the main looper runs any work showEditTextLayout posted, so the assertions see
        // the finished layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonSendsTheTextAsUtf8AndCloses() {
        show("Name", "", 0, 5, 1, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        field.setText("ログレス");
        button.performClick();
        // The result call comes before the dismiss call, and the Japanese text passes through
        // unchanged.
        assertEquals(Arrays.asList("nativeSetEditTextLayoutResult(ログレス)", "nativeEditBoxDismiss()"), NativeGame.calls());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void eachReturnTypeGivesItsButtonWordActionAndLineMode() {
        int[] actions = {EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NONE};
        int[] words = {R.string.EditTextRightButton_Default, R.string.EditTextRightButton_Done, R.string.EditTextRightButton_Send,
                R.string.EditTextRightButton_Search, R.string.EditTextRightButton_Go, R.string.EditTextRightButton_Default};
        // Return types 0 to 4 map in order to the actions and button words above. Type 9 is
        // outside that range and falls back like 0: no action, the default word and a multi-line
        // field.
        int[] returnTypes = {0, 1, 2, 3, 4, 9};
        for (int i = 0; i < returnTypes.length; i++) {
            show("Hint", "Text", 0, 5, returnTypes[i], 0);
            boolean multiline = returnTypes[i] == 0 || returnTypes[i] == 9;
            assertEquals(field.getContext().getString(words[i]), button.getText().toString());
            assertEquals(actions[i], field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
            // Every return type keeps the no-extract-UI flag set.
            assertTrue((field.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) != 0);
            assertEquals(multiline, (field.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        }
    }

    @Test
    public void opensWithHintTextInputTypeAndMaxLength() {
        // Mode 1 with flag 0 gives an email field with the password variation added. A max length
        // of 12 becomes the first input filter.
        show("Mail", "a@b.jp", 1, 0, 1, 12);
        assertEquals("Mail", field.getHint().toString());
        assertEquals("a@b.jp", field.getText().toString());
        // The cursor is placed at the end of the initial text.
        assertEquals(field.length(), field.getSelectionStart());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                field.getInputType());
        assertEquals(12, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());

        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);

        // No length given: the earlier limit of 12 no longer cuts the text.
        show("Count", "", 2, 5, 1, 0);
        // Mode 2 with flag 5 gives a signed number field without masking.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, field.getInputType());
        field.setText("12345678901234");
        assertEquals(14, field.length());

        // Flag 0 adds the password variation to the number class as well, and the text is masked.
        show("Pin", "", 2, 0, 1, 0);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                field.getInputType());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void doneActionSubmitsWhileActionsZeroAndOneDoNot() {
        show("Hint", "abc", 0, 5, 0, 0);
        // With return type 0, the unspecified and none actions are ignored; only done submits the
        // text.
        field.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        field.onEditorAction(EditorInfo.IME_ACTION_NONE);
        assertTrue(NativeGame.calls().isEmpty());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("nativeSetEditTextLayoutResult(abc)", "nativeEditBoxDismiss()"), NativeGame.calls());
    }

    @Test
    public void backClosesWithoutAResult() {
        show("Hint", "abc", 0, 5, 1, 0);
        // Only the key-up of back closes the overlay; the key-down alone records nothing.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(NativeGame.calls().isEmpty());
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("nativeEditBoxDismiss()"), NativeGame.calls());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void resumeReopensWithTheEditedTextOnlyWhileTheGameKeepsTheKeyboardOpen() {
        show("Hint", "first", 0, 5, 1, 0);
        field.setText("edited");
        // The native side is set to report the keyboard as still open.
        NativeGame.setKeyboardOpen(true);
        EditTextLayout.resumeEditTextLayout();
        // The clock is advanced 500 ms rather than plainly idled, so the reopen may be delayed
        // work within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The reopened field keeps the user's edit rather than the first message, and keeps the
        // original hint.
        assertEquals("edited", field.getText().toString());
        assertEquals("Hint", field.getHint().toString());

        NativeGame.setKeyboardOpen(false);
        NativeGame.clear();
        EditTextLayout.resumeEditTextLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // With the keyboard reported closed, resume asks the game, gets false, and dismisses the
        // overlay instead of reopening it.
        assertEquals(Arrays.asList("nativeIsOpenKeyboard() = false", "nativeEditBoxDismiss()"), NativeGame.calls());
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }
}
