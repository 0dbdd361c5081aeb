/*
 * Tests ZoomingImageView under Robolectric, using ShapeDrawables of fixed intrinsic size as
 * images. The tests scroll to an image point before and after layout, drag after a long hold, and
 * restore saved state into a new view. Each result is read back through imgToView, which maps
 * image coordinates to view coordinates. A 100-wide image in a 100 by 100 view displays at scale
 * 1.
 */
package net.norrorio.android.advancedimageview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoomingImageViewTest {
    @Test
    public void scrollToImagePointCentresThePointWithinTheImageEdges() {
        ZoomingImageView view = new ZoomingImageView(RuntimeEnvironment.getApplication());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(1000);
        view.setImageDrawable(image);
        // before layout: done on layout
        view.scrollToImagePoint(50, 500);
        // At scale 1, centring image y 500 in the 100-high view puts it at view y 50.
        view.layout(0, 0, 100, 100);
        float[] pos = new float[2];
        view.imgToView(pos, 50, 500);
        assertEquals(50, pos[1], 0.01);

        // Centring y 990 would put the image's bottom edge at view y 60 and leave a gap. The
        // expected result instead has the bottom edge exactly at 100, so the scroll is clamped to
        // the image edge.
        view.scrollToImagePoint(50, 990);
        view.imgToView(pos, 50, 1000);
        assertEquals(100, pos[1], 0.01);
    }

    @Test
    public void dragAfterHoldingStillScrollsAViewFromALayout() {
        ZoomingImageView view = new ZoomingImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.setImageDrawable(image(100, 1000));
        view.layout(0, 0, 100, 100);
        long down = SystemClock.uptimeMillis();
        // The finger goes down at (50,50), is held past the long-press timeout, then moves to
        // (50,10). The image is expected to follow the 40-pixel move, so image y 50 ends up at
        // view y 10.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // idleFor advances the main looper's clock, so callbacks timed on the long-press timeout
        // run before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 50, 10, 0));
        float[] pos = new float[2];
        view.imgToView(pos, 50, 50);
        assertEquals(10, pos[1], 0.01);
    }

    @Test
    public void stateRestoredAfterTheImageIsSetKeepsThePositionAndANewImageFitsWidth() {
        ZoomingImageView before = new ZoomingImageView(RuntimeEnvironment.getApplication());
        before.setId(1);
        before.setImageDrawable(image(100, 1000));
        before.layout(0, 0, 100, 100);
        before.scrollToImagePoint(50, 500);
        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        // Hierarchy state is keyed by view id, which is why both views get id 1.
        before.saveHierarchyState(state);

        // as after rotation: the image is set at creation, then the state is restored, then layout
        ZoomingImageView view = new ZoomingImageView(RuntimeEnvironment.getApplication());
        view.setId(1);
        view.setImageDrawable(image(100, 1000));
        // The state arrives after the image is set but before layout; the position only shows once
        // layout runs.
        view.restoreHierarchyState(state);
        view.layout(0, 0, 100, 100);
        float[] pos = new float[2];
        view.imgToView(pos, 50, 500);
        assertEquals(50, pos[1], 0.01);

        // A 200-wide image fits the 100-wide view at scale 0.5, so image x 200 maps to view x 100.
        view.setImageDrawable(image(200, 2000));
        view.imgToView(pos, 200, 0);
        assertEquals(100, pos[0], 0.01);
    }

    private static ShapeDrawable image(int width, int height) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(width);
        image.setIntrinsicHeight(height);
        return image;
    }
}
