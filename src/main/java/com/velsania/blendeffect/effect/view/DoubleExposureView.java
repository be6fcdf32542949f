/*
 * Builds a double-exposure picture over a background image, with an overlay image on top. The
 * masked person, placed by a TouchController, is flattened onto white and run through a colour
 * matrix that turns brightness into opacity. setupRes loads the background for a new effect and
 * checks the crop. It then creates the CutHandler, a crop-sized masked bitmap, a view-sized
 * exposure bitmap, the overlay and the controller. drawFrame, shared by onDraw and renderToBitmap,
 * rebuilds the exposure each frame through composeExposure and applyMask, and draws nothing until
 * every bitmap exists. Touches go to the CutHandler and, outside the cut-button state, also move
 * and scale the person.
 */
package com.velsania.blendeffect.effect.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velsania.blendeffect.effect.manual.BitmapLoader;
import com.velsania.blendeffect.effect.spiral.EffectRes;

@SuppressLint("ClickableViewAccessibility")
public class DoubleExposureView extends EffectView {

    /**
     * backgroundBitmap comes from the EffectRes and overlayBitmap from a bundled asset;
     * maskedBitmap is crop-sized and exposureBitmap view-sized.
     */
    private Bitmap backgroundBitmap, maskedBitmap, overlayBitmap, exposureBitmap;
    private TouchController touchController;
    CutHandler cutController;
    /**
     * At start, the crop's longer side fills 65% of the view's shorter side, centered by the two
     * ratios below.
     */
    float initialScale = 0.65f;
    float centerXRatio = 0.5f;
    float centerYRatio = 0.5f;

    public DoubleExposureView(Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);
        this.setWillNotDraw(false);
    }

    // 每个颜色通道都取 RGB 的加权和，透明度由 RGB 决定
    private static float[] getCmFloats() {
        float scaleR = 0.5f;
        float scaleG = 0.5f;
        float scaleB = 0.25f;

        float colorMatrix[] = new float[]{
                scaleR, scaleG, scaleB, 0, 0,//
                scaleR, scaleG, scaleB, 0, 0,//
                scaleR, scaleG, scaleB, 0, 0,//
                0.3f, 0.3f, 0.3f, 0.1f, 0//
        };
        return colorMatrix;
    }

    @Override
    public void setupRes(EffectRes res, Bitmap srcBitmap, Bitmap cutOutMask, Rect orignalRect) {
        // Compared before super.setupRes overwrites effectRes, so the background is reloaded only
        // when the effect changes.
        if (this.effectRes != res) {
            this.backgroundBitmap = res.getBgBitmap(context);
        }

        super.setupRes(res, srcBitmap, cutOutMask, orignalRect);

        Rect rect = this.cropRect;
        int rectW = rect.right - rect.left;
        int rectH = rect.bottom - rect.top;
        if (rect == null || rectW <= 0 || rectH <= 0) {
            // An empty crop ends setup here: the user sees a message and the hosting activity, if
            // any, is finished, so no controllers or buffers exist.
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if(context instanceof Activity){
                try {
                    ((Activity) context).finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else {
            // Each override runs the CutHandler default first, then forwards to this view's hook.
            cutController = new CutHandler(this) {
                @Override
                public void onDoubleClicked() {
                    super.onDoubleClicked();
                    DoubleExposureView.this.onDoubleClicked();
                }

                @Override
                public void onCutButtonClicked() {
                    super.onCutButtonClicked();
                    DoubleExposureView.this.onCutButtonClicked();
                }
            };
            cutController.setContext(this.context);
            cutController.setCropRect(rect);

            this.maskedBitmap = Bitmap.createBitmap(rectW, rectH, Bitmap.Config.ARGB_8888);
            // Covers the whole view so the person can land anywhere the transform puts it.
            this.exposureBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

            // Reloaded on every successful setupRes, unlike the background, which depends on the
            // effect.
            overlayBitmap = BitmapLoader.loadAsset(context.getResources(), "effect_de/testfg2.png");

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
            // Example: a 1000x1000 view and a 500x400 crop give initScale = 1000 / 500 * 0.65 =
            // 1.3. Then initTransX = 500 - 250 * 1.3 = 175 and initTransY = 500 - 200 * 1.3 = 240.
            float initScale = 1.0f * width / (w > h ? w : h) * this.initialScale;
            float initTransX = (this.viewWidth * this.centerXRatio) - (0.5f * w) * initScale;
            float initTransY = (this.viewHeight * this.centerYRatio) - (0.5f * h) * initScale;

            this.touchController.setTransform(initTransX, initTransY, initScale);
        } else {
            // init trans
            float baseW = maskedBitmap.getWidth() > maskedBitmap.getHeight() ? maskedBitmap.getHeight() : maskedBitmap.getWidth();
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

        // Uses the laid-out size, while export uses the viewWidth and viewHeight given at
        // construction.
        drawFrame(canvas, new Rect(0, 0, this.getWidth(), this.getHeight()), false);
    }

    private void drawFrame(Canvas canvas, Rect drawRect, boolean isOutputBmp) {
        if (touchController == null || cutController == null){
            return;
        }

        // Frozen during the cut-button state so the person does not move under the outline.
        if (cutController.state != CutHandler.STATE_CUT_BUTTON) {
            touchController.update();
        }

        // This check comes after the update, so the transform still advances even when a resource
        // is missing.
        if (exposureBitmap == null || sourceBitmap == null || maskBitmap == null || backgroundBitmap == null || overlayBitmap == null) {
            return;
        }

        // Turns on anti-aliasing and bitmap filtering for every draw on this canvas, which smooths
        // the scaled person and the stretched images.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));


        //绘制曝光图
        composeExposure();

        Rect templateRect = new Rect(0, 0, this.exposureBitmap.getWidth(), this.exposureBitmap.getHeight());
        Rect resRect = new Rect(0, 0, this.backgroundBitmap.getWidth(), this.backgroundBitmap.getHeight());

        // Layer order matters: background, then the colour-filtered exposure, then the overlay,
        // then the cut outline on screen only.
        canvas.drawBitmap(backgroundBitmap, resRect, drawRect, null);
        if (exposureBitmap != null){
            Paint matrixPaint = new Paint();
            matrixPaint.setColorFilter(new ColorMatrixColorFilter(getCmFloats()));
            // The exposure is stretched from its own size into drawRect, so on screen it follows
            // the laid-out view size.
            canvas.drawBitmap(exposureBitmap, templateRect, drawRect, matrixPaint);
        }

        Rect overlayRect = new Rect(0, 0, this.overlayBitmap.getWidth(), this.overlayBitmap.getHeight());
        canvas.drawBitmap(overlayBitmap, overlayRect, drawRect, null);

        if (!isOutputBmp) {
            // The outline is for editing only and is kept out of exported bitmaps.
            cutController.setCropRect(cropRect);
            cutController.drawCutOutLine(canvas, touchController.getDrawMatrix(), touchController.getScale());
        }
    }

    private void composeExposure() {
        Canvas maskCanvas = new Canvas(exposureBitmap);

        // CLEAR ignores the colour and empties the buffer, so the previous frame's person does not
        // linger.
        maskCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);

        // Refreshes maskedBitmap before it is drawn into the exposure.
        applyMask();

        // 先将touchcontinue导向mask绘制上去,方便在特效改变位置
        maskCanvas.drawBitmap(maskedBitmap, touchController.getDrawMatrix(), null);

        // DST_OVER paints white only behind existing pixels, so transparent areas around the
        // person turn opaque white, which the colour matrix keeps opaque white.
        maskCanvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
    }

    private void applyMask() {
        // 绘制原图
        Canvas maskCanvas = new Canvas(maskedBitmap);
        // The same crop rectangle is used for source and mask, so both must be the same size for
        // their pixels to line up.
        Rect srcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect dstRect = new Rect(0, 0, maskedBitmap.getWidth(), maskedBitmap.getHeight());
        maskCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);

        // 应用 mask
        Paint maskPaint = new Paint();
        // DST_IN keeps the drawn source pixels only where the mask has alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskCanvas.drawBitmap(maskBitmap, srcRect, dstRect, maskPaint);
    }

    @Override
    public Bitmap renderToBitmap(ExportCallback exportCallback) {
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawFrame(canvas, new Rect(0, 0, viewWidth, viewHeight), true);

        // Export is synchronous and reports success with the finished bitmap before returning it.
        exportCallback.onRendered(true, false, bitmap, 100);
        return bitmap;
    }

    @Override
    public void onPan(float dx, float dy) {
        super.onPan(dx, dy);
        // Panning from outside shifts the person by the same offset as a drag would.
        if (this.touchController != null) {
            this.touchController.translate(dx, dy);
        }
    }
}
