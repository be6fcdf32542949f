package com.velsania.blendeffect.effect.manual;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    /** Left half red, right half blue. */
    static Bitmap halves(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(b);
        canvas.clipRect(0, 0, w / 2, h);
        canvas.drawColor(Color.RED);
        return b;
    }

    @Test
    public void rotateAndScaleTurnsClockwiseThenFitsTheLongestSide() {
        Bitmap turned = BitmapLoader.rotateAndScale(halves(200, 100), 90, 150);
        assertEquals(75, turned.getWidth());
        assertEquals(150, turned.getHeight());
        assertEquals(Color.RED, turned.getPixel(37, 20));
        assertEquals(Color.BLUE, turned.getPixel(37, 130));

        Bitmap small = BitmapLoader.rotateAndScale(halves(60, 40), -1, 150);
        assertEquals(60, small.getWidth());
        assertEquals(Color.RED, small.getPixel(5, 20));
    }

    @Test
    public void decodeUriFitsFileAndBarePathPhotosToTheRequestedSize() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = new File(ctx.getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (Uri uri : new Uri[]{Uri.fromFile(file), Uri.parse(file.getPath())}) {
            Bitmap b = BitmapLoader.decodeUri(ctx, uri, 200);
            assertEquals(200, b.getWidth());
            assertEquals(150, b.getHeight());
            assertEquals(Color.RED, b.getPixel(20, 75));
        }
    }
}
