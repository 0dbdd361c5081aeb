package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class StartHandler extends EventListener {
	private AppStartFinishWatcherModule owner;

	StartHandler(AppStartFinishWatcherModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(Event e) {
		// Registering this for any event type other than StartEvent makes this cast throw
		// ClassCastException.
		StartEvent start = (StartEvent)e;
		owner.onSectionLeave(start);
	}

}
