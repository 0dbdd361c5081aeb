/*
 * Robolectric tests of BroadcastDrivenDestroyingAsyncTaskLoader through a subclass that records
 * calls instead of loading. One test feeds results, cancels and a reset, and checks which results
 * were passed on to be destroyed and in what order. The other counts forced loads while local
 * broadcasts are sent before and after the loader stops.
 */
package ru.jallarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestroyingAsyncTaskLoaderTest {

	/** Records destroyed results and forced loads; runs no background load */
	static class RecordingLoader extends BroadcastDrivenDestroyingAsyncTaskLoader<Object> {
		final List<Object> destroyed = new ArrayList<Object>();
		/**
		 * Counts onForceLoad calls, which the base class makes when it starts and when a watched
		 * broadcast arrives.
		 */
		int loads = 0;

		RecordingLoader(Context context, String... actions) {
			super(context, actions);
		}

		/**
		 * This override does not call super, so no background task runs and only the count
		 * changes.
		 */
		@Override protected void onForceLoad() { loads++; }
		@Override public Object loadInBackground() { return null; }
		@Override public void onDestroyData(Object data) { destroyed.add(data); }
	}

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void destroysResultsNobodyUsesAndNeverNull() {
		RecordingLoader loader = new RecordingLoader(mContext);
		Object a = "a", b = "b", c = "c", d = "d";
		loader.startLoading();
		loader.deliverResult(a);
		loader.deliverResult(a);           // same object: kept
		loader.deliverResult(b);           // a replaced
		loader.onCanceled(b);              // still held: kept
		loader.onCanceled(c);              // arrived after cancel
		loader.deliverResult(null);        // b replaced by null
		loader.deliverResult(d);
		loader.reset();                    // held d
		loader.deliverResult(a);           // arrived after reset
		// Traced: b replacing a adds a, the late cancel adds c, null replacing b adds b, d after
		// null adds nothing, reset adds d, and the late a adds a, giving a, c, b, d, a.
		assertEquals(Arrays.asList(a, c, b, d, a), loader.destroyed);
	}

	@Test
	public void reloadsOnItsActionsAndOnSyncEndWhileStarted() {
		RecordingLoader loader = new RecordingLoader(mContext, "ACTION_NEWS_LOADED");
		RecordingLoader noActions = new RecordingLoader(mContext);
		loader.startLoading();
		noActions.startLoading();
		// Starting forces one load.
		assertEquals(1, loader.loads);

		send("ACTION_NEWS_LOADED");
		send(DataLoadService.ACTION_DATA_LOAD_FINISHED);
		send("ACTION_PEOPLE_LOADED");
		// Starts at 1, then its own action and the sync end add one each, and the other action
		// adds none, giving 3.
		assertEquals(3, loader.loads);
		// A loader with no actions does not reload even on the sync-end broadcast.
		assertEquals(1, noActions.loads);

		// After stopLoading, even its own action no longer forces a load.
		loader.stopLoading();
		send("ACTION_NEWS_LOADED");
		assertEquals(3, loader.loads);
	}

	private void send(String action) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
		// LocalBroadcastManager delivers through the main looper, so idling makes the receivers
		// run before the counts are read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
