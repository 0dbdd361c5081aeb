package net.norrorio.android.advancedimageview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        view.layout(0, 0, 100, 100);
        float[] pos = new float[2];
        view.imgToView(pos, 50, 500);
        assertEquals(50, pos[1], 0.01);

        view.scrollToImagePoint(50, 990);
        view.imgToView(pos, 50, 1000);
        assertEquals(100, pos[1], 0.01);
    }
}
