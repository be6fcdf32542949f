/*
 * Shows one title tab for each effect group and reports tab taps. The groups come either from the
 * manager's gallery list or from its plain group list, chosen by showAllGroups, and counting and
 * binding use the same choice. Like the gallery adapter, the class observes EffectManager: updates
 * are posted to a Handler that redraws on the thread that created it, and release() unregisters
 * the observer. One tab, held in selectedTab, gets the selected background, and either a tap or
 * selectTab changes it.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.effect.spiral.EffectManager;
import com.velsania.blendeffect.effect.spiral.EffectRes;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import kada.cutcut.cutpaste.cutout.photo.R;

public class TopTabAdapter extends RecyclerView.Adapter implements Observer
{
    Context context;

    EffectManager effectManager;

    /**
     * This flag must select the same source list in getItemCount and onBindViewHolder, or
     * positions would not match the groups.
     */
    boolean showAllGroups = true;
    /**
     * Starts at 0, so the first tab is highlighted until a tap or selectTab changes it.
     */
    private int selectedTab = 0;
    TabViewHolder selectedHolder;
    OnTabClickListener listener;

    public TopTabAdapter(Context context,boolean showAllGroups)
    {
        super();
        this.context = context;
        this.showAllGroups = showAllGroups;
        effectManager =  EffectManager.getInstance();
        effectManager.addObserver(this);
    }

    /**
     * The Handler is bound to the constructing thread's looper, so a notification from any thread
     * redraws the tabs there.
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
        // The data argument is ignored, so every change redraws all tabs.
        handler.sendEmptyMessage(1);
    }

    public void setListener(OnTabClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.effect_gallery_top_item, parent, false);
        return new TabViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        TabViewHolder tabViewHolder = (TabViewHolder) holder;

        // Each branch sets a background, because a recycled holder may still show the selected
        // background.
        if(selectedTab == position)
        {
            selectedHolder = tabViewHolder;
            tabViewHolder.titleView.setBackgroundResource(R.drawable.btn_gallery_topitembg_select);
        }else {
            tabViewHolder.titleView.setBackgroundResource(R.drawable.btn_gallery_topitembg);
        }
        if(effectManager != null)
        {
            List<List<EffectRes>> effectGroupResForAdapter;
            if(showAllGroups)
                effectGroupResForAdapter = effectManager.getEffectGroupResForGallery();
            else
                effectGroupResForAdapter = effectManager.getEffectGroupRes();
            // The tab title is the group name of the group's first entry. An empty group gets an
            // empty title, as a new tab has.
            if(position < effectGroupResForAdapter.size()) {
                if (!effectGroupResForAdapter.get(position).isEmpty()) {
                    tabViewHolder.titleView.setText(effectGroupResForAdapter.get(position)
                            .get(0).getGroupname());
                    // In gallery mode the first tab's group name is replaced with "All", but only
                    // when that first group is non-empty; an empty one keeps the empty title.
                    if(showAllGroups && position == 0)
                        tabViewHolder.titleView.setText("All");
                } else {
                    tabViewHolder.titleView.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        if(effectManager != null)
        {
            List<List<EffectRes>> effectGroupResForAdapter;
            if(showAllGroups)
                effectGroupResForAdapter = effectManager.getEffectGroupResForGallery();
            else
                effectGroupResForAdapter = effectManager.getEffectGroupRes();
            // There is one tab for each group; for example, four gallery groups give four tabs.
            return effectGroupResForAdapter.size();
        }
        return 0;
    }

    class TabViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        public TabViewHolder(View itemView)
        {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_main);

            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    int position = getAdapterPosition();

                    selectedHolder = TabViewHolder.this;
                    // The whole list is redrawn so that the old tab loses its highlight and the
                    // tapped tab gains it.
                    selectedTab = position;
                    notifyDataSetChanged();//刷新tab
                    if(listener != null)
                    {
                        // No entry is passed to the listener, so receivers get null and should
                        // rely only on tabIndex.
                        listener.onTabClick(null,position);
                    }
                }
            });
        }
    }
    /**
     * This changes the highlighted tab from code without calling the listener.
     */
    public void selectTab(int selectedTab)
    {
        this.selectedTab = selectedTab;
        notifyDataSetChanged();
    }
    /**
     * Call this when the tabs are discarded so that the singleton manager stops calling update on
     * this adapter.
     */
    public void release() {
        if (effectManager != null) {
            effectManager.deleteObserver(this);
        }
    }

    public interface OnTabClickListener
    {
        void onTabClick(EffectRes effectRes,int tabIndex);
    }
}
