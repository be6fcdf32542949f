/*
 * Linear layout manager whose smooth scroll brings the target item to the centre of the
 * RecyclerView, instead of stopping at whichever edge is nearest. Each smoothScrollToPosition call
 * starts a new centring scroller aimed at the given position.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.utils.FixExceptionLinearLayoutManager;

public class CenterLayoutManager extends FixExceptionLinearLayoutManager {

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        centerSmoothScroller.setTargetPosition(position);
        startSmoothScroll(centerSmoothScroller);
    }

    private static class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Returns the distance between the box centre and the view centre, and ignores
            // snapPreference. Example: a box from 0 to 1000 has its centre at 500, and a view from
            // 800 to 1000 has its centre at 900, so the result is -400. That moves the view back
            // 400 px until its centre lands on 500.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
}
