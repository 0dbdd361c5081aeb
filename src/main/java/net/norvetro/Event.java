package net.norvetro;

/**
 * Base event type for Apricot engine events.
 */
public abstract class Event {
	
	/**
	 * Event's creation time
	 */
	public final long timestamp;

	/**
	 * Instantiates a new Apricot event with current time as timestamp.
	 */
	public Event() {
		// Uses wall-clock milliseconds, so same-class events made in the same millisecond compare
		// equal.
		this(System.currentTimeMillis());
	}
	
	/**
	 * Instantiates a new Apricot event with an explicit timestamp.
	 * @param timestamp Event's creation time
	 */
	public Event(long timestamp) {
		// Zero and negative values are refused, so a valid timestamp is always at least 1.
		if (timestamp <= 0) {
			throw new IllegalArgumentException("Argument 'timestamp' must be a valid time: be greater than zero");
		}
		// Final and set once, so equals and hashCode stay stable while an event sits in a hash
		// set.
		this.timestamp = timestamp;
	}

	@Override
	public boolean equals(Object o) {
		// Requires the exact same runtime class both ways, so subclasses never equal each other
		// even with equal timestamps.
		return o != null && o.getClass().isInstance(this) && this.getClass().isInstance(o) && ((Event) o).timestamp == timestamp;
	}

	@Override
	public int hashCode() {
		// Depends only on the timestamp, which keeps it consistent with equals.
		return Event.class.hashCode() + Long.valueOf(timestamp).hashCode();
	}

	@Override
	public String toString() {
		// Always prints the base class name, not the subclass.
		return "[Event " + Event.class.getName() + " " + timestamp + "]";
	}
}
