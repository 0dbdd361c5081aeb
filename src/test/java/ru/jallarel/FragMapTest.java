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
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import expostub.ExpoServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.jallarel.data.Place;

/** The map job from the start, on the stand-in's data as the app syncs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragMapTest {
	/**
	 * The activity under test; the wait helpers read its content frame, and restoreApp replaces
	 * it.
	 */
	private ActivityMain mActivity;

	@Test
	public void mapFromSideMenuPlacesPinAndZoom() throws Exception {
		ExpoServerStub.ensureRunning();
		mActivity = DataSyncTest.startApp();
		final int[] synced = {-1};
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				synced[0] = intent.getIntExtra(DataLoadService.EXTRA_DATA_LOAD_RESULT, -1);
			}
		}, new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED));
		// The activity's own shadow yields the DataLoadService start it asked for, which is then
		// run here.
		Robolectric.buildService(DataLoadService.class, shadowOf(mActivity).getNextStartedService()).create().startCommand(0, 1);
		until(new Callable<Boolean>() { public Boolean call() { return synced[0] != -1; } });
		assertEquals(DataLoadService.RESULT_SUCCESS, synced[0]);

		mActivity.findViewById(R.id.sideMenuItemMap).performClick();
		MapView map = awaitMap("Exhibition centre");
		// The root map's intrinsic width; hall A's map below is 240 wide.
		assertEquals(400, map.getMapIntrinsicWidth());

		// the conference hall holds two actions: a popup lists them
		tap(map, 320, 100, false);
		// (320, 100) is an image point inside the conference hall, so tapping it selects that
		// element.
		assertEquals("conf_hall", map.getSelectedElement().getId());
		final AlertDialog popup = awaitDialog();
		assertEquals(3, popup.getListView().getCount());
		// The item at position 1 is clicked, passing its adapter id as a real click would.
		popup.getListView().performItemClick(null, 1, popup.getListView().getItemIdAtPosition(1));
		awaitFragment(FragActionArticle.class);
		// the action's place opens the map pinned on the conference hall
		final TextView placeTitle = (TextView) mActivity.findViewById(R.id.place_title);
		// Waits until the action's place has loaded, so the click opens that place and not an
		// empty one.
		until(new Callable<Boolean>() { public Boolean call() { return placeTitle.getText().length() > 0; } });
		mActivity.findViewById(R.id.pnl_place).performClick();
		awaitFragment(FragMap.class);
		// The map is looked up again, because navigating replaced the fragment and so also its
		// MapView.
		assertPinAt(map = awaitMap("Exhibition centre"), 320, 100);

		// hall A has a map of its own: it opens under the root's crumb
		tap(map, 130, 200, false);
		assertEquals("hall_a", map.getSelectedElement().getId());
		map = awaitMap("Exhibition centre", "Hall A");
		// Hall A's own map is now drawn, under two crumbs.
		assertEquals(240, map.getMapIntrinsicWidth());

		// stand A1 on it holds one company: it opens; its place opens the hall's map pinned on stand A1
		tap(map, 60, 80, false);
		awaitFragment(FragParticipantArticle.class);
		final LinearLayout places = (LinearLayout) mActivity.findViewById(R.id.places);
		until(new Callable<Boolean>() { public Boolean call() { return places.getChildCount() > 0; } });
		// The first row of the company's places opens the map pinned on stand A1.
		places.getChildAt(0).performClick();
		awaitFragment(FragMap.class);
		assertPinAt(map = awaitMap("Exhibition centre", "Hall A"), 60, 80);

		// double tap zooms in to the largest scale, a pinch back out
		float fit = scale(map);
		tap(map, 60, 80, true);
		// The fit-to-view scale is the baseline, and a double tap must at least multiply it by
		// 1.5.
		assertTrue(scale(map) > fit * 1.5f);
		float zoomed = scale(map);
		// Fingers moving from 320 px to 200 px apart shrink the scale.
		pinch(map, 320, 200);
		assertTrue(scale(map) < zoomed);

		// a map cleared with no map keeps neither the selection nor the pin
		map.setSelectedElement("stand_a2");
		assertEquals("stand_a2", map.getSelectedElement().getId());
		float[] pin = new float[2];
		// The pin's view point is taken while the map is still set, then checked after it is
		// cleared.
		map.imgToView(pin, 60, 80);
		map.setSvgMap(null);
		assertEquals(null, map.getSelectedElement());
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		// The pixel 5 px above the pin point must no longer have the pin's colour once the map is
		// gone.
		assertTrue(shot.getPixel((int) pin[0], (int) pin[1] - 5) != 0xffe02020);
	}

	@Test
	public void mapWithSeveralRootsListsThemAndOpensOne() throws Exception {
		ExpoServerStub.ensureRunning();
		mActivity = DataSyncTest.startApp();
		assertEquals(DataLoadService.RESULT_SUCCESS, DataSyncTest.sync(DataSyncTest.startedLoad()));
		// the centre loses its map, the conference hall gets one: hall A and the hall are both roots
		DataSyncTest.db().execSQL("UPDATE place SET mapUrl = (SELECT mapUrl FROM place WHERE _id = 2) WHERE _id = 5");
		DataSyncTest.db().execSQL("UPDATE place SET mapUrl = NULL WHERE _id = 1");

		mActivity.findViewById(R.id.sideMenuItemMap).performClick();
		final ListView[] list = {null};
		until(new Callable<Boolean>() { public Boolean call() {
			Fragment f = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			list[0] = f instanceof FragMap && f.getView() != null ? (ListView) f.getView().findViewById(R.id.list) : null;
			// The list only counts once it is shown and holds both roots.
			return list[0] != null && list[0].isShown() && list[0].getCount() == 2;
		} });
		// The list shows hall A before the conference hall.
		assertEquals("Hall A", ((Place) list[0].getItemAtPosition(0)).title);
		assertEquals("Conference hall", ((Place) list[0].getItemAtPosition(1)).title);
		list[0].performItemClick(null, 0, list[0].getItemIdAtPosition(0));
		assertEquals(240, awaitMap("Hall A").getMapIntrinsicWidth());
		// the hall's map comes back after the process is killed in the background
		mActivity = DataSyncTest.restoreApp();
		assertEquals(240, awaitMap("Hall A").getMapIntrinsicWidth());
	}

	@After
	public void tearDown() {
		DataSyncTest.closeApp();
	}

	/** The pin stands, in view, on the image point. */
	private static void assertPinAt(MapView map, float imgX, float imgY) {
		float[] pin = new float[2];
		map.imgToView(pin, imgX, imgY);
		// The pin point must lie strictly inside the view, or reading its pixel would be
		// meaningless.
		assertTrue(pin[0] > 0 && pin[0] < map.getWidth() && pin[1] > 0 && pin[1] < map.getHeight());
		Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(shot));
		// The pixel 5 px above the point must have exactly the pin's colour.
		assertEquals(0xffe02020, shot.getPixel((int) pin[0], (int) pin[1] - 5));
	}

	private static float scale(MapView map) {
		float[] v = new float[9];
		// The horizontal scale of the image matrix stands in for the zoom level.
		map.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/** The shown map fragment's map once drawn, under the given breadcrumbs. */
	private MapView awaitMap(final String... crumbs) throws Exception {
		final View[] frag = {null};
		until(new Callable<Boolean>() { public Boolean call() {
			Fragment f = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			frag[0] = f instanceof FragMap ? f.getView() : null;
			// The map counts as ready only when it has a drawable, has been laid out with width
			// above 0, and shows exactly as many crumbs as were asked for.
			MapView map = frag[0] == null ? null : (MapView) frag[0].findViewById(R.id.map);
			return map != null && map.getDrawable() != null && map.getWidth() > 0
					&& ((LinearLayout) frag[0].findViewById(R.id.pnl_breadcrumbs)).getChildCount() == crumbs.length;
		} });
		LinearLayout panel = (LinearLayout) frag[0].findViewById(R.id.pnl_breadcrumbs);
		// The crumb texts are checked in order, root first, e.g. "Exhibition centre" then "Hall
		// A".
		for (int i = 0; i < crumbs.length; i++)
			assertEquals(crumbs[i], ((TextView) panel.getChildAt(i).findViewById(R.id.text)).getText().toString());
		return (MapView) frag[0].findViewById(R.id.map);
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
		// A double tap runs the loop twice: 100 ms of looper time after the first tap keeps within
		// the platform's 300 ms double-tap timeout, while 400 ms after the last tap lets a single
		// tap be confirmed.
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
		// Each event has its own span, e.g. 320, 320, 260, 200, 200 for a pinch from 320 to 200,
		// and each finger sits half the span from the centre.
		float[] spans = {spanFrom, spanFrom, (spanFrom + spanTo) / 2, spanTo, spanTo};
		// The pointer index is packed into the action bits, so POINTER_DOWN and POINTER_UP refer
		// to the second finger.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
		for (int i = 0; i < actions.length; i++) {
			// Only the first DOWN carries one pointer; every later event carries both.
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
		// The last finger lifts at the first finger's final x at 120 ms, which ends the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx - spanTo / 2, cy, 0));
	}

	/** Runs the main looper (background loaders run meanwhile) until the condition holds. */
	private static void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so an already true condition costs no waiting.
		for (long end = System.nanoTime() + 60_000_000_000L; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.nanoTime() < end);
			// idleFor advances the looper clock by 20 ms, so delayed messages fall due, and the
			// real sleep lets background loaders run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
