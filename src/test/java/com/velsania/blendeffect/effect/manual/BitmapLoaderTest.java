/*
 * Tests BitmapLoader under Robolectric native graphics, on photos that photo() writes into the
 * app's cache directory. decodeUri is checked for bringing the longest side down to the requested
 * size, for reading a bare path as well as a file URI, for leaving smaller photos at their size,
 * for returning null on a missing file, and for applying an EXIF rotation. loadBitmap is checked
 * by starting two loads at once and pumping the main looper until each callback has run.
 */
package com.velsania.blendeffect.effect.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** decodeUri, which the editor and the manual mask screen load photos through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapLoaderTest {

    /**
     * The Robolectric application context, whose cache directory holds every test photo under its
     * own file name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A w x h photo, red on its left half and green on its right half. */
    private File photo(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.GREEN);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // The red rectangle covers x from 0 to w/2. For the 80x40 JPEG that is columns 0 to 40,
        // and the rest stays green.
        c.drawRect(0, 0, w / 2f, h, p);
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 100 keeps the JPEG colours near pure, so the pixel thresholds in the EXIF
            // test hold.
            b.compress(format, 100, out);
        }
        return f;
    }

    private Bitmap decode(File f, int size) {
        return BitmapLoader.decodeUri(context, Uri.fromFile(f), size);
    }

    @Test
    public void theLongestSideIsBroughtToTheRequestedSize() throws Exception {
        // 400x300 for 100: decoded with sample size 4 (the larger rounded ratio).
        File a = photo("a.png", 400, 300, Bitmap.CompressFormat.PNG);
        Bitmap sampled = decode(a, 100);
        // 400 / 4 = 100 and 300 / 4 = 75, so the sampled decode already has the requested size.
        assertEquals(100, sampled.getWidth());
        assertEquals(75, sampled.getHeight());
        // A bare path, as the gallery hands over, is read as a file too.
        assertEquals(100, BitmapLoader.decodeUri(context, Uri.parse(a.getPath()), 100).getWidth());
        // 1200x800 for 1024: decoded whole, then scaled keeping the aspect ratio.
        Bitmap wide = decode(photo("b.png", 1200, 800, Bitmap.CompressFormat.PNG), 1024);
        assertEquals(1024, wide.getWidth());
        // 800 * 1024 / 1200 = 682.67, and the expected 682 shows the shorter side is truncated,
        // not rounded.
        assertEquals(682, wide.getHeight());
        Bitmap tall = decode(photo("c.png", 800, 1200, Bitmap.CompressFormat.PNG), 1024);
        assertEquals(682, tall.getWidth());
        assertEquals(1024, tall.getHeight());
        // 60x40 is below 1024 on both sides, so it is neither sampled nor enlarged.
        Bitmap small = decode(photo("d.png", 60, 40, Bitmap.CompressFormat.PNG), 1024);
        assertEquals(60, small.getWidth());
        assertEquals(40, small.getHeight());
        // A missing file gives null rather than an exception.
        assertNull(decode(new File(context.getCacheDir(), "missing.png"), 1024));
    }

    @Test
    public void aCameraPhotoIsTurnedUprightByItsExifOrientation() throws Exception {
        // Landscape 80x40, so a quarter turn must swap the sides to 40x80.
        File f = photo("camera.jpg", 80, 40, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(f.getPath());
        // The orientation tag is written into the file by saveAttributes before decodeUri reads
        // it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap b = decode(f, 1024);
        assertEquals(40, b.getWidth());
        assertEquals(80, b.getHeight());
        // Turned clockwise: the left (red) half is now on top.
        assertTrue(Color.red(b.getPixel(20, 10)) > 200 && Color.green(b.getPixel(20, 10)) < 60);
        // Point (20,70) is in the lower half, where the green right half of the photo ends up
        // after the turn.
        assertTrue(Color.green(b.getPixel(20, 70)) > 200 && Color.red(b.getPixel(20, 70)) < 60);
    }

    @Test
    public void twoLoadsStartedTogetherEachGetTheirOwnPhotoOnce() throws Exception {
        List<Integer> first = new ArrayList<>();
        List<Integer> second = new ArrayList<>();
        // Each callback records the width, or 0 for null, so a failed load still counts as one
        // result.
        BitmapLoader.loadBitmap(context, Uri.fromFile(photo("e.png", 40, 20, Bitmap.CompressFormat.PNG)), 1024,
                b -> first.add(b == null ? 0 : b.getWidth()));
        BitmapLoader.loadBitmap(context, Uri.fromFile(photo("f.png", 60, 30, Bitmap.CompressFormat.PNG)), 1024,
                b -> second.add(b == null ? 0 : b.getWidth()));
        // Waits at most 10 s, until two results have arrived in total, idling the main looper so
        // the callbacks can run.
        long end = System.currentTimeMillis() + 10000;
        while (first.size() + second.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One entry each, 40 for e.png and 60 for f.png, shows that neither callback ran twice or
        // received the other photo.
        assertEquals(List.of(40), first);
        assertEquals(List.of(60), second);
    }
}
