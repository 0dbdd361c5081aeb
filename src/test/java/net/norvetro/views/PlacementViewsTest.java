/*
 * Robolectric tests of the placement views against the SDK's shared state. List header and footer
 * views must register as providers in PersistentStore's shared registry only while attached, and a
 * static container must show the test banner until a force-hide or stop-all removes it. A fresh
 * bare Activity is built before each test and Apricot.finish runs after it. Banner tests init the
 * SDK in a tagged section, post a sticky connectivity broadcast and then poll with waitFor while
 * the main looper's clock moves forward.
 */
package net.norvetro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.norvetro.Apricot;
import net.norvetro.PersistentStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacementViewsTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		Apricot.finish();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of 100 ms looper time plus a 10 ms sleep, so the fake clock may move up
		// to 50 s before the final check fails.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}

	private void startInSection(String section, String... tags) {
		// Events posted before the engine has started wait for it.
		Apricot.init(activity, true);
		Apricot.activateSection(activity, section, tags);
		// Sent sticky so receivers registered after this call still get the last connectivity
		// state.
		activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void listHeaderAndFooterAreProvidersWhileAttached() {
		ListView list = new ListView(activity);
		ApricotListHeaderView header = new ApricotListHeaderView(activity);
		ApricotListFooterView footer = new ApricotListFooterView(activity);
		list.addHeaderView(header);
		list.addFooterView(footer);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a"}));
		activity.setContentView(list);
		// Runs work posted during attachment before the registry is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(PersistentStore.getSharedRegistry().getProviders(activity).contains(header));
		assertTrue(PersistentStore.getSharedRegistry().getProviders(activity).contains(footer));

		// Replacing the content view detaches the list, and both must leave the registry at once,
		// with no idling.
		activity.setContentView(new FrameLayout(activity));
		assertTrue(PersistentStore.getSharedRegistry().getProviders(activity).isEmpty());
	}

	private ApricotStaticBannerContainer showTestBanner() throws Exception {
		final ApricotStaticBannerContainer container = new ApricotStaticBannerContainer(activity, "test");
		FrameLayout root = new FrameLayout(activity);
		// A fixed 320 by 100 size keeps the container from having zero size.
		root.addView(container, new FrameLayout.LayoutParams(320, 100));
		activity.setContentView(root);
		startInSection("titles_News", "titles", "News");
		waitFor(() -> container.getChildCount() > 0);
		return container;
	}

	@Test
	public void staticContainerShowsTestBannerUntilForceHide() throws Exception {
		final ApricotStaticBannerContainer container = showTestBanner();
		// The force-hide event must empty the container.
		Apricot.sendForceHideEvent();
		waitFor(() -> container.getChildCount() == 0);
	}

	@Test
	public void stopAllRunningBannersHidesShownBanner() throws Exception {
		final ApricotStaticBannerContainer container = showTestBanner();
		Apricot.stopAllRunningBanners();
		// Stopping all running banners must empty the container the same way.
		waitFor(() -> container.getChildCount() == 0);
	}

	/** Data not ready skips the visibility filter: the container is then available while hidden */
	@Test
	public void containerNotReadyForDataIsAvailableWithoutTheFilter() {
		BannerContainer container = new BannerContainer(activity);
		container.setVisibility(android.view.View.INVISIBLE);
		activity.setContentView(container);
		// Invisible and pending, the container is unavailable before any setDataReady call, the
		// same as when data is ready.
		container.setPending(true);
		assertFalse(container.isAvailable());

		container.setDataReady(false);
		assertTrue(container.isAvailable());
		container.setDataReady(true);
		assertFalse(container.isAvailable());
	}
}
