package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

/**
 * Re-enters the owning module's section on any event; the event itself is not inspected.
 */
final class ReenterSectionHandler extends EventListener {
	/**
	 * Set once by the constructor; the handler only calls reenterSection on it.
	 */
	private SectionLifecycleModule owner;

	ReenterSectionHandler(SectionLifecycleModule owner) {
		this.owner = owner;
	}

	@Override
	public final void onEvent(Event e) {
		owner.reenterSection();
	}
}
