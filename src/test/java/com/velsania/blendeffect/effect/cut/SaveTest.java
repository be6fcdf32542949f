/*
 * Tests the editor's save path under Robolectric with native graphics. Each test opens the editor
 * as the gallery picker does, on a small PNG added to a registered MediaStore, clicks the OK
 * container, and inspects the intent the editor starts next. editorFromPicker and save are public
 * and static so other tests can reuse them, and they lean on GalleryActivityTest's helpers for the
 * MediaStore, the picker intent, waiting and idling. The assertions cover where the PNG lands and
 * how it is named, the recorded video and its progress bar, the analytics log line, a save that
 * cannot write, and a save with no effect selected.
 */
package com.velsania.blendeffect.effect.cut;

import static com.velsania.blendeffect.gallery.view.GalleryActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.velsania.blendeffect.activity.ShareActivity;
import com.velsania.blendeffect.effect.manual.ManualAdjustMaskActivity;
import com.velsania.blendeffect.gallery.view.GalleryActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import kada.cutcut.cutpaste.cutout.photo.R;

/** Saving from the editor: a PNG under Pictures/<app_name>/, then the share screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    /** The hand-over fields to the manual mask screen, as in a fresh process. */
    @Before
    public void clearHandOver() {
        ManualAdjustMaskActivity.sourceBitmap = null;
        ManualAdjustMaskActivity.maskBitmap = null;
        ManualAdjustMaskActivity.aiFailed = false;
    }

    /** The editor as the picker opens it, on a real small PNG picked from MediaStore. */
    public static CutSpiralActivity editorFromPicker(int card) throws Exception {
        registerMediaStore();
        addImage("DCIM/Camera/a.png", 1);
        // The card chooses which effect gallery entry the picker is opened from. The tests pass 0
        // for a picture effect and 2 for a video effect, as their Drip and DripVideo log checks
        // show.
        Intent editor = GalleryActivityTest.pickedPhotoIntent(pickerIntentFromEffectGallery(card));
        CutSpiralActivity activity = Robolectric.buildActivity(CutSpiralActivity.class, editor).setup().get();
        // Save is only clicked once both hold: the OK container is visible and the spiral
        // container has at least one child view.
        waitFor(() -> activity.findViewById(R.id.top_ok_container).getVisibility() == View.VISIBLE
                && ((android.view.ViewGroup) activity.findViewById(R.id.ly_spiral_container)).getChildCount() > 0);
        return activity;
    }

    /** Clicks Save and waits for the screen the editor opens: its intent. */
    public static Intent save(CutSpiralActivity editor) throws Exception {
        editor.findViewById(R.id.top_ok_container).performClick();
        // peekNextStartedActivity only looks at the next intent, while getNextStartedActivity
        // consumes it. A second save on the same editor therefore sees only the intent that save
        // started.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void savingAPictureEffectWritesAPngAndOpensTheShareScreen() throws Exception {
        CutSpiralActivity editor = editorFromPicker(0);
        Intent share = save(editor);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The "uri" extra is parsed as a URI, and getPath gives the filesystem path of the saved
        // file.
        File saved = new File(Uri.parse(share.getStringExtra("uri")).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                editor.getString(R.string.app_name)), saved.getParentFile());
        // String.matches must match the whole name, so it is exactly fourteen digits followed by
        // .png.
        assertTrue(saved.getName().matches("\\d{14}\\.png"));
        // decodeFile returns null for a file that is not a decodable image, so this checks the PNG
        // can be read back.
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
        // Either event name, new or old, is accepted, carrying a Basic value of Drip.
        assertTrue(logged("EffectSave_(new|old) Bundle\\[\\{Basic=Drip\\}\\]"));
    }

    /**
     * Searches every message logged under the FirebaseAnalytics tag and returns true if any whole
     * message matches the regex.
     */
    static boolean logged(String regex) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.matches(regex));
    }

    @Test
    public void savingAVideoEffectRecordsTheClipAndOpensTheShareScreen() throws Exception {
        CutSpiralActivity editor = editorFromPicker(2);
        Intent share = save(editor);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // A video save sends no "uri" extra. The clip's plain path comes in "uri_video" instead.
        assertNull(share.getStringExtra("uri"));
        File video = new File(share.getStringExtra("uri_video"));
        // The recorded file must be byte for byte as long as the clip asset. available() on a
        // freshly opened asset stream is taken as the clip's size.
        assertEquals(editor.getAssets().open("effects/clip.mp4").available(), video.length());
        assertEquals(100, ((android.widget.ProgressBar) editor.findViewById(R.id.progress_bar_1)).getProgress());
        assertTrue(logged("EffectSave_(new|old) Bundle\\[\\{Basic=DripVideo\\}\\]"));
    }

    /** A save that cannot write leaves the editor ready to save again. */
    @Test
    public void aFailedSaveLetsTheUserSaveAgain() throws Exception {
        CutSpiralActivity editor = editorFromPicker(0);
        // A plain file is created where the save folder belongs, so the folder cannot be made and
        // the write fails. mkdirs runs on the parent first so that createNewFile can succeed, and
        // createNewFile returns false if something is already there.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                editor.getString(R.string.app_name));
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        editor.findViewById(R.id.top_ok_container).performClick();
        // No intent is expected here, so there is no condition to wait on. The test instead sleeps
        // and idles the main looper ten times, about one to two seconds in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            GalleryActivityTest.idle(100);
        }
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Deleting the blocking file lets the folder be created, so the second save must reach the
        // share screen.
        assertTrue(folder.delete());
        assertEquals(ShareActivity.class.getName(), save(editor).getComponent().getClassName());
    }

    /** With the selection cleared, Save keeps the plain photo. */
    @Test
    public void savingWithTheSelectionClearedSavesThePhoto() throws Exception {
        CutSpiralActivity editor = editorFromPicker(0);
        // Fires the effect list's click listener for position 0 with a null view, as a tap on the
        // first entry would.
        editor.effectListAdapter.listener.onSpiralClick(null, 0);
        Intent share = save(editor);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(share.getStringExtra("uri")).getPath());
        // sameAs compares size, config and every pixel, so the saved PNG must equal the source
        // bitmap exactly.
        assertTrue(editor.srcBitmap.sameAs(saved));
    }
}
