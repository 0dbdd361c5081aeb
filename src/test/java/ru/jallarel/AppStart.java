package ru.jallarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import expostub.ExpoServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README), not a test: runs the app as on a phone with Robolectric as its host.
 * Starts the expo server's stand-in if needed, creates ExpoApplication and ActivityMain, runs the
 * DataLoadService that the activity starts until the first sync ends, then saves pictures of the
 * window (target/start-*.png) and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Runs as a JUnit test only so Robolectric can host the app. It asserts nothing and ends even
	 * if no sync result arrives.
	 */
	@Test
	public void start() throws Exception {
		ExpoServerStub.ensureRunning();
		Context app = RuntimeEnvironment.getApplication();
		final int[] result = {-1};
		// Registered before the service starts so the finished broadcast cannot be missed; -1
		// stays if none arrives within the wait.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = intent.getIntExtra(DataLoadService.EXTRA_DATA_LOAD_RESULT, -1);
			}
		}, new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED));

		// as on a phone, the connectivity state is a sticky broadcast that a new receiver gets at once
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Robolectric only records startService calls, so the service ActivityMain asked for is
		// built and started here by hand.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(DataLoadService.class, sync).create().startCommand(0, 1);
		// Idles the main looper every 100 ms for at most 60 s, since the result broadcast is
		// delivered on it.
		for (long end = System.currentTimeMillis() + 60000; result[0] < 0 && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Thread.sleep(2000); // files and clean-up run after the finished broadcast
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("First sync result: " + result[0] + " (0 = success)");

		View window = activity.getWindow().getDecorView();
		save(window, "start-event.png");
		printTexts(window);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// One second lets the drawer's opening animation finish before the picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		save(window, "start-side-menu.png");
	}

	/**
	 * The view must already be laid out, since a zero width or height makes createBitmap throw.
	 * The target directory must exist.
	 */
	private static void save(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}

	/**
	 * A hidden view is skipped with all its children, so only texts a user could see are printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
