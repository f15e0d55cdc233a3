/*
 * Copies a text with Japanese characters through the utility and reads it back as the first item
 * of the system clipboard's primary clip.
 */
package com.norlanex.lfs.copytoclipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the clipboard copy reads back its text. */
@RunWith(RobolectricTestRunner.class)
public class CopyToClipboardTest {
    @Test
    public void copiesTheText() throws Exception {
        LFSActivity activity = AppHost.start().get();
        // The copy reports success by returning true.
        assertTrue(CopyToClipboard.CopyToClipboard("招待コード ABC123"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text comes back unchanged, multibyte characters and space included.
        assertEquals("招待コード ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
