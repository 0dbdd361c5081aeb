package com.larvalabs.svgandroid_fork.elements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.larvalabs.svgandroid_fork.SVGElement;

/**
 * Axis-aligned rectangle element that draws its bounds and tests points against them in local
 * coordinates.
 */
public class RectFSVGElement extends SVGElement {

    public RectFSVGElement(String id, RectF bounds, Matrix transform) {
        super(id, bounds, transform);
    }

    @Override
    protected void drawUntransformed(Canvas canvas, Paint paint) {
        canvas.drawRect(bounds, paint);
    }

    @Override
    protected boolean hasPointUntransformed(float x, float y) {
        // RectF.contains counts left and top as inside but right and bottom as outside, and it
        // returns false for an empty rectangle.
        return bounds.contains(x, y);
    }

}
