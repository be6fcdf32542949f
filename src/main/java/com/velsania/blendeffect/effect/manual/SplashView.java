/*
 * Shows a photo with an editable mask over it, and lets the user paint or erase that mask with
 * finger strokes, pan and pinch-zoom, undo and redo strokes, and watch a magnified circular
 * preview around the finger. The mask lives in resultBitmap, a bitmap the size of the photo that
 * starts as a copy of the background bitmap. onTouch turns finger movement into BrushPath strokes
 * and short segments, and onDraw burns that pending work into resultBitmap before compositing it
 * over the photo. Three stroke lists drive redrawing: undoStack for full replays, redoStack for
 * undone strokes, and recentStrokes for incremental redo. Zoom and pan are folded into imageMatrix
 * by applyMatrix, which also records where the view frame lands on screen so touches can be mapped
 * back.
 */
package com.velsania.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import kada.cutcut.cutpaste.cutout.photo.R;

/**
 * The view registers itself as its own OnTouchListener and switches to MATRIX scale type in
 * initPaints, so every gesture goes through onTouch and imageMatrix alone places the drawn
 * bitmaps.
 */
public class SplashView extends ImageView implements View.OnTouchListener {

    /**
     * onTouchMove receives the event's raw view coordinates, while onTouchUp receives mCurrent,
     * which is in the unzoomed frame computed by onTouch.
     */
    public interface TouchCallback {
        void onTouchMove(PointF point);

        void onTouchUp(PointF point);
    }

    /**
     * Each state method is called only when the matching field actually flips, because callers
     * compare the field first; onRedrawn fires after each replay pass in onDraw.
     */
    public interface ControlStateListener {
        void onRedrawn();

        void onUndoStateChanged(boolean enabled);

        void onRedoStateChanged(boolean enabled);

        void onModifiedChanged(boolean enabled);

        void onTransformChanged(boolean enabled);
    }

    /**
     * May be null; every call site checks it first.
     */
    private TouchCallback touchCallback;

    /**
     * Linear edges draw with no mask filter; curve edges get a blur of radius 5 and a stroke width
     * reduced by 5.
     */
    private static final int strokeLinearEdge = 1;

    private static final int strokeCurveEdge = 2;

    /**
     * Add strokes paint white with the default transfer mode; subtract strokes use CLEAR and punch
     * transparent holes in resultBitmap.
     */
    private static final int brushModeAdd = 1;

    private static final int brushModeSub = 2;

    /**
     * touchActionMove is set on ACTION_DOWN and dropped to None after one magnifier draw;
     * touchActionChange is set while a stroke grows and persists until release sets Free.
     */
    private static final int touchActionNone = 0;

    private static final int touchActionMove = 1;

    private static final int touchActionChange = 2;

    private static final int touchActionFree = 3;

    /**
     * redo sets redrawStrokeAdd and undo sets redrawStrokeSub; each draw pass outside pan and
     * pinch resets redrawType to 0.
     */
    private static final int redrawStrokeAdd = 1;

    private static final int redrawStrokeSub = 2;
    /**
     * The photo drawn under the mask; when null or recycled, onDraw draws nothing after the
     * background colour.
     */
    Bitmap originalBitmap;
    /**
     * Copied into resultBitmap at its origin without scaling, both at setup and at the start of
     * every full replay.
     */
    Bitmap backgroundBitmap;
    /**
     * The mask, always created at the photo's size; stroke coordinates are used directly as its
     * pixel coordinates.
     */
    Bitmap resultBitmap;
    Bitmap splashCircleBitmap;
    Canvas resultCanvas;
    /**
     * Holds the scale and translation built by applyMatrix, and is used for every on-screen draw
     * of the photo, mask and checkerboard.
     */
    Matrix imageMatrix;
    /**
     * Supplied by the caller; its width is used for both sides of the square magnifier.
     */
    Canvas previewCanvas = null;
    /**
     * Cached white disc, used with DST_IN to cut the magnifier to a circle.
     */
    Bitmap circleMask = null;
    /**
     * Drawn under the photo only in black-and-white mode.
     */
    private Bitmap checkerBitmap;
    /**
     * Every stroke begun since the last clearAll and not undone, oldest first; a full replay draws
     * them in this order.
     */
    ArrayList<BrushPath> undoStack = new ArrayList();
    /**
     * Strokes a redo pass must paint. An add that brings the size to maxRecentStrokes (2) removes
     * the oldest, so after any add only the newest stroke remains.
     */
    ArrayList<BrushPath> recentStrokes = new ArrayList();
    ArrayList<BrushPath> redoStack = new ArrayList();
    /**
     * Set by undo and read by onDraw to rebuild resultBitmap from the background.
     */
    private boolean pendingRedraw = false;
    private int maxRecentStrokes = 2;
    public Paint strokePaint;
    private Paint outlinePaint;
    private Paint maskPaint;
    private Paint circleBitmapPaint;
    private Paint circleMaskPaint;
    /**
     * The stroke under the finger. It is null between gestures and is created on the first
     * qualifying move, not on ACTION_DOWN.
     */
    private BrushPath currentStroke = null;
    /**
     * Only the segment added since the last draw pass; onDraw draws it, then restarts it at
     * mCurrent.
     */
    private BrushPath drawPath = new BrushPath();
    /**
     * Width in screen pixels; onTouch divides it by the current scale when a stroke starts.
     */
    private int defaultStrokeWidth = 30;
    private int defaultWidth = 30;
    private int previewImageSize = 10;
    /**
     * Tracks both the user's chosen edge and the mask filter currently on strokePaint;
     * setPaintEdgeStyle relies on the two matching.
     */
    private int strokeEdgeStyle = strokeLinearEdge;
    private int touchAction = touchActionFree;
    private int redrawType = 0;
    private int brushMode = brushModeAdd;
    /**
     * Set when a second finger lands and cleared only on the next ACTION_DOWN, so it stays true
     * for the rest of that gesture.
     */
    private boolean multiTouch = false;
    /**
     * Set by strokes, pans and pinches; transformed below is set only by pans and pinches.
     */
    boolean modified = false;
    /**
     * Raw screen position of pointer 0, used to compute pan deltas.
     */
    PointF mLastPoint = new PointF();
    PointF mPinchPoint = new PointF();
    /**
     * Last accepted stroke point in the unzoomed frame; also centres the magnifier.
     */
    PointF mCurrent = new PointF();
    /**
     * Left, top, right and bottom of the view frame after imageMatrix, refreshed by every
     * applyMatrix call; onTouch divides by their spans.
     */
    public float[] mappedBounds = new float[4];
    /**
     * Pinch zoom accumulated in the current gesture; the effective scale is scaleFactor plus
     * pendingScale, and ACTION_DOWN or a new pointer folds it into scaleFactor.
     */
    float pendingScale = 0;
    float defaultScale = 1;
    float scaleFactor = 1.0f;
    /**
     * A value of 0 means the pinch baseline has not been measured yet.
     */
    float spacing = 0;
    float[] defaultTranslate = {0, 0};
    float[] translate = {0, 0};
    /**
     * Effective scale from the last applyMatrix, after clamping.
     */
    float scale = 1;
    boolean firstDraw = true;
    /**
     * Pointer count seen on the previous event; a mismatch makes the next move be skipped.
     */
    int touchCount = 0;
    /**
     * Set by strokes, undo and redo, and cleared only by clearAll.
     */
    private boolean dirty = false;
    /**
     * When true, one-finger drags pan instead of painting.
     */
    private boolean moveMode = false;
    private boolean blackAndWhiteMode = false;
    private boolean addMode = true;
    /**
     * Cleared by release, after which onDraw stops right after the ImageView's own drawing.
     */
    private boolean drawEnabled = true;
    /**
     * Mirror the undo and redo availability last reported to the listener.
     */
    boolean canUndo = false;
    boolean canRedo = false;
    boolean transformed = false;
    ControlStateListener controlListener;
    Context context;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be set before initPaints, which decodes a drawable through it.
        this.context = context;
        initPaints();
    }

    public SplashView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }


    public void setControlStateListener(ControlStateListener listener) {
        controlListener = listener;
    }

    /**
     * A null or recycled photo is discarded, so nothing is drawn. Otherwise a new mask the size of
     * the photo is filled from the background; a larger background is cropped and a smaller one
     * leaves the rest transparent. The stroke lists are not touched.
     */
    public void setImageBitmap(Bitmap bitmap, Bitmap background) {
        originalBitmap = bitmap;
        backgroundBitmap = background;
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            createCheckerboard();
            resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
            drawSource(resultCanvas);
        } else {
            originalBitmap = null;
        }
    }

    /**
     * The grid is always 28 tiles wide, with the row count scaled by aspect ratio. For a 1000x1500
     * photo each tile is 35.71 wide, there are (int)(1.5*28) = 42 rows, and each row is 35.71
     * high.
     */
    private void createCheckerboard() {
        checkerBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas transparencyChecker = new Canvas(checkerBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        int numRectsWidth = 28;
        float rectSize = originalBitmap.getWidth() * 1.0F / numRectsWidth;
        int numRectsHeight = (int) (originalBitmap.getHeight() * 1.0F / originalBitmap.getWidth() * numRectsWidth);
        float rectHeight = originalBitmap.getHeight() * 1.0F / numRectsHeight;
        for (int i = 0; i < numRectsWidth; i++) {
            for (int j = 0; j < numRectsHeight; j++) {
                RectF r = new RectF(i * rectSize, j * rectHeight, (i + 1) * rectSize, (j + 1) * rectHeight);
                // A tile is dark when its column and row parities differ, giving alternating
                // squares.
                boolean dark = (i % 2 == 0) != (j % 2 == 0);
                if (dark) {
                    paint.setColor(0xffdbdad7);
                } else {
                    paint.setColor(0xfff7f8f4);
                }
                transparencyChecker.drawRect(r, paint);
            }
        }
    }

    /**
     * Jumps straight to the new scale and drops any pinch zoom that is in progress.
     */
    public void setDefaultScale(float scale) {
        defaultScale = scale;
        pendingScale = 0;
        scaleFactor = defaultScale;
        updateMatrix();
        invalidate();
    }

    /**
     * Sets both the pan that resetView returns to and the current pan.
     */
    public void setDefaultTranslate(float x, float y) {
        defaultTranslate[0] = x;
        defaultTranslate[1] = y;
        translate[0] = x;
        translate[1] = y;
        updateMatrix();
    }

    /**
     * The stroke in progress gets the width as given, while new strokes get it divided by scale in
     * onTouch.
     */
    public void setStrokeWidth(int width) {
        defaultStrokeWidth = width;
        if (currentStroke != null) {
            currentStroke.setBrushWidth(width);
        }
    }

    /**
     * strokePaint starts in add mode (no transfer mode) with round joins and caps, so segments
     * drawn one after another join without gaps.
     */
    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(defaultStrokeWidth);
        strokePaint.setAlpha(255);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        circleMaskPaint = new Paint();
        circleMaskPaint.setAntiAlias(true);
        circleMaskPaint.setDither(true);
        circleMaskPaint.setStyle(Paint.Style.FILL);
        circleMaskPaint.setStrokeWidth(1.0F);
        circleMaskPaint.setColor(Color.WHITE);
        // DST_IN keeps the pixels already on the preview only where the drawn source is opaque.
        circleMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        circleBitmapPaint = new Paint();
        circleBitmapPaint.setDither(true);
        circleBitmapPaint.setAntiAlias(true);
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(5.0F);
        maskPaint = new Paint();
        // Every output channel depends only on the source alpha: red is 0.957·A, green is 0, blue
        // is 0.69·A and alpha is 0.5·A. Any painted mask pixel therefore shows as one fixed
        // half-opacity tint, and transparent areas add nothing.
        ColorMatrix cm = new ColorMatrix(new float[]{
                0f, 0f, 0f, 0.957f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0.69f, 0f,
                0f, 0f, 0f, 0.5f, 0f
        });

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                cm);
        maskPaint.setColorFilter(filter);
        maskPaint.setAntiAlias(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
        // This bitmap is drawn as a ring over the magnifier; release recycles it.
        splashCircleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.splash_circle);
        imageMatrix = getImageMatrix();

    }

    /**
     * The magnifier draws only while a canvas is set here.
     */
    public void setPreviewCanvas(Canvas canvas, int previewImageSize) {
        previewCanvas = canvas;
        this.previewImageSize = previewImageSize;
    }

    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    /**
     * Returns the live bitmap, which later draws keep changing and release(true) recycles.
     */
    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /**
     * Moves the newest undone stroke back onto undoStack and queues it in recentStrokes. The next
     * draw pass then paints just that stroke on top of the current mask instead of replaying
     * everything.
     */
    public void redo() {
        if (redoStack.size() > 0) {
            undoStack.add(redoStack.remove(redoStack.size() - 1));
            recentStrokes.add(undoStack.get(undoStack.size() - 1));
            if (recentStrokes.size() >= maxRecentStrokes) {
                recentStrokes.remove(0);
            }
            redrawType = redrawStrokeAdd;
            if (redoStack.size() == 0) {
                canRedo = false;
                if (controlListener != null)
                    controlListener.onRedoStateChanged(canRedo);
            }
            if (!canUndo) {
                canUndo = true;
                if (controlListener != null)
                    controlListener.onUndoStateChanged(canUndo);
            }
            dirty = true;
            invalidate();
        }
    }

    /**
     * An erased or painted stroke cannot be removed by drawing more, so pendingRedraw makes onDraw
     * rebuild the mask from the background and replay the remaining undoStack. drawPath is reset
     * so a leftover live segment is not painted again.
     */
    public void undo() {
        if (undoStack.size() > 0) {
            redoStack.add(undoStack.remove(undoStack.size() - 1));
            if (recentStrokes.size() > 0)
                recentStrokes.remove(recentStrokes.size() - 1);
            pendingRedraw = true;
            redrawType = redrawStrokeSub;
            drawPath.reset();
            if (!canRedo) {
                canRedo = true;
                if (controlListener != null)
                    controlListener.onRedoStateChanged(canRedo);
            }
            if (undoStack.size() == 0) {
                canUndo = false;
                if (controlListener != null)
                    controlListener.onUndoStateChanged(canUndo);
            }
            dirty = true;
            invalidate();
        }
    }

    /**
     * Restores only the default pan and zoom; the strokes and the mask are kept.
     */
    public void resetView() {
        translate[0] = defaultTranslate[0];
        translate[1] = defaultTranslate[1];
        pendingScale = 0;
        scaleFactor = defaultScale;
        updateMatrix();
        invalidate();
        if (transformed) {
            transformed = false;
            if (controlListener != null)
                controlListener.onTransformChanged(transformed);
        }
    }

    /**
     * Empties all stroke history, restores the default transform and refills the mask from the
     * background. If the background is missing, drawSource leaves the old mask pixels as they are.
     */
    public void clearAll() {
        undoStack.clear();
        redoStack.clear();
        recentStrokes.clear();
        currentStroke = null;
        translate[0] = defaultTranslate[0];
        translate[1] = defaultTranslate[1];
        pendingScale = 0;
        scaleFactor = defaultScale;
        if (originalBitmap != null && !originalBitmap.isRecycled())
            drawSource(resultCanvas);
        updateMatrix();
        invalidate();
        if (canUndo) {
            canUndo = false;
            if (controlListener != null)
                controlListener.onUndoStateChanged(canUndo);
        }
        if (canRedo) {
            canRedo = false;
            if (controlListener != null)
                controlListener.onRedoStateChanged(canRedo);
        }
        if (modified) {
            modified = false;
            if (controlListener != null)
                controlListener.onModifiedChanged(modified);
        }
        if (transformed) {
            transformed = false;
            if (controlListener != null)
                controlListener.onTransformChanged(transformed);
        }
        dirty = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Guarded on its own so a failure in the ImageView's drawing still lets the mask be
            // drawn.
            try {
                super.onDraw(canvas);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!drawEnabled) return;

            if (blackAndWhiteMode)
                canvas.drawColor(Color.BLACK);
            else
                canvas.drawColor(Color.TRANSPARENT);
            // getWidth is 0 before layout, so the bounds are recomputed once the view is actually
            // drawn.
            if (firstDraw) {
                firstDraw = false;
                updateMatrix();
            }
            if (originalBitmap == null || originalBitmap.isRecycled())
                return;
            // A missing or recycled mask is recreated as a plain copy of the background.
            if (resultBitmap == null || resultBitmap.isRecycled()) {
                resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                resultCanvas = new Canvas(resultBitmap);
                drawSource(resultCanvas);
            }
            if (resultBitmap == null || resultBitmap.isRecycled()) return;
            // Stroke work is skipped during pinch or pan; redrawType and pendingRedraw stay set,
            // so the work runs on the next pass outside those modes.
            if (!multiTouch && !moveMode) {
                int strokeEdge = strokeEdgeStyle;
                if (pendingRedraw) {
                    drawSource(resultCanvas);
                    for (BrushPath path : undoStack) {
                        if (path != null && !path.isEmpty()) {
                            int edgeStyle = path.getBrushShape();
                            setPaintEdgeStyle(edgeStyle);
                            if (edgeStyle == strokeCurveEdge) {
                                // Curve strokes are thinned by the blur radius with a floor of 1:
                                // a width of 30 draws at 25, and a width of 4 gives -1, clamped to
                                // 1.
                                float w = path.getBrushWidth() - 5.0F;
                                if (w < 1.0F)
                                    w = 1.0F;
                                strokePaint.setStrokeWidth(w);
                            } else {
                                strokePaint.setStrokeWidth(path.getBrushWidth());
                            }
                            if (path.getBrushMode() == brushModeAdd) {
                                strokePaint.setXfermode(null);
                            } else {
                                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            }
                            resultCanvas.drawPath(path, strokePaint);
                        }
                    }
                    // Replayed strokes may have left a different transfer mode on the paint, so
                    // the user's current add or erase mode is put back.
                    if (addMode) {
                        strokePaint.setXfermode(null);
                    } else {
                        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    }
                    // Only an undo-triggered pass clears the flag.
                    if (redrawType == redrawStrokeSub) {
                        pendingRedraw = false;
                    }
                    if (controlListener != null)
                        controlListener.onRedrawn();
                } else if (redrawType == redrawStrokeAdd) {
                    for (BrushPath path : recentStrokes) {
                        if (path != null && !path.isEmpty()) {
                            int edgeStyle = path.getBrushShape();
                            setPaintEdgeStyle(edgeStyle);
                            if (edgeStyle == strokeCurveEdge) {
                                float w = path.getBrushWidth() - 5.0F;
                                if (w < 1.0F)
                                    w = 1.0F;
                                strokePaint.setStrokeWidth(w);
                            } else {
                                strokePaint.setStrokeWidth(path.getBrushWidth());
                            }
                            if (path.getBrushMode() == brushModeAdd) {
                                strokePaint.setXfermode(null);
                            } else {
                                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            }
                            resultCanvas.drawPath(path, strokePaint);
                        }
                    }
                    if (addMode) {
                        strokePaint.setXfermode(null);
                    } else {
                        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    }
                    if (controlListener != null)
                        controlListener.onRedrawn();
                } else if (drawPath != null && !drawPath.isEmpty() && currentStroke != null && !currentStroke.isEmpty()) {
                    int edgeStyle = currentStroke.getBrushShape();
                    setPaintEdgeStyle(edgeStyle);
                    if (edgeStyle == strokeCurveEdge) {
                        float width = currentStroke.getBrushWidth() - 5.0F;
                        if (width < 1.0F)
                            width = 1.0F;
                        strokePaint.setStrokeWidth(width);
                    } else {
                        strokePaint.setStrokeWidth(currentStroke.getBrushWidth());
                    }
                    resultCanvas.drawPath(drawPath, strokePaint);
                    drawPath.reset();
                    drawPath.moveTo(mCurrent.x, mCurrent.y);
                }
                redrawType = 0;
                // Replayed strokes may have switched the edge style, so the user's style saved at
                // the start of this pass (strokeEdge) is restored.
                setPaintEdgeStyle(strokeEdge);
            }
            // Builds an off-screen layer the size of the canvas: the photo through imageMatrix,
            // then the mask with DST_IN, which keeps the photo only where the mask has alpha. That
            // layer goes over the checkerboard with an identity matrix because it is already
            // transformed.
            if (blackAndWhiteMode) {
                Bitmap newBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas newCanvas = new Canvas(newBitmap);
                Paint dstInPaint = new Paint();
                dstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                newCanvas.drawBitmap(originalBitmap, imageMatrix, null);
                newCanvas.drawBitmap(resultBitmap, imageMatrix, dstInPaint);
                canvas.drawBitmap(checkerBitmap, imageMatrix, null);
                canvas.drawBitmap(newBitmap, new Matrix(), null);
            } else {
                canvas.drawBitmap(originalBitmap, imageMatrix, null);
                canvas.drawBitmap(resultBitmap, imageMatrix, maskPaint);
            }
            if (touchCallback != null) {
                if (touchAction == touchActionMove || touchAction == touchActionChange) {
                    if (previewCanvas == null) return;
                    BrushPath path = currentStroke;
                    // On ACTION_DOWN no stroke exists yet, so the preview uses the last committed
                    // stroke's width; with no strokes at all, nothing is previewed.
                    if (currentStroke == null || currentStroke.isEmpty()) {
                        if (undoStack.size() > 0) {
                            path = undoStack.get(undoStack.size() - 1);
                        } else {
                            return;
                        }
                    }
                    if (previewCanvas != null) {
                        int previewSize = previewCanvas.getWidth();
                        // The source square is the brush width as a percentage of the preview
                        // size. A width of 15 in a 300-pixel preview takes a 45-pixel square
                        // around mCurrent and magnifies it to 300.
                        int w = (int) (path.getBrushWidth() / 100 * previewSize);
                        int h = w;
                        float overlaySize = 100;
                        // If the square exceeds the photo it is clamped and the ring grows
                        // instead: w = 45 against a 40-wide photo gives overlaySize 45*100/40 =
                        // 112 in integer math, and w = 40.
                        if (w > originalBitmap.getWidth()) {
                            overlaySize = w * 100 / originalBitmap.getWidth();
                            w = originalBitmap.getWidth();
                            h = w;
                        } else if (h > originalBitmap.getHeight()) {
                            overlaySize = h * 100 / originalBitmap.getHeight();
                            h = originalBitmap.getHeight();
                            w = h;
                        }
                        previewCanvas.drawColor(Color.BLACK);
                        // The square is centred on mCurrent in photo pixel coordinates, and the
                        // photo and tinted mask are stretched into the whole preview.
                        Rect srcRect = new Rect((int) (mCurrent.x - w / 2.0F), (int) (mCurrent.y - h / 2.0F), (int) (mCurrent.x + w / 2.0F), (int) (mCurrent.y + h / 2.0F));
                        Rect dstRect = new Rect(0, 0, previewCanvas.getWidth(), previewCanvas.getHeight());
                        previewCanvas.drawBitmap(originalBitmap, srcRect, dstRect, null);
                        previewCanvas.drawBitmap(resultBitmap, srcRect, dstRect, maskPaint);
                        if (splashCircleBitmap != null && !splashCircleBitmap.isRecycled()) {
                            Rect circleSrc = new Rect(0, 0, splashCircleBitmap.getWidth(), splashCircleBitmap.getHeight());
                            // The ring is centred and overlaySize pixels wide, which is 100 unless
                            // clamping above enlarged it.
                            Rect circleDst = new Rect((int) ((previewSize - overlaySize) / 2f), (int) ((previewSize - overlaySize) / 2f), (int) ((previewSize + overlaySize) / 2f), (int) ((previewSize + overlaySize) / 2f));
                            previewCanvas.drawBitmap(splashCircleBitmap, circleSrc, circleDst, circleBitmapPaint);
                        }
                        if (circleMask == null || circleMask.isRecycled() || (splashCircleBitmap.getWidth() != previewSize)) {
                            recycleBitmap(circleMask);
                            circleMask = Bitmap.createBitmap(previewSize, previewSize, Bitmap.Config.ARGB_4444);
                            Canvas c = new Canvas(circleMask);
                            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            Paint discPaint = new Paint();
                            discPaint.setStyle(Paint.Style.FILL);
                            discPaint.setColor(Color.WHITE);
                            // The disc's radius is one pixel short of half the preview, so drawing
                            // it with DST_IN clears everything outside the circle.
                            c.drawCircle(previewSize / 2f, previewSize / 2f, previewSize / 2f - 1, discPaint);
                        }
                        previewCanvas.drawBitmap(circleMask, 0, 0, circleMaskPaint);
                        // The outline is drawn inside the edge at radius minus 3, with a stroke
                        // width of 5.
                        previewCanvas.drawCircle(previewSize / 2f, previewSize / 2f, previewSize / 2f - 3, outlinePaint);
                    }
                    // A Move preview is drawn once and then stops; a Change preview keeps
                    // redrawing while the stroke grows.
                    if (touchAction == touchActionMove) {
                        touchAction = touchActionNone;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Uses only pointers 0 and 1, whatever the total count.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Euclidean distance between pointers 0 and 1, the measure that pinch zoom compares across
     * moves.
     */
    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ManualAdjustMaskActivity.userDrew = true;
        int count = event.getPointerCount();

        // Maps the touch from screen space back to the unzoomed frame using mappedBounds. For a
        // 1000-wide view at scale 2 about its centre, the bounds are -500 to 1500, so a touch at 0
        // gives 500/2000*1000 = 250 and a touch at 500 stays at 500.
        float x = (event.getX() - mappedBounds[0]) / (mappedBounds[2] - mappedBounds[0]) * getWidth();
        float y = (event.getY() - mappedBounds[1]) / (mappedBounds[3] - mappedBounds[1]) * getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Commits any pinch zoom from the previous gesture before starting a new one.
                scaleFactor += pendingScale;
                touchAction = touchActionMove;
                multiTouch = false;
                mLastPoint.set(event.getX(), event.getY());
                mCurrent.set(x, y);
                pendingScale = 0;
                touchCount = 1;
                updateMatrix();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (count >= 1) {
                    // A second finger enters pinch mode; spacing is zeroed so the first move
                    // measures a fresh baseline.
                    multiTouch = true;
                    scaleFactor += pendingScale;
                    spacing = 0;
                    computeMidpoint(mPinchPoint, event);
                    pendingScale = 0;
                    touchCount = count;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ends the stroke; it stays in undoStack, and the next move starts a new one.
                currentStroke = null;
                touchAction = touchActionFree;
                mLastPoint.set(event.getX(), event.getY());
                if (touchCallback != null)
                    touchCallback.onTouchUp(mCurrent);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (touchCallback != null)
                    touchCallback.onTouchUp(mCurrent);
                touchAction = touchActionFree;
                break;
            case MotionEvent.ACTION_MOVE:
                // When the pointer count changes, the first move only records the new count, so no
                // pan, zoom or paint happens on that event.
                if (touchCount != count) {
                    touchCount = count;
                    return true;
                }

                if (multiTouch) {

                    // The callback hears a release on every pinch move.
                    if (touchCallback != null)
                        touchCallback.onTouchUp(mCurrent);
                    if (count > 1) {
                        if (spacing == 0) {
                            spacing = computeSpacing(event);
                            mLastPoint.set(event.getX(), event.getY());
                        }

                        float newSpacing = computeSpacing(event);
                        // Zoom is added, not multiplied: fingers going from 200 to 220 apart give
                        // a ratio of 1.1, adding 0.1 to pendingScale, so a scale of 2 becomes 2.1.
                        float scaleFact = (newSpacing / spacing);

                        pendingScale += (scaleFact - 1);
                        spacing = newSpacing;
                        // getX is pointer 0, so the pan follows the first finger.
                        translate[0] += event.getX() - mLastPoint.x;
                        translate[1] += event.getY() - mLastPoint.y;
                        mLastPoint.set(event.getX(), event.getY());
                        updateMatrix();
                        if (!modified) {
                            modified = true;
                            if (controlListener != null)
                                controlListener.onModifiedChanged(modified);
                        }
                        if (!transformed) {
                            transformed = true;
                            if (controlListener != null)
                                controlListener.onTransformChanged(transformed);
                        }
                        invalidate();
                    }
                    break;
                }
                if (moveMode) {
                    float distanceX = event.getX() - mLastPoint.x;
                    float distanceY = event.getY() - mLastPoint.y;
                    translate[0] += distanceX;
                    translate[1] += distanceY;
                    mLastPoint.set(event.getX(), event.getY());
                    updateMatrix();
                    if (!modified) {
                        modified = true;
                        if (controlListener != null)
                            controlListener.onModifiedChanged(modified);
                    }
                    if (!transformed) {
                        transformed = true;
                        if (controlListener != null)
                            controlListener.onTransformChanged(transformed);
                    }
                    invalidate();
                } else {
                    // Starting a stroke clears redoStack because history now diverges. The stroke
                    // is added to undoStack at once, so an undo during or after drawing removes it
                    // whole.
                    if (currentStroke == null) {
                        currentStroke = new BrushPath();
                        currentStroke.reset();
                        redoStack.clear();
                        currentStroke.setBrushMode(brushMode);
                        currentStroke.setBrushShape(strokeEdgeStyle);
                        // Dividing by the current scale keeps the on-screen look constant: a width
                        // of 30 at scale 2 stores 15 mask pixels, which display as 30.
                        currentStroke.setBrushWidth(defaultStrokeWidth / scale);
                        recentStrokes.add(currentStroke);
                        undoStack.add(currentStroke);
                        if (recentStrokes.size() >= maxRecentStrokes) {
                            recentStrokes.remove(0);
                        }
                        drawPath.reset();
                        drawPath.moveTo(x, y);
                        currentStroke.moveTo(x, y);
                        if (canRedo) {
                            canRedo = false;
                            if (controlListener != null)
                                controlListener.onRedoStateChanged(canRedo);
                        }
                        if (!modified) {
                            modified = true;
                            if (controlListener != null)
                                controlListener.onModifiedChanged(modified);
                        }
                        if (!canUndo) {
                            canUndo = true;
                            if (controlListener != null)
                                controlListener.onUndoStateChanged(canUndo);
                        }
                        updateMatrix();
                    }
                    float dx = Math.abs(mCurrent.x - x);
                    float dy = Math.abs(mCurrent.y - y);
                    // Moves under 3 pixels on both axes are ignored: (100,100) to (102,101) is
                    // dropped, while (100,100) to (104,100) extends the stroke.
                    if (dx >= 3 || dy >= 3) {
                        if (touchCallback != null)
                            touchCallback.onTouchMove(new PointF(event.getX(), event.getY()));

                        // The control point is the midpoint of the previous and new points, and
                        // the curve ends at the new point.
                        float midX = (mCurrent.x + x) / 2;
                        float midY = (mCurrent.y + y) / 2;
                        drawPath.quadTo(midX, midY, x, y);
                        currentStroke.quadTo(midX, midY, x, y);
                        touchAction = touchActionChange;
                        mLastPoint.set(event.getX(), event.getY());
                        mCurrent.set(x, y);
                        dirty = true;
                        invalidate();
                    }
                    // Every point, even one under the threshold, is passed to includePoint.
                    drawPath.includePoint(x, y);
                }
                break;

        }

        return true;

    }

    /**
     * Scales about the view centre with no explicit pivot.
     */
    public void updateMatrix() {
        applyMatrix(true, 0, 0);
    }

    /**
     * Clamps the effective scale to the range 0.5 to 10, and on clamping folds the pinch into
     * scaleFactor. For example, 9.8 plus 0.4 becomes scaleFactor 10 with pendingScale 0. The
     * matrix scales about the pivot and then adds the pan.
     */
    public void applyMatrix(boolean scaleCenter, float px, float py) {
        mappedBounds[0] = 0;
        mappedBounds[1] = 0;
        mappedBounds[2] = getWidth();
        mappedBounds[3] = getHeight();
        float s = scaleFactor + pendingScale;
        if (s < 0.5F) {
            scaleFactor = 0.5F;
            pendingScale = 0.0F;
            s = 0.5F;
        }
        if (s > 10.0F) {
            pendingScale = 0;
            scaleFactor = 10.0F;
            s = 10.0F;
        }
        if (scaleCenter) {
            imageMatrix.setScale(s, s, mappedBounds[2] / 2, mappedBounds[3] / 2);
        } else {
            imageMatrix.setScale(s, s, px, py);
        }
        imageMatrix.postTranslate(translate[0], translate[1]);
        // The view's own corners go through the matrix, so mappedBounds holds where the unzoomed
        // frame appears on screen.
        imageMatrix.mapPoints(mappedBounds);
        scale = s;
    }

    /**
     * An argument equal to strokeLinearEdge or to 3 selects the blurred curve edge; any other
     * value selects the sharp linear edge.
     */
    public void setPaintBrushStyle(int brushStyle) {
        if (brushStyle == strokeLinearEdge || brushStyle == 3) {
            strokeEdgeStyle = strokeCurveEdge;
            float brushBlurRadius = 5.0f;
            strokePaint.setMaskFilter(new BlurMaskFilter(brushBlurRadius, BlurMaskFilter.Blur.NORMAL));
        } else {
            strokeEdgeStyle = strokeLinearEdge;
            strokePaint.setMaskFilter(null);
        }
    }

    /**
     * Returns early when the style is unchanged, relying on strokeEdgeStyle matching the paint. A
     * value that is neither constant is stored but leaves the mask filter as it was.
     */
    public void setPaintEdgeStyle(int newEdge) {
        if (strokeEdgeStyle == newEdge) {
            return;
        }
        if (newEdge == strokeLinearEdge) {
            strokePaint.setMaskFilter(null);
        } else if (newEdge == strokeCurveEdge) {
            float brushBlurRadius = 5.0f;
            strokePaint.setMaskFilter(new BlurMaskFilter(brushBlurRadius, BlurMaskFilter.Blur.NORMAL));
        }
        strokeEdgeStyle = newEdge;
    }

    /**
     * Clears the target and draws the background unscaled at the origin. With the background
     * missing, it returns without clearing.
     */
    private void drawSource(Canvas canvas) {
        if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(backgroundBitmap, 0f, 0f, null);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Stops all drawing and drops every bitmap reference. The mask is recycled only when
     * clearResult is true, so a bitmap already taken through getResultBitmap stays usable
     * otherwise; the ring bitmap is always recycled.
     */
    public void release(boolean clearResult) {
        drawEnabled = false;
        originalBitmap = null;
        backgroundBitmap = null;
        currentStroke = null;
        resultCanvas = null;
        previewCanvas = null;
        if (clearResult) {
            recycleBitmap(resultBitmap);
        }
        resultBitmap = null;
        recycleBitmap(splashCircleBitmap);
        if (circleMask != null && !circleMask.isRecycled()) {
            circleMask.recycle();
        }
        circleMask = null;
    }


    /**
     * While on, pending stroke redraws wait, because onDraw skips them in move mode.
     */
    public void setMoveMode(boolean move) {
        moveMode = move;
    }


    public void setBlackAndWhiteMode(boolean blackAndWhite) {
        blackAndWhiteMode = blackAndWhite;
        invalidate();
    }


    /**
     * Sets the mode that new strokes record and the transfer mode for live segments; strokes
     * already recorded keep their own mode in replays.
     */
    public void setAddMode(boolean newAddMode) {
        addMode = newAddMode;
        if (addMode) {
            brushMode = brushModeAdd;
            strokePaint.setXfermode(null);
        } else {
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            brushMode = brushModeSub;
        }
    }
}
