/*
 * Shows the flat list from EffectManager.getEffectGroupResForSimple as icon cells with hot and new
 * badges, and marks one selected cell with a mask view. Unlike the other adapters here it does not
 * observe the manager, so it redraws only through selectPosition or outside notify calls. A tap on
 * an entry that is not of type Gallery moves the mask to the tapped cell. Every tap on a bound
 * position is passed to an OnSpiralClickListener with the entry and its position.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectRes;

import kada.cutcut.cutpaste.cutout.photo.R;

public class SpiralAdapter extends RecyclerView.Adapter
{
    Context context;

    EffectManager effectManager;

    boolean galleryMode = false;
    /**
     * Nothing in this class changes this value from 0; getCurrentIndex only reads it.
     */
    int currentIndex = 0;

    private int selectedPosition = -1;
    SpiralViewHolder selectedHolder;
    OnSpiralClickListener listener;

    public SpiralAdapter(Context context)
    {
        super();
        this.context = context;
        effectManager =  EffectManager.getInstance();
    }

    /**
     * Sets the selection from outside and redraws every row so that binding moves the mask to the
     * holder at that position.
     */
    public void selectPosition(int position)
    {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setListener(OnSpiralClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spiral_recycler_item, parent, false);
        return new SpiralViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        SpiralViewHolder spiralViewHolder = (SpiralViewHolder) holder;

        // The previously selected holder's mask becomes INVISIBLE and the new one's VISIBLE. Every
        // other row's mask is set to GONE so that recycled holders lose an old highlight.
        if(selectedPosition == position)
        {
            if(selectedHolder != null)
                selectedHolder.maskView.setVisibility(View.INVISIBLE);
            selectedHolder = spiralViewHolder;
            selectedHolder.maskView.setVisibility(View.VISIBLE);
        }else {
            spiralViewHolder.maskView.setVisibility(View.GONE);
        }
        if(effectManager != null)
        {
            // Any failure while reading the entry is printed, and the cell then keeps the image
            // and badges from its previous binding.
            try {
                EffectRes effectRes = effectManager.getEffectGroupResForSimple().get(position);
                ImageLoader.loadImage(effectRes.getIconPath(),spiralViewHolder.imageView,R.drawable.bg_placeholder_90);
                // Badges are reset because holders are recycled; when an entry is both hot and
                // new, only the hot badge shows.
                spiralViewHolder.hotView.setVisibility(View.GONE);
                spiralViewHolder.newView.setVisibility(View.GONE);
                if(effectRes.isHot())
                {
                    spiralViewHolder.hotView.setVisibility(View.VISIBLE);
                }else if(effectRes.isNew())
                {
                    spiralViewHolder.newView.setVisibility(View.VISIBLE);
                }

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount()
    {
        if(effectManager != null)
        {
            return effectManager.getEffectGroupResForSimple().size();
        }
        return 0;
    }

    class SpiralViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;
        ImageView maskView;

        View hotView;
        View newView;
        public SpiralViewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgView);
            maskView = itemView.findViewById(R.id.maskImgView);
            hotView = itemView.findViewById(R.id.img_hot);
            newView = itemView.findViewById(R.id.img_new);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    // A holder with no current adapter position ignores the tap.
                    if(position == RecyclerView.NO_POSITION)
                        return;
                    EffectRes effectRes = effectManager.getEffectGroupResForSimple().get(position);
                    // Entries of type Gallery leave the selection and mask unchanged, and the tap
                    // only reaches the listener.
                    if(!effectRes.getType().equals(EffectRes.Type.Gallery))
                    {
                        // The mask is moved directly without a full redraw; galleryMode is cleared
                        // only when a holder was already selected.
                        if(selectedHolder != null)
                        {
                            selectedHolder.maskView.setVisibility(View.INVISIBLE);
                            galleryMode = false;
                        }
                        selectedHolder = SpiralViewHolder.this;
                        selectedHolder.maskView.setVisibility(View.VISIBLE);
                        selectedPosition = position;
                    }

                    if(listener != null)
                    {
                        listener.onSpiralClick(effectRes,position);
                    }
                }
            });
        }
    }
    public interface OnSpiralClickListener
    {
        void onSpiralClick(EffectRes effectRes, int position);
    }
}
