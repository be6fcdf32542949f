// Stand-in for the app's video filter that combines the clip with the cut-out frame bitmap (no GL here).
package com.velsania.blendeffect.effect.video_effect.filter;

import android.graphics.Bitmap;

import org.aurona.lib.filter.gpu.father.GPUImageFilter;

public class VideoMaskFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
