package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class SectionEnterHandler extends EventListener {
	private AppStartFinishWatcherModule owner;

	SectionEnterHandler(AppStartFinishWatcherModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(net.norvetro.Event e) {
		// Registering this for any event type other than SectionEnteredEvent makes this cast throw
		// ClassCastException.
		SectionEnteredEvent stop = (SectionEnteredEvent)e;
		// The cast event is passed on unchanged, so the owner receives its timestamp and target
		// section.
		owner.onSectionEnter(stop);
	}
	
}
