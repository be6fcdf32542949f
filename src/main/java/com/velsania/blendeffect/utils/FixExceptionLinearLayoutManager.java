/*
 * Linear layout manager with three of its parent's constructors, whose child layout pass prints
 * and drops any Exception thrown by the standard layout instead of propagating it.
 */
package com.velsania.blendeffect.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixExceptionLinearLayoutManager extends LinearLayoutManager {

    public FixExceptionLinearLayoutManager(Context context) {
        super(context);
    }

    public FixExceptionLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FixExceptionLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If the parent throws partway through, the pass ends early, and children may stay partly
        // laid out until the next layout.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
