package net.norvetro;

/**
 * Base class for event listeners.
 */
public abstract class EventListener {
	
	/**
	 * Check whether given event can be handled by this listener.
	 * Accepts every event by default.
	 * @param event
	 */
	public boolean accepts(Event event) { return true; }

	/**
	 * Handle an event.
	 * 
	 * @param event
	 */
	public abstract void onEvent(Event event);
}
