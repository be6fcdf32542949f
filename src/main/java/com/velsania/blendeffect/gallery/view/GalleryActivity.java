/*
 * Runs a photo-picking screen: a ViewPager of folder pages, one GalleryPager per folder index the
 * presenter reports, above a horizontal strip of selected thumbnails, with camera and
 * system-picker entry points. A grid tap, a camera capture (request 6) or a system-picker result
 * (request 9) all end in onImagePicked. With a cap of 1, that method leaves the screen with the
 * URI at once; otherwise it hands the URI to the SelectionPresenter. The presenter is given this
 * activity as its GalleryHost, and those host methods update the strip, the counter and the
 * current page. The thumbnail adapter and the pages all read the presenter's selected list.
 * onCreate must bind views before initViews, and one Handler carries the click guard and delayed
 * work until onDestroy clears it.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.os.EnvironmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.velsania.blendeffect.analytics.AnalyticsLogger;
import com.velsania.blendeffect.gallery.model.MediaOptions;
import com.velsania.blendeffect.gallery.presenter.SelectionContract;
import com.velsania.blendeffect.gallery.presenter.SelectionPresenter;
import com.velsania.blendeffect.utils.FixExceptionLinearLayoutManager;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.aurona.lib.activity.BaseActivity;
import com.velsania.blendeffect.utils.DisplayUtils;

public class GalleryActivity extends BaseActivity implements GalleryHost {

    /**
     * These public fields are filled by GalleryActivity_ViewBinding during ButterKnife.bind in
     * onCreate and set back to null by its unbind, so they are null outside that window.
     */
    @BindView(R.id.cover_img)
    public ImageView cover_img;
    @BindView(R.id.cover_ll)
    public LinearLayout cover_ll;
    @BindView(R.id.gallery_next)
    public View okButton;
    @BindView(R.id.gallery_recycler_view)
    public RecyclerView recyclerView;
    @BindView(R.id.gallery_num)
    public TextView selectImageNum;
    @BindView(R.id.tv_selected)
    public TextView tv_selected;
    @BindView(R.id.indicator)
    public TabLayout tab;
    @BindView(R.id.pager)
    public ViewPager pager;
    @BindView(R.id.gallery_bottom_bar)
    public View gallery_bottom_bar;
    /**
     * Shows presenter.getSelectedUris() as the bottom strip; it is built in initViews, so it is
     * null before then, which is why the camera result checks it first.
     */
    private SelectedItemsAdapter thumbAdapter;
    /**
     * Pages are created per folder index; refreshSelection refreshes only the page the ViewPager
     * last made primary.
     */
    private GalleryPagerAdapter pagerAdapter;
    private SelectionContract presenter;

    /**
     * Output URI of the last camera launch, kept so onActivityResult can pick it on success or
     * delete it on cancel.
     */
    private Uri cameraUri;
    /**
     * Defaults to 20 and is replaced by the launching intent's extra; a value of exactly 1 turns
     * on single-select mode.
     */
    private int maxSelect = 20;
    /**
     * When present, a single-select pick starts this intent with the URI as its data instead of
     * returning a result.
     */
    private Intent nextIntent;
    private boolean showPeopleTip;
    /**
     * Shared click guard for isClickBlocked: false for 500 ms after any accepted click.
     */
    private boolean clickReady = true;
    /**
     * Set on the first single-select pick; a later pick logs a re-entry event, and onBackClick
     * logs the close-button event only while this is still false.
     */
    private boolean editEntered;
    private boolean closeButtonUsed;
    private boolean singleSelect = false;
    private Handler handler = new Handler();
    /**
     * Makes showSelectedUris post its delayed work at most once, since nothing resets it.
     */
    private boolean callbackPosted = false;

    /**
     * Each click handler passes through isClickBlocked first, so a second tap within 500 ms of an
     * accepted one is dropped; the guard is shared, so a tap on one button also blocks the others
     * for that time.
     */
    @OnClick(R.id.gallery_next)
    public void onNextBtnClick() {
        if (isClickBlocked()) {
            return;
        }
        presenter.showSelected();
    }

    @OnClick(R.id.btn_gallery_camera)
    public void onCameraClick() {
        if (isClickBlocked()) {
            return;
        }
        presenter.openCamera();
    }

    @OnClick(R.id.btn_gallery)
    public void onGalleryClick() {
        if (isClickBlocked()) {
            return;
        }
        presenter.openPicker();
    }

    @OnClick(R.id.gallery_delete)
    public void onDeleteClick() {
        if (isClickBlocked()) {
            return;
        }
        presenter.clearSelected();
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Builds the message from the current cap, e.g. with a cap of 20 it reads "You can add at most
     * 20 stickers".
     */
    @Override
    public void showLimitReached() {
        Toast.makeText(this, "You can add at most " + maxSelect + " stickers", Toast.LENGTH_SHORT).show();
    }

    /**
     * Redraws the strip from the given position onward, scrolls to the new item and shows the next
     * button, since at least one item is now selected.
     */
    @Override
    public void addSelected(int position) {
        thumbAdapter.notifyChangedFrom(position);
        this.recyclerView.smoothScrollToPosition(position);
        this.okButton.setVisibility(View.VISIBLE);
    }

    /**
     * Counter text has the form "(count/max)", e.g. 3 of 20 gives "(3/20)"; the current page is
     * refreshed so its badges match the new selection.
     */
    @Override
    public void refreshSelection() {
        String selectedStr = "(" + presenter.getSelectedCount() + "/" + maxSelect + ")";
        selectImageNum.setText(selectedStr);
        pagerAdapter.getCurrentPager().refreshAdapter();
        tab.invalidate();
    }

    /**
     * Only the first call posts work, 200 ms later on the main handler; later calls are ignored
     * because callbackPosted stays true.
     */
    @Override
    public void showSelectedUris(final List<Uri> uris) {
        if (!callbackPosted) {
            this.handler.postDelayed(() -> GalleryActivity.convertUrisToStrings(uris), 200L);
            callbackPosted = true;
        }
    }

    private static void convertUrisToStrings(List<Uri> uris) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            paths.add(uri.toString());
        }
    }

    /**
     * Scrolls to the item before the removed one so a neighbour of the gap stays in view.
     */
    @Override
    public void removeSelected(int position) {
        thumbAdapter.removeItemAt(position);
        recyclerView.smoothScrollToPosition(position - 1);
    }

    /**
     * Hides the next button and redraws the whole strip, since every thumbnail may have gone.
     */
    @Override
    public void showEmptyState() {
        okButton.setVisibility(View.GONE);
        tab.invalidate();
        thumbAdapter.notifyDataSetChanged();
    }

    @Override
    public int getMaxCount() {
        return maxSelect;
    }

    /**
     * Only runs the permission request through GalleryPermissions and logs the click; the capture
     * intent itself is built in launchCamera, reached through takePicture.
     */
    @Override
    public void openCamera() {
        GalleryPermissions.requestPermissions(this);
        AnalyticsLogger.logEventWithVersion("album_click_camera");
    }

    /**
     * Opens a PICK intent on the external images collection with request code 9, which
     * onActivityResult handles; a failure to start is printed and otherwise ignored.
     */
    @Override
    public void openSystemPicker() {
        AnalyticsLogger.logEventWithVersion("album_click_album");
        try {
            Intent photoPickerIntent = new Intent("android.intent.action.PICK");
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            this.startActivityForResult(photoPickerIntent, 9);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Extras are read before the presenter is built and the views are bound, because initViews
     * uses maxSelect and singleSelect. ButterKnife.bind must run before initViews, or the bound
     * fields it touches would be null. Any non-empty "use_close_btn" extra swaps the back icon for
     * a close icon and sets closeButtonUsed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        Intent intent = getIntent();
        if (intent != null) {
            maxSelect = intent.getIntExtra("max_select_pic_number_key", 20);
            singleSelect = (maxSelect == 1);
            showPeopleTip = intent.getBooleanExtra("show_people_tip_key", false);
            nextIntent = intent.getParcelableExtra("next_activity_intent");
        }
        presenter = new SelectionPresenter(this);
        ButterKnife.bind(this);
        initViews();


        String value = getIntent().getStringExtra("use_close_btn");
        if (value != null && value.length() > 0) {
            ImageView back_img = findViewById(R.id.btn_collage_back);
            back_img.setImageResource(R.drawable.ic_effect_close);
            closeButtonUsed = true;
        }
    }

    /**
     * The count is read before super.onResume and presenter.onResume run. In single-select mode
     * the counter text is left untouched.
     */
    protected void onResume() {
        String selectedCount = String.valueOf(presenter.getSelectedCount());
        super.onResume();
        presenter.onResume();
        if (!singleSelect) {
            String text = "(" + selectedCount + "/" + maxSelect + ")";
            selectImageNum.setText(text);
        }

    }

    /**
     * Redraws the strip after returning from another screen, but only when something is selected.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (presenter.getSelectedCount() > 0) {
            thumbAdapter.notifyDataSetChanged();
        }
    }

    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Pending guard resets and delayed work are removed, and the handler is dropped, before the
     * presenter is detached, so no posted task runs after destruction.
     */
    protected void onDestroy() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        super.onDestroy();
        presenter.detach();
    }

    /**
     * Request 6 is the capture from launchCamera: on success cameraUri is picked if the strip
     * exists, and on cancel its MediaStore entry is deleted. Request 9 is the system picker: the
     * returned URI is picked only if it opens for reading, and an unreadable one is dropped
     * silently. Other codes and other result codes do nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6:
                    if (thumbAdapter != null && cameraUri != null) {
                        onImagePicked(cameraUri);
                    }
                    return;
                case 9:
                    try {
                        Uri pickedUri = data.getData();
                        if (isReadableUri(pickedUri) && pickedUri != null) {
                            this.onImagePicked(pickedUri);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                default:
                    return;
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == 6) {
            deleteCameraUri();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GalleryPermissions.handlePermissionResult(this, requestCode, grantResults);
        // For request 10, a grant builds the views on the next loop pass, and a denial or empty
        // result closes the screen.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.handler.post(this::initViews);
            } else {
                finish();
            }
        }
    }

    /**
     * The first call returns false and arms the guard; every call during the next 500 ms returns
     * true until resetClickGuard runs on the handler. Example: taps at 0 ms and 300 ms let the
     * first through and drop the second; a tap at 600 ms passes again.
     */
    public boolean isClickBlocked() {
        if (!this.clickReady) {
            return true;
        } else {
            this.clickReady = false;
            this.handler.postDelayed(() -> GalleryActivity.this.resetClickGuard(), 500L);
            return false;
        }
    }

    private void resetClickGuard() {
        this.clickReady = true;
    }

    /**
     * Wires the back button, preview dismissal, folder pager with its tabs and the
     * selected-thumbnail strip, then applies the single-select layout. Besides onCreate, it is
     * also posted when permission request 10 is granted.
     */
    public void initViews() {

        findViewById(R.id.gallery_back).setOnClickListener(GalleryActivity.this::onBackClick);
        this.cover_img.setOnTouchListener(this::onCoverTouch);
        ViewGroup linearLayout = findViewById(R.id.tips_dialog);

        linearLayout.setVisibility(View.GONE);
        // initAdapters
        pagerAdapter = new GalleryPagerAdapter();
        pager.setAdapter(pagerAdapter);
        tab.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // Returning true for a second finger routes the rest of that gesture to this listener's
        // empty onTouchEvent, so the strip ignores multi-touch.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // consume multi-touch pointer-down events
                int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                // A second finger is intercepted while single touches pass through.
                return action == MotionEvent.ACTION_POINTER_DOWN;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }
        });


        recyclerView.setLayoutManager(new FixExceptionLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Strip taps go to onThumbItemClick, which removes the tapped item through the presenter.
        thumbAdapter = new SelectedItemsAdapter(this, presenter.getSelectedUris());
        thumbAdapter.setOnItemClickListener((parent, view, position, id) -> onThumbItemClick(parent, view, position, id));
        recyclerView.setAdapter(thumbAdapter);
        final int padding = DisplayUtils.dpToPx(this, 10.0F);
        // Only adapter position 0 gets a 10 dp left inset, giving the strip a leading margin with
        // no extra gap between items.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemPos = parent.getChildAdapterPosition(view);
                if (itemPos == 0) {
                    outRect.left = padding;
                }

            }
        });
        // With a cap of 20 the hint reads "Select 1–20 photos".
        tv_selected.setText("Select 1–" + maxSelect + " photos");
        // Single-select hides the bottom bar and sets the pager's bottom margin to 0, since the
        // strip is not used there.
        if (singleSelect) {
            gallery_bottom_bar.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) pager.getLayoutParams();
            layoutParams.bottomMargin = 0;
        }


    }

    /**
     * Always logs the back click; the extra close event is logged only when the close icon is in
     * use and no single-select pick has happened.
     */
    private void onBackClick(View v) {
        AnalyticsLogger.logEventWithVersion("album_click_back");
        if (!editEntered && closeButtonUsed) {
            AnalyticsLogger.logEventWithVersion("DoubleC_ClicktoBack");
        }
        this.finish();
    }

    /**
     * Consumes every touch on the preview and hides it when the finger lifts, so a preview opened
     * by a long press closes on release over it.
     */
    private boolean onCoverTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.cover_ll.setVisibility(View.GONE);
        }
        return true;
    }

    private void onThumbItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap during a scroll or fling removes nothing.
        if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            presenter.removeSelected(position);
        }
    }

    /**
     * Single-select marks editEntered, then passes the click guard, then either sends the URI as
     * the data of nextIntent or returns it with RESULT_OK, and finishes in both cases. editEntered
     * is set before the guard check, so even a blocked pick counts toward the re-entry event. In
     * multi-select the URI goes to the presenter.
     */
    public void onImagePicked(Uri uri) {
        if (this.singleSelect) {
            if (this.editEntered) {
                AnalyticsLogger.logEventWithVersion("Editback_gallery_enterEdit");
            }

            this.editEntered = true;
            if (this.isClickBlocked()) {
                return;
            }

            if (nextIntent != null) {
                this.nextIntent.setData(uri);
                this.startActivity(nextIntent);
                this.finish();
            } else {
                Intent intent = new Intent();
                intent.setData(uri);
                this.setResult(RESULT_OK, intent);
                this.finish();
            }
        } else {
            presenter.addSelected(uri);
        }
    }

    /**
     * Pages call this before showing a count badge; it is true while the presenter says the
     * selection is not full.
     */
    public boolean canSelectMore() {
        return !presenter.isFull();
    }

    /**
     * Counts how often a URI is already selected, comparing string forms so equal URIs held in
     * different objects match. Example: a selection of [a, b, a] and uri a gives 2. A null uri or
     * an empty selection gives 0.
     */
    public int countSelected(Uri uri) {
        int count = 0;
        if (uri != null && presenter.getSelectedCount() != 0) {
            for (Uri currentUri : presenter.getSelectedUris()) {
                if (currentUri.toString().equals(uri.toString())) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Opens and at once closes a stream; only FileNotFoundException gives false, while any other
     * failure, including a failed close, still gives true.
     */
    public boolean isReadableUri(Uri uri) {
        boolean returnValue = true;
        try {
            InputStream stream = this.getContentResolver().openInputStream(uri);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (FileNotFoundException notFound) {
            returnValue = false;
            notFound.printStackTrace();
        } catch (Throwable ignored) {
        }

        return returnValue;
    }

    /**
     * Shows the full-size preview overlay and loads the URI into it with Glide on the application
     * context; hiding ignores the uri.
     */
    public void showCover(Boolean show, Uri uri) {
        if (show) {
            this.cover_ll.setVisibility(View.VISIBLE);
            if (null != uri) {
                Glide.with(getApplicationContext()).load(uri).into(this.cover_img);
            }
        } else {
            this.cover_ll.setVisibility(View.GONE);
        }
    }

    public void takePicture() {
        launchCamera();
    }

    /**
     * Does nothing when no app handles the capture intent. A MediaStore entry is preferred as the
     * output, with a file URI from createImageFile as the fallback; if both fail, the camera is
     * not started. cameraUri is set before launching with request 6, so onActivityResult can use
     * or delete it.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            Uri photoUri = createCameraUri();

            if (photoUri == null) {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    photoUri = Uri.fromFile(photoFile);
                }
            }

            if (photoUri != null) {
                cameraUri = photoUri;
                // "output" is MediaStore.EXTRA_OUTPUT, and FLAG_GRANT_WRITE_URI_PERMISSION lets the
                // camera app write to this URI.
                takePictureIntent.putExtra("output", photoUri);
                takePictureIntent.putExtra("android.intent.extra.videoQuality", 1);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, 6);
            }
        }
    }

    /**
     * Inserts an image row named by the current time in milliseconds; on Android Q and later it
     * sets a relative path under Pictures. The insert gives the row URI, or null if it fails.
     */
    private Uri createCameraUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/preventpro");
        }
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * The name is the local time in yyyyMMdd_HHmmss form plus ".jpg". The folder is created if
     * missing, but the file itself is not. The method returns null unless the storage holding the
     * path reports as mounted.
     */
    private File createImageFile() {
        File photoFile = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "abc";

        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        photoFile = new File(dir, imageFileName);
        String state = EnvironmentCompat.getStorageState(photoFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        } else {
            return photoFile;
        }
    }

    /**
     * Removes the entry made for an abandoned capture; cameraUri is kept, so a later call targets
     * the same URI again.
     */
    public void deleteCameraUri() {
        if (cameraUri != null) {
            getContentResolver().delete(cameraUri, null, null);
        }
    }

    /**
     * Pages are built on demand for the folder at each index and released when the ViewPager
     * discards them; the count and the titles come from the presenter's folder list.
     */
    class GalleryPagerAdapter extends PagerAdapter {
        GalleryPager currentPager;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MediaOptions options = new MediaOptions.Builder().setMultiSelect(true).setUnlimited(false).enableCrop().setItems(new ArrayList()).build();
            String folder = presenter.getFolder(position);
            GalleryPager page = GalleryPager.create(GalleryActivity.this, options, folder, GalleryActivity.this.maxSelect);
            container.addView(page);
            return page;
        }

        /**
         * Takes the last path segment and upper-cases its first letter, e.g. "/x/y/photos" becomes
         * "Photos". A null path or an empty last segment throws inside the try and leaves
         * "unknow".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String name = "unknow";
            String folderPath = presenter.getFolder(position);
            try {
                String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                name = folderName.substring(0, 1).toUpperCase() + folderName.substring(1);
            } catch (Exception ignored) {
                ;
            }

            return name;
        }

        @Override
        public int getCount() {
            return presenter.getFolderCount();
        }

        /**
         * Tracks the page in front so refreshSelection can refresh only that one; it stays null
         * until the ViewPager first sets a primary item.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            this.currentPager = (GalleryPager) object;
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Releases the page's presenter and adapter before removing it from the container.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            GalleryPager view = (GalleryPager) object;
            view.release();
            container.removeView(view);
        }

        GalleryPager getCurrentPager() {
            return this.currentPager;
        }
    }


}
