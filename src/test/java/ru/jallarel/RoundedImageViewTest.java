package ru.jallarel;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rounded photo view draws the image it is given last, however it is given. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedImageViewTest {

	@Test
	public void imageSetByResourceReplacesTheDrawnOne() {
		RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 40, 40);
		view.setImageDrawable(new ColorDrawable(Color.RED));
		assertEquals(Color.RED, centre(view));

		view.setImageResource(android.R.color.white);
		assertEquals(Color.WHITE, centre(view));
	}

	private static int centre(RoundedImageView view) {
		Bitmap shot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(20, 20);
	}
}
