// Stand-in for AVLoadingIndicatorView: a view that keeps its indicator name and draws no animation.
package com.wang.avi;

import android.content.Context;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private String indicatorName;

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public void setIndicator(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
