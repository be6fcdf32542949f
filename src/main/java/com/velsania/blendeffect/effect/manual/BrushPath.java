/*
 * Extends Path so that each moveTo and quadTo also records its end point in points and grows a
 * bounding box held in minX, minY, maxX and maxY. reset clears the path, the points and the box
 * together. Brush width, mode and shape are plain settings carried with the path.
 */
package com.velsania.blendeffect.effect.manual;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class BrushPath extends Path {
    private float brushWidth = 30f;
    private int brushMode = 1;
    private int brushShape = 1;
    private List<PointF> points = new ArrayList();

    /**
     * -1 marks an unset minimum, so the first recorded point becomes the minimum, while the maxima
     * start at 0.
     */
    float minX = -1;
    float minY = -1;
    float maxX = 0;
    float maxY = 0;

    public int getBrushMode() {
        return brushMode;
    }

    public void setBrushMode(int brushMode) {
        this.brushMode = brushMode;
    }

    public float getBrushWidth() {
        return brushWidth;
    }

    public void setBrushWidth(float penWidth) {
        this.brushWidth = penWidth;
    }

    public int getBrushShape() {
        return brushShape;
    }

    public void setBrushShape(int brushShape) {
        this.brushShape = brushShape;
    }

    public BrushPath() {
        super();
    }

    @Override
    public void reset() {
        super.reset();
        points.clear();

        minX = -1;
        minY = -1;
        maxX = 0;
        maxY = 0;
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);

        points.add(new PointF(x, y));

        if(minX ==-1) {
            minX = x;
        }
        if(minY ==-1) {
            minY = y;
        }
        // After the first point sets minX, x equals minX, so the else branch can still raise maxX
        // from 0 to x.
        if (x < minX) {
            minX = x;
        } else if(x > maxX) {
            maxX = x;
        }
        if (y < minY) {
            minY = y;
        } else if(y > maxY) {
            maxY = y;
        }
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);

        // Only the end point counts toward points and the box. The control point x1, y1 is left
        // out, so a curve bulging past its ends can reach outside the box.
        points.add(new PointF(x2, y2));

        if(minX ==-1) {
            minX = x2;
        }
        if(minY ==-1) {
            minY = y2;
        }
        if (x2 < minX) {
            minX = x2;
        } else if(x2 > maxX) {
            maxX = x2;
        }
        if (y2 < minY) {
            minY = y2;
        } else if(y2 > maxY) {
            maxY = y2;
        }
    }

    /**
     * Widens the box without touching points or the path, and negative coordinates never lower a
     * minimum. While a minimum is still -1, no value can lower it, so the next moveTo or quadTo
     * sets it.
     */
    public void includePoint(float x, float y){
        if (x < minX && x >= 0) {
            minX = x;
        } else if(x > maxX) {
            maxX = x;
        }
        if (y < minY && y >= 0) {
            minY = y;
        } else if(y > maxY) {
            maxY = y;
        }
    }
}
