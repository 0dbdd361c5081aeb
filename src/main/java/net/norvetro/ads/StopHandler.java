package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class StopHandler extends EventListener {
	private AppStartFinishWatcherModule owner;

	StopHandler(AppStartFinishWatcherModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(net.norvetro.Event e) {
		// Registering this for any event type other than StopEvent makes this cast throw
		// ClassCastException.
		StopEvent stop = (StopEvent)e;
		owner.onSectionEnter(stop);
	}
	
}
