package com.larvalabs.svgandroid_fork.elements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.larvalabs.svgandroid_fork.SVGElement;

/**
 * Path element whose bounds come from the path itself. It draws a private copy of the path and
 * hit-tests by rasterising that path into a Region, which is built on first use and then cached.
 */
public class PathSVGElement extends SVGElement {

    private Path path;
    private Region region;

    public PathSVGElement(String id, Matrix transform, Path path) {
        super(id, computeBounds(path), transform);
        this.path = new Path(path);
    }

    @Override
    protected void drawUntransformed(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    @Override
    protected synchronized boolean hasPointUntransformed(float x, float y) {
        if (region == null) {
            // The clip is the bounds truncated to ints, so the region covers only the path's pixel
            // area. It is built lazily while holding this element's lock.
            region = new Region((int) bounds.left, (int) bounds.top,
                    (int) bounds.right, (int) bounds.bottom);
            region.setPath(path, region);
        }
        // Coordinates are truncated to ints, so hits are tested at whole-pixel resolution.
        return region.contains((int) x, (int) y);
    }

    private static RectF computeBounds(Path path) {
        RectF res = new RectF();
        // These bounds cover the path's control points, so curves can make them larger than the
        // drawn shape.
        path.computeBounds(res, false);
        return res;
    }
}
