/*
 * Shows the person cut out of a source image on a checkerboard, lets the user move and scale it,
 * and exports it on a transparent canvas. setupRes needs the inherited crop rectangle to be
 * non-empty. It then creates the CutHandler, a crop-sized result bitmap, the checkerboard and a
 * TouchController whose first transform centers the crop. Every touch goes to the CutHandler
 * first, and to the TouchController only outside the cut-button state. onDraw and renderToBitmap
 * share drawFrame, which re-masks the crop each frame and draws it through the controller's
 * matrix; nothing is drawn until setupRes has succeeded.
 */
package com.velsania.blendeffect.effect.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.velsania.blendeffect.effect.spiral.EffectRes;

// 基础抠图视图：在棋盘格背景上绘制抠出的人像，可移动缩放，并支持框选裁剪
@SuppressLint("ClickableViewAccessibility")
public class BaseCutView extends EffectView {

    /**
     * Crop-sized buffer that holds the source crop with the mask applied; applyMask refills it on
     * every frame.
     */
    private Bitmap resultBitmap;
    private TouchController touchController;
    /**
     * Stays null until setupRes finds a non-empty crop; while it is null, drawFrame and
     * onTouchEvent do nothing.
     */
    CutHandler cutController;
    /**
     * View-sized and painted once in setupRes; later frames only copy it.
     */
    private Bitmap checkerBitmap;//棋盘图

    /**
     * Fraction of the view's shorter side that the crop's longer side fills at start.
     */
    float initialScale = 0.6f;
    /**
     * Where the crop's center lands at start, as fractions of the view's width and height.
     */
    float centerXRatio = 0.5f;
    float centerYRatio = 0.5f;

    public BaseCutView(Context context, int viewHeight, int viewWidth) {
        super(context, viewHeight, viewWidth);
        // As a ViewGroup, FrameLayout skips onDraw by default; this turns it on so drawFrame runs.
        setWillNotDraw(false);
    }

    @Override
    public void setupRes(EffectRes res, Bitmap srcBitmap, Bitmap cutOutMask, Rect orignalRect) {
        // The superclass sets cropRect from orignalRect, or from the mask's content bounds when
        // that is null, so the size check must come after it.
        super.setupRes(res, srcBitmap, cutOutMask, orignalRect);

        Rect rect = this.cropRect;
        int rectW = rect.right - rect.left;
        int rectH = rect.bottom - rect.top;
        if (rect == null || rectW <= 0 || rectH <= 0) {
            // An empty crop leaves nothing to cut out, so the user is told and the hosting
            // activity, if there is one, is closed instead of building the controllers.
            Toast.makeText(context, "Error,Please Select a new Image with Person", Toast.LENGTH_SHORT).show();
            if(context instanceof Activity){
                try {
                    ((Activity) context).finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else {
            // Each override runs CutHandler's own handling first and then forwards to this view's
            // hook, so callers overriding the hooks can react.
            cutController = new CutHandler(this) {
                @Override
                public void onDoubleClicked() {
                    super.onDoubleClicked();
                    BaseCutView.this.onDoubleClicked();
                    Log.d("BaseCutViewT", "onDoubleClicked: ");
                }

                @Override
                public void onCutButtonClicked() {
                    super.onCutButtonClicked();
                    BaseCutView.this.onCutButtonClicked();
                    Log.d("BaseCutViewT", "onBtnCutClicked: ");
                }
            };
            cutController.setContext(this.context);
            cutController.setCropRect(rect);

            // Sized to the crop, not the view; the controller's draw matrix places it in view
            // space.
            resultBitmap = Bitmap.createBitmap(rectW, rectH, Bitmap.Config.ARGB_8888);

            drawCheckerboard();
            setupTouchView(resultBitmap);
            invalidate();
        }
    }

    private void setupTouchView(Bitmap resultBitmap) {

        int width = this.viewWidth > this.viewHeight ? this.viewHeight : this.viewWidth;

        this.touchController = new TouchController(this, this.resultBitmap, this.resultBitmap);
        // These limits bound how far the user can pinch-zoom the person.
        this.touchController.setMinScale(0.3F);

        this.touchController.setMaxScale(4.0F);
        if (this.cropRect != null) {
            Rect cropRect = this.cropRect;
            int w = cropRect.right - cropRect.left;
            int h = cropRect.bottom - cropRect.top;
            // Example: a 1080x1920 view and a 400x800 crop give width = 1080 and initScale = 1080
            // / 800 * 0.6 = 0.81. Then initTransX = 540 - 200 * 0.81 = 378 and initTransY = 960 -
            // 400 * 0.81 = 636, so the scaled crop's center sits at the view's center.
            float initScale = 1.0f * width / (w > h ? w : h) * this.initialScale;
            float initTransX = (this.viewWidth * this.centerXRatio) - (0.5f * w) * initScale;
            float initTransY = (this.viewHeight * this.centerYRatio) - (0.5f * h) * initScale;

            this.touchController.setTransform(initTransX, initTransY, initScale);
        } else {
            // init trans
            float baseW = resultBitmap.getWidth() > resultBitmap.getHeight() ? resultBitmap.getHeight() : resultBitmap.getWidth();
            float scale = 1.0F * width / baseW;
            this.touchController.setTransform(0, 0, scale);
        }
    }

    private void drawCheckerboard() {
        checkerBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(checkerBitmap);
        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);

        int GRID_COUNT = 28; // 每行/每列的方格数量
        float GRID_SIZE_X = viewWidth / (float) GRID_COUNT;    // 方格宽度
        float GRID_SIZE_Y = viewHeight / (float) GRID_COUNT;   // 方格高度


        // Always 28 by 28 cells whatever the aspect ratio, so cells are square only in a square
        // view; on a 1080-wide view each cell is about 38.6 px wide.
        for (int x = 0; x < GRID_COUNT; x++) {
            for (int y = 0; y < GRID_COUNT; y++) {
                RectF rect = new RectF(x * GRID_SIZE_X, y * GRID_SIZE_Y, (x + 1) * GRID_SIZE_X, (y + 1) * GRID_SIZE_Y);

                // A cell takes the first colour when exactly one of its indices is odd, which
                // gives the alternating pattern.
                if ((x % 2 == 0) != (y % 2 == 0)) {
                    paint.setColor(0xffdbdad7);
                } else {
                    paint.setColor(0xfff7f8f4);
                }

                canvas.drawRect(rect, paint);
            }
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

    private void applyMask() {
        // 绘制原图mask
        Canvas maskCanvas = new Canvas(resultBitmap);
        // Source and mask are read through the same crop rectangle, so they must share the same
        // size for the mask to line up.
        Rect srcRect = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
        Rect dstRect = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
        maskCanvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);

        // 应用 mask
        Paint maskPaint = new Paint();
        // DST_IN keeps the source pixels just drawn only as far as the mask is opaque: the
        // result's alpha is scaled by the mask's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskCanvas.drawBitmap(maskBitmap, srcRect, dstRect, maskPaint);
    }

    @Override
    public Bitmap renderToBitmap(ExportCallback exportCallback) {
        Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawFrame(canvas, new Rect(0, 0, viewWidth, viewHeight), true);

        // Export is synchronous: the callback gets the finished bitmap with success true and
        // cancel false before the same bitmap is returned.
        exportCallback.onRendered(true, false, bitmap, 100);
        return bitmap;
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

        // While the cut button is active the transform is not advanced, so the person and its
        // outline stay still.
        if (cutController.state != CutHandler.STATE_CUT_BUTTON) {
            touchController.update();
        }

        // 绘制棋盘格在低层
        if(!isOutputBmp && checkerBitmap != null){
            Rect srcRect = new Rect(0, 0, checkerBitmap.getWidth(), checkerBitmap.getHeight());
            canvas.drawBitmap(checkerBitmap, srcRect, drawRect, null);
        }


        // The masked crop is rebuilt from sourceBitmap and maskBitmap on every frame rather than
        // cached.
        applyMask();

        // 先将touchcontinue导向mask绘制上去,方便在特效改变位置

        canvas.drawBitmap(resultBitmap, touchController.getDrawMatrix(), null);

        if (!isOutputBmp) {
            // The crop rectangle is pushed again before each outline draw because setupRes can
            // replace cropRect.
            cutController.setCropRect(cropRect);
            cutController.drawCutOutLine(canvas, touchController.getDrawMatrix(), touchController.getScale());
        }
    }


    @Override
    public void onPan(float dx, float dy) {
        super.onPan(dx, dy);

        if (touchController != null) {
            touchController.translate(dx, dy);
        }
    }
}
