/*
 * Drives GalleryActivity under Robolectric against MediaProvider, an in-memory SQLite provider
 * registered under the "media" authority that MediaStore Uris use, with real PNG files written to
 * external storage and rows inserted through the content resolver. Each test registers a fresh
 * provider and adds its photos. It then reaches the picker by tapping the card at position 0 of
 * EffectGalleryActivity and granting storage, works the grid, folder tabs, preview, system picker,
 * camera or selection, and checks the intents sent. Loaders run off the main thread while the main
 * looper moves only when the test advances it, so waitFor alternates real sleeps with looper time,
 * and idle advances the looper alone.
 */
package com.velsania.blendeffect.gallery.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsania.blendeffect.effect.cut.CutSpiralActivity;
import com.velsania.blendeffect.effect.cut.EffectGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import kada.cutcut.cutpaste.cutout.photo.R;

/** The photo picker: storage permission, folder tabs and grid from MediaStore, and what a pick opens. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** MediaStore's images and thumbnails tables, answering the queries the picker and Glide make. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Created in onCreate as an in-memory database, so each registerMediaStore starts with
         * empty tables and row ids that count from 1 again.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER,"
                    + " orientation INTEGER, mime_type TEXT, _display_name TEXT, relative_path TEXT)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
            return true;
        }
        /**
         * setNotificationUri watches the Uri and its descendants, so the notifyChange that delete
         * sends for an item such as .../media/1 reaches a cursor over .../media and lets the
         * grid's loader reload.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Four segments mean an item Uri, e.g. external/images/media/5, whose caller selection
            // is replaced by "_id=5"; the collection Uri has three.
            if (uri.getPathSegments().size() == 4) {
                selection = "_id=" + uri.getLastPathSegment();
            }
            // Segment 2 is "thumbnails" for .../external/images/thumbnails and "media" for the
            // images collection; anything but "thumbnails" reads the images table.
            String table = uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : "images";
            Cursor c = db.query(table, projection, selection, args, null, null, sort);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }
        /**
         * Every insert lands in images whatever the Uri, and the new row id is appended: the first
         * photo of a test comes back as .../media/1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }
        /**
         * Only item Uris delete anything, since the row is picked from the last path segment and
         * the selection is ignored.
         */
        @Override public int delete(Uri uri, String selection, String[] args) {
            int deleted = db.delete("images", "_id=" + uri.getLastPathSegment(), null);
            getContext().getContentResolver().notifyChange(uri, null);
            return deleted;
        }
        /**
         * Updates change no row and report 0, and getType answers PNG for every Uri.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Reads _data through query, so an item Uri gives at most one row; an id with no row, such
         * as 99 when one photo exists, throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    /**
     * Polls up to 100 times: 100 ms of real sleep lets background threads finish, then 100 ms of
     * looper time delivers what they posted. After about ten seconds the final assert fails the
     * test instead of letting it hang.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Adds a real PNG (a dark square on white) at the given path under external storage to MediaStore, returns its Uri. */
    public static Uri addImage(String path, long dateAdded) throws Exception {
        // Paths are relative to Robolectric's external storage, and mkdirs creates nested folders
        // such as Pictures/Trips/sub.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        new android.graphics.Canvas(bmp).drawRect(10, 8, 30, 22, new android.graphics.Paint());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only _data and date_added are set, so the other columns stay null. date_added orders the
        // grid: in pickingAPhotoOpensTheEditorWithIt the file added with 3 sits at position 0,
        // ahead of those with 2 and 1.
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("date_added", dateAdded);
        // Goes through the resolver to whatever provider holds "media", so registerMediaStore must
        // run before this.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Builds a new provider each call, replacing the previous one for the authority, so each test
     * begins with no photos.
     */
    public static void registerMediaStore() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    /**
     * Taps the effect card at a position of the effect gallery's "All" page and grants the storage
     * permission it asks for: the picker intent the effect gallery then sends.
     */
    public static Intent pickerIntentFromEffectGallery(int position) throws Exception {
        EffectGalleryActivity gallery = Robolectric.buildActivity(EffectGalleryActivity.class).setup().get();
        ViewPager pages = gallery.findViewById(R.id.view_pager);
        // The pager gets its adapter and pages only after the gallery has loaded them, hence the
        // poll rather than a direct read.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        RecyclerView list = pages.getChildAt(0).findViewById(R.id.recyclerview);
        // A position off screen has no view holder, so the list is scrolled and then polled until
        // the holder is bound.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // ClickGuard keeps the last click's wall-clock time in a static, which lives on from the
        // previous test in the same sandbox.
        Thread.sleep(450);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgView).performClick();
        // Both storage permissions are expected in this order. They are granted on the shadow
        // application and the result is delivered by hand, because Robolectric shows no dialog; 0
        // is PERMISSION_GRANTED.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        gallery.onRequestPermissionsResult(shadowOf(gallery).getLastRequestedPermission().requestCode, storage, new int[]{0, 0});
        Intent picker = shadowOf(gallery).getNextStartedActivity();
        shadowOf(gallery).clearNextStartedActivities();
        assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    /**
     * A null folder selects the "All" page, hence Objects.equals. Only pages the ViewPager
     * currently holds as children are searched, so a folder page far from the current item gives
     * null.
     */
    static GridView grid(GalleryActivity picker, String folder) {
        ViewPager pager = picker.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GalleryPager page = (GalleryPager) pager.getChildAt(i);
            if (java.util.Objects.equals(page.getSelectFolder(), folder)) {
                return page.findViewById(R.id.grid);
            }
        }
        return null;
    }

    static GalleryActivity openPicker(Intent intent) throws Exception {
        GalleryActivity picker = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        GridView all = grid(picker, null);
        // Waits until every row has a child view, which tap relies on through getChildAt; this
        // holds only while all photos fit on screen, as the few photos in these tests do.
        waitFor(() -> all.getAdapter() != null && all.getChildCount() == all.getCount());
        return picker;
    }

    /** Opens the picker from its intent and taps the newest photo: the intent it then sends. */
    public static Intent pickedPhotoIntent(Intent pickerIntent) throws Exception {
        GalleryActivity picker = openPicker(pickerIntent);
        tap(grid(picker, null), 0);
        return shadowOf(picker).getNextStartedActivity();
    }

    /**
     * Clicks through the grid's item listener with the child at that position; positions count
     * from the newest photo.
     */
    static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void pickingAPhotoOpensTheEditorWithIt() throws Exception {
        registerMediaStore();
        addImage("Download/c.png", 1);
        Uri newest = addImage("DCIM/Camera/a.png", 3);
        addImage("Pictures/Trips/b.png", 2);
        GalleryActivity picker = openPicker(pickerIntentFromEffectGallery(0));
        TabLayout tabs = picker.findViewById(R.id.indicator);
        // Three photos in three folders give "All" plus one tab per folder, 1 + 3 = 4, and the
        // camera folder comes right after "All".
        assertEquals(4, tabs.getTabCount());
        assertEquals("All", tabs.getTabAt(0).getText());
        assertEquals("Camera", tabs.getTabAt(1).getText());
        GridView all = grid(picker, null);
        assertEquals(3, all.getCount());
        tap(all, 0);
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(CutSpiralActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(newest, editor.getData());
        // The SelName extra reaches the editor as "Drip" for the card at position 0.
        assertEquals("Drip", editor.getStringExtra("SelName"));
        // A single pick hands the photo on and closes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void longPressPreviewsThePhotoAndBackLeaves() throws Exception {
        registerMediaStore();
        addImage("DCIM/Camera/a.png", 1);
        GalleryActivity picker = openPicker(pickerIntentFromEffectGallery(0));
        GridView all = grid(picker, null);
        // The long-click listener is called directly, and the full-size preview in cover_ll must
        // show.
        all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(0), 0, all.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.cover_ll).getVisibility());
        // An ACTION_UP anywhere over the grid ends the preview without finishing the picker.
        all.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.GONE, picker.findViewById(R.id.cover_ll).getVisibility());
        assertFalse(picker.isFinishing());
        picker.findViewById(R.id.gallery_back).performClick();
        assertTrue(picker.isFinishing());
        // Leaving through the back button starts no activity.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void systemPickerAndCameraResultsOpenTheEditor() throws Exception {
        registerMediaStore();
        Uri picked = addImage("Download/c.png", 1);
        Intent pickerIntent = pickerIntentFromEffectGallery(0);
        GalleryActivity picker = openPicker(pickerIntent);
        picker.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        // The gallery button asks another app to pick through ACTION_PICK for a result; the row
        // Uri returned in its data goes to the editor.
        assertEquals(Intent.ACTION_PICK, system.intent.getAction());
        idle(600);
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(CutSpiralActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getData());

        // A fake camera with a DEFAULT-category filter for ACTION_IMAGE_CAPTURE makes the capture
        // intent resolve in the shadow package manager, since implicit intents only match filters
        // with that category.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(picker.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(picker.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // A new picker from the same intent, because the first one finished when it opened the
        // editor.
        picker = openPicker(pickerIntent);
        picker.findViewById(R.id.btn_gallery_camera).performClick();
        // The camera button asks for camera and storage access, in this order.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(perms, shadowOf(picker).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode, perms, new int[]{0, 0});
        ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picker inserts a row for the shot before launching the camera; the Download photo
        // already holds id 1, so the new row is 2.
        assertEquals(2, ContentUris.parseId(output));
        idle(600);
        // No result data comes back, so the editor gets the EXTRA_OUTPUT Uri the picker chose.
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, null);
        editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(CutSpiralActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(output, editor.getData());
    }

    @Test
    public void unreadablePickAndCancelledShotOpenNothing() throws Exception {
        registerMediaStore();
        Intent pickerIntent = pickerIntentFromEffectGallery(0);
        addImage("Download/c.png", 1);
        GalleryActivity picker = openPicker(pickerIntent);
        picker.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).clearNextStartedActivities();
        idle(600);
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99")));
        assertNull(shadowOf(picker).getNextStartedActivity());
        assertFalse(picker.isFinishing());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(picker.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(picker.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Storage was granted on the shared application in pickerIntentFromEffectGallery, so with
        // CAMERA granted here the click goes straight to the capture intent with no permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        picker.findViewById(R.id.btn_gallery_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).clearNextStartedActivities();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(picker).getNextStartedActivity());
        // A cancelled shot leaves no row behind: the item Uri the picker created now matches
        // nothing.
        try (Cursor c = picker.getContentResolver().query(output, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** Folder tabs: "all", then the first camera-like folder, then the rest in query order. */
    @Test
    public void foldersGroupTheMediaAndEachTabShowsItsOwnFolder() throws Exception {
        registerMediaStore();
        addImage("Pictures/Trips/b.png", 1);
        addImage("DCIM/Camera/a.png", 3);
        addImage("Pictures/Trips/c.png", 4);
        addImage("DCIM/Shots/s.png", 5);
        addImage("Pictures/Trips/sub/e.png", 6);
        addImage("Pictures/Trips/f.gif", 7);
        // A row with only a root path and no date_added, so it lies in no named folder.
        ContentValues rootFile = new ContentValues();
        rootFile.put("_data", "/x.png");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rootFile);
        GalleryActivity picker = openPicker(pickerIntentFromEffectGallery(0));
        TabLayout tabs = picker.findViewById(R.id.indicator);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(' ');
        }
        // Each tab is named after a file's direct parent folder, capitalized, so sub/e.png gets
        // its own "Sub" tab and is kept out of Trips, and the root file adds no tab.
        assertEquals("All Camera Trips Shots Sub ", titles.toString());
        // Seven rows go in and the All grid lists six.
        assertEquals(6, grid(picker, null).getCount());

        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(2);
        idle(100);
        // A folder page is keyed by its absolute directory path, not the tab title.
        String trips = new File(Environment.getExternalStorageDirectory(), "Pictures/Trips").getAbsolutePath();
        GridView tripsGrid = grid(picker, trips);
        waitFor(() -> tripsGrid.getAdapter() != null);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tripsGrid.getCount(); i++) {
            // Column 1 of the grid's cursor holds the file path, so trimming the folder and slash
            // leaves the file name.
            String path = ((Cursor) tripsGrid.getItemAtPosition(i)).getString(1);
            names.append(path.substring(trips.length() + 1)).append(' ');
        }
        // Newest first (c.png added with 4, b.png with 1); f.gif is not listed and e.png belongs
        // to Sub.
        assertEquals("c.png b.png ", names.toString());
        // The pages left behind, All among them, let go of their loaders: one per page shown.
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(3, false);
        int loaders = 0;
        // Loader ids are not known here, so every id below 1000 is probed.
        for (int id = 0; id < 1000; id++) {
            loaders += LoaderManager.getInstance(picker).getLoader(id) != null ? 1 : 0;
        }
        assertEquals(3, loaders);
    }

    /** Photos deleted elsewhere leave the grid: the last one gone hides it. */
    @Test
    public void deletingTheLastPhotoEmptiesTheGrid() throws Exception {
        registerMediaStore();
        Uri photo = addImage("DCIM/Camera/a.png", 1);
        GalleryActivity picker = openPicker(pickerIntentFromEffectGallery(0));
        GridView all = grid(picker, null);
        // Deleted through the resolver, as another app would; the provider's change notice makes
        // the loader reload with no rows.
        RuntimeEnvironment.getApplication().getContentResolver().delete(photo, null, null);
        waitFor(() -> all.getVisibility() == View.GONE);
    }

    /** With room for two photos, taps add to the selection until it is full; thumbnails remove. */
    @Test
    public void selectionFillsUpToTheLimitAndEmpties() throws Exception {
        registerMediaStore();
        addImage("DCIM/Camera/a.png", 1);
        addImage("DCIM/Camera/b.png", 2);
        // The extra sets the most photos the selection may hold, shown as the denominator of
        // gallery_num.
        GalleryActivity picker = openPicker(pickerIntentFromEffectGallery(0).putExtra("max_select_pic_number_key", 2));
        GridView all = grid(picker, null);
        TextView count = picker.findViewById(R.id.gallery_num);
        RecyclerView thumbs = picker.findViewById(R.id.gallery_recycler_view);
        tap(all, 0);
        tap(all, 1);
        assertEquals("(2/2)", count.getText().toString());
        assertEquals(2, thumbs.getAdapter().getItemCount());
        // A tap when the selection is full only shows the toast: nothing is added and no editor
        // opens.
        tap(all, 0);
        assertEquals("You can add at most 2 stickers", ShadowToast.getTextOfLatestToast());
        assertEquals(2, thumbs.getAdapter().getItemCount());
        assertNull(shadowOf(picker).getNextStartedActivity());

        waitFor(() -> thumbs.findViewHolderForAdapterPosition(1) != null);
        // The delete mark on the thumbnail at position 1 drops just that one photo.
        thumbs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_delete).performClick();
        assertEquals("(1/2)", count.getText().toString());
        idle(600);
        // The gallery_delete button empties the whole selection and hides gallery_next.
        picker.findViewById(R.id.gallery_delete).performClick();
        // Lets ButterKnife re-enable clicks: its flag is static and outlives this test.
        idle(0);
        assertEquals("(0/2)", count.getText().toString());
        assertEquals(0, thumbs.getAdapter().getItemCount());
        assertEquals(View.GONE, picker.findViewById(R.id.gallery_next).getVisibility());
    }

    /**
     * Runs the main-looper tasks due within the given span; idle(0) runs only those already due.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }
}
