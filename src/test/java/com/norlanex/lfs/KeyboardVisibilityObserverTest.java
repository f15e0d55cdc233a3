/*
 * Drives KeyboardVisibilityObserver with a mocked activity whose window returns a real view with a
 * settable visible bottom. The test fires global-layout events and records each listener call as a
 * string. At xhdpi, 150 dp is 300 px, so only a change of more than 300 px counts as a show or a
 * hide. The test also checks that dispose stops further events.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J4: keyboard visibility by the 150 dp rule (300 px at xhdpi). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class KeyboardVisibilityObserverTest {
    private final List<String> events = new ArrayList<>();

    private final KeyboardVisibilityObserver.OnKeyboardVisibilityListener listener =
            new KeyboardVisibilityObserver.OnKeyboardVisibilityListener() {
                public void onKeyboardShown(int size) { events.add("shown " + size); }
                public void onKeyboardHidden() { events.add("hidden"); }
                public void onKeyboardHeightChanged(int size) { events.add("height " + size); }
            };

    /** A decor view whose visible frame ends where the test says. */
    static class DecorView extends View {
        int visibleBottom;

        DecorView(Context context) {
            super(context);
            // Laid out 1000 px tall, so the visible bottom alone sets the visible height.
            layout(0, 0, 100, 1000);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(0, 0, 100, visibleBottom);
        }
    }

    @Test
    public void changesBeyond150dpAreShowAndHideOthersOnlyHeight() {
        DecorView decor = new DecorView(RuntimeEnvironment.getApplication());
        Activity activity = mock(Activity.class);
        Window window = mock(Window.class);
        when(activity.getWindow()).thenReturn(window);
        when(window.getDecorView()).thenReturn(decor);
        // These resources are the only real part of the mock, and they carry the xhdpi density
        // behind the 300 px figure.
        when(activity.getResources()).thenReturn(RuntimeEnvironment.getApplication().getResources());
        KeyboardVisibilityObserver observer = new KeyboardVisibilityObserver(activity);
        observer.addOnKeyboardVisibilityListener(listener);

        // 1000 is the first reading and is reported as a height. A drop from 1000 to 699 is 301
        // px, beyond 300, so shown 301 is followed by height 699. The rise back to 1000 hides the
        // keyboard. The drop to 700 is exactly 300, not beyond, so only height 700 is reported.
        for (int bottom : new int[] {1000, 699, 1000, 700}) {
            decor.visibleBottom = bottom;
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        assertEquals(Arrays.asList("height 1000", "shown 301", "height 699", "hidden", "height 1000", "height 700"), events);

        observer.dispose();
        // After dispose, a 700 px drop must add no event.
        decor.visibleBottom = 300;
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(6, events.size());
    }
}
