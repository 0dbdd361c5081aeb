package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import expostub.ExpoServerStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.jallarel.data.Repository;

/** The data sync against the expo server stand-in (stubs/expo-server), started as ActivityMain starts it. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		ExpoServerStub.ensureRunning();
	}

	/**
	 * The controller of the running app; restoreApp replaces it and closeApp clears it.
	 */
	private static ActivityController<ActivityMain> sApp;

	/** Starts the app as the launcher does, closing the one started before. */
	static ActivityMain startApp() {
		closeApp();
		// closeApp above first shuts the previous activity down, so only one activity is alive at
		// a time.
		sApp = Robolectric.buildActivity(ActivityMain.class).setup();
		return sApp.get();
	}

	/** The app's activity recreated from its saved state, as after its process was killed in the background. */
	static ActivityController<ActivityMain> restore(ActivityController<ActivityMain> app) {
		Bundle state = new Bundle();
		// The order follows the platform lifecycle: state is saved after stop and before destroy,
		// and setup(state) then creates the new activity with that bundle.
		app.pause().stop().saveInstanceState(state).destroy();
		return Robolectric.buildActivity(ActivityMain.class).setup(state);
	}

	static ActivityMain restoreApp() {
		sApp = restore(sApp);
		return sApp.get();
	}

	@After
	public void tearDown() {
		closeApp();
	}

	static void closeApp() {
		// The controller is taken through pause and stop before destroy, as the platform does; the
		// database handle is closed too, so the next db() call opens a fresh one.
		if (sApp != null) sApp.pause().stop().destroy();
		sApp = null;
		if (sDb != null) sDb.close();
		sDb = null;
	}

	/** The DataLoadService start the app asked for. */
	static Intent startedLoad() {
		// Each call pops one recorded start, so calling it twice after one app start gives the
		// second caller nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Idles the main looper until the condition holds (or 60 s pass). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked after each idle, with 50 ms of real sleep between tries so
		// background threads progress; when 60 s pass it returns without failing, leaving the
		// caller's next assertion to report it.
		for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
	}

	static int startAppAndSync() throws Exception {
		startApp();
		return sync(startedLoad());
	}

	/** Runs the service for the intent, waits for its threads and returns the broadcast result. */
	static int sync(Intent intent) throws Exception {
		// -1 stands for no broadcast yet; any result the service sends is expected to differ from
		// it.
		final int[] result = {-1};
		Application app = RuntimeEnvironment.getApplication();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				result[0] = i.getIntExtra(DataLoadService.EXTRA_DATA_LOAD_RESULT, -1);
			}
		};
		// The receiver is registered before the service starts, so a finished broadcast sent
		// quickly cannot be missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED));
		Robolectric.buildService(DataLoadService.class, intent).create().startCommand(0, 1);
		waitFor(() -> result[0] != -1);
		// The finished broadcast can come before the service's helper threads end; waiting for
		// them keeps their writes from overlapping the next test.
		awaitServiceThreads();
		// Unregistering keeps one sync's receiver from catching a later sync's broadcast.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return result[0];
	}

	/** Waits until no thread runs DataLoadService code, idling the main looper meanwhile. */
	static void awaitServiceThreads() throws Exception {
		long deadline = System.nanoTime() + 60_000_000_000L;
		boolean busy = true;
		while (busy && System.nanoTime() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// Any frame of a nested or anonymous DataLoadService class, whose names start with the
			// class name plus "$", on any thread counts as busy.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement e : stack)
					busy |= e.getClassName().startsWith(DataLoadService.class.getName() + "$");
			if (busy) Thread.sleep(50);
		}
		// A final idle delivers whatever the last threads posted before they ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Repository repository() {
		return ((ExpoApplication) RuntimeEnvironment.getApplication()).getRepository();
	}

	private static SQLiteDatabase sDb;

	/** A second handle on the app's database, for what the test sets up or reads raw. */
	static SQLiteDatabase db() {
		// Opened with mode 0, which is private mode, on the same database name the app uses, so
		// raw SQL here sees and changes the app's rows.
		if (sDb == null) sDb = RuntimeEnvironment.getApplication().openOrCreateDatabase("expo", 0, null);
		return sDb;
	}


	static List<String> column(Cursor c, String name) {
		// The array is sized by the row count and each value lands at the cursor's position, so
		// the list keeps query order; the cursor is closed afterwards.
		String[] res = new String[c.getCount()];
		while (c.moveToNext()) res[c.getPosition()] = c.getString(c.getColumnIndexOrThrow(name));
		c.close();
		return Arrays.asList(res);
	}

	@Test
	public void firstSyncStoresEverythingAndCleansUp() throws Exception {
		ContentValues deleted = new ContentValues();
		deleted.put("_id", 77);
		deleted.put("_timestamp", -1);
		deleted.put("_eventId", 1);
		deleted.put("date", 0);
		db().insert("news", null, deleted);
		File filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// This file is likewise left over and must be gone after the sync, leaving exactly the
		// files the data names.
		new FileOutputStream(new File(filesDir, "http%3A%2F%2F127.0.0.1%3A8765%2Ffiles%2Fold.png")).close();

		// The name view is taken before the sync, and the wait below checks that the shown screen
		// refreshes once the sync ends.
		final TextView name = (TextView) startApp().findViewById(R.id.name);
		assertEquals(DataLoadService.RESULT_SUCCESS, sync(startedLoad()));
		waitFor(() -> name.getText().length() > 0);
		assertEquals("Expo 2027", name.getText().toString());

		Repository repo = repository();
		assertEquals("Expo 2027", repo.getEvent(System.currentTimeMillis()).name);
		assertEquals(Arrays.asList("Programme published", "Registration is open"), column(repo.getNews(1), "title"));
		assertEquals(Arrays.asList("Sponsor Group"), column(repo.getSponsors(1), "name"));
		assertEquals(Arrays.asList("Partner Media"), column(repo.getPartners(1), "name"));
		assertEquals(Arrays.asList("Alpha Systems", "Beta Tools"), column(repo.getParticipatingCompanies(1), "name"));
		assertEquals(Arrays.asList("Stand A1"), column(repo.getPlaceTitlesByCompany(3), "title"));
		assertEquals(Arrays.asList("Conference", "Workshops"), column(repo.getSections(1), "name"));
		assertEquals(Arrays.asList("Opening of the exhibition", "Paperless accounting", "The tools market"),
				column(repo.getActions(1), "title"));
		assertEquals(Arrays.asList("Sponsor Group", "Alpha Systems"), column(repo.getOrganizers(1, 3), "name"));
		assertEquals("Alpha Systems", repo.getPerson(1).companyName);
		assertEquals(Arrays.asList("Anna Ivanova", "Clara Smith"), column(repo.getSpeakerNamesBySpeech(2), "name"));
		assertEquals("Exhibition centre", repo.getMapRoots(1, null, false).get(0).title);
		assertEquals(1, repo.getPlacesBySvgId(repo.getPlace(1), "stand_a1").size());
		// every file the data names is stored with its validators; the stale one is gone
		assertEquals(9, column(db().rawQuery("SELECT url FROM file WHERE httpEtag IS NOT NULL", null), "url").size());
		assertEquals(9, filesDir.list().length);
		// Ids come back as strings through getString, hence the check against "77".
		assertFalse(column(db().rawQuery("SELECT _id FROM news", null), "_id").contains("77"));
	}

	@Test
	public void secondSyncAsksForChangesOnlyAndStoresThem() throws Exception {
		assertEquals(DataLoadService.RESULT_SUCCESS, startAppAndSync());
		// The local title change is the marker: a row the second sync does not fetch again keeps
		// "kept".
		db().execSQL("UPDATE news SET title = 'kept'");
		assertTrue(new File(ExpoServerStub.DEFAULT_DATA_DIR, "events/1/news/2.json")
				.setLastModified(Instant.now().toEpochMilli()));

		assertEquals(DataLoadService.RESULT_SUCCESS, startAppAndSync());

		assertEquals("kept", repository().getNewsArticle(1).title);
		assertEquals("Programme published", repository().getNewsArticle(2).title);
	}

	@Test
	public void syncAfterAFailedPurgeKeepsTheTranslations() throws Exception {
		assertEquals(DataLoadService.RESULT_SUCCESS, startAppAndSync());
		// a hall removed with the action held in it: the hall's purge fails while the action names it
		db().execSQL("INSERT INTO place (_id, _timestamp, _eventId, treeLeft, treeRight) VALUES (99, -1, 1, 0, 0)");
		db().execSQL("INSERT INTO action (_id, _timestamp, _eventId, placeId, dateStart) VALUES (99, -1, 1, 99, 0)");
		assertEquals(DataLoadService.RESULT_SUCCESS, startAppAndSync());

		// The sync after the failed one is the case under test, and the event must still have both
		// its translations afterwards.
		assertEquals(DataLoadService.RESULT_SUCCESS, startAppAndSync());

		assertEquals(Arrays.asList("en", "ru"),
				column(db().rawQuery("SELECT _lang FROM l_event WHERE _id = 1 ORDER BY _lang", null), "_lang"));
	}

	@Test
	public void noNetworkToastsAndRestartsOnceConnected() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network type the shadow knows is marked disconnected, so the service finds no
		// network at all.
		for (NetworkInfo ni : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(ni.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ni.getType(), 0, false, NetworkInfo.State.DISCONNECTED));

		assertEquals(DataLoadService.RESULT_FAIL_NO_NETWORK, startAppAndSync());
		assertEquals(app.getString(R.string.toast_loading_failed_nonetwork), ShadowToast.getTextOfLatestToast());

		// Clearing the recorded starts means the polling below can only find the start made after
		// reconnecting.
		shadowOf(app).clearStartedServices();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast announces the change to whatever receiver watches connectivity, and the
		// restart is posted on the main looper, which the loop idles.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent restart = null;
		// Polls for up to 10 s, idling the looper and sleeping 100 ms between looks.
		for (long end = System.nanoTime() + 10_000_000_000L; restart == null && System.nanoTime() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			restart = shadowOf(app).getNextStartedService();
		}
		assertNotNull(restart);
		assertEquals(DataLoadService.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void serverErrorToasts() throws Exception {
		// an event the server no longer knows: its lists answer 404
		ContentValues gone = new ContentValues();
		for (String col : new String[] {"_id", "_timestamp", "dateStart", "dateEnd", "datePresent"})
			gone.put(col, 99);
		gone.put("name", "Gone");
		db().insert("event", null, gone);

		// The failure must be reported both as the broadcast result and as the error toast.
		assertEquals(DataLoadService.RESULT_FAIL_ERROR, startAppAndSync());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_loading_failed_error),
				ShadowToast.getTextOfLatestToast());
	}
}
