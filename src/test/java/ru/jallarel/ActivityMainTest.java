/*
 * Robolectric tests of how ActivityMain starts and how its side menu switches screens. One test
 * builds the activity through its full setup, checks the first screen, the sync service it asked
 * for and the Apricot state, then destroys it. The other pushes a screen and switches root screens
 * by clicking side menu items. It watches the drawer's state while a synthetic swipe runs. After
 * each action the main looper is idled so posted fragment transactions take effect before the
 * assertions.
 */
package ru.jallarel;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

import net.norvetro.Apricot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void startShowsEventStartsSyncAndBannersAndFinishStopsThem() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = controller.get();
		// setup() leaves work posted on the main looper; idling runs it so the first fragment is
		// in the content frame before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(content(activity) instanceof FragEvent);
		assertTrue(activity.findViewById(R.id.sideMenuItemEvent).isSelected());
		assertFalse(activity.findViewById(R.id.sideMenuItemNews).isSelected());
		// getNextStartedService pops the oldest recorded startService intent, which here is the
		// one the activity sent while starting.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DataLoadService.class.getName(), sync.getComponent().getClassName());
		assertTrue(sync.getBooleanExtra(DataLoadService.EXTRA_AUTO_RESTART_WHEN_CONNECTED, false));
		assertTrue(Apricot.isRunning());

		controller.destroy();
		assertFalse(Apricot.isRunning());
	}

	@Test
	public void sideMenuOpensRootScreensOnAClearedBackStackAndMapTurnsOffFullScreenSwipe() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.pushFragment(new FragAbout(), "about");
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager fm = activity.getSupportFragmentManager();
		// The pushed screen must be on the back stack first, so the later count of 0 shows that
		// the side menu click cleared it.
		assertEquals("about", fm.getBackStackEntryAt(0).getName());

		activity.findViewById(R.id.sideMenuItemMap).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof FragMap);
		assertEquals(0, fm.getBackStackEntryCount());
		assertTrue(activity.findViewById(R.id.sideMenuItemMap).isSelected());
		// A one-element array lets the anonymous listener write the flag, and |= keeps it true
		// once any settling state has been seen.
		final boolean[] opening = {false};
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				opening[0] |= newState == DrawerLayout.STATE_SETTLING;
			}
		});
		swipeRight(activity);
		// Over the map the swipe must not start the drawer settling; over the news list below, the
		// very same swipe must.
		assertFalse(opening[0]);

		activity.findViewById(R.id.sideMenuItemNews).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(activity) instanceof FragNewsList);
		swipeRight(activity);
		assertTrue(opening[0]);
	}

	private static Object content(ActivityMain activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Dispatches a right swipe of 160 px that starts 100 px from the left edge and drifts 4 px
	 * down over 40 ms, so any drawer reaction comes from a swipe away from the edge.
	 */
	private static void swipeRight(ActivityMain activity) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 180, 202, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 204, 0));
	}
}
