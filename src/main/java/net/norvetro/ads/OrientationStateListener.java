package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

/**
 * On each collected state, lets the module compare the orientation with the kept one.
 */
final class OrientationStateListener extends EventListener {
	private ScreenOrientationModule module;

	OrientationStateListener(ScreenOrientationModule module) {
		this.module = module;
	}

	@Override
	public final void onEvent(Event event) {
		// The event is never read or cast, so any event type triggers the check.
		module.checkOrientation();
	}
}
