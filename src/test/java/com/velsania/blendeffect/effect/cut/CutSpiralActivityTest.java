/*
 * Robolectric tests drive the cut editor the way the app reaches it. `open` builds the photo
 * picker with the editor's intent nested inside it, picks a generated photo, and starts whatever
 * intent the picker launches. `waitFor` then runs the main looper until the auto cutout puts an
 * effect view into the spiral container. Helpers tap strip items, build multi-pointer touches, and
 * render the effect view or the whole window to bitmaps, so tests can check moves, zoom and the
 * Compare press by pixel. The manual cut screen's static hand-over bitmaps are cleared before each
 * test, and the main looper is drained after it.
 */
package com.velsania.blendeffect.effect.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velsania.blendeffect.gallery.view.GalleryActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.EffectServer;
import com.velsania.blendeffect.effect.manual.ManualAdjustMaskActivity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import kada.cutcut.cutpaste.cutout.photo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutSpiralActivityTest {

    /** A light 101x81 photo with a dark square at (30,20)-(70,60), or without it. */
    static Uri photo(String name) throws Exception {
        // The odd sides, 101x81, let the tests see the editor trim the source to 100x80.
        Bitmap bmp = Bitmap.createBitmap(101, 81, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(0xFFF0F0F0);
        // The clip limits the next fill to the square. So "square" gets a dark subject on a light
        // ground, and "blank" stays one flat light colour with nothing to cut out.
        canvas.clipRect(30, 20, 70, 60);
        canvas.drawColor(name.equals("blank") ? 0xFFF0F0F0 : 0xFF202020);
        // Each name maps to one file in the app's cache directory, so asking for the same name
        // again overwrites that file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact colours 0xFFF0F0F0 and 0xFF202020 survive for the
            // Compare test's pixel checks.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The bitmaps handed to the manual cut screen stay in its static fields across tests. */
    @Before
    public void clearHandOver() {
        // Without this, a mask left by an earlier test could satisfy the blank-photo test's check
        // of ManualAdjustMaskActivity.maskBitmap.
        ManualAdjustMaskActivity.sourceBitmap = null;
        ManualAdjustMaskActivity.maskBitmap = null;
    }

    /** Runs what the last click posted, such as ButterKnife's re-enabling of clicks, which is static. */
    @After
    public void idleAfterLastClick() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor as the photo picker starts it, with the intent the effect gallery hands it. */
    static CutSpiralActivity open(String selName, Uri photo) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The editor intent is not started directly. It rides inside the picker's intent as
        // next_activity_intent, and the intent the picker starts after onImagePicked is the one
        // the editor receives.
        Intent edit = new Intent(ctx, CutSpiralActivity.class).putExtra("type", "uri").putExtra("SelName", selName);
        Intent pick = new Intent(ctx, GalleryActivity.class).putExtra("max_select_pic_number_key", 1)
                .putExtra("show_people_tip_key", true).putExtra("next_activity_intent", edit);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        gallery.onImagePicked(photo);
        Intent next = shadowOf(gallery).getNextStartedActivity();
        shadowOf(gallery).getNextStartedActivityForResult();
        // setup runs create, start, resume and visible, so the editor is laid out before the
        // caller looks at it, unlike the hand-built controllers further down.
        return Robolectric.buildActivity(CutSpiralActivity.class, next).setup().get();
    }

    static ViewGroup container(CutSpiralActivity a) {
        return a.findViewById(R.id.ly_spiral_container);
    }

    static void idle() {
        idleFor(100);
    }

    static void idleFor(long ms) {
        // Advances the paused main clock by ms and runs every task due by then; idle uses 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the strip's item at pos, scrolled into view first. */
    static void clickEffect(CutSpiralActivity a, int pos) {
        // findViewHolderForAdapterPosition gives null for an item that is not laid out. So the
        // strip is scrolled and the looper run before the holder is looked up.
        a.effectRecyclerView.scrollToPosition(pos);
        idle();
        a.effectRecyclerView.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.imgView).performClick();
    }

    static EffectView effectView(CutSpiralActivity a) {
        // Returns null until the auto cutout has applied an effect; the effect view is expected as
        // the container's first child.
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
        CutSpiralActivity a = edited("Drip");
        assertTrue(effectView(a) instanceof DripCutView);
        assertEquals("Drip", effectView(a).effectRes.getName());
        // The source is trimmed to even sides, as the half-size mask must fit it.
        assertEquals(100, a.srcBitmap.getWidth());
        assertEquals(80, a.srcBitmap.getHeight());
        Bitmap mask = a.maskBitmap;
        assertEquals(100, mask.getWidth());
        assertEquals(80, mask.getHeight());
        // The dark square spans 30..70 by 20..60, so (50,40) lies inside the subject and (5,5) in
        // the light background.
        assertEquals(255, Color.alpha(mask.getPixel(50, 40)));
        assertEquals(0, Color.alpha(mask.getPixel(5, 5)));
        assertEquals(mask, effectView(a).maskBitmap);
    }

    @Test
    public void onlineEffectDownloadsFirstAndItsTabScrollsTheStrip() throws Exception {
        // The local effect server gives EffectManager an online group to fetch. The manager is a
        // shared singleton, so the fetched list is there when the editor opens.
        EffectServer.start();
        EffectManager em = EffectManager.getInstance();
        em.getOnlineRes();
        waitFor(() -> !em.inPorcess);
        CutSpiralActivity a = edited("Drip");
        RecyclerView tabs = a.findViewById(R.id.effectTopbarRecyclerView);
        assertEquals(2, tabs.getAdapter().getItemCount());
        LinearLayoutManager strip = (LinearLayoutManager) a.effectRecyclerView.getLayoutManager();
        // With the strip at its start, the online items from position 6 on are off screen; tapping
        // the second tab must scroll them into view.
        assertTrue(strip.findLastVisibleItemPosition() < 6);
        tabs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_main).performClick();
        idle();
        assertTrue(strip.findLastVisibleItemPosition() >= 6);

        // Back hides the download overlay, and the finished download is then not applied.
        View overlay = a.findViewById(R.id.download_progressBar);
        // Strip position 7 is taken to be the same item as index 7 of the manager's simple list.
        EffectOnlineRes dismissed = (EffectOnlineRes) em.getEffectGroupResForSimple().get(7);
        clickEffect(a, 7);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Back during a download only hides the overlay; the back dialog stays hidden.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.GONE, a.backDialog.getVisibility());
        waitFor(() -> dismissed.getDownloadMessage().equals("DownloadFinish"));
        // The short real sleep gives the download's completion time to post its callback, and idle
        // then runs it. That way the check that Drip is still applied comes after the callback.
        Thread.sleep(100);
        idle();
        assertEquals("Drip", effectView(a).effectRes.getName());

        // Position 6 is OnlineDrip. With no dismissal, its download ends by applying it as a drip
        // view and hiding the overlay.
        clickEffect(a, 6);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> "OnlineDrip".equals(effectView(a).effectRes.getName()));
        assertTrue(effectView(a) instanceof DripCutView);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void photoWithoutSubjectGoesToTheManualCutWithABlankMask() throws Exception {
        CutSpiralActivity a = open("Drip", photo("blank"));
        // With no subject found, the editor opens the manual cut screen instead of applying an
        // effect.
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ManualAdjustMaskActivity.class.getName(), cut.intent.getComponent().getClassName());
        // 292 is the manual cut's request code, the same one the tip dialog's OK uses further on.
        assertEquals(292, cut.requestCode);
        assertTrue(ManualAdjustMaskActivity.aiFailed);
        Bitmap mask = ManualAdjustMaskActivity.maskBitmap;
        assertEquals(100, mask.getWidth());
        // The handed-over mask is full width but transparent at the square, so the manual cut
        // starts with nothing selected.
        assertEquals(0, Color.alpha(mask.getPixel(50, 40)));
        assertEquals(0, container(a).getChildCount());
    }

    @Test
    public void stripSwitchesEffectsAndGalleryTakesAPickedBackground() throws Exception {
        CutSpiralActivity a = edited("None");
        // "None" applies a view whose direct superclass is BaseCutView, not one of its effect
        // subclasses.
        assertEquals(BaseCutView.class, effectView(a).getClass().getSuperclass());
        clickEffect(a, 3);
        assertTrue(effectView(a) instanceof DoubleExposureView);
        clickEffect(a, 4);
        assertTrue(effectView(a) instanceof VideoEfView);
        clickEffect(a, 5);
        assertTrue(effectView(a) instanceof VideoEfTAView);
        assertEquals("DripVideoTA", effectView(a).effectRes.getName());

        // Position 1 does not switch the effect; it opens the photo picker for result with request
        // code 56.
        clickEffect(a, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(56, pick.requestCode);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        gallery.onImagePicked(photo("background"));
        // The picker's result code and intent go back to the editor as the result of that request;
        // the photo effect appears only later, hence the wait.
        shadowOf(a).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        waitFor(() -> effectView(a) instanceof PhotoEffectView);
        assertEquals("Gallery", effectView(a).effectRes.getName());
    }

    /** An event with one pointer per x,y pair, at the current (paused) clock. */
    public static MotionEvent touch(int action, float... xy) {
        // n is the number of pointers, so a trailing odd value is ignored; pointer ids run 0..n-1,
        // matching their indices.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are equal because the main clock stands still between looper
        // runs.
        long t = SystemClock.uptimeMillis();
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The bounds of the opaque pixels the view exports. */
    static Rect opaque(EffectView v) {
        // The export's completion callback is ignored; only the returned bitmap is read.
        Bitmap b = v.renderToBitmap((ok, video, out, progress) -> { });
        // The rect starts inverted: left and top at the bitmap's size, right and bottom at -1. If
        // no pixel is opaque, it stays that way.
        Rect r = new Rect(b.getWidth(), b.getHeight(), -1, -1);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only alpha above 128 counts, so faint pixels of a soft mask edge are left out.
                if (Color.alpha(b.getPixel(x, y)) > 128) {
                    // union(x, y) only stretches the rect to the point, so right and bottom end as
                    // the last opaque column and row, one less than exclusive bounds.
                    r.union(x, y);
                }
            }
        }
        return r;
    }

    /** The activity's window as drawn on the screen. */
    static Bitmap window(CutSpiralActivity a) {
        View root = a.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** The window's pixel where the editor shows the photo's pixel x,y. */
    static int photoPixel(CutSpiralActivity a, Bitmap window, int x, int y) {
        // Adding 0.5 maps the centre of the photo pixel, so the truncation below lands inside the
        // matching screen pixel even when scaled.
        float[] p = {x + 0.5f, y + 0.5f};
        // The image matrix maps bitmap coordinates into the view's content area, which starts
        // after its padding; the window location then turns that into window coordinates.
        a.srcImgView.getImageMatrix().mapPoints(p);
        int[] at = new int[2];
        a.srcImgView.getLocationInWindow(at);
        return window.getPixel(at[0] + a.srcImgView.getPaddingLeft() + (int) p[0], at[1] + a.srcImgView.getPaddingTop() + (int) p[1]);
    }

    /** Touches the Compare button as the screen delivers it, through the window at the button's place. */
    static void pressCompare(CutSpiralActivity a, int action) {
        View cmp = a.findViewById(R.id.cmpBtn);
        Rect at = new Rect(0, 0, cmp.getWidth(), cmp.getHeight());
        ((ViewGroup) a.getWindow().getDecorView()).offsetDescendantRectToMyCoords(cmp, at);
        a.dispatchTouchEvent(touch(action, at.exactCenterX(), at.exactCenterY()));
    }

    @Test
    public void compareCannotBePressedWhileThePhotoLoads() throws Exception {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CutSpiralActivity.class)
                .putExtra("type", "uri").putExtra("SelName", "Drip").setData(photo("square"));
        // Built without visible(), so the window has no size yet and the clock has not run.
        ActivityController<CutSpiralActivity> controller = Robolectric.buildActivity(CutSpiralActivity.class, edit)
                .create().start().postCreate(null).resume();
        CutSpiralActivity a = controller.get();
        // The screen as first laid out, while it loads: the clock has not run, so no effect is applied yet.
        DisplayMetrics screen = a.getResources().getDisplayMetrics();
        View root = a.getWindow().getDecorView();
        // Lays the window out by hand at the screen size, so pressCompare can find the button
        // while the photo still loads.
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        assertNull(effectView(a));
        pressCompare(a, MotionEvent.ACTION_DOWN);
        pressCompare(a, MotionEvent.ACTION_UP);
        // The press must leave the source image showing while no effect is applied.
        assertEquals(View.VISIBLE, a.srcImgView.getVisibility());
        controller.visible();
        waitFor(() -> effectView(a) != null);
    }

    @Test
    public void dragAndPinchMoveTheCutoutDoubleTapReselectsAndCompareShowsTheOriginal() throws Exception {
        CutSpiralActivity a = edited("None");
        EffectView v = effectView(a);
        Rect start = opaque(v);
        // The drag and pinch start at the centre of the exported cutout, so the touches land on
        // the subject.
        int cx = start.centerX(), cy = start.centerY();

        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + 20, cy + 10));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx + 20, cy + 10));
        Rect moved = opaque(v);
        // A drag of (20,10) must move the exported cutout by exactly that much.
        assertEquals(new Rect(start.left + 20, start.top + 10, start.right + 20, start.bottom + 10), moved);

        int mx = moved.centerX(), my = moved.centerY();
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, mx - 10, my));
        // Pointer index 1 is shifted into the action, so the second finger goes down at mx+10, 20
        // pixels from the first.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mx - 10, my, mx + 10, my));
        // The fingers spread from 20 to 30 apart around the same centre mx. That is a ratio of
        // 1.5, so the width must grow 1.5 times while the centre stays within a pixel.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, mx - 15, my, mx + 15, my));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), mx - 15, my, mx + 15, my));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, mx - 15, my));
        Rect zoomed = opaque(v);
        assertEquals(moved.width() * 1.5, zoomed.width(), 2);
        assertEquals(moved.centerX(), zoomed.centerX(), 1);
        idle();
        // The pinch's downs and ups must not count as a double tap that reopens the picker.
        assertNull(shadowOf(a).getNextStartedActivity());

        // Holding Compare draws the original photo, light around its dark square, where the effect is drawn
        // before and after.
        assertNotEquals(0xFFF0F0F0, photoPixel(a, window(a), 5, 70));
        pressCompare(a, MotionEvent.ACTION_DOWN);
        Bitmap held = window(a);
        assertEquals(0xFFF0F0F0, photoPixel(a, held, 5, 70));
        assertEquals(0xFF202020, photoPixel(a, held, 50, 40));
        pressCompare(a, MotionEvent.ACTION_UP);
        assertNotEquals(0xFFF0F0F0, photoPixel(a, window(a), 5, 70));

        // Two taps on the cutout at the paused clock make a double tap, which sends the user back
        // to the picker to reselect.
        for (int tap = 0; tap < 2; tap++) {
            v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, mx, my));
            v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, mx, my));
        }
        idle();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Intent next = gallery.getParcelableExtra("next_activity_intent");
        assertEquals(CutSpiralActivity.class.getName(), next.getComponent().getClassName());
        // The nested editor intent carries fromReselect "true" and keeps the current effect name.
        assertEquals("true", next.getStringExtra("fromReselect"));
        assertEquals("None", next.getStringExtra("SelName"));
    }

    @Test
    public void tipIsRememberedBackDialogReselectsAndTipDialogOpensTheManualCut() throws Exception {
        CutSpiralActivity a = edited("Drip");
        View tip = a.findViewById(R.id.ly_tip_view);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        // A second editor also starts with the tip hidden, so the dismissal outlives this
        // activity.
        assertEquals(View.GONE, edited("Drip").findViewById(R.id.ly_tip_view).getVisibility());

        // Cancel only hides the tip dialog, while OK opens the manual cut for result 292 with
        // aiFailed set.
        a.findViewById(R.id.tipDialogCancelBtn).performClick();
        idle();
        assertEquals(View.GONE, a.tipDialog.getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.tipDialogOkBtn).performClick();
        idle();
        ShadowActivity.IntentForResult cut = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ManualAdjustMaskActivity.class.getName(), cut.intent.getComponent().getClassName());
        assertEquals(292, cut.requestCode);
        assertTrue(ManualAdjustMaskActivity.aiFailed);
        // Advances the clock a full second so that delayed tasks from the launch have run before
        // the back checks.
        idleFor(1000);

        a.findViewById(R.id.top_back_container).performClick();
        assertEquals(View.VISIBLE, a.backDialog.getVisibility());
        // With the back dialog open, the back key closes it instead of leaving.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, a.backDialog.getVisibility());
        idleFor(600);
        // After 600 ms of looper time, a back key with the dialog closed opens it again.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, a.backDialog.getVisibility());
        a.findViewById(R.id.backDialogCancelBtn).performClick();
        assertEquals(View.GONE, a.backDialog.getVisibility());
        idleFor(600);

        a.findViewById(R.id.top_back_container).performClick();
        idle();
        // OK in the back dialog ends the editor and reopens the picker for reselection with the
        // current effect.
        a.findViewById(R.id.backDialogOkBtn).performClick();
        assertTrue(a.isFinishing());
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        Intent next = gallery.getParcelableExtra("next_activity_intent");
        assertEquals("true", next.getStringExtra("fromReselect"));
        assertEquals("Drip", next.getStringExtra("SelName"));
    }

    /** Leaving while the worker reads the photo waits for its task, then ends its thread. */
    @Test
    public void leavingLetsTheWorkerFinishThenEndsItsThread() throws Exception {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CutSpiralActivity.class)
                .putExtra("type", "uri").putExtra("SelName", "Drip").setData(photo("square"));
        ActivityController<CutSpiralActivity> controller = Robolectric.buildActivity(CutSpiralActivity.class, edit).setup();
        CutSpiralActivity a = controller.get();
        waitFor(() -> effectView(a) != null);
        Bitmap src = a.srcBitmap;
        // The flag is a one-element array because the lambda cannot assign a local. It records
        // whether the source was still alive after the task's 300 ms sleep.
        boolean[] liveWhileRead = new boolean[1];
        // The task is queued on the editor's worker thread and sleeps 300 ms, so destroy starts
        // while it is still pending or running.
        a.workHandler.post(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } liveWhileRead[0] = !src.isRecycled(); });
        controller.pause().stop().destroy();
        // True only if destroy waited for the queued task before recycling the source; after that,
        // the source is recycled and the worker thread has ended.
        assertTrue(liveWhileRead[0]);
        assertTrue(src.isRecycled());
        assertFalse(a.workThread.isAlive());
    }
}
