/*
 * Listener that makes its module leave the current section on any event, without reading the
 * event.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class LeaveSectionHandler extends EventListener {
	private SectionLifecycleModule owner;

	LeaveSectionHandler(SectionLifecycleModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(Event e) {
		owner.leaveSection();
	}
}
