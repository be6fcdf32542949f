/*
 * Shows the effect entries of one group, chosen by groupIndex from the shared EffectManager's
 * gallery list, as grid cells followed by one footer row. The constructor registers the adapter as
 * an observer of the manager, and release() removes it again. Each manager notification reaches
 * update(), which posts message 1 to a Handler so that notifyDataSetChanged runs on the looper
 * thread that created the adapter. The footer shows "no more", "load more" or a loading state; a
 * load-more tap asks the manager for online resources after a two-second delay. Taps on cells pass
 * the EffectRes and its position to an OnEffectClickListener.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectRes;
import com.velsania.blendeffect.utils.DisplayUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kada.cutcut.cutpaste.cutout.photo.R;

public class EffectGalleryAdapter extends RecyclerView.Adapter implements Observer
{
    Context context;

    EffectManager effectManager;

    /**
     * View type 0 is used for effect cells and 1 for the footer; getItemViewType returns one of
     * them and onCreateViewHolder picks the layout by it.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeFooter = 1;

    /**
     * Index into the outer list returned by getEffectGroupResForGallery; binding, counting, view
     * typing and click handling all read this one inner list.
     */
    int groupIndex;
    /**
     * A value of -1 means nothing is selected; cell clicks set it, and binding only records the
     * holder at this position in selectedHolder without changing any visuals.
     */
    private int selectedPosition = -1;
    ItemViewHolder selectedHolder;
    OnEffectClickListener listener;

    public EffectGalleryAdapter(Context context,int groupIndex)
    {
        super();
        this.context = context;
        this.groupIndex = groupIndex;
        effectManager =  EffectManager.getInstance();
        // The singleton manager keeps a reference to this adapter until release() is called.
        effectManager.addObserver(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * refreshes requested from any thread run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if(msg.what == 1)
            {
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public void update(Observable observable, Object data)
    {
        // The data argument is ignored, so every notification redraws the whole list.
        handler.sendEmptyMessage(1);
    }

    public void setListener(OnEffectClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == viewTypeFooter)
            return new BottomViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_recycler_item_bottom
                    , parent, false));

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_recycler_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof ItemViewHolder)
        {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            if(selectedPosition == position)
                selectedHolder = itemViewHolder;
            if(effectManager != null)
            {
                // Cell positions run from 0 to size-1 of the group, because the footer takes the
                // position equal to the size.
                EffectRes effectRes = effectManager.getEffectGroupResForGallery().get(groupIndex).get(position);
                if(effectRes != null)
                {
                    ImageLoader.loadImage(effectRes.getDisIconPath(),itemViewHolder.imageView,R.drawable.bg_placeholder);
                }
                // Both badges are cleared first because holders are recycled; when an entry is
                // both hot and new, only the hot badge is shown.
                itemViewHolder.hotView.setVisibility(View.GONE);
                itemViewHolder.newView.setVisibility(View.GONE);
                if(effectRes != null && effectRes.isHot())
                {
                    itemViewHolder.hotView.setVisibility(View.VISIBLE);
                }else if(effectRes != null && effectRes.isNew())
                {
                    itemViewHolder.newView.setVisibility(View.VISIBLE);
                }
            }
        }else if(holder instanceof BottomViewHolder)
        {
            BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
            // All four footer views are hidden first so that only one state shows after the checks
            // below.
            bottomViewHolder.noMoreView.setVisibility(View.GONE);
            bottomViewHolder.loadMoreView.setVisibility(View.GONE);
            bottomViewHolder.loadMoreLine.setVisibility(View.GONE);
            bottomViewHolder.loadingView.setVisibility(View.GONE);
            if(effectManager != null)
            {
                // With more than two gallery groups the footer shows "no more". Otherwise it shows
                // load-more (button and line) when neither the manager's inPorcess flag nor this
                // holder's loading flag is set, and the loading view when either is set. For
                // example, with two groups and an idle manager, load-more is visible.
                if(effectManager.getEffectGroupResForGallery().size() > 2)
                {
                    bottomViewHolder.noMoreView.setVisibility(View.VISIBLE);
                }else {
                    if (!effectManager.inPorcess && !bottomViewHolder.loading) {
                        bottomViewHolder.loadMoreView.setVisibility(View.VISIBLE);
                        bottomViewHolder.loadMoreLine.setVisibility(View.VISIBLE);
                    } else {
                        bottomViewHolder.loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                bottomViewHolder.noMoreView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        if(effectManager != null)
        {
            try {
                List<EffectRes> res = effectManager.getEffectGroupResForGallery().get(groupIndex);
                int total = res.size();
                // A group with 8 effects gives 9 rows, with the footer at position 8; an empty
                // group gives 0 rows and no footer.
                if(total > 0)//加入footerview
                    return total+1;
                return total;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        List<EffectRes> res = effectManager.getEffectGroupResForGallery().get(groupIndex);
        // Only the position equal to the group size is a footer, and only when the group is
        // non-empty; every other position is an effect cell.
        if(res.size() > 0)
            if (position == res.size())//footer
                return viewTypeFooter;
        return viewTypeItem;
    }

    class BottomViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set for each footer holder during the two-second wait so that binding shows the loading
         * view.
         */
        boolean loading = false;
        View loadMoreView;
        View loadMoreLine;
        View loadingView;
        View noMoreView;
        public BottomViewHolder(View itemView)
        {
            super(itemView);
            noMoreView = itemView.findViewById(R.id.txt_nomore);
            loadMoreView = itemView.findViewById(R.id.txt_load_more);
            loadMoreLine = itemView.findViewById(R.id.txt_load_more_line);
            loadingView = itemView.findViewById(R.id.view_loading);
            // The footer spans the screen width minus 30 dp, and its height is 22% of that width.
            // For example, on a 1080 px screen at 3x density the width is 1080 - 90 = 990 px and
            // the height is (int)(217.8) = 217 px.
            int footerWidth = DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context,30);
            itemView.getLayoutParams().width = footerWidth;
            itemView.getLayoutParams().height = (int)(footerWidth * 0.22f);
            loadMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The footer switches to the loading state at once. After 2000 ms, run on the
                    // view's message queue, it requests online resources, clears the flag and
                    // redraws.
                    loading = true;
                    notifyDataSetChanged();
                    loadMoreView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            effectManager.getOnlineRes("_click");
                            loading = false;
                            notifyDataSetChanged();
                        }
                    },2000);
                }
            });
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ImageView imageView;
        TextView nameView;
        View hotView;
        View newView;
        public ItemViewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.imgView);
            nameView = itemView.findViewById(R.id.txt_name);
            hotView = itemView.findViewById(R.id.img_hot);
            newView = itemView.findViewById(R.id.img_new);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();
                    // The selection fields are updated before the checks below, so they change
                    // even when the click is then ignored.
                    selectedHolder = ItemViewHolder.this;
                    selectedPosition = position;
                    List<List<EffectRes>> effectGroupResForAdapter = effectManager.getEffectGroupResForGallery();
                    if(effectGroupResForAdapter == null || effectGroupResForAdapter.size() <= 0)
                        return;
                    // This rejects a groupIndex outside the outer list, and the next check rejects
                    // positions outside the group, which includes RecyclerView.NO_POSITION (-1).
                    if(effectGroupResForAdapter.size() <= groupIndex || groupIndex < 0)
                        return;
                    List<EffectRes> effectResList = effectGroupResForAdapter.get(groupIndex);
                    if(effectResList != null && effectResList.size() > 0 && position >= 0 && position < effectResList.size())
                    {
                        EffectRes effectRes = effectResList.get(position);
                        if(listener != null)
                        {
                            listener.onEffectClick(effectRes,position);
                        }
                    }
                }
            });
        }
    }
    /**
     * Call this when the adapter is discarded so that the manager stops notifying it.
     */
    public void release() {
        if (effectManager != null) {
            effectManager.deleteObserver(this);
        }
    }

    public interface OnEffectClickListener
    {
        void onEffectClick(EffectRes effectRes,int position);
    }
}
