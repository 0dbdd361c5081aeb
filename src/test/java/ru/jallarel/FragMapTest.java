package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import expostub.ExpoServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map job from the start, on the stand-in's data as the app syncs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragMapTest {
	private ActivityMain mActivity;

	@Test
	public void mapFromSideMenuPlacesPinAndZoom() throws Exception {
		ExpoServerStub.ensureRunning();
		mActivity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final int[] synced = {-1};
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				synced[0] = intent.getIntExtra(DataLoadService.EXTRA_DATA_LOAD_RESULT, -1);
			}
		}, new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED));
		Robolectric.buildService(DataLoadService.class, shadowOf(mActivity).getNextStartedService()).create().startCommand(0, 1);
		until(new Callable<Boolean>() { public Boolean call() { return synced[0] != -1; } });
		assertEquals(DataLoadService.RESULT_SUCCESS, synced[0]);

		mActivity.findViewById(R.id.sideMenuItemMap).performClick();
		MapView map = awaitMap();
		LinearLayout crumbs = (LinearLayout) mActivity.findViewById(R.id.pnl_breadcrumbs);
		assertEquals(1, crumbs.getChildCount());
		assertEquals("Exhibition centre", ((TextView) crumbs.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals(400, map.getMapIntrinsicWidth());

		// the conference hall holds two actions: a popup lists them
		tap(map, 320, 100, false);
		assertEquals("conf_hall", map.getSelectedElement().getId());
		final AlertDialog popup = awaitDialog();
		assertEquals(3, popup.getListView().getCount());
		popup.getListView().performItemClick(null, 1, popup.getListView().getItemIdAtPosition(1));
		awaitFragment(FragActionArticle.class);
		// the action's place opens the map pinned on the conference hall
		final View placePanel = mActivity.findViewById(R.id.pnl_place);
		until(new Callable<Boolean>() { public Boolean call() { return placePanel.getVisibility() == View.VISIBLE; } });
		placePanel.performClick();
		awaitFragment(FragMap.class);
		assertPinAt(map = awaitMap(), 320, 100);

		// stand A1 holds one company: it opens; its place opens the map pinned on stand A1
		tap(map, 80, 80, false);
		awaitFragment(FragParticipantArticle.class);
		final LinearLayout places = (LinearLayout) mActivity.findViewById(R.id.places);
		until(new Callable<Boolean>() { public Boolean call() { return places.getChildCount() > 0; } });
		places.getChildAt(0).performClick();
		awaitFragment(FragMap.class);
		assertPinAt(map = awaitMap(), 80, 80);

		// double tap zooms in to the largest scale, a pinch back out
		float fit = scale(map);
		tap(map, 80, 80, true);
		assertTrue(scale(map) > fit * 1.5f);
		float zoomed = scale(map);
		pinch(map, 320, 200);
		assertTrue(scale(map) < zoomed);
	}

	/** The pin stands, in view, on the image point. */
	private static void assertPinAt(MapView map, float imgX, float imgY) {
		float[] pin = new float[2];
		map.imgToView(pin, imgX, imgY);
		assertTrue(pin[0] > 0 && pin[0] < map.getWidth() && pin[1] > 0 && pin[1] < map.getHeight());
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		assertEquals(0xffe02020, shot.getPixel((int) pin[0], (int) pin[1] - 5));
	}

	private static float scale(MapView map) {
		float[] v = new float[9];
		map.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private MapView awaitMap() throws Exception {
		final MapView[] map = {null};
		until(new Callable<Boolean>() { public Boolean call() {
			map[0] = (MapView) mActivity.findViewById(R.id.map);
			return map[0] != null && map[0].getDrawable() != null && map[0].getWidth() > 0;
		} });
		return map[0];
	}

	private AlertDialog awaitDialog() throws Exception {
		until(new Callable<Boolean>() { public Boolean call() {
			return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
		} });
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Fragment awaitFragment(final Class<?> kind) throws Exception {
		until(new Callable<Boolean>() { public Boolean call() {
			return kind.isInstance(mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		} });
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** A tap on an image point; a single tap is confirmed once the double tap time has passed. */
	private static void tap(MapView map, float imgX, float imgY, boolean twice) {
		float[] p = new float[2];
		map.imgToView(p, imgX, imgY);
		for (int i = twice ? 2 : 1; i > 0; i--) {
			long t = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i > 1 ? 100 : 400));
		}
	}

	/** Two fingers moving from spanFrom to spanTo pixels apart across the view's middle. */
	private static void pinch(View v, float spanFrom, float spanTo) {
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		float[] spans = {spanFrom, spanFrom, (spanFrom + spanTo) / 2, spanTo, spanTo};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
		for (int i = 0; i < actions.length; i++) {
			int n = i == 0 ? 1 : 2;
			MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
			for (int k = 0; k < n; k++) {
				props[k] = new MotionEvent.PointerProperties();
				props[k].id = k;
				props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[k] = new MotionEvent.PointerCoords();
				coords[k].x = cx + (k == 0 ? -1 : 1) * spans[i] / 2;
				coords[k].y = cy;
				coords[k].pressure = coords[k].size = 1;
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx - spanTo / 2, cy, 0));
	}

	/** Runs the main looper (background loaders run meanwhile) until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (long end = System.nanoTime() + 60_000_000_000L; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
