/*
 * PagerAdapter over a fixed list of views built in advance. Each page's key object is its view,
 * which is why isViewFromObject compares by identity.
 */
package com.velsania.blendeffect.effect.cut;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ListPagerAdapter extends PagerAdapter {
    private List<View> pages;

    public ListPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int itemPosition) {
        // The stored view instance itself is added and returned, so a page that is shown again
        // reuses the same view.
        container.addView(pages.get(itemPosition));
        return pages.get(itemPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is removed from the container but kept in the list so it can be added again
        // later.
        container.removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
