/*
 * Event naming the target section; SectionEnterHandler casts to it and hands it on.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.banner.Section;

public class SectionEnteredEvent extends Event {
	
	public final Section target;
	
	public SectionEnteredEvent(long timestamp, Section target) {
		super(timestamp);
		this.target = target;
	}
}
