/*
 * Gives every RecyclerView item a top offset of 10 dp and a left offset of half that, with no
 * right or bottom offset.
 */
package com.velsania.blendeffect.effect.cut;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velsania.blendeffect.utils.DisplayUtils;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration
{
    private int spacing;

    public ItemSpacingDecoration(Context context)
    {
        spacing = DisplayUtils.dpToPx(context,10);
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // At 3x density the spacing is 30 px, which gives 15 px on the left and 30 px on the top.
        outRect.set((int)(0.5f * spacing),spacing,0,0);
    }
}
