/*
 * Checks that MyKSImage.process turns a 40x30 photo, a dark square on a light grey ground, into a
 * mask of the same size. The mask is opaque white over the square and fully transparent (0)
 * outside it.
 */
package com.lanlarix.faced;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyKSImageTest {

    @Test
    public void processMasksADarkSquareOnALightBackground() {
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(0xFFEEEEEE);
        // clipRect includes left and top but excludes right and bottom, so the dark square covers
        // x 10..29 and y 5..24. That makes (10,5) its corner and (9,15) the first pixel outside
        // it.
        canvas.clipRect(10, 5, 30, 25);
        canvas.drawColor(0xFF222222);

        Bitmap mask = new MyKSImage().process(photo);

        assertEquals(40, mask.getWidth());
        assertEquals(30, mask.getHeight());
        assertEquals(0xFFFFFFFF, mask.getPixel(20, 15));
        assertEquals(0xFFFFFFFF, mask.getPixel(10, 5));
        assertEquals(0, mask.getPixel(9, 15));
        assertEquals(0, mask.getPixel(0, 0));
    }
}
