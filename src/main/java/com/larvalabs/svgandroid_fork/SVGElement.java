/*
 * Base for drawable, hit-testable shapes. Each one keeps its untransformed bounds, a copy of its
 * transform and that transform's inverse. draw applies the transform on the canvas and hands off
 * to drawUntransformed. hasPoint maps a point back through the inverse and hands off to
 * hasPointUntransformed, so subclasses work only in their own local coordinates.
 */
package com.larvalabs.svgandroid_fork;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public abstract class SVGElement {

    private String id;

    protected RectF bounds;

    private Matrix transformMatrix;
    private Matrix invertedMatrix;
    /**
     * These are scratch buffers shared by every hasPoint call, which is why hasPoint is
     * synchronized.
     */
    float[] src = new float[2];
    float[] dst = new float[2];

    public SVGElement(String id, RectF bounds, Matrix transform) {
        this.id = id;
        this.bounds = new RectF(bounds);
        transformMatrix = new Matrix(transform);
        invertedMatrix = new Matrix();
        // When the transform can't be inverted, invert returns false and leaves invertedMatrix as
        // identity, so hit tests then use the point unmapped.
        transform.invert(invertedMatrix);
    }

    public String getId() {
        return id;
    }

    public RectF getBounds(RectF into) {
        if (into == null) {
            into = new RectF(bounds);
        } else {
            into.set(bounds);
        }
        return into;
    }

    public RectF getTransformedBounds(RectF into) {
        if (into == null) {
            into = new RectF();
        }
        transformMatrix.mapRect(into, bounds);
        return into;
    }

    public Matrix getTransformMatrix(Matrix into) {
        if (into == null) {
            into = new Matrix(transformMatrix);
        } else {
            into.set(transformMatrix);
        }
        return into;
    }

    public void draw(Canvas canvas, Paint paint) {
        // save and restore keep the concatenated transform from carrying over into later drawing
        // on the same canvas.
        canvas.save();
        canvas.concat(transformMatrix);
        drawUntransformed(canvas, paint);
        canvas.restore();
    }

    public synchronized boolean hasPoint(float x, float y) {
        src[0] = x;
        src[1] = y;
        invertedMatrix.mapPoints(dst, src);
        return hasPointUntransformed(dst[0], dst[1]);
    }

    protected abstract void drawUntransformed(Canvas canvas, Paint paint);

    protected abstract boolean hasPointUntransformed(float x, float y);

}
