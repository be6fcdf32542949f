package com.velsania.blendeffect.effect.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.velsania.blendeffect.effect.spiral.EffectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectViewsTest {

    static final int SUBJECT = 0xFF202020;

    /** A dark 100x80 photo whose mask keeps the square (30,20)-(70,60), set up in a 200x200 view. */
    static Bitmap export(EffectView view, String effect) {
        Bitmap src = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        src.eraseColor(SUBJECT);
        Bitmap mask = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        canvas.clipRect(30, 20, 70, 60);
        canvas.drawColor(Color.WHITE);
        view.setupRes(EffectManager.getInstance().getGroupItemByName(effect), src, mask, null);
        return view.renderToBitmap((ok, video, out, progress) -> { });
    }

    @Test
    public void exportsLayerTheCutoutOverTheBackgroundAndUnderTheForeground() {
        Context ctx = RuntimeEnvironment.getApplication();

        // None: the cut-out alone, centred, on transparency.
        Bitmap none = export(new BaseCutView(ctx, 200, 200), "None");
        assertEquals(SUBJECT, none.getPixel(100, 100));
        assertEquals(0, none.getPixel(20, 100));

        // Drip: the effect background, the cut-out, then the drip foreground at the top.
        Bitmap drip = export(new DripCutView(ctx, 200, 200), "Drip");
        assertEquals(SUBJECT, drip.getPixel(100, 100));
        assertEquals(Color.rgb(250, 200, 60), drip.getPixel(10, 100));
        assertEquals(Color.rgb(160, 0, 0), drip.getPixel(100, 3));

        // Double exposure: the background shows through the dark subject, white around it.
        Bitmap de = export(new DoubleExposureView(ctx, 200, 200), "Double");
        int through = de.getPixel(100, 100);
        assertTrue(Color.blue(through) > Color.red(through) + 40);
        assertEquals(Color.WHITE, de.getPixel(40, 40));

        // Gallery: nothing until a background is set, then the cut-out over it.
        PhotoEffectView photo = new PhotoEffectView(ctx, 200, 200);
        assertEquals(0, export(photo, "Gallery").getPixel(100, 100));
        Bitmap back = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.BLUE);
        photo.setupBackBmp(back);
        Bitmap withBack = photo.renderToBitmap((ok, video, out, progress) -> { });
        assertEquals(SUBJECT, withBack.getPixel(100, 90));
        assertEquals(Color.BLUE, withBack.getPixel(10, 10));
    }
}
