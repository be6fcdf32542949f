// Stand-in for the app's video filter that lays the effect frame bitmap over the clip (no GL here).
package com.velsania.blendeffect.effect.video_effect.filter;

import android.graphics.Bitmap;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class VideoFrameFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
