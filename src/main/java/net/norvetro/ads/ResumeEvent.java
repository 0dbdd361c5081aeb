package net.norvetro.ads;

import android.content.Context;

import net.norvetro.Event;
import net.norvetro.banner.Section;

/**
 * Signifies that a section has moved to foreground.
 */
public class ResumeEvent extends Event {
	/**
	 * Section that was brought to foreground.
	 */
	public final Section source;
	/**
	 * A context for this section.
	 */
	public final Context context;
	/**
	 * All public construction goes through the single-argument form, which stamps the current
	 * wall-clock time.
	 */
	private ResumeEvent(long timestamp, Section source, Context context) {
		super(timestamp);
		this.source = source;
		this.context = context;
	}
	
	/**
	 * Timestamp is taken from System.currentTimeMillis at construction, not when the event is
	 * dispatched.
	 */
	public ResumeEvent(Section source, Context context) {
		this(System.currentTimeMillis(), source, context);
	}

}
