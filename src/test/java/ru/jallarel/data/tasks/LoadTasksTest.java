package ru.jallarel.data.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import expostub.ExpoServerStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.jallarel.ExpoApplication;
import ru.jallarel.data.Repository;

/** The loading tasks against the expo server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadTasksTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Repository mRepository = ((ExpoApplication) mApp).getRepository();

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

	/** "actionId:otherId" pairs of a link table, by action and order. */
	private static String links(SQLiteDatabase db, String table, String otherId) {
		return db.compileStatement("SELECT group_concat(actionId || ':' || " + otherId + ", ' ') FROM (SELECT * FROM "
				+ table + " ORDER BY actionId, _sort)").simpleQueryForString();
	}
}
