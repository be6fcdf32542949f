/*
 * Tests MaskHelper.getContentBounds on 100x100 masks that each hold one white rectangle at a
 * chosen alpha. The expected rects show the found region padded by five pixels and clamped to the
 * image: to 0 at the top-left and to 99 at the bottom-right. Only alpha above 30 counts as
 * content. A mask with none, a recycled bitmap and null each give an empty Rect.
 */
package com.velsania.blendeffect.effect.manual;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The mask bounds the OK button and the editor's effect placement rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskHelperTest {

    private static Bitmap mask(int alpha, int left, int top, int right, int bottom) {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // The alpha goes into the top byte over white RGB. For example, 255 gives 0xffffffff and
        // 30 gives 0x1effffff.
        p.setColor(alpha << 24 | 0xffffff);
        new Canvas(b).drawRect(left, top, right, bottom, p);
        return b;
    }

    @Test
    public void boundsArePaddedByFiveAndClampedToTheImage() {
        // The painted pixels span x 40 to 49 and y 60 to 69, and the left and top come out as 40 -
        // 5 = 35 and 60 - 5 = 55.
        assertEquals(new Rect(35, 55, 53, 73), MaskHelper.getContentBounds(mask(255, 40, 60, 50, 70)));
        // All four scans sample the same rows and columns, so a single pixel is found by each.
        assertEquals(new Rect(35, 55, 45, 65), MaskHelper.getContentBounds(mask(255, 40, 60, 41, 61)));
        // Padding 0 - 5 would be negative, so the left and top clamp to 0.
        assertEquals(new Rect(0, 0, 13, 13), MaskHelper.getContentBounds(mask(255, 0, 0, 10, 10)));
        // Padding past the edge clamps the right and bottom to 99, one less than the width.
        assertEquals(new Rect(85, 85, 99, 99), MaskHelper.getContentBounds(mask(255, 90, 90, 100, 100)));
    }

    @Test
    public void onlyAlphaAbove30CountsAndNoContentGivesAnEmptyRect() {
        assertEquals(new Rect(35, 55, 53, 73), MaskHelper.getContentBounds(mask(31, 40, 60, 50, 70)));
        // Alpha of exactly 30 is not counted, so the whole mask reads as empty.
        assertEquals(new Rect(), MaskHelper.getContentBounds(mask(30, 40, 60, 50, 70)));
        Bitmap recycled = mask(255, 40, 60, 50, 70);
        recycled.recycle();
        // A recycled bitmap yields an empty Rect instead of an error.
        assertEquals(new Rect(), MaskHelper.getContentBounds(recycled));
        assertEquals(new Rect(), MaskHelper.getContentBounds(null));
    }
}
