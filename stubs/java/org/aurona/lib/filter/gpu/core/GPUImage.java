// Stand-in for the aurona library's GPUImage: no GL here, so a filtered bitmap is a copy of its input.
package org.aurona.lib.filter.gpu.core;

import android.content.Context;
import android.graphics.Bitmap;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class GPUImage {
    private final Context context;
    private GPUImageFilter filter;

    public GPUImage(Context context) {
        this.context = context;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
