package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static ru.jallarel.DataSyncTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import expostub.ExpoServerStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.jallarel.data.tasks.LoadEventsTask;

@RunWith(RobolectricTestRunner.class)
public class FragEventTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		ExpoServerStub.ensureRunning();
	}

	@After
	public void tearDown() {
		// Shuts down the activity and the raw database handle that DataSyncTest keeps statically,
		// so the next test starts clean.
		DataSyncTest.closeApp();
	}

	@Test
	public void emptyEmailHidesItsPanel() throws Exception {
		Activity activity = DataSyncTest.startApp();
		assertEquals(DataLoadService.RESULT_SUCCESS, DataSyncTest.sync(DataSyncTest.startedLoad()));
		final TextView email = (TextView) activity.findViewById(R.id.email);
		final View panel = activity.findViewById(R.id.pnl_email);
		waitFor(() -> email.length() > 0);
		assertEquals(View.VISIBLE, panel.getVisibility());

		DataSyncTest.db().execSQL("UPDATE event SET email = NULL");
		// Records an update time later than now for the event table before the broadcast, so the
		// change counts as newer than what the screen last loaded.
		DataSyncTest.repository().setUpdateTimestamp("event", System.currentTimeMillis() + 1);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(LoadEventsTask.ACTION_EVENTS_LOADED));
		waitFor(() -> email.length() == 0);

		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void nextEventShownOnceItIsCurrent() throws Exception {
		Activity activity = DataSyncTest.startApp();
		assertEquals(DataLoadService.RESULT_SUCCESS, DataSyncTest.sync(DataSyncTest.startedLoad()));
		final TextView name = (TextView) activity.findViewById(R.id.name);
		waitFor(() -> name.length() > 0);
		// Event 1 is current after the first sync.
		assertEquals("Expo 2027", name.getText().toString());

		// the next event, stored as it was, becomes current as time passes
		DataSyncTest.db().execSQL("INSERT INTO event (_id, _timestamp, dateStart, dateEnd, datePresent, name)"
				+ " SELECT 3, _timestamp, dateStart, dateEnd, datePresent + 1, 'Expo 2028' FROM event WHERE _id = 1");
		// Reopening the event screen from the side menu makes it load again after the insert.
		activity.findViewById(R.id.sideMenuItemEvent).performClick();
		waitFor(() -> ((TextView) activity.findViewById(R.id.name)).getText().toString().equals("Expo 2028"));

		// waitFor returns without failing when its time runs out, so the outcome is asserted again
		// here.
		assertEquals("Expo 2028", ((TextView) activity.findViewById(R.id.name)).getText().toString());
	}
}
