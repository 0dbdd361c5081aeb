/*
 * Robolectric tests that run the ad engine on its test-mode banner data and check what reaches the
 * screen, dialogs, started activities and stored stat events. Private parts are read by
 * reflection: the engine itself, each open slot's renderer and the engine state, with slot() and
 * stats() as the usual probes. Tests either launch ActivityMain and announce connectivity, or
 * start a bare Activity under a plain Application, call startSdk and post their own banners parsed
 * from lenient JSON. All waiting goes through waitFor, which moves the paused main looper while
 * background work runs, and each test ends with Apricot.finish.
 */
package net.norvetro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import net.norvetro.Apricot;
import net.norvetro.ApricotEngine;
import net.norvetro.views.ApricotLayout;
import net.norvetro.views.ApricotListFooterView;
import net.norvetro.views.ApricotListHeaderView;
import net.norvetro.views.ApricotListItemLayout;
import net.norvetro.views.ApricotScrollContentLayout;
import net.norvetro.views.ApricotStaticBannerContainer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.jallarel.ActivityMain;
import ru.jallarel.R;

/**
 * Banners of the test-mode data shown from the app's start and in the placement views.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerShowTest {

	/**
	 * Set by startApp or by the test itself; connect, place, shows and startSdk all act on it, so
	 * it must be assigned before they are called.
	 */
	private Activity activity;

	@After
	public void tearDown() {
		// Apricot is driven through static calls, so the engine is finished after every test
		// before the next one initialises it again.
		Apricot.finish();
	}

	/**
	 * Polls up to 300 rounds; each round moves the main looper's fake clock 10 ms, running what is
	 * due, and sleeps 10 ms of real time for worker threads, so about 3 s of looper time and 3 s
	 * of wall time pass before the final check fails. An exception from the condition ends the
	 * wait at once.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// Checked once more after the loop so a condition met in the last round still passes;
		// false fails the test with this message.
		assertTrue("condition not reached", condition.call());
	}

	private void startApp() {
		// setup() takes the activity through create, start and resume before connectivity is
		// announced.
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		connect();
	}

	private void connect() {
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast's delivery is queued on the main looper, so idle() runs it before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ApricotEngine engine() throws Exception {
		// getEngine is not public; it is invoked with a null receiver because it is static.
		Method getEngine = Apricot.class.getDeclaredMethod("getEngine");
		getEngine.setAccessible(true);
		return (ApricotEngine) getEngine.invoke(null);
	}

	private static BannerSlot slot(final String id) throws Exception {
		// Returns the first slot in BannerModule.banners with this banner id that is not closed,
		// or null, so waiting for non-null also waits out a close and the reload after it.
		for (BannerSlot slot : ((BannerModule) engine().getModule(BannerModule.class)).banners) {
			if (slot.bannerData.id.equals(id) && !slot.isClosed()) {
				return slot;
			}
		}
		return null;
	}

	private static Object renderer(BannerSlot slot) throws Exception {
		// renderer is a private field of BannerSlot; callers cast it to WebBannerRenderer or
		// ImageBannerRenderer as the banner's content calls for.
		Field renderer = BannerSlot.class.getDeclaredField("renderer");
		renderer.setAccessible(true);
		return renderer.get(slot);
	}

	/** Robolectric's web view loads nothing: the page is reported finished by hand. */
	private static WebView finishPage(String id) throws Exception {
		// slot(id) stays null until the banner is placed, so the wait comes before the renderer is
		// read; an image renderer here throws ClassCastException.
		waitFor(() -> slot(id) != null);
		final WebView view = ((WebBannerRenderer) renderer(slot(id))).webView;
		// The client's onPageFinished gets the last loaded URL as if loading had ended, after
		// which the tests expect the banner to be shown.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		return view;
	}

	private static List<String> stats() throws Exception {
		List<String> names = new ArrayList<String>();
		// Each stored value is a JSON string; an event {event: 'banner_show', banner_id:
		// 'test-fullscreen'} becomes "banner_show:test-fullscreen", and optString keeps events
		// that lack a banner id.
		for (Object json : engine().forNamespace("StatSendModule-Events").getAll().values()) {
			JSONObject event = new JSONObject((String) json);
			names.add(event.getString("event") + ":" + event.optString("banner_id"));
		}
		return names;
	}

	/**
	 * Depth-first search for the first view of the type that is attached to a window; a detached
	 * match is passed over but its children are still searched, and null means none was found.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isAttachedToWindow()) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private boolean shows(Class<? extends ViewGroup> type) {
		// True once the first attached view of the type in the activity's window holds a child,
		// which is how these tests see a banner placed in it.
		ViewGroup host = find(activity.getWindow().getDecorView(), type);
		return host != null && host.getChildCount() > 0;
	}

	private static boolean showing(Dialog dialog) {
		// Null-checked because ShadowDialog.getLatestDialog gives null before any dialog was
		// shown.
		return dialog != null && dialog.isShowing();
	}

	@Test
	public void listsShowStickyBannerAndCountIt() throws Exception {
		startApp();
		// Each side menu item is clicked in turn, and a list header or footer must hold a banner
		// before the next click.
		for (int item : new int[] {R.id.sideMenuItemNews, R.id.sideMenuItemParticipants, R.id.sideMenuItemActions}) {
			activity.findViewById(item).performClick();
			// Runs the click's posted work before polling starts.
			shadowOf(Looper.getMainLooper()).idle();
			waitFor(() -> shows(ApricotListHeaderView.class) || shows(ApricotListFooterView.class));
		}
		waitFor(() -> stats().contains("banner_show:test-sticky-end"));
	}

	@Test
	public void tapOpensBannerLinkAndIsCounted() throws Exception {
		startApp();
		activity.findViewById(R.id.sideMenuItemNews).performClick();
		waitFor(() -> shows(ApricotListFooterView.class));
		((ImageBannerRenderer) renderer(slot("test-sticky-end"))).imageView.performClick();

		// Takes the oldest activity start recorded by the application shadow, here the one the tap
		// caused.
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/sticky", opened.getDataString());
		waitFor(() -> stats().contains("banner_link_open:test-sticky-end"));
	}

	@Test
	public void textSectionShowsFullscreenDialogWhoseCloseButtonReschedulesIt() throws Exception {
		startApp();
		// Only the page load is faked; the dialog and its show event must follow from it.
		finishPage("test-fullscreen");
		waitFor(() -> showing(ShadowDialog.getLatestDialog()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Kept to compare with the slot that comes back after closing.
		BannerSlot shown = slot("test-fullscreen");
		assertTrue(stats().contains("banner_show:test-fullscreen"));

		// The first attached ImageView in the dialog's window is taken as its close button.
		waitFor(() -> find(dialog.getWindow().getDecorView(), ImageView.class) != null);
		ImageView close = find(dialog.getWindow().getDecorView(), ImageView.class);
		close.performClick();
		waitFor(() -> !dialog.isShowing());
		// the place looks for its banner again, which comes back once reloaded
		waitFor(() -> slot("test-fullscreen") != null);
		// A different slot object shows the banner was loaded anew rather than the old slot
		// reopened.
		assertNotSame(shown, slot("test-fullscreen"));
	}

	@Test
	public void htmlBannerCommandsAct() throws Exception {
		startApp();
		WebView page = finishPage("test-fullscreen");
		waitFor(() -> showing(ShadowDialog.getLatestDialog()));
		Dialog dialog = ShadowDialog.getLatestDialog();

		// A normal link loaded inside the page starts an activity for that address, is counted as
		// an inner link open and leaves the dialog up.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/inner");
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("https://example.com/inner", opened.getDataString());
		assertTrue(stats().contains("banner_inner_link_open:test-fullscreen"));
		assertTrue(dialog.isShowing());

		// a cancelled show is not counted
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "apricot:cancel");
		// The show is expected to be gone from the stats even though the dialog had already
		// appeared.
		waitFor(() -> !dialog.isShowing());
		assertFalse(stats().contains("banner_show:test-fullscreen"));

		// After the cancel the banner returns under the same id, so its new page is finished the
		// same way.
		WebView next = finishPage("test-fullscreen");
		// The new dialog must differ from the cancelled one, which stays the latest until another
		// is shown.
		waitFor(() -> showing(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != dialog);
		Dialog again = ShadowDialog.getLatestDialog();
		shadowOf(next).getWebViewClient().shouldOverrideUrlLoading(next, "apricot:close");
		waitFor(() -> !again.isShowing());
	}

	private void startSdk(String section) throws Exception {
		// Initialises on the current activity, waits until the private state reads STARTED, then
		// activates the section and announces connectivity; String.valueOf lets the state compare
		// whatever its type.
		Apricot.init(activity, true);
		Field state = ApricotEngine.class.getDeclaredField("state");
		state.setAccessible(true);
		waitFor(() -> "STARTED".equals(String.valueOf(state.get(engine()))));
		Apricot.activateSection(activity, section);
		connect();
	}

	private static void post(String... banners) throws Exception {
		List<Object> parsed = new ArrayList<Object>();
		for (String banner : banners) {
			// Each fragment goes after a shared sections list, so "id: 'a'" becomes {sections:
			// ['layouts'], id: 'a'}; org.json accepts the unquoted keys and single quotes.
			parsed.add(DefaultServerApiModule.parseBanner((DefaultServerApiModule) engine().getModule(DefaultServerApiModule.class),
					new JSONObject("{sections: ['layouts'], " + banner + "}")));
		}
		engine().postEvent(new BannersEvent(parsed));
		// The wait assumes the one BannersEvent replaces the module's queue, so the slot count
		// equals the number posted.
		waitFor(() -> ((BannerModule) engine().getModule(BannerModule.class)).slots.size() == banners.length);
	}

	private static BannerQueueSlot choice(String id) throws Exception {
		for (BannerQueueSlot slot : ((BannerModule) engine().getModule(BannerModule.class)).slots) {
			// Queue slots are matched by placementId; null if none matches.
			if (slot.placementId.equals(id)) {
				return slot;
			}
		}
		return null;
	}

	private <T extends ViewGroup> T place(T view) {
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
		return view;
	}

	@Test
	@Config(application = Application.class)
	public void placementViewsShowTheirBanners() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		activity.setContentView(layout);
		ApricotLayout side = place(new ApricotLayout(activity));
		ApricotStaticBannerContainer forStatic = place(new ApricotStaticBannerContainer(activity, "test"));
		ApricotListItemLayout item = place(new ApricotListItemLayout(activity));
		startSdk("layouts");
		// The side layout and list item layout each hold an inner group at child 0 that receives
		// the banner, while the static container takes it as a direct child.
		waitFor(() -> ((ViewGroup) side.getChildAt(0)).getChildCount() > 0);
		waitFor(() -> forStatic.getChildCount() > 0);
		waitFor(() -> ((ViewGroup) item.getChildAt(0)).getChildCount() > 0);

		// a sticky end banner may also go below the item: the scroll content gets it alone
		((ViewGroup) item.getParent()).removeView(item);
		Apricot.activateSection(activity, "scroll");
		ApricotScrollContentLayout scroll = new ApricotScrollContentLayout(activity);
		scroll.setOrientation(LinearLayout.VERTICAL);
		// The 100 by 100 filler takes index 0, so child 1 is the first view the layout adds
		// itself, where the banner is expected.
		scroll.addView(new View(activity), new LinearLayout.LayoutParams(100, 100));
		place(new ScrollView(activity)).addView(scroll);
		waitFor(() -> ((ViewGroup) scroll.getChildAt(1)).getChildCount() > 0);
	}

	@Test
	@Config(application = Application.class)
	public void expandingShowsExpandedContentFullscreen() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ApricotListItemLayout item = new ApricotListItemLayout(activity);
		activity.setContentView(item);
		startSdk("layouts");
		// Both the slot and a filled item are awaited, since the click below needs that slot's
		// image renderer.
		waitFor(() -> slot("test-expanding") != null && ((ViewGroup) item.getChildAt(0)).getChildCount() > 0);

		((ImageBannerRenderer) renderer(slot("test-expanding"))).imageView.performClick();
		waitFor(() -> showing(ShadowDialog.getLatestDialog()));
		assertTrue(stats().contains("banner_expand:test-expanding"));
		// Read again after the tap: the image view now shows the expanded media, and its first
		// pixel is compared with a fixed ARGB value.
		ImageView expanded = ((ImageBannerRenderer) renderer(slot("test-expanding"))).imageView;
		assertEquals(0xFFC82828, ((android.graphics.drawable.BitmapDrawable) expanded.getDrawable()).getBitmap().getPixel(0, 0));
	}

	@Test
	@Config(application = Application.class)
	public void onlyBannersWithStoredContentAreChosen() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		startSdk("layouts");
		// Readiness for the "test" container is awaited so the test data's content is in storage
		// before it is inspected.
		waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
		ContentStorage storage = (ContentStorage) engine().getModule(ContentStorage.class);
		// A stored tar.gz archive resolves to the index.html of its unpacked page folder, not to
		// the archive.
		assertTrue(storage.getFile("fullscreen.tar.gz").getPath().endsWith("page/index.html"));

		DefaultServerApiModule server = (DefaultServerApiModule) engine().getModule(DefaultServerApiModule.class);
		List<Object> banners = new ArrayList<Object>();
		// The new static banner names a file that is never stored, and the test-side queue entry
		// is posted again beside it; afterwards no banner for the "test" container may count as
		// ready.
		banners.add(DefaultServerApiModule.parseBanner(server, new JSONObject("{id: 'test-static', sections: ['layouts'],"
				+ " place: {type: 'static', container_name: 'test'}, show_on: {waiting: {}},"
				+ " content: {data_type: 'img', portrait: {data_url: 'missing.png'}, landscape: {data_url: 'missing.png'}}}")));
		for (BannerQueueSlot slot : ((BannerModule) engine().getModule(BannerModule.class)).slots) {
			if (slot.placementId.equals("test-side")) {
				banners.add(slot.bannerData);
			}
		}
		engine().postEvent(new BannersEvent(banners));
		waitFor(() -> !Apricot.hasBannersReadyToDisplay("test"));
	}

	@Test
	@Config(application = Application.class)
	public void shownBannerPingsItsKnockOnShowUrls() throws Exception {
		// Thread-safe list, since the server's handler adds from its own thread while the test
		// thread reads.
		final List<String> pinged = new CopyOnWriteArrayList<String>();
		// Port 0 takes a free port, read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			pinged.add(exchange.getRequestURI().getPath());
			// A length of -1 sends the 204 without a body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			activity = Robolectric.buildActivity(Activity.class).setup().get();
			startSdk("layouts");
			waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			DefaultServerApiModule api = (DefaultServerApiModule) engine().getModule(DefaultServerApiModule.class);
			List<Object> banners = new ArrayList<Object>();
			banners.add(DefaultServerApiModule.parseBanner(api, new JSONObject("{id: 'test-ping', sections: ['layouts'],"
					+ " place: {type: 'static', container_name: 'test'}, show_on: {waiting: {}},"
					+ " content: {data_type: 'img', knock_on_show: ['" + base + "/a', '" + base + "/b'],"
					+ " portrait: {data_url: 'banner.png', aspect_ratio: 6.4}, landscape: {data_url: 'banner.png', aspect_ratio: 6.4}}}")));
			engine().postEvent(new BannersEvent(banners));
			// The queue's first slot turning into test-ping shows the event was taken in, yet
			// nothing is pinged before the banner is placed.
			waitFor(() -> ((BannerModule) engine().getModule(BannerModule.class)).slots.get(0).placementId.equals("test-ping"));
			assertTrue(pinged.isEmpty());

			ApricotStaticBannerContainer container = place(new ApricotStaticBannerContainer(activity, "test"));
			waitFor(() -> container.getChildCount() > 0);
			// Both knock-on-show addresses are requested once the banner shows in the container,
			// in any order.
			waitFor(() -> pinged.size() == 2);
			assertTrue(pinged.containsAll(java.util.Arrays.asList("/a", "/b")));
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	@Config(application = Application.class)
	public void eachOrientationShowsItsOwnMedia() throws Exception {
		for (String orientation : new String[] {"port", "land"}) {
			// The "+" prefix adds the orientation to the current qualifiers instead of replacing
			// them; a fresh activity and engine are built for each.
			RuntimeEnvironment.setQualifiers("+" + orientation);
			activity = Robolectric.buildActivity(Activity.class).setup().get();
			startSdk("layouts");
			waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
			post("id: 'test-turn', show_on: {waiting: {}}, place: {type: 'static', container_name: 'test'}, content: {data_type: 'img',"
					+ " portrait: {data_url: 'expanded.png', aspect_ratio: 0.67}, landscape: {data_url: 'banner.png', aspect_ratio: 6.4}}");
			ApricotStaticBannerContainer container = place(new ApricotStaticBannerContainer(activity, "test"));
			waitFor(() -> container.getChildCount() > 0);
			// expanded.png is 160 px wide, banner.png 320 px
			ImageView image = ((ImageBannerRenderer) renderer(slot("test-turn"))).imageView;
			assertEquals(orientation, "port".equals(orientation) ? 160 : 320,
					((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
			// Finished inside the loop because tearDown runs only once, after the whole test.
			Apricot.finish();
		}
	}

	@Test
	@Config(application = Application.class)
	// native graphics decode as a phone does; the legacy ones make a blank bitmap of anything
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void placeGetsTheBannerDueFirstAndNoneWhoseImageCantBeRead() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		startSdk("layouts");
		waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
		String content = ", place: {type: 'static', container_name: 'test'}, content: {data_type: 'img',"
				+ " portrait: {data_url: 'banner.png', aspect_ratio: 6.4}, landscape: {data_url: 'banner.png', aspect_ratio: 6.4}}";
		// Both target the "test" container; test-late waits 600000 ms, ten minutes, so within the
		// few seconds waitFor advances only test-soon is due.
		post("id: 'test-soon', show_on: {waiting: {}}" + content, "id: 'test-late', show_on: {waiting: {delay: 600000}}" + content);
		ApricotStaticBannerContainer container = place(new ApricotStaticBannerContainer(activity, "test"));
		waitFor(() -> container.getChildCount() > 0 && slot("test-soon") != null);

		// a stored file that is no image is a failed render, not a show
		((ViewGroup) container.getParent()).removeView(container);
		// replace swaps both media for banners.json, and post leaves test-broken alone in the
		// queue.
		post("id: 'test-broken', show_on: {waiting: {}}" + content.replace("banner.png", "banners.json"));
		ApricotStaticBannerContainer other = place(new ApricotStaticBannerContainer(activity, "test"));
		// The failed render must mark its queue slot deferred, close its slot, leave the container
		// empty and record no show.
		waitFor(() -> choice("test-broken").deferred);
		waitFor(() -> slot("test-broken") == null);
		assertEquals(0, other.getChildCount());
		assertFalse(stats().contains("banner_show:test-broken"));
	}

	@Test
	@Config(application = Application.class)
	public void bannerPushedAsideBeforeItsFirstShowKeepsItsShowTime() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		startSdk("layouts");
		waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
		String page = "content: {data_type: 'html', closable: true, portrait: {data_url: 'fullscreen.tar.gz', aspect_ratio: 1},"
				+ " landscape: {data_url: 'fullscreen.tar.gz', aspect_ratio: 1}}";
		// test-page is a closable sticky html banner due at once that hides after 10 s of showing;
		// test-over is a fullscreen one due after 1 s, using the same stored page archive.
		post("id: 'test-page', place: {type: 'sticky', stick_type: 'begin'}, show_on: {waiting: {}}, hide_on: {showing: {delay: 10000}}, " + page,
				"id: 'test-over', place: {type: 'fullscreen'}, show_on: {waiting: {delay: 1000}}, " + page);
		ApricotListItemLayout item = new ApricotListItemLayout(activity);
		activity.setContentView(item);
		// test-page's slot opens but its page is left unfinished, so it is not yet shown.
		waitFor(() -> slot("test-page") != null);
		// the fullscreen banner comes while the page still loads and pushes it aside
		finishPage("test-over");
		waitFor(() -> showing(ShadowDialog.getLatestDialog()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> find(dialog.getWindow().getDecorView(), ImageView.class) != null);
		// The dialog's first image view closes test-over.
		find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
		waitFor(() -> !dialog.isShowing());

		finishPage("test-page");
		waitFor(() -> ((ViewGroup) item.getChildAt(0)).getChildCount() > 0);
		// still shown past the 2 s minimum: its 10 s budget was not charged while it never showed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After three more seconds of looper time the slot must still be open, so it was not
		// hidden early.
		assertTrue(slot("test-page") != null);
	}
}
