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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.EffectServer;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectOnlineRes;
import com.velsania.blendeffect.effect.view.BaseCutView;
import com.velsania.blendeffect.effect.view.DoubleExposureView;
import com.velsania.blendeffect.effect.view.DripCutView;
import com.velsania.blendeffect.effect.view.EffectView;
import com.velsania.blendeffect.effect.view.PhotoEffectView;
import com.velsania.blendeffect.effect.view.VideoEfTAView;
import com.velsania.blendeffect.effect.view.VideoEfView;
import com.velsania.blendeffect.gallery.view.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the strip's item at pos, scrolled into view first. */
    static void clickEffect(CutSpiralActivity a, int pos) {
        a.effectRecyclerView.scrollToPosition(pos);
        idle();
        a.effectRecyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imgView).performClick();
    }

    static EffectView effectView(CutSpiralActivity a) {
        return container(a).getChildCount() == 0 ? null : (EffectView) container(a).getChildAt(0);
    }

    /** The editor once its auto cutout has applied the effect named selName. */
    static CutSpiralActivity edited(String selName) throws Exception {
        CutSpiralActivity a = open(selName, photo("square"));
        waitFor(() -> effectView(a) != null);
        return a;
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

    @Test
    public void onlineEffectDownloadsFirstAndItsTabScrollsTheStrip() throws Exception {
        EffectServer.start();
        EffectManager em = EffectManager.getInstance();
        em.getOnlineRes();
        waitFor(() -> !em.inPorcess);
        CutSpiralActivity a = edited("Drip");
        RecyclerView tabs = a.findViewById(R.id.effectTopbarRecyclerView);
        assertEquals(2, tabs.getAdapter().getItemCount());
        LinearLayoutManager strip = (LinearLayoutManager) a.effectRecyclerView.getLayoutManager();
        assertTrue(strip.findLastVisibleItemPosition() < 6);
        tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_main).performClick();
        idle();
        assertTrue(strip.findLastVisibleItemPosition() >= 6);

        // Back hides the download overlay, and the finished download is then not applied.
        View overlay = a.findViewById(R.id.download_progressBar);
        EffectOnlineRes dismissed = (EffectOnlineRes) em.getEffectGroupResForSimple().get(7);
        clickEffect(a, 7);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, a.backDialog.getVisibility());
        waitFor(() -> dismissed.getDownloadMessage().equals("DownloadFinish"));
        Thread.sleep(100);
        idle();
        assertEquals("Drip", effectView(a).effectRes.getName());

        clickEffect(a, 6);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> "OnlineDrip".equals(effectView(a).effectRes.getName()));
        assertTrue(effectView(a) instanceof DripCutView);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void stripSwitchesEffectsAndGalleryTakesAPickedBackground() throws Exception {
        CutSpiralActivity a = edited("None");
        assertEquals(BaseCutView.class, effectView(a).getClass().getSuperclass());
        clickEffect(a, 3);
        assertTrue(effectView(a) instanceof DoubleExposureView);
        clickEffect(a, 4);
        assertTrue(effectView(a) instanceof VideoEfView);
        clickEffect(a, 5);
        assertTrue(effectView(a) instanceof VideoEfTAView);
        assertEquals("DripVideoTA", effectView(a).effectRes.getName());

        clickEffect(a, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(56, pick.requestCode);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        gallery.onImagePicked(photo("background"));
        shadowOf(a).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        waitFor(() -> effectView(a) instanceof PhotoEffectView);
        assertEquals("Gallery", effectView(a).effectRes.getName());
    }
}
