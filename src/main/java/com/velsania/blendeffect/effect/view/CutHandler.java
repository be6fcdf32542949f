package com.velsania.blendeffect.effect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Draws a dashed outline around the cut-out with a round cut button on its top-right corner, and
 * reads the taps on the view: a tap on the button calls onCutButtonClicked, two quick taps
 * elsewhere call onDoubleClicked. Both hooks do nothing here; the views override them.
 */
public class CutHandler {

    public static final int STATE_IDLE = 0;
    /**
     * Set from a press on the cut button until the finger lifts. The views leave the cut-out where
     * it is meanwhile.
     */
    public static final int STATE_CUT_BUTTON = 4;

    public int state = STATE_IDLE;

    private final EffectView effectView;
    private Rect cropRect;
    private float density = 1.0f;
    private int touchSlop = 8;
    private int doubleTapSlop = 100;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Button centre in view coordinates, known after the first drawCutOutLine.
    private float buttonX = Float.NaN, buttonY = Float.NaN;

    private boolean tapCandidate;
    private float downX, downY;
    private long lastTapTime;
    private float lastTapX, lastTapY;

    public CutHandler(EffectView effectView) {
        this.effectView = effectView;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xffffffff);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setColor(0xffffffff);
        buttonPaint.setStyle(Paint.Style.FILL);
    }

    public void setContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    private float buttonRadius() {
        return 14 * density;
    }

    private boolean onButton(float x, float y) {
        // The touch area is half again as wide as the drawn button.
        return Math.hypot(x - buttonX, y - buttonY) <= buttonRadius() * 1.5f;
    }

    public void handleTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (onButton(x, y)) {
                    state = STATE_CUT_BUTTON;
                    tapCandidate = false;
                    effectView.invalidate();
                } else {
                    tapCandidate = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > touchSlop) {
                    tapCandidate = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == STATE_CUT_BUTTON) {
                    state = STATE_IDLE;
                    effectView.invalidate();
                    if (onButton(x, y)) {
                        onCutButtonClicked();
                    }
                } else if (tapCandidate) {
                    // The second tap must start within the double-tap timeout of the first one's
                    // release and near it.
                    if (lastTapTime != 0 && event.getDownTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                            && Math.hypot(x - lastTapX, y - lastTapY) <= doubleTapSlop) {
                        lastTapTime = 0;
                        onDoubleClicked();
                    } else {
                        lastTapTime = event.getEventTime();
                        lastTapX = x;
                        lastTapY = y;
                    }
                }
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                state = STATE_IDLE;
                tapCandidate = false;
                break;
        }
    }

    /**
     * Outlines (0, 0, cropW, cropH) under the cut-out's matrix. Widths are divided by scale so
     * the line keeps its on-screen thickness; the button is drawn unscaled at the mapped corner.
     */
    public void drawCutOutLine(Canvas canvas, Matrix matrix, float scale) {
        if (cropRect == null || scale <= 0) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        linePaint.setStrokeWidth(2 * density / scale);
        linePaint.setPathEffect(new DashPathEffect(new float[]{8 * density / scale, 6 * density / scale}, 0));
        canvas.drawRect(0, 0, cropRect.width(), cropRect.height(), linePaint);
        canvas.restore();

        float[] corner = {cropRect.width(), 0};
        matrix.mapPoints(corner);
        buttonX = corner[0];
        buttonY = corner[1];

        float r = buttonRadius();
        buttonPaint.setColor(state == STATE_CUT_BUTTON ? 0xff888888 : 0xff333333);
        canvas.drawCircle(buttonX, buttonY, r, buttonPaint);

        // Scissors: two handle rings at the bottom, blades crossing up to the top.
        iconPaint.setStrokeWidth(1.5f * density);
        canvas.drawCircle(buttonX - 0.3f * r, buttonY + 0.4f * r, 0.18f * r, iconPaint);
        canvas.drawCircle(buttonX + 0.3f * r, buttonY + 0.4f * r, 0.18f * r, iconPaint);
        canvas.drawLine(buttonX - 0.2f * r, buttonY + 0.25f * r, buttonX + 0.3f * r, buttonY - 0.55f * r, iconPaint);
        canvas.drawLine(buttonX + 0.2f * r, buttonY + 0.25f * r, buttonX - 0.3f * r, buttonY - 0.55f * r, iconPaint);
    }

    public void onCutButtonClicked() {
    }

    public void onDoubleClicked() {
    }
}
