/*
 * Shows one folder's media as a grid inside the folder pager, built by GalleryActivity through
 * create. Its GalleryPresenterImpl receives the page as a GalleryPanel, and loading starts each
 * time the page attaches to a window. Rows arrive through loadCursor or swapCursor. A tap turns
 * the row into a URI and passes it to the activity's onImagePicked, unless that URI is in the
 * adapter's failed set. A long press shows a full preview until the finger lifts, and release
 * frees the presenter and adapter when the ViewPager destroys the page.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.velsania.blendeffect.gallery.model.MediaItem;
import com.velsania.blendeffect.gallery.model.MediaOptions;
import com.velsania.blendeffect.gallery.model.MediaUris;
import com.velsania.blendeffect.gallery.presenter.GalleryPresenter;
import com.velsania.blendeffect.gallery.presenter.GalleryPresenterImpl;

import kada.cutcut.cutpaste.cutout.photo.R;

import com.velsania.blendeffect.utils.DisplayUtils;

public class GalleryPager extends FrameLayout implements AdapterView.OnItemClickListener, GalleryPanel {

    private MediaOptions options;
    private GalleryPresenter presenter;
    private GalleryAdapter adapter;
    private GridView grid;

    /**
     * 1 reads image URIs from rows and any other value reads video URIs; set in create from the
     * crop flags.
     */
    private int mediaType;
    private int thumbSize;
    private int spacing;
    /**
     * Stays null for the "all" folder, otherwise holds the folder path returned by
     * getSelectFolder.
     */
    private String folder;
    private int maxCount;
    /**
     * Drives the flag passed to loadMedia: false on the first attach and true on every later one.
     */
    private boolean firstAttach = true;

    public GalleryPager(Context context) {
        super(context);
        this.init();
    }

    public GalleryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public GalleryPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * The activity is the context, so getActivity() works. init runs inside the constructor,
     * before maxCount and options are set here, so init must not depend on them. mediaType is 2
     * only when crop is neither enabled nor allowed.
     */
    public static GalleryPager create(GalleryActivity activity, MediaOptions options, String folder, int maxCount) {
        GalleryPager pager = new GalleryPager(activity);
        pager.maxCount = maxCount;
        pager.options = options;
        if (!folder.equals("all")) {
            pager.folder = folder;
        }

        if (!options.isCropEnabled() && !options.isCropAllowed()) {
            pager.mediaType = 2;
        } else {
            pager.mediaType = 1;
        }
        pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return pager;
    }

    /**
     * Thumbnails start at 100 dp with no spacing. Inflating through getActivity() requires the
     * context to be a GalleryActivity.
     */
    public void init() {
        presenter = new GalleryPresenterImpl(this);
        thumbSize = DisplayUtils.dpToPx(this.getContext(), 100.0F);
        spacing = 0;
        initGrid(this.getActivity().getLayoutInflater().inflate(R.layout.fragment_gallery, this, true));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        presenter.loadMedia(!this.firstAttach);
        this.firstAttach = false;
    }

    /**
     * The badge is filled before the pick: while there is room, it shows the current count plus
     * one, e.g. a URI already selected twice shows 3. A cap of 1 hides the badge, and a failed URI
     * hides it and shows a toast instead of being picked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View selectedLayout = view.findViewById(R.id.layout_selected);
        TextView numSelected = view.findViewById(R.id.num_selected);
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof Cursor) {
            Uri uri;
            if (mediaType == 1) {
                uri = MediaUris.getImageUri((Cursor) item);
            } else {
                uri = MediaUris.getVideoUri((Cursor) item);
            }

            MediaItem mediaItem = new MediaItem(mediaType, uri);
            adapter.addItem(mediaItem);
            if (this.getActivity().canSelectMore()) {
                int count = this.getActivity().countSelected(uri);

                numSelected.setText(String.valueOf(count + 1));
                selectedLayout.setVisibility(View.VISIBLE);
            }

            if (maxCount == 1) {
                selectedLayout.setVisibility(View.GONE);
            }

            // A URI already in failedUris is refused with a short toast and is not picked.
            if (GalleryAdapter.failedUris.contains(uri)) {
                Toast.makeText(getActivity(), this.getActivity().getText(R.string.loadPicFailure), Toast.LENGTH_SHORT).show();
                selectedLayout.setVisibility(View.GONE);
            } else {
                getActivity().onImagePicked(uri);
            }

        }
    }

    /**
     * The first cursor creates the adapter, with maxCount passed to setBadgeMode; later cursors
     * reuse the adapter through swapCursor. The grid gets its adapter only once.
     */
    @Override
    public void loadCursor(Cursor cursor) {
        grid.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new GalleryAdapter(this.getActivity(), cursor, 0, mediaType, options);
            adapter.setBadgeMode(maxCount);
        } else {
            adapter.setMediaType(mediaType);
            adapter.swapCursor(cursor);
        }

        if (grid.getAdapter() == null) {
            grid.setAdapter(adapter);
        }
    }

    @Override
    public void showEmpty() {
        grid.setVisibility(View.GONE);
    }

    @Override
    public void swapCursor(Cursor cursor) {
        // Ignored until loadCursor has built the adapter.
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }

    }

    @Override
    public GalleryActivity getActivity() {
        // Returns null when the context is not a GalleryActivity.
        return this.getContext() instanceof GalleryActivity ? (GalleryActivity) this.getContext() : null;
    }

    @Override
    public String getSelectFolder() {
        return folder;
    }

    /**
     * The global layout listener runs after each layout pass, so updateColumns sees the grid's
     * real width.
     */
    private void initGrid(View view) {
        grid = view.findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener((parent, itemView, position, id) -> GalleryPager.this.onItemLongClick(parent, itemView, position, id));
        grid.setOnTouchListener((v, event)-> GalleryPager.this.onGridTouch(v, event));
        grid.getViewTreeObserver().addOnGlobalLayoutListener(()-> GalleryPager.this.updateColumns());
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof Cursor) {
            Uri uri;
            if (mediaType == 1) {
                uri = MediaUris.getImageUri((Cursor) item);
            } else {
                uri = MediaUris.getVideoUri((Cursor) item);
            }

            if (getActivity() != null){
                getActivity().showCover(true, uri);
            }

        }
        return true;
    }

    /**
     * Returns false so the grid still handles the touch; a finger lift hides any preview opened by
     * a long press.
     */
    private boolean onGridTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            getActivity().showCover(false, null);
        }
        return false;
    }

    /**
     * Acts only while the adapter reports badge mode 0. Columns are floor(width / (thumbSize +
     * spacing)), e.g. a 1080 px grid with 300 px thumbnails gives 3 columns of 360 px. A grid
     * narrower than one thumbnail changes nothing.
     */
    private void updateColumns() {
        if (adapter != null && adapter.getBadgeMode() == 0) {
            int columnCount = (int) Math.floor(1.0F * grid.getWidth() / (thumbSize + spacing));
            if (columnCount > 0) {
                int columnSize = grid.getWidth() / columnCount - spacing;
                adapter.setBadgeMode(columnCount);
                adapter.setThumbnailSize(columnSize);
            }
        }

    }

    /**
     * Frees the presenter first, then the adapter's views if an adapter was ever built.
     */
    public void release() {
        presenter.release();
        if (adapter != null) {
            adapter.releaseViews();
        }

    }

    /**
     * Redraws the cells so their badges follow the activity's selection; before the first cursor
     * it does nothing.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
