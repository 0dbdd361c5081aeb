package ru.jallarel.data.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

import expostub.ExpoServerStub;

import org.json.JSONException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jallarel.ExpoApplication;
import ru.jallarel.data.FileStorage;
import ru.jallarel.data.Repository;

/** The loading tasks against the expo server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadTasksTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Repository mRepository = ((ExpoApplication) mApp).getRepository();

	@Rule
	public final TemporaryFolder mTmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		ExpoServerStub.ensureRunning();
	}

	@Test
	public void eventsTaskRecordsTheEventUpdateTime() throws Exception {
		long before = System.currentTimeMillis() - 1;
		new LoadEventsTask(mApp, mRepository).loadAndStoreData();
		assertTrue(mRepository.isUpdatedSince(before, "event"));
	}

	@Test
	public void actionsTaskStoresModeratorsAndOrganizersOfEveryAction() throws Exception {
		new LoadEventsTask(mApp, mRepository).loadAndStoreData();
		new LoadActionsTask(mApp, mRepository).loadAndStoreData();
		SQLiteDatabase db = mApp.openOrCreateDatabase("expo", 0, null);
		try {
			assertEquals("1:1 2:2 3:1", links(db, "moderating", "personId"));
			assertEquals("1:1 2:3 3:1 3:3", links(db, "organizing", "companyId"));
		} finally {
			db.close();
		}
	}

	/** A list item without "active" fails the load and leaves no transaction holding the database. */
	@Test
	public void listItemWithoutActiveFailsTheLoadAndFreesTheDatabase() throws Exception {
		File data = mTmp.getRoot();
		assertTrue(new File(data, "events/1/sections").mkdirs());
		Files.write(new File(data, "events/1.json").toPath(), "{\"id\": 1}".getBytes("UTF-8"));
		Files.write(new File(data, "events/1/sections/1.json").toPath(), "{\"id\": 1}".getBytes("UTF-8"));
		final HttpServer server = new ExpoServerStub(data).start(0);
		SQLiteDatabase db = mApp.openOrCreateDatabase("expo", 0, null);
		try {
			db.execSQL("INSERT INTO event (_id, _timestamp, dateStart, dateEnd, datePresent) VALUES (1, 1, 0, 0, 0)");
			try {
				new LoadSectionsTask(mApp, mRepository) {
					@Override
					protected String getListUrl(long eventId) {
						return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/events/" + eventId + "/sections";
					}
				}.loadAndStoreData();
				fail("the item has no \"active\"");
			} catch (JSONException expected) {
			}
			db.execSQL("UPDATE event SET name = 'Expo'");
		} finally {
			db.close();
			server.stop(0);
		}
	}

	/** A download cut short leaves no file to be served; without external storage no keys are listed. */
	@Test
	public void fileStorageKeepsNoCutShortFileAndListsNoKeysWithoutStorage() throws Exception {
		String url = "http://127.0.0.1:8765/files/logo.png";
		FileStorage storage = new FileStorage(mApp);
		try {
			storage.put(url, new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("connection reset");
				}
			}));
			fail("the stream broke off");
		} catch (IOException expected) {
		}
		assertNull(storage.getLocalPath(url));
		assertEquals(0, new FileStorage(new ContextWrapper(mApp) {
			@Override
			public File getExternalFilesDir(String type) {
				return null;
			}
		}).listStoredKeys().size());
	}

	/** "actionId:otherId" pairs of a link table, by action and order. */
	private static String links(SQLiteDatabase db, String table, String otherId) {
		return db.compileStatement("SELECT group_concat(actionId || ':' || " + otherId + ", ' ') FROM (SELECT * FROM "
				+ table + " ORDER BY actionId, _sort)").simpleQueryForString();
	}
}
