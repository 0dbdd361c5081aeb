package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.SectionEvent;

/**
 * Enters the section reported by a SectionEvent.
 */
final class SectionEventListener extends EventListener {

	/**
	 * SectionEvent listener that enters the event's section through its owner module.
	 */
	private SectionLifecycleModule owner;

	/**
	 * The owner is fixed at construction and never replaced.
	 */
	SectionEventListener(SectionLifecycleModule owner) {
		this.owner = owner;
	}

	/**
	 * Enters the section carried by the event.
	 *
	 * @param event section event with context and section
	 */
	@Override
	public final void onEvent(Event event) {
		// Any event other than a SectionEvent makes this cast throw ClassCastException.
		SectionEvent actual = (SectionEvent) event;
		// enterSection throws if a section is already active or if either argument is null.
		owner.enterSection(actual.context, actual.section);
	}
}
