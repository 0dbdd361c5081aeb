package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionLeaveHandler extends EventListener {
	private AppStartFinishWatcherModule owner;

	SectionLeaveHandler(AppStartFinishWatcherModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(Event e) {
		// Registering this for any event type other than SectionLeftEvent makes this cast throw
		// ClassCastException.
		SectionLeftEvent start = (SectionLeftEvent)e;
		// The whole event is passed on, so the owner can read its name and delay.
		owner.onSectionLeave(start);
	}

}
