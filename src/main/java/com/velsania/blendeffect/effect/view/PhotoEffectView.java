/*
 * Places the masked person over a caller-supplied background, with a TouchController to move and
 * scale it and a CutHandler for the cut outline. The controllers are made in setupBackBmp, which
 * needs both a crop from setupRes and a background, so either call order works. setupRes re-runs
 * setupBackBmp when a background is already set, and setupBackBmp returns early if called before
 * setupRes. Each frame, composeOverlay clears a view-sized buffer, refreshes the masked crop via
 * applyMask and draws it through the controller's matrix; drawFrame then lays that buffer over the
 * background.
 */
package com.velsania.blendeffect.effect.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velsania.blendeffect.effect.spiral.EffectRes;

// 在背景图上叠加可移动缩放的人像
@SuppressLint("ClickableViewAccessibility")
public class PhotoEffectView extends EffectView {

    /**
     * backBitmap comes from the caller, not the EffectRes; composedBitmap is view-sized and holds
     * only the placed person.
     */
    private Bitmap backBitmap, maskedBitmap, composedBitmap;
    private TouchController touchController;
    CutHandler cutController;

    /**
     * The crop's longer side fills 80% of the view's shorter side at start, and a Y ratio of 0.45
     * sets its center slightly above the middle.
     */
    float initialScale = 0.8f;
    float centerXRatio = 0.5f;
    float centerYRatio = 0.45f;

    public PhotoEffectView(Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);
        this.setWillNotDraw(false);
    }

    @Override
    public void setupRes(EffectRes res, Bitmap srcBitmap, Bitmap cutOutMask, Rect orignalRect) {
        super.setupRes(res, srcBitmap, cutOutMask, orignalRect);

        // Finishes setup when setupBackBmp ran earlier and stored the background but had no crop
        // yet.
        if (backBitmap != null) {
            setupBackBmp(backBitmap);
        }
        invalidate();
    }

    public void setupBackBmp(Bitmap backBitmap) {
        // The background is stored before any check, so a later setupRes can complete setup even
        // if this call returns early.
        this.backBitmap = backBitmap;
        Rect rect = cropRect;
        if (rect == null){
            return;
        }
        int rectW = rect.right - rect.left;
        int rectH = rect.bottom - rect.top;
        // Also rejects a zero view size, because composedBitmap is allocated at the view size.
        if (rect == null || rectW <= 0 || rectH <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if (context instanceof Activity) {
                try {
                    ((Activity) context).finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Each override runs the CutHandler default first, then forwards to this view's hook.
            cutController = new CutHandler(this) {
                @Override
                public void onDoubleClicked() {
                    super.onDoubleClicked();
                    PhotoEffectView.this.onDoubleClicked();
                    Log.d("PhotoEffectViewT", "onDoubleClicked: ");
                }

                @Override
                public void onCutButtonClicked() {
                    super.onCutButtonClicked();
                    PhotoEffectView.this.onCutButtonClicked();
                    Log.d("PhotoEffectViewT", "onBtnCutClicked: ");
                }
            };
            cutController.setContext(this.context);
            cutController.setCropRect(rect);

            this.maskedBitmap = Bitmap.createBitmap(rectW, rectH, Bitmap.Config.ARGB_8888);

            // Rebuilt on every successful call, together with the controllers, so calling this
            // again resets the person's position.
            this.composedBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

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
            // Example: a 1080x1080 view and a 500x1000 crop give initScale = 1080 / 1000 * 0.8 =
            // 0.864. Then initTransX = 540 - 250 * 0.864 = 324 and initTransY = 1080 * 0.45 - 500
            // * 0.864 = 54.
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
        // Applies the transform once so the draw matrix is ready before the first frame.
        this.touchController.update();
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
        // Only setupBackBmp sets touchController, so this also covers a missing background or an
        // invalid crop.
        if (touchController == null){
            return;
        }

        // The transform is left unchanged while the cut button is active.
        if (cutController.state != CutHandler.STATE_CUT_BUTTON) {
            touchController.update();
        }

        composeOverlay();

        // Both layers depend on the background: without it, neither the background nor the person
        // is drawn.
        if (backBitmap != null) {
            Rect backRect = new Rect(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(backBitmap, backRect, drawRect, paint);

            Rect composedRect = new Rect(0, 0, viewWidth, viewHeight);
            // The source rectangle uses the view size, which matches how composedBitmap was
            // allocated.
            canvas.drawBitmap(composedBitmap, composedRect, drawRect, null);
        }

        if (!isOutputBmp) {
            cutController.setCropRect(cropRect);
            // The outline is drawn with the same matrix and scale as the person so it lines up,
            // and only on screen.
            cutController.drawCutOutLine(canvas, touchController.getDrawMatrix(), touchController.getScale());
        }
    }

    private void composeOverlay() {
        // CLEAR ignores the colour and empties the buffer first, so only the current placement of
        // the person remains.
        Canvas maskCanvas = new Canvas(composedBitmap);
        //清空画布
        maskCanvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        //mask叠加
        applyMask();
        // 先将touchcontinue导向mask绘制上去,方便在特效改变位置
        maskCanvas.drawBitmap(maskedBitmap, touchController.getDrawMatrix(), null);
    }

    private void applyMask() {
        Canvas maskCanvas = new Canvas(maskedBitmap);

        // Cleared first so transparent source pixels do not keep the previous frame's content.
        maskCanvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);

        Rect srcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect dstRect = new Rect(0, 0, maskedBitmap.getWidth(), maskedBitmap.getHeight());
        maskCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);

        // 应用 mask
        Rect maskRect = new Rect(0, 0, maskedBitmap.getWidth(), maskedBitmap.getHeight());
        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // maskRect equals dstRect, so the mask crop lines up pixel for pixel with the source crop,
        // which needs both images to be the same size.
        maskCanvas.drawBitmap(maskBitmap, srcRect, maskRect, maskPaint);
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
        if (touchController != null) {
            // An external pan moves the person by the same offset a drag would.
            this.touchController.translate(dx, dy);
        }
    }
}
