package com.velsania.blendeffect.effect.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.velsania.blendeffect.effect.view.DripCutView;
import com.velsania.blendeffect.gallery.view.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kada.cutcut.cutpaste.cutout.photo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutSpiralActivityTest {

    /** A light 100x80 photo with a dark square at (30,20)-(70,60). */
    static Uri photo(String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFFF0F0F0);
        canvas.clipRect(30, 20, 70, 60);
        canvas.drawColor(0xFF202020);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The editor as the photo picker starts it, with the intent the effect gallery hands it. */
    static CutSpiralActivity open(String selName, Uri photo) {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent edit = new Intent(ctx, CutSpiralActivity.class).putExtra("type", "uri").putExtra("SelName", selName);
        Intent pick = new Intent(ctx, GalleryActivity.class).putExtra("max_select_pic_number_key", 1)
                .putExtra("show_people_tip_key", true).putExtra("next_activity_intent", edit);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        gallery.onImagePicked(photo);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(CutSpiralActivity.class, next).setup().get();
    }

    static ViewGroup container(CutSpiralActivity a) {
        return a.findViewById(R.id.ly_spiral_container);
    }

    @Test
    public void autoCutoutMasksTheSubjectAndAppliesTheChosenEffect() throws Exception {
        CutSpiralActivity a = open("Drip", photo("square"));
        waitFor(() -> container(a).getChildCount() > 0);
        assertTrue(container(a).getChildAt(0) instanceof DripCutView);
        Bitmap mask = a.maskBitmap;
        assertEquals(100, mask.getWidth());
        assertEquals(255, Color.alpha(mask.getPixel(50, 40)));
        assertEquals(0, Color.alpha(mask.getPixel(5, 5)));
    }
}
