/*
 * Drives ShareActivity under Robolectric after a real save in the editor. shareAfterSaving opens
 * the editor from the picker for an effect card, saves, and builds the share screen from the
 * intent the save produced. install adds a package to the shadow package manager. click presses a
 * view and returns the next activity the screen started, or null if it started none. The tests
 * cover the preview and its zoom overlay, the per-app SEND intents for pictures and for videos,
 * the like cards, and the home and back buttons.
 */
package com.velsania.blendeffect.activity;

import static com.velsania.blendeffect.gallery.view.GalleryActivityTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.effect.cut.EffectGalleryActivity;
import com.velsania.blendeffect.effect.cut.SaveTest;
import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.gallery.view.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import kada.cutcut.cutpaste.cutout.photo.R;

/** The share screen after a save: preview, zoom, sharing to apps, the "like" cards, home and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /** Saves the editor's result for the effect card at a position: the share screen that opens. */
    static ShareActivity shareAfterSaving(int card) throws Exception {
        // The card position picks the effect; the tests below rely on card 0 giving a picture save
        // and card 2 a video save.
        CutSpiralActivity editor = SaveTest.editorFromPicker(card);
        Intent intent = SaveTest.save(editor);
        // Drops what the editor queued, so later reads of started activities see only what the
        // share screen starts.
        shadowOf(editor).clearNextStartedActivities();
        // Built from the save's own intent, so the share screen gets exactly the extras the save
        // passed.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // Lets posted work run before the screen is inspected.
        idle(100);
        return share;
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the package name is set; the loops below show this is enough for a share button to
        // treat the app as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Intent click(ShareActivity share, int id) {
        share.findViewById(id).performClick();
        // Null when the click started nothing, for example for an app that is not installed or for
        // a zoom tap.
        return shadowOf(share).getNextStartedActivity();
    }

    @Test
    public void aSavedPictureIsPreviewedAndSharedToEachApp() throws Exception {
        ShareActivity share = shareAfterSaving(0);
        Uri saved = Uri.parse(share.getIntent().getStringExtra("uri"));
        ImageView preview = share.findViewById(R.id.share_top_preview);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // sameAs compares size, config and every pixel, so the preview must hold exactly the image
        // decoded from the saved file's path.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(saved.getPath())));
        // A picture save hides the TikTok share icon.
        assertEquals(View.GONE, share.findViewById(R.id.ly_share_icon_tiktok).getVisibility());

        // Before any install, Instagram's button starts nothing and shows the not-installed toast
        // instead.
        assertNull(click(share, R.id.share_instagram));
        assertEquals(share.getString(R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());
        String[] apps = {"com.instagram.android", "com.twitter.android", "com.facebook.katana"};
        int[] buttons = {R.id.share_instagram, R.id.share_twitter, R.id.share_facebook};
        for (int i = 0; i < apps.length; i++) {
            install(apps[i]);
            Intent send = click(share, buttons[i]);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            assertEquals("image/*", send.getType());
            assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // For a picture, More wraps the same SEND in a system chooser.
        Intent chooser = click(share, R.id.share_more);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSavedVideoIsPlayedAndSharedAsMp4() throws Exception {
        ShareActivity share = shareAfterSaving(2);
        // A video save carries the file path in uri_video besides the picture uri.
        File video = new File(share.getIntent().getStringExtra("uri_video"));
        assertEquals(View.VISIBLE, share.findViewById(R.id.ly_share_icon_tiktok).getVisibility());
        // For a video, tapping the preview plays the file through ACTION_VIEW with type video/mp4
        // instead of zooming.
        Intent play = click(share, R.id.share_top_preview);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(video), play.getData());
        assertEquals("video/mp4", play.getType());

        // TikTok is tried first while it is still not installed, so it gets the same toast.
        assertNull(click(share, R.id.share_tiktok));
        assertEquals(share.getString(R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());
        String[] apps = {"com.zhiliaoapp.musically", "com.instagram.android", "com.twitter.android", "com.facebook.katana"};
        int[] buttons = {R.id.share_tiktok, R.id.share_instagram, R.id.share_twitter, R.id.share_facebook};
        for (int i = 0; i < apps.length; i++) {
            install(apps[i]);
            Intent send = click(share, buttons[i]);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            assertEquals("video/mp4", send.getType());
            assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // For a video, More starts a plain SEND with no package and no chooser.
        Intent more = click(share, R.id.share_more);
        assertEquals(Intent.ACTION_SEND, more.getAction());
        assertNull(more.getPackage());
        assertEquals(Uri.fromFile(video), more.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The two "like" cards suggest neighbouring effects of the "All" page and open the picker for them. */
    @Test
    public void likeCardsHomeAndBack() throws Exception {
        ShareActivity share = shareAfterSaving(0);
        // Group 0 of the gallery groups is the All page that the like cards draw from.
        List<EffectRes> all = EffectManager.getInstance().getEffectGroupResForGallery().get(0);
        Intent first = click(share, R.id.img_like_1);
        Thread.sleep(450);
        Intent second = click(share, R.id.img_like_2);
        String[] names = new String[2];
        int i = 0;
        for (Intent picker : new Intent[]{first, second}) {
            assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
            // Each card opens the picker limited to one photo, with the editor intent nested in it
            // and the effect named in SelName.
            assertEquals(1, picker.getIntExtra("max_select_pic_number_key", 0));
            Intent editor = picker.getParcelableExtra("next_activity_intent");
            assertEquals(CutSpiralActivity.class.getName(), editor.getComponent().getClassName());
            names[i++] = editor.getStringExtra("SelName");
        }
        // Finds the first card's effect in All; if a name repeats, the last match wins.
        int index = -1;
        for (int k = 0; k < all.size(); k++) {
            if (all.get(k).getName().equals(names[0])) index = k;
        }
        assertTrue(index >= 0);
        // The second card must be the next entry, wrapping round. With n effects and the first at
        // n-1, (n-1+1) % n = 0 picks entry 0.
        assertEquals(all.get((index + 1) % all.size()).getName(), names[1]);

        Intent home = click(share, R.id.share_home);
        assertEquals(EffectGalleryActivity.class.getName(), home.getComponent().getClassName());
        // Home returns to the effect gallery with CLEAR_TOP but leaves the share screen running;
        // only the back button finishes it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(share.isFinishing());
        share.findViewById(R.id.share_back).performClick();
        assertTrue(share.isFinishing());
    }

    /** Tapping the picture zooms it; back first zooms out, then leaves. */
    @Test
    public void zoomAndBackKey() throws Exception {
        ShareActivity share = shareAfterSaving(0);
        // On a picture, a tap starts no activity and shows the touch mask that marks the zoomed
        // state.
        assertNull(click(share, R.id.share_top_preview));
        View mask = share.findViewById(R.id.touch_event_mask_view);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // Back while zoomed only hides the mask; the screen stays.
        back(share);
        assertEquals(View.GONE, mask.getVisibility());
        assertFalse(share.isFinishing());
        click(share, R.id.share_top_preview);
        // A tap on the mask zooms out too, so the next back leaves the screen.
        mask.performClick();
        assertEquals(View.GONE, mask.getVisibility());
        back(share);
        assertTrue(share.isFinishing());
    }

    /** A picture that cannot be read leaves the preview empty: a tap on it zooms nothing. */
    @Test
    public void anUnreadablePictureDoesNotZoom() {
        // Points at a file that does not exist; the screen still sets up, but with nothing to
        // show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("uri", "/sdcard/missing.png");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        assertNull(click(share, R.id.share_top_preview));
        assertEquals(View.GONE, share.findViewById(R.id.touch_event_mask_view).getVisibility());
    }

    static void back(ShareActivity share) {
        // Sends a down then an up, because back handling acts on the up that follows a down; the
        // 400 ms idle then lets posted work settle before the caller checks.
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(400);
    }
}
