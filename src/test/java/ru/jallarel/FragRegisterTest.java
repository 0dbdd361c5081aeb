package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static ru.jallarel.DataSyncTest.startApp;
import static ru.jallarel.DataSyncTest.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import expostub.ExpoServerStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Registration from the event screen's button, answered by the expo server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragRegisterTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		ExpoServerStub.ensureRunning();
	}

	@After
	public void tearDown() {
		DataSyncTest.closeApp();
	}

	private static void fill(Activity activity, int inputId, String text) {
		((EditText) activity.findViewById(inputId).findViewById(R.id.input)).setText(text);
	}

	@Test
	public void serverErrorShowsAtItsFieldAndSuccessInAnAlert() throws Exception {
		final Activity started = startApp();
		assertEquals(DataLoadService.RESULT_SUCCESS, DataSyncTest.sync(DataSyncTest.startedLoad()));
		final View register = started.findViewById(R.id.register);
		waitFor(() -> register.hasOnClickListeners());
		register.performClick();
		waitFor(() -> started.findViewById(R.id.send_data) != null);
		// the form is for its event still after the process is killed in the background
		final Activity activity = DataSyncTest.restoreApp();
		waitFor(() -> activity.findViewById(R.id.send_data) != null);
		fill(activity, R.id.password, "secret");
		fill(activity, R.id.password2, "secret");
		fill(activity, R.id.firstname, "Anna");
		fill(activity, R.id.lastname, "Ivanova");

		activity.findViewById(R.id.send_data).performClick();
		final TextView emailError = (TextView) activity.findViewById(R.id.email).findViewById(R.id.error);
		waitFor(() -> emailError.getVisibility() == View.VISIBLE);
		assertEquals("Please fill in this field", emailError.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.lastname).findViewById(R.id.error).getVisibility());

		fill(activity, R.id.email, "anna@example.com");
		activity.findViewById(R.id.send_data).performClick();
		final String title = activity.getString(R.string.register_success_title);
		waitFor(() -> title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(alert).getTitle());
		assertEquals(activity.getString(R.string.register_success_text), shadowOf(alert).getMessage());
	}
}
