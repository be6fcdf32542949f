/*
 * Feeds a grid from a media cursor: newView inflates each cell, keeps a view holder in its tag and
 * records that holder, and bindView reads the cell's image or video URI from the cursor, loads it
 * through Glide and sets the selection badge by asking the hosting GalleryActivity. Every cell
 * shares one layout-params object, so setThumbnailSize resizes all cells at once and then asks for
 * a rebind. A separate MediaItem list grows through addItem within the selection limits in
 * MediaOptions. releaseViews recycles every created thumbnail when the grid is torn down.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velsania.blendeffect.gallery.model.MediaItem;
import com.velsania.blendeffect.gallery.model.MediaOptions;
import com.velsania.blendeffect.gallery.model.MediaUris;

import java.util.ArrayList;
import java.util.List;

import kada.cutcut.cutpaste.cutout.photo.R;

/**
 * Cursor-backed media grid whose square cell size is set in the constructor and by
 * setThumbnailSize.
 */
public class GalleryAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    /**
     * Picked items. The list starts empty unless the private constructor is given one, which is
     * then used directly.
     */
    private List<MediaItem> items = new ArrayList<>();

    private final MediaOptions options;
    /**
     * thumbnailSize starts at 0, so the first setThumbnailSize call with any other size always
     * applies. badgeMode 1 hides the selection badge; every other value shows it.
     */
    private int thumbnailSize = 0, badgeMode = 0;
    private final RelativeLayout.LayoutParams thumbLayoutParams;
    private final AbsListView.LayoutParams itemLayoutParams;

    private final List<PickerImageView> attachedViews = new ArrayList<>();
    /**
     * Every holder made by newView, kept so releaseViews can recycle their thumbnails; the list
     * only grows until then.
     */
    private final List<GalleryViewHolder> holders;
    private final Handler handler = new Handler();
    private int mediaType;
    private int itemSize = -1;
    /**
     * Static, so URIs that failed to load are shared by all adapters and outlive any one of them.
     */
    public static final ArrayList<Uri> failedUris=new ArrayList<>();

    public GalleryAdapter(Context context, Cursor c, int flags, int mediaType, MediaOptions options) {
        this(context,c,flags,null,mediaType,options);
    }

    private GalleryAdapter(Context context, Cursor c, int flags,List<MediaItem> items, int mediaType, MediaOptions options) {
        super(context, c, flags);
        if (items!=null){
            this.items=items;
        }
        this.mediaType = mediaType;
        this.options = options;
        // The cell edge is a quarter of the screen width by integer division, e.g. 1080 px gives
        // 270 px, so four cells fill a row.
        int itemSize=com.velsania.blendeffect.utils.DisplayUtils.getScreenWidth(context)/4;
        this.thumbLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        this.itemSize=itemSize;

        // This one object is given to every cell in newView, which is why setThumbnailSize can
        // resize them all by changing it.
        itemLayoutParams = new AbsListView.LayoutParams(itemSize, itemSize);

        holders = new ArrayList<>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        GalleryViewHolder holder = (GalleryViewHolder) view.getTag();
        // mediaType 1 reads an image URI; any other value reads a video URI.
        final Uri uri = (mediaType == 1) ? MediaUris.getImageUri(cursor) : MediaUris.getVideoUri(cursor);
        if (itemSize!=-1){

            // On the main thread the load shows a placeholder and decodes at itemSize square; the
            // other branch uses neither.
            if (Util.isOnMainThread()) {

                Glide.with(context).load(uri).placeholder(R.drawable.shape_gallery_default)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Skips duplicates; contains is a linear scan of the shared list.
                                if (!failedUris.contains(uri)){
                                    failedUris.add(uri);
                                }

                                // Returning false lets Glide go on to update the target itself, so
                                // the listener only records the failure.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .centerCrop()
                        .override(itemSize, itemSize)
                        .into(holder.thumbnail);

            } else {
                Glide.with(context).load(uri)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                failedUris.add(uri);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .centerCrop()
                        .into(holder.thumbnail);
            }






        }
        if(badgeMode == 1) {
            holder.layoutSelected.setVisibility(View.GONE);
        } else {


            // The adapter's context must be a GalleryActivity or this cast throws. A result of 0
            // hides the badge and clears its text; any other value, e.g. 3, becomes the badge
            // number.
            int order = ((GalleryActivity)context).countSelected(uri);

            if (order == 0) {
                holder.layoutSelected.setVisibility(View.GONE);
                holder.numSelected.setText("");
            } else {
                holder.layoutSelected.setVisibility(View.VISIBLE);
                holder.numSelected.setText(String.valueOf(order));
            }


        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        GalleryViewHolder holder = new GalleryViewHolder();

        View itemView = View.inflate(context, R.layout.item_gallery_media, null);
        // Four pixels of padding on each side leave a gap between cells.
        itemView.setPadding(4,4,4,4);
        holder.thumbnail = itemView.findViewById(R.id.thumbnail);

        holder.layoutSelected = itemView.findViewById(R.id.layout_selected);
        holder.numSelected = itemView.findViewById(R.id.num_selected);
        holder.container = itemView.findViewById(R.id.container);

        // Thumbnail and selection overlay share one match-parent params object, so the overlay
        // covers the thumbnail exactly.
        RelativeLayout.LayoutParams thumbnailLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.thumbnail.setLayoutParams(thumbnailLayoutParams);
        holder.layoutSelected.setLayoutParams(thumbnailLayoutParams);

        itemView.setLayoutParams(itemLayoutParams);
        itemView.setTag(holder);

        holders.add(holder);
        return itemView;
    }

    public void addItem(MediaItem item) {
        // Runs before each add: for type 1 without multi-select, or type 2 without the unlimited
        // option, the list is emptied first so the new item replaces the old one.
        clearUnavailableItems();
        // Duplicates are detected with MediaItem.equals and ignored.
        if (!items.contains(item)){
            items.add(item);
        }
    }

    /**
     * Returns true only when it emptied the list; other media types leave the list alone.
     */
    private boolean clearUnavailableItems() {
        switch (mediaType) {
            case 1:
                if (!options.isMultiSelect()) {
                    items.clear();
                    return true;
                }
                break;
            case 2:
                if (!options.isUnlimited()) {
                    items.clear();
                    return true;
                }
                break;
        }
        return false;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
    public void setBadgeMode(int badgeMode) {
        this.badgeMode = badgeMode;
    }
    public int getBadgeMode() {
        return badgeMode;
    }

    /**
     * Setting the same size again does nothing. Only the shared cell params change; the Glide
     * override in bindView keeps using the constructor's itemSize.
     */
    public void setThumbnailSize(int thumbnailSize) {
        if (thumbnailSize != this.thumbnailSize) {
            this.thumbnailSize = thumbnailSize;
            itemLayoutParams.height = thumbnailSize;
            itemLayoutParams.width = thumbnailSize;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        attachedViews.remove(view.findViewById(R.id.thumbnail));
    }

    private static class GalleryViewHolder {
        PickerImageView thumbnail;
        FrameLayout layoutSelected;
        TextView numSelected;
        RelativeLayout container;
    }
    /**
     * Recycles the thumbnail of every holder created so far and then forgets them, so cells made
     * later are tracked afresh.
     */
    public void releaseViews(){
        attachedViews.clear();
        for (GalleryViewHolder holder:holders){
           holder.thumbnail.recycleBitmap();
        }
        holders.clear();
    }
}
