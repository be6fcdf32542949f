/*
 * Base view for the effect views: it holds the effect resource, source image, cut-out mask, crop
 * rectangle and the view size fixed at construction. Subclasses call setupRes first and then build
 * their own state from these fields. The other methods are empty defaults for subclasses to
 * override.
 */
package com.velsania.blendeffect.effect.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.velsania.blendeffect.effect.manual.MaskHelper;
import com.velsania.blendeffect.effect.spiral.EffectRes;

public class EffectView extends FrameLayout {
    public Context context;
    public EffectRes effectRes;
    public Bitmap sourceBitmap;
    public Bitmap maskBitmap;
    public Rect cropRect;

    public int viewHeight;
    public int viewWidth;

    public EffectView(Context context, int viewHeight, int viewWidth) {
        super(context);
        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;
        this.context = context;
    }

    public void setupRes(EffectRes res, Bitmap srcBitmap, Bitmap cutOutMask, Rect orignalRect) {
        this.effectRes = res;
        this.sourceBitmap = srcBitmap;
        this.maskBitmap = cutOutMask;

        if (orignalRect != null) {
            this.cropRect = orignalRect;
        } else {
            // When no rectangle is given, the crop falls back to the content bounds of the mask.
            this.cropRect = MaskHelper.getContentBounds(this.maskBitmap);
        }
    }

    /**
     * The default has nothing to render: it returns null without calling the callback.
     */
    public Bitmap renderToBitmap(ExportCallback exportCallback) {
        return null;
    }

    public String getVideoSavePath() {
        return "";
    }

    public interface ExportCallback {
        /**
         * The subclasses shown report success true, cancel false and a size of 100.
         */
        void onRendered(boolean success, boolean cancel, Bitmap out, int size);
    }

    public void onCutButtonClicked() {
    }

    public void onDoubleClicked() {
    }

    public void onCutStart() {
    }

    public void onCutEnd() {
    }

    public void onCutReset() {
    }

    public void onPan(float dx, float dy) {
    }
}
