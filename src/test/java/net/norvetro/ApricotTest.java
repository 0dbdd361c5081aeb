/*
 * Tests the Apricot engine under Robolectric. They cover start and finish, sections entered from
 * ActivityMain's screens, session breaks and release of places on leaving a section. Further tests
 * cover custom events, banners and commands in test mode, stats sending, normal mode without
 * servers, store reads and md5Hex. The engine starts through Apricot.init, from start or from
 * ActivityMain, and tearDown finishes it. Stored stats are the JSON strings in the
 * StatSendModule-Events namespace, each with an event field.
 */
package net.norvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.norvetro.ads.CommandsResponseEvent;
import net.norvetro.ads.PlaceTracker;
import net.norvetro.ads.SectionLifecycleModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.jallarel.ActivityMain;
import ru.jallarel.R;

@RunWith(RobolectricTestRunner.class)
public class ApricotTest {

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// A plain Activity is created before each test; only the section test builds ActivityMain.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Finishes the engine after every test, including tests that already called finish.
		Apricot.finish();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times, idling the main looper and sleeping 10 ms of real time so
		// background threads can progress. One last call then decides the assertion.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}

	static ApricotEngine start(Activity activity, boolean testMode) throws Exception {
		Apricot.init(activity, testMode);
		final ApricotEngine engine = Apricot.getEngine();
		// init does not wait for the STARTED state, so the helper polls for it.
		waitFor(() -> engine.state == EngineState.STARTED);
		return engine;
	}

	private static List<String> storedStats(ApricotEngine engine) throws Exception {
		List<String> names = new ArrayList<String>();
		// Only names are kept from the stored values. The tests use contains and frequency, never
		// order.
		for (Object json : engine.forNamespace("StatSendModule-Events").getAll().values()) {
			names.add(new JSONObject((String) json).getString("event"));
		}
		return names;
	}

	private void connect() {
		// Broadcasts the connectivity action; idle delivers it to receivers on the main looper.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initStartsEngineAndFinishEndsIt() throws Exception {
		ApricotEngine engine = start(activity, true);
		assertTrue(Apricot.isRunning());
		// While started the store's database is open. After finish, closing is polled for rather
		// than asserted at once.
		assertTrue(engine.store.database.isOpen());
		for (Object module : engine.modules) {
			assertSame(engine, ((Module) module).getEngine());
		}
		assertTrue(((SectionLifecycleModule) engine.getModule(SectionLifecycleModule.class)) != null);

		Apricot.finish();
		assertFalse(Apricot.isRunning());
		// The state is FINISHED as soon as finish returns.
		assertEquals(EngineState.FINISHED, engine.state);
		waitFor(() -> !engine.store.database.isOpen());
	}

	@Test
	public void eachScreenEntersItsSectionAndConfigurationChangeReentersIt() throws Exception {
		// ActivityMain's onCreate calls Apricot.init itself, so this test only fetches the engine
		// and waits for it to start.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		final ApricotEngine engine = Apricot.getEngine();
		waitFor(() -> engine.state == EngineState.STARTED);
		final SectionLifecycleModule sections = (SectionLifecycleModule) engine.getModule(SectionLifecycleModule.class);
		final List<Event> resumes = new ArrayList<Event>();
		engine.addListener(net.norvetro.ads.ResumeEvent.class, new EventListener() {
			@Override
			public void onEvent(Event event) {
				resumes.add(event);
			}
		});
		// The first screen shown is the event fragment, whose section is checked here.
		assertEquals("texts_AboutExhibition", sections.getCurrentSection().name);

		// The click runs the menu listener's showRootFragment; idle lets the commit run.
		controller.get().findViewById(R.id.sideMenuItemNews).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("titles_News", sections.getCurrentSection().name);
		assertTrue(sections.getCurrentSection().tags.contains("titles"));

		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The resource qualifiers change together with the configuration, so resources match
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(landscape);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("titles_News", sections.getCurrentSection().name);
		assertEquals(2, resumes.size());

		List<String> stats = storedStats(engine);
		assertTrue(stats.toString(), stats.contains("app_start"));
		// Exactly two section_enter events are expected, one for the first screen and one for
		// News. Re-entering the same section on the configuration change adds no third.
		assertEquals(stats.toString(), 2, java.util.Collections.frequency(stats, "section_enter"));
		assertTrue(stats.toString(), stats.contains("section_leave"));
		assertTrue(stats.toString(), stats.contains("orientation_change"));
		List<String> sent = new ArrayList<String>();
		for (Object json : engine.forNamespace("StatSendModule-Events").getAll().values()) {
			JSONObject event = new JSONObject((String) json);
			// optString gives an empty string when there is no section, so such events appear as
			// name followed by a colon.
			sent.add(event.getString("event") + ":" + event.optString("section"));
		}
		assertTrue(sent.toString(), sent.contains("section_enter:titles_News"));
		assertTrue(sent.toString(), sent.contains("section_leave:texts_AboutExhibition"));
	}

	@Test
	@Config(instrumentedPackages = "net.norvetro.ads")
	public void sameSectionIsNewSessionOnlyAfterLongBreak() throws Exception {
		ApricotEngine engine = start(activity, true);
		// With one second out of the section, re-entering counts as the same session. With six
		// minutes it counts as a new one, so the break threshold lies somewhere between these.
		Apricot.activateSection(activity, "about");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Apricot.activateSection(activity, null);
		Apricot.activateSection(activity, "about");
		assertEquals(1, java.util.Collections.frequency(storedStats(engine), "section_enter"));

		Apricot.activateSection(activity, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		// After the six-minute break the same section counts a second section_enter and records
		// section_leave.
		Apricot.activateSection(activity, "about");
		assertEquals(2, java.util.Collections.frequency(storedStats(engine), "section_enter"));
		assertTrue(storedStats(engine).contains("section_leave"));
	}

	@Test
	public void leftSectionHoldsNoneOfItsPlaces() throws Exception {
		ApricotEngine engine = start(activity, true);
		PlaceTracker tracker = (PlaceTracker) engine.getModule(PlaceTracker.class);
		Apricot.activateSection(activity, "about");
		assertFalse(tracker.getPlaces().isEmpty());
		Apricot.activateSection(activity, null);
		// Reads the tracker's private wrappersByPlace map by reflection. Renaming the field would
		// make this throw NoSuchFieldException.
		java.lang.reflect.Field wrappers = PlaceTracker.class.getDeclaredField("wrappersByPlace");
		wrappers.setAccessible(true);
		assertTrue(((java.util.Map) wrappers.get(tracker)).isEmpty());
	}

	@Test
	public void customEventsAreStoredWithSectionAndValue() throws Exception {
		ApricotEngine engine = start(activity, true);
		Apricot.activateSection(activity, "about");
		Apricot.sendCustomEvent("plain");
		Apricot.sendCustomEvent("valued", "42");

		String plain = null;
		String valued = null;
		for (Object json : engine.forNamespace("StatSendModule-Events").getAll().values()) {
			JSONObject event = new JSONObject((String) json);
			// Custom events are stored under their name with an x_ prefix. The current section
			// goes in the section field and the value in the param field.
			if ("x_plain".equals(event.getString("event"))) plain = event.getString("section");
			if ("x_valued".equals(event.getString("event"))) valued = event.getString("param");
		}
		assertEquals("about", plain);
		assertEquals("42", valued);
	}

	@Test
	public void bannersLoadFromTestReplyAndFlushBannersCommandDropsThem() throws Exception {
		final ApricotEngine engine = start(activity, true);
		// The section gets a name and two tags; the test reply must yield banners for test, while
		// other stays empty.
		Apricot.activateSection(activity, "titles_News", "titles", "News");
		connect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitFor(() -> Apricot.hasBannersReadyToDisplay("test"));
		assertFalse(Apricot.hasBannersReadyToDisplay("other"));

		// No idling follows the post, so the flush has taken effect by the time postEvent returns.
		engine.postEvent(new CommandsResponseEvent(new JSONObject(
				"{\"commands\": [{\"id\": \"7\", \"name\": \"flush_banners\"}]}")));
		assertFalse(Apricot.hasBannersReadyToDisplay("test"));
		// Carrying out a command also stores a command_perform stat.
		assertTrue(storedStats(engine).contains("command_perform"));
	}

	@Test
	public void statsAreSentInBatchesAndClearedOnTestReply() throws Exception {
		final ApricotEngine engine = start(activity, true);
		Apricot.activateSection(activity, "about");
		Apricot.sendCustomEvent("plain");
		assertFalse(storedStats(engine).isEmpty());
		connect();
		// The looper clock moves 3.1 s ahead before the test polls for the stored stats to be
		// cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		waitFor(() -> storedStats(engine).isEmpty());
	}

	@Test
	public void normalModeFailsQuietlyWithoutServers() throws Exception {
		ApricotEngine engine = start(activity, false);
		Apricot.activateSection(activity, "titles_News", "titles");
		connect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		// Real sleep lets the failing background request finish; idle then runs its main-thread
		// handling.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Apricot.isRunning());
		assertFalse(Apricot.hasBannersReadyToDisplay("test"));
		// Without a reachable server the engine keeps running, no banners appear and the stats
		// stay stored.
		assertFalse(storedStats(engine).isEmpty());
	}

	@Test
	public void storeNamespaceReadsGiveTheDefaultForMissingOrMalformedValues() throws Exception {
		StoreNamespace values = start(activity, true).forNamespace("ApricotTest-Values");
		values.putString("word", "seven");
		values.putString("off", "false");
		// A missing key and a non-numeric value both give the default.
		assertEquals(7L, values.getLong("missing", 7L));
		assertEquals(7L, values.getLong("word", 7L));
		assertTrue(values.getBoolean("missing", true));
		// The stored string false parses to false instead of the default true.
		assertFalse(values.getBoolean("off", true));
	}

	@Test
	public void md5HexHashesAllBytesOfNonAsciiText() {
		// The input has six non-ASCII Cyrillic letters; the expected digest is a fixed hex
		// constant.
		assertEquals("e6eb3a7361bf01ed68df48c399e93e3e", PersistentStore.md5Hex("Москва"));
	}
}
