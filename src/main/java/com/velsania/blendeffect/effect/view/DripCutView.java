/*
 * Builds a three-layer scene: a background image stretched to the view, then the masked person cut
 * from the source image and placed by a TouchController, then a foreground image on top. setupRes
 * fetches both images when the effect changes, checks the crop, and creates the CutHandler, the
 * crop-sized masked bitmap and the controller. drawFrame, used by onDraw and renderToBitmap,
 * re-masks the crop every frame and leaves out the cut outline when exporting. Touches reach the
 * CutHandler first, and move or scale the person only outside the cut-button state.
 */
package com.velsania.blendeffect.effect.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velsania.blendeffect.effect.spiral.EffectRes;

// 依次绘制背景图、可移动缩放的人像和前景图
@SuppressLint("ClickableViewAccessibility")
public class DripCutView extends EffectView{

    /**
     * fgBitmap and bgBitmap come from the EffectRes; if either is null, drawFrame skips that
     * layer.
     */
    private Bitmap fgBitmap, bgBitmap, maskedBitmap;
    private TouchController touchController;
    CutHandler cutController;
    /**
     * At start, the crop's longer side fills 60% of the view's shorter side, centered in the view.
     */
    float initialScale = 0.6f;
    float centerXRatio = 0.5f;
    float centerYRatio = 0.5f;


    public DripCutView(Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);
        this.setWillNotDraw(false);
    }

    @Override
    public void setupRes(EffectRes res, Bitmap srcBitmap, Bitmap cutOutMask, Rect orignalRect) {
        // Checked before super.setupRes stores the new res, so both images are reloaded only when
        // the effect changes.
        if (this.effectRes != res) {
            this.fgBitmap = res.getFgBitmap(context);
            this.bgBitmap = res.getBgBitmap(context);
        }

        super.setupRes(res, srcBitmap, cutOutMask, orignalRect);

        Rect rect = this.cropRect;
        int rectW = rect.right - rect.left;
        int rectH = rect.bottom - rect.top;
        if (rect == null || rectW <= 0 || rectH <= 0) {
            // With an empty crop the user is told and the hosting activity, if any, is finished;
            // the view then stays blank.
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if(context instanceof Activity){
                try {
                    ((Activity) context).finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else {
            // Each override keeps the CutHandler's default behaviour, then calls this view's hook.
            cutController = new CutHandler(this) {
                @Override
                public void onDoubleClicked() {
                    super.onDoubleClicked();
                    DripCutView.this.onDoubleClicked();
                    Log.d("DripCutViewT", "onDoubleClicked: ");
                }

                @Override
                public void onCutButtonClicked() {
                    super.onCutButtonClicked();
                    DripCutView.this.onCutButtonClicked();
                    Log.d("DripCutViewT", "onBtnCutClicked: ");
                }
            };
            cutController.setContext(this.context);
            cutController.setCropRect(rect);

            // Crop-sized; the draw matrix maps it into view space.
            maskedBitmap = Bitmap.createBitmap(rectW, rectH, Bitmap.Config.ARGB_8888);

            setupTouchView(this.maskedBitmap);
            invalidate();
        }
    }

    private void setupTouchView(Bitmap maskedBitmap) {

        int width = this.viewWidth > this.viewHeight ? this.viewHeight : this.viewWidth;

        this.touchController = new TouchController(this, this.maskedBitmap, maskedBitmap);
        this.touchController.setMinScale(0.3F);

        this.touchController.setMaxScale(4.0F);
        if (this.cropRect != null) {
            Rect cropRect = this.cropRect;
            int w = cropRect.right - cropRect.left;
            int h = cropRect.bottom - cropRect.top;
            // Example: a 720x1280 view and a 600x300 crop give width = 720 and initScale = 720 /
            // 600 * 0.6 = 0.72. Then initTransX = 360 - 300 * 0.72 = 144 and initTransY = 640 -
            // 150 * 0.72 = 532.
            float initScale = 1.0f * width / (w > h ? w : h) * this.initialScale;
            float initTransX = (this.viewWidth * this.centerXRatio) - (0.5f * w) * initScale;
            float initTransY = (this.viewHeight * this.centerYRatio) - (0.5f * h) * initScale;

            this.touchController.setTransform(initTransX, initTransY, initScale);
        } else {
            // init trans
            float baseW = maskedBitmap.getWidth() > maskedBitmap.getHeight() ? maskedBitmap.getHeight() : maskedBitmap.getWidth();
            // Fallback with no crop: the shorter bitmap side is matched to the shorter view side
            // at the origin.
            float scale = 1.0F * width / baseW;
            this.touchController.setTransform(0, 0, scale);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cutController != null) {
            cutController.handleTouchEvent(event);
            // 状态为 4 时不处理移动缩放
            if (touchController != null && cutController.state != CutHandler.STATE_CUT_BUTTON) {
                touchController.handleTouchEvent(event);
            }
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFrame(canvas, new Rect(0, 0, viewWidth, viewHeight), false);
    }

    private void drawFrame(Canvas canvas, Rect drawRect, boolean isOutputBmp) {
        if (touchController == null || cutController == null){
            return;
        }

        // The transform is left unchanged in the cut-button state so the outline stays aligned.
        if (cutController.state != CutHandler.STATE_CUT_BUTTON) {
            touchController.update();
        }

        // Runs before any drawing so the person layer reflects the current source and mask.
        applyMask();

        // Enables anti-aliasing and bitmap filtering for all the scaled draws that follow.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (bgBitmap != null){
            Rect bgRect = new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, bgRect, drawRect, null);
        }

        // Drawn between background and foreground, so the foreground can cover parts of the
        // person.
        canvas.drawBitmap(this.maskedBitmap, touchController.getDrawMatrix(), null);

        if (fgBitmap != null) {
            Rect fgRect = new Rect(0, 0, fgBitmap.getWidth(), fgBitmap.getHeight());
            canvas.drawBitmap(fgBitmap, fgRect, drawRect, null);
        }

        if (!isOutputBmp) {
            // Screen frames only; exported images carry no outline.
            cutController.setCropRect(cropRect);
            cutController.drawCutOutLine(canvas, touchController.getDrawMatrix(), touchController.getScale());
        }
    }

    private void applyMask() {

        // 绘制原图mask
        Canvas maskCanvas = new Canvas(maskedBitmap);
        // Source and mask are cut with the same rectangle, so their sizes must match.
        Rect srcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect dstRect = new Rect(0, 0, maskedBitmap.getWidth(), maskedBitmap.getHeight());
        maskCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);

        // 应用 mask
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Without a usable mask this step is skipped and the whole source crop stays visible.
        if (maskBitmap != null && !maskBitmap.isRecycled())
            maskCanvas.drawBitmap(maskBitmap, srcRect, dstRect, maskPaint);
    }

    @Override
    public Bitmap renderToBitmap(ExportCallback exportCallback) {
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawFrame(canvas, new Rect(0, 0, viewWidth, viewHeight), true);

        // Export is synchronous: the callback receives the bitmap with success true before it is
        // returned.
        exportCallback.onRendered(true, false, bitmap, 100);
        return bitmap;
    }

    @Override
    public void onPan(float dx, float dy) {
        super.onPan(dx, dy);
        // An external pan moves the person exactly as a drag would.
        if (this.touchController != null) {
            this.touchController.translate(dx, dy);
        }
    }
}
