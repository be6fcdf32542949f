package com.velsania.blendeffect.effect.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.effect.cut.CutSpiralActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kada.cutcut.cutpaste.cutout.photo.R;

/**
 * The manual mask screen as the editor opens it: the editor decodes a photo, cuts it out, and its
 * cut button (or a failed auto cut) starts this screen for request 292 with the bitmaps in the
 * static fields. At the default 320 px wide screen a 200x160 photo is shown at zoom 1.6.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualAdjustMaskActivityTest {

    private ActivityController<CutSpiralActivity> editor;
    private ShadowActivity.IntentForResult request;
    private ActivityController<ManualAdjustMaskActivity> screenController;
    private ManualAdjustMaskActivity screen;
    private SplashView splash;

    /** The app's static fields outlive a test in Robolectric's reused sandbox: start as a fresh process. */
    @Before
    public void freshProcess() {
        ManualAdjustMaskActivity.sourceBitmap = null;
        ManualAdjustMaskActivity.maskBitmap = null;
        ManualAdjustMaskActivity.aiFailed = false;
    }

    /** The editor's intent for a 200x160 blue photo, with a yellow subject at (60,40)-(140,120) or none. */
    private static Intent editorIntent(boolean subject) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        if (subject) {
            Paint p = new Paint();
            p.setColor(Color.YELLOW);
            c.drawRect(60, 40, 140, 120, p);
        }
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent(ctx, CutSpiralActivity.class).putExtra("type", "uri")
                .putExtra("SelName", "None").setData(Uri.fromFile(f));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the editor on the photo; with a subject, clicks its cut button once the auto cut is done. */
    private void openFromEditor(boolean subject) throws Exception {
        editor = Robolectric.buildActivity(CutSpiralActivity.class, editorIntent(subject)).setup();
        CutSpiralActivity csa = editor.get();
        if (subject) {
            waitFor(() -> csa.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            csa.findViewById(R.id.cutBtn).performClick();
            request = shadowOf(csa).getNextStartedActivityForResult();
        } else {
            waitFor(() -> (request = shadowOf(csa).getNextStartedActivityForResult()) != null);
        }
        assertEquals(292, request.requestCode);
        screenController = Robolectric.buildActivity(ManualAdjustMaskActivity.class, request.intent).setup();
        screen = screenController.get();
        splash = screen.findViewById(R.id.splashView);
        frame();
    }

    /** Draws the screen once, as the display does after each invalidate. */
    private void frame() {
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A touch at bitmap point (bx, by), mapped to the screen through the view's image matrix. */
    private static void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** One event of a finger at each x,y pair; pointer 1 goes down or up with ACTION_POINTER_*. */
    private void fingers(int action, float... xy) {
        MotionEvent e = CutSpiralActivityTest.touch(action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
        splash.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drawn over the screen, a frame after each move; photo = the points are photo pixels. */
    private void stroke(boolean photo, float x0, float y0, float x1, float y1) {
        float[] pt = {x0, y0, x1, y1};
        if (photo) {
            splash.imageMatrix.mapPoints(pt);
        }
        touch(splash, MotionEvent.ACTION_DOWN, pt[0], pt[1]);
        for (int i = 1; i <= 10; i++) {
            touch(splash, MotionEvent.ACTION_MOVE, pt[0] + (pt[2] - pt[0]) * i / 10, pt[1] + (pt[3] - pt[1]) * i / 10);
            frame();
        }
        touch(splash, MotionEvent.ACTION_UP, pt[2], pt[3]);
        frame();
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        stroke(true, x0, y0, x1, y1);
    }

    private void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        frame();
    }

    private int alpha(int x, int y) {
        return Color.alpha(splash.getResultBitmap().getPixel(x, y));
    }

    private boolean enabled(int id) {
        return screen.findViewById(id).isEnabled();
    }

    @Test
    public void editsTheEditorsMaskAndHandsItBackOnOk() throws Exception {
        openFromEditor(true);
        assertEquals(255, alpha(100, 112));
        stroke(20, 15, 180, 15);
        assertEquals(255, alpha(100, 15));
        click(R.id.splash_sub_Linear);
        stroke(20, 80, 180, 80);
        assertEquals(0, alpha(100, 80));
        click(R.id.splash_undu_container);
        assertEquals(255, alpha(100, 80));
        click(R.id.splash_redu_container);
        assertEquals(0, alpha(100, 80));

        click(R.id.top_ok_container);
        assertTrue(screen.isFinishing());
        assertEquals(293, shadowOf(screen).getResultCode());
        screenController.pause().stop().destroy();
        // Frames run only as the clock is advanced, so the 2 s blink can be seen midway.
        ShadowChoreographer.setPaused(true);
        shadowOf(editor.get()).receiveResult(request.intent, 293, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ImageView output = editor.get().findViewById(R.id.outputImgView);
        // The editor blinks the new cut-out (source tinted where the mask is) over the photo, on screen.
        assertTrue(output.isShown());
        assertTrue(output.getAlpha() > 0);
        Bitmap shown = ((BitmapDrawable) output.getDrawable()).getBitmap();
        assertNotEquals(Color.BLUE, shown.getPixel(100, 15));
        assertNotEquals(Color.YELLOW, shown.getPixel(100, 112));
        assertEquals(Color.YELLOW, shown.getPixel(100, 80));
        assertEquals(Color.BLUE, shown.getPixel(100, 150));
    }

    @Test
    public void failedAutoCutAsksForADrawingAndTheBackDialogLeaves() throws Exception {
        openFromEditor(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tipDialog).getVisibility());
        click(R.id.tipDialogOkBtn);
        assertEquals(View.GONE, screen.findViewById(R.id.tipDialog).getVisibility());
        click(R.id.btn_help);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialog_cutout_sample).getVisibility());
        click(R.id.btn_cutoutsample_ok);
        assertEquals(View.GONE, screen.findViewById(R.id.dialog_cutout_sample).getVisibility());

        click(R.id.top_ok_container);
        assertEquals("Please draw\u00A0the area you want", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.backDialog).getVisibility());
        click(R.id.backDialogCancelBtn);
        assertEquals(View.GONE, screen.findViewById(R.id.backDialog).getVisibility());
        click(R.id.top_back_container);
        click(R.id.backDialogOkBtn);
        assertTrue(screen.isFinishing());
        assertEquals(294, shadowOf(screen).getResultCode());
        shadowOf(editor.get()).receiveResult(request.intent, 294, null);
        assertTrue(editor.get().isFinishing());
    }

    @Test
    public void brushSizeAndEdgeMoveCompareResetAndPlainBack() throws Exception {
        openFromEditor(true);
        SeekBar size = screen.findViewById(R.id.splash_brush_width_seekBar);
        assertEquals(255, alpha(100, 112));
        // Slider 0 gives a 20 px brush on screen: 12.5 px on the photo at zoom 1.6.
        size.setProgress(0);
        assertEquals(20, screen.findViewById(R.id.pointerView).getLayoutParams().width);
        stroke(10, 15, 190, 15);
        assertEquals(255, alpha(100, 20));
        assertEquals(0, alpha(100, 24));
        // The blurred edge fades where the hard one is still solid.
        click(R.id.splash_sold_paint_container);
        stroke(10, 140, 190, 140);
        int soft = alpha(100, 145);
        assertTrue(soft > 0 && soft < 240);
        click(R.id.splash_dot_paint_container);
        size.setProgress(size.getMax());
        stroke(10, 140, 190, 140);
        assertEquals(255, alpha(100, 145));

        // Move drags the photo and paints nothing; Fit puts it back.
        click(R.id.splash_move_linear);
        assertFalse(enabled(R.id.splash_pos_reset_container));
        float[] before = splash.mappedBounds.clone();
        stroke(false, 40, 60, 60, 90);
        assertEquals(before[0] + 20, splash.mappedBounds[0], 0.01f);
        assertEquals(before[1] + 30, splash.mappedBounds[1], 0.01f);
        assertEquals(0, alpha(25, 30));
        assertEquals(0, alpha(35, 47));
        assertTrue(enabled(R.id.splash_pos_reset_container));
        click(R.id.splash_pos_reset_container);
        assertEquals(before[0], splash.mappedBounds[0], 0.01f);
        assertFalse(enabled(R.id.splash_pos_reset_container));

        // Compare, while held: black around the photo and the checkerboard where the mask is empty.
        Bitmap view = Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888);
        touch(screen.findViewById(R.id.btn_compare), MotionEvent.ACTION_DOWN, 0, 0);
        splash.draw(new Canvas(view));
        assertEquals(Color.BLACK, view.getPixel(160, 2));
        int cell = view.getPixel(3, 100);
        assertTrue(cell == 0xffdbdad7 || cell == 0xfff7f8f4);
        touch(screen.findViewById(R.id.btn_compare), MotionEvent.ACTION_UP, 0, 0);
        view.eraseColor(0);
        splash.draw(new Canvas(view));
        assertEquals(0, view.getPixel(160, 2));
        assertEquals(Color.BLUE, view.getPixel(3, 100));

        // Reset drops every stroke: back to the editor's mask, nothing to undo or redo.
        click(R.id.splash_reset_container);
        assertEquals(0, alpha(100, 20));
        assertEquals(255, alpha(100, 112));
        assertFalse(enabled(R.id.splash_undu_container));
        assertFalse(enabled(R.id.splash_reset_container));

        // A plain back (no failed auto cut) returns 293 and leaves the bitmaps to the editor.
        click(R.id.top_back_container);
        assertEquals(293, shadowOf(screen).getResultCode());
        screenController.pause().stop().destroy();
        assertFalse(ManualAdjustMaskActivity.sourceBitmap.isRecycled());
        assertFalse(ManualAdjustMaskActivity.maskBitmap.isRecycled());
    }

    @Test
    public void undoReplaysStrokesInTheirOwnModeAndANewStrokeDropsRedo() throws Exception {
        openFromEditor(true);
        ((SeekBar) screen.findViewById(R.id.splash_brush_width_seekBar)).setProgress(0);
        stroke(10, 15, 190, 15);
        click(R.id.splash_sub_Linear);
        stroke(100, 5, 100, 155);
        click(R.id.splash_add_linear);
        stroke(10, 140, 190, 140);
        assertEquals(255, alpha(50, 140));
        click(R.id.splash_undu_container);
        assertEquals(0, alpha(50, 140));
        assertEquals(0, alpha(100, 80));
        assertEquals(0, alpha(100, 15));
        assertEquals(255, alpha(50, 15));
        // A tap draws no stroke, so it keeps the redo history.
        touch(splash, MotionEvent.ACTION_DOWN, 50, 50);
        touch(splash, MotionEvent.ACTION_UP, 50, 50);
        assertTrue(enabled(R.id.splash_redu_container));
        click(R.id.splash_redu_container);
        assertEquals(255, alpha(50, 140));
        assertFalse(enabled(R.id.splash_redu_container));

        click(R.id.splash_undu_container);
        stroke(10, 150, 190, 150);
        assertFalse(enabled(R.id.splash_redu_container));
        click(R.id.splash_redu_container);
        assertEquals(0, alpha(50, 140));
        assertEquals(255, alpha(50, 150));
        for (int i = 0; i < 3; i++) {
            click(R.id.splash_undu_container);
        }
        assertFalse(enabled(R.id.splash_undu_container));
        assertEquals(0, alpha(50, 15));
        assertEquals(0, alpha(50, 150));
        assertEquals(255, alpha(100, 80));
    }

    @Test
    public void aPinchKeepsItsZoomWhenASecondFingerComesBack() throws Exception {
        openFromEditor(true);
        float shown = splash.mappedBounds[2] - splash.mappedBounds[0];
        touch(splash, MotionEvent.ACTION_DOWN, 100, 100);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
        fingers(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        fingers(MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
        float zoomed = splash.mappedBounds[2] - splash.mappedBounds[0];
        assertTrue(zoomed > shown * 1.2f);
        fingers(MotionEvent.ACTION_POINTER_UP, 100, 100, 250, 100);
        touch(splash, MotionEvent.ACTION_MOVE, 100, 100);
        fingers(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 250, 100);
        fingers(MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
        assertEquals(zoomed, splash.mappedBounds[2] - splash.mappedBounds[0], 0.01f);
    }
}
