package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

/**
 * When a run has finished, the orientation of the next run is timed from its own start.
 */
final class OrientationRunListener extends EventListener {
	private ScreenOrientationModule module;

	OrientationRunListener(ScreenOrientationModule module) {
		this.module = module;
	}

	@Override
	public final void onEvent(Event event) {
		// Every event resets the timestamp; the event itself is never read or cast.
		module.mLastOrientationChangeTimestamp = -1;
	}
}
