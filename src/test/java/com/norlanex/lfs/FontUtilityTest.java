/*
 * Checks FontUtility.MeasureText against a Paint set up the same way: 20 px sans-serif with
 * antialiasing. Robolectric's native graphics mode supplies real font metrics. Expected heights
 * are whole multiples of one line's height. Expected widths are measureText rounded up, read from
 * the packed result with >>> 16, while heights are read with & 0xFFFF.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** J5: MeasureText packs the height in the low 16 bits and the width in the high 16 bits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontUtilityTest {
    private static final int SIZE = 20;
    private final Paint paint = new Paint();

    {
        paint.setTextSize(SIZE);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private int lineHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // One line's height, top to bottom; every expected height is a multiple of it.
        return metrics.bottom - metrics.top;
    }

    private int width(String text) {
        // Rounded up to match the whole pixels stored in the packed width.
        return (int) Math.ceil(paint.measureText(text));
    }

    private int measure(String text, int width, int height) {
        return FontUtility.MeasureText(text, "sans-serif", SIZE, width, height);
    }

    @Test
    public void unlimitedWidthTakesTheWidestLine() {
        int packed = measure("ab\nwider line", 0, 0);
        assertEquals(width("wider line"), packed >>> 16);
        // Two newline-separated lines give twice the line height.
        assertEquals(2 * lineHeight(), packed & 0xFFFF);
    }

    @Test
    public void blankLinesAndEmptyTextCountAsLines() {
        // Two leading newlines give three lines, and empty text still counts as one line.
        assertEquals(3 * lineHeight(), measure("\n\nA", 0, 0) & 0xFFFF);
        assertEquals(lineHeight(), measure("", 0, 0) & 0xFFFF);
    }

    @Test
    public void heightLimitStopsCountingWithoutAWidth() {
        // A limit of two line heights stops the count at two of the four lines.
        assertEquals(2 * lineHeight(), measure("a\nb\nc\nd", 0, 2 * lineHeight()) & 0xFFFF);
    }

    @Test
    public void limitedWidthWrapsAtSpaces() {
        // One pixel more than "word word", so three words wrap into two lines: "word word" then
        // "word".
        int limit = width("word word") + 1;
        int packed = measure("word word word", limit, 0);
        assertEquals(2 * lineHeight(), packed & 0xFFFF);
        // A line that wraps does not raise the width; one that fits does.
        assertEquals(0, packed >>> 16);
        // In "word\nword word word", the first line fits on its own and sets the width; the
        // wrapped lines after it do not raise it.
        assertEquals(width("word"), measure("word\nword word word", limit, 0) >>> 16);
    }

    @Test
    public void aWidthNarrowerThanOneCharacterGivesEachCharacterItsOwnLine() throws Exception {
        // Measured on a daemon thread, so a measurement that never ends fails here instead of hanging.
        FutureTask<Integer> packed = new FutureTask<>(() -> measure("ab", 1, 0));
        Thread thread = new Thread(packed);
        thread.setDaemon(true);
        thread.start();
        // With a width of 1 px, "ab" must end as two lines, one character each, within 30 seconds.
        assertEquals(2 * lineHeight(), packed.get(30, TimeUnit.SECONDS) & 0xFFFF);
    }
}
