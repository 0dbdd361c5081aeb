package com.larvalabs.svgandroid_fork.elements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.larvalabs.svgandroid_fork.SVGElement;

/**
 * Ellipse element that draws its bounds as an oval and tests points against the ellipse inscribed
 * in those bounds.
 */
public class OvalSVGElement extends SVGElement {

    public OvalSVGElement(String id, RectF oval, Matrix transform) {
        super(id, oval, transform);
    }

    @Override
    protected void drawUntransformed(Canvas canvas, Paint paint) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    protected boolean hasPointUntransformed(float x, float y) {
        float ox = bounds.centerX();
        float oy = bounds.centerY();
        float rx = (x - ox);
        float ry = (y - oy);
        // Scaling x by height/width turns the ellipse into a circle of radius height/2. For
        // example, with bounds 20 wide and 10 tall, a point 10 right of the centre gives
        // (10*0.5)^2 = 25, which equals 10*10/4, so the point lies on the edge.
        float axesRelation = bounds.height() / bounds.width();
        return (rx * axesRelation * rx * axesRelation + ry * ry) <= bounds.height()
                * bounds.height() / 4;
    }

}
