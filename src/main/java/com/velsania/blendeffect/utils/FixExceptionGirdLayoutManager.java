/*
 * Grid layout manager whose child layout pass prints any Exception thrown by the standard layout
 * and drops it, so the exception does not propagate.
 */
package com.velsania.blendeffect.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FixExceptionGirdLayoutManager extends GridLayoutManager {

    public FixExceptionGirdLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only Exception subclasses are caught here, so Errors still propagate.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
