/*
 * Shows the chosen URIs as thumbnails, each with a delete button. Rows read straight from the list
 * passed to the constructor, so the caller owns that list and must change it before calling
 * removeItemAt or notifyChangedFrom. A delete tap is forwarded to the OnItemClickListener with
 * only the bound position filled in.
 */
package com.velsania.blendeffect.gallery.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import kada.cutcut.cutpaste.cutout.photo.R;

import org.aurona.lib.view.image.IgnoreRecycleImageView;

public class SelectedItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Uri> uris;
    private final Context context;
    private AdapterView.OnItemClickListener itemClickListener;


    public SelectedItemsAdapter(Context context, List<Uri> uris) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
    public SelectedViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new SelectedViewHolder(viewInflater.inflate(R.layout.view_gallery_selected_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe only because every holder comes from inflateViewHolder.
        SelectedViewHolder convertedHolder = (SelectedViewHolder) holder;
        Uri uri=uris.get(position);
        // A null URI leaves the holder as it was, including any click listener from an earlier
        // binding.
        if (uri!=null){
             // The lambda captures position at bind time, so rows after a removal hold stale
             // positions until they are rebound, which is what removeItemAt and notifyChangedFrom
             // trigger. setOnClickListener also makes the button clickable again after
             // onItemClicked disabled it.
             convertedHolder.deleteButton.setOnClickListener(view -> onItemClicked(convertedHolder, position, view));

            Glide.with(context)
                    .load(uris.get(position))
                    .override(convertedHolder.backgroundImage.getWidth(), convertedHolder.backgroundImage.getHeight())
                    .into(convertedHolder.backgroundImage);
        }

    }

    private void onItemClicked(SelectedViewHolder holder, int position, View view) {
        // Disabled so repeated taps are ignored until the row is rebound.
        holder.deleteButton.setClickable(false);
        if (itemClickListener != null) {
            // Parent and view are passed as null, so the listener can use only the position.
            itemClickListener.onItemClick(null, null, position, 0);
        }
    }


    @Override
    public int getItemCount() {
        return uris.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void notifyChangedFrom(int position) {
        // Rebinds rows from position onward so their captured positions are refreshed.
        super.notifyItemRangeChanged(position, uris.size());
    }

    public void removeItemAt(int position) {
        // Uses the list size at call time, e.g. 5 entries and position 1 rebind 4 rows starting at
        // row 1.
        int count = uris.size();
        super.notifyItemRemoved(position);
        super.notifyItemRangeChanged(position, count - position);
    }

    public static class SelectedViewHolder extends RecyclerView.ViewHolder {
        private final IgnoreRecycleImageView backgroundImage;
        private final ImageView deleteButton;

        SelectedViewHolder(View itemView) {
            super(itemView);
            backgroundImage = itemView.findViewById(R.id.bg_icon_image);
            deleteButton = itemView.findViewById(R.id.item_delete);
        }
    }
}
