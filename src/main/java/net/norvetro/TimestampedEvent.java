package net.norvetro;

/**
 * Common predefined event with only timestamp.
 *
 */
public final class TimestampedEvent extends Event {

	/**
	 * Stamps the event with the current wall-clock time in milliseconds.
	 */
	public TimestampedEvent() {
		this(System.currentTimeMillis());
	}

	private TimestampedEvent(long timestamp) {
		super(timestamp);
	}

}
