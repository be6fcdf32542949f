/*
 * Calls CutSpiralActivity's private buildMask by reflection, on an activity that is built but not
 * created. It passes a blank photo of the given size, a grey mask and the photo-to-mask scale. The
 * tests check the alpha of each scaled block, the pass-through at scale 1 and the null result when
 * sizes do not match.
 */
package com.velsania.blendeffect.effect.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/**
 * The editor's buildMask: the subject finder's low-resolution grey mask is blown up to the photo's
 * size and its grey turned into alpha, with a soft edge between 90 and 150.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskRampTest {

    private static Bitmap buildMask(int photoW, int photoH, int scale, int... greys) throws Exception {
        // One pixel per grey in a single row, with red, green and blue equal.
        Bitmap mask = Bitmap.createBitmap(greys.length, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < greys.length; i++) {
            mask.setPixel(i, 0, Color.rgb(greys[i], greys[i], greys[i]));
        }
        // Only the photo's size matters; its pixels stay blank.
        return buildMask(Bitmap.createBitmap(photoW, photoH, Bitmap.Config.ARGB_8888), mask, scale);
    }

    private static Bitmap buildMask(Bitmap photo, Bitmap mask, int scale) throws Exception {
        Method m = CutSpiralActivity.class.getDeclaredMethod("buildMask", Bitmap.class, Bitmap.class, int.class);
        m.setAccessible(true);
        // Exceptions thrown inside buildMask arrive wrapped in InvocationTargetException.
        return (Bitmap) m.invoke(Robolectric.buildActivity(CutSpiralActivity.class).get(), photo, mask, scale);
    }

    @Test
    public void greyBecomesWhiteWithARampedAlpha() throws Exception {
        // Scale 2 blows the 6x1 mask up to the 12x2 photo, each grey becoming a 2x2 block. The
        // expected alphas fit (grey − 90) × 256 / 60, truncated and held between 0 and 255: 105
        // gives 64, 120 gives 128, and 150 or more gives 255.
        Bitmap b = buildMask(12, 2, 2, 89, 90, 105, 120, 150, 151);
        int[] expected = {0, 0, 64, 128, 255, 255};
        for (int i = 0; i < expected.length; i++) {
            for (int dx = 0; dx < 2; dx++) {
                for (int dy = 0; dy < 2; dy++) {
                    int px = b.getPixel(2 * i + dx, dy);
                    assertEquals("grey block " + i, expected[i], Color.alpha(px));
                    // Only pixels with some alpha are checked for being white.
                    assertTrue(expected[i] == 0 || (px & 0xffffff) == 0xffffff);
                }
            }
        }
        // Scale 3 makes each grey a 3x3 block. (2,2) is the first block's last pixel, and grey 100
        // gives 10 × 256 / 60, truncated to 42.
        Bitmap third = buildMask(6, 3, 3, 100, 200);
        assertEquals(42, Color.alpha(third.getPixel(2, 2)));
        assertEquals(255, Color.alpha(third.getPixel(3, 0)));
        assertEquals(255, Color.alpha(third.getPixel(5, 2)));
    }

    @Test
    public void fullSizeMasksKeepTheirGreyAsAlphaAndMismatchesGiveNull() throws Exception {
        Bitmap mask = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.rgb(120, 120, 120));
        mask.setPixel(1, 0, Color.rgb(20, 20, 20));
        Bitmap same = buildMask(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888), mask, 1);
        // At scale 1 with matching sizes, the mask itself comes back with its grey kept as alpha;
        // 20 stays 20 instead of ramping to 0.
        assertSame(mask, same);
        assertEquals(120, Color.alpha(same.getPixel(0, 0)));
        assertEquals(20, Color.alpha(same.getPixel(1, 0)));

        Bitmap wrong = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // A 3x3 mask at scale 2 needs a 6x6 photo, not 10x10, so the result is null and the given
        // mask is recycled.
        assertNull(buildMask(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), wrong, 2));
        assertTrue(wrong.isRecycled());
        // Two greys at scale 4 give 8x4, not the photo's 8x2, so this is null as well.
        assertNull(buildMask(8, 2, 4, 200, 200));
    }
}
