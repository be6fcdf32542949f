package com.velsania.blendeffect.effect.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the cut-out with one finger and scales it with two. The transform maps a bitmap pixel
 * (x, y) to (x * scale + transX, y * scale + transY) in the view.
 */
public class TouchController {

    private final View view;
    private final Matrix matrix = new Matrix();

    private float transX;
    private float transY;
    private float scale = 1.0f;
    /**
     * The scale given to setTransform. The min and max scales are multiples of it.
     */
    private float baseScale = 1.0f;
    private float minScale = 0.3f;
    private float maxScale = 4.0f;

    private boolean touchEnabled = true;
    private boolean touching = false;
    // Midpoint and mean finger distance from it, as of the last event.
    private float lastX, lastY, lastSpread;

    /**
     * The bitmaps are the ones the view draws through this controller's matrix; the transform does
     * not depend on their size.
     */
    public TouchController(View view, Bitmap drawBitmap, Bitmap srcBitmap) {
        this.view = view;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setTransform(float transX, float transY, float scale) {
        this.transX = transX;
        this.transY = transY;
        this.scale = scale;
        this.baseScale = scale;
        update();
    }

    public void update() {
        matrix.setScale(scale, scale);
        matrix.postTranslate(transX, transY);
    }

    public void updateMatrix() {
        update();
    }

    public Matrix getDrawMatrix() {
        return matrix;
    }

    public Matrix getTransformMatrix() {
        return matrix;
    }

    public float getScale() {
        return scale;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void translate(float dx, float dy) {
        transX += dx;
        transY += dy;
        update();
        view.invalidate();
    }

    public void handleTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                onTouchStart();
                track(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                track(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger is left out, so the cut-out does not jump.
                track(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    return;
                }
                float oldX = lastX, oldY = lastY, oldSpread = lastSpread;
                track(event, -1);
                if (event.getPointerCount() > 1 && oldSpread > 0 && lastSpread > 0) {
                    float newScale = Math.max(baseScale * minScale, Math.min(baseScale * maxScale, scale * lastSpread / oldSpread));
                    // The bitmap point under the old midpoint ends up under the new one.
                    transX = lastX - (oldX - transX) * newScale / scale;
                    transY = lastY - (oldY - transY) * newScale / scale;
                    scale = newScale;
                } else {
                    transX += lastX - oldX;
                    transY += lastY - oldY;
                }
                update();
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    onTouchEnd();
                }
                break;
        }
    }

    private void track(MotionEvent event, int skipIndex) {
        int count = 0;
        float sumX = 0, sumY = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        lastX = sumX / count;
        lastY = sumY / count;
        float spread = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                spread += (float) Math.hypot(event.getX(i) - lastX, event.getY(i) - lastY);
            }
        }
        lastSpread = spread / count;
    }

    public void onTouchStart() {
    }

    public void onTouchEnd() {
    }
}
