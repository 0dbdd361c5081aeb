package net.norvetro.event;

import net.norvetro.Event;

/**
 * Event with no payload beyond its creation timestamp.
 */
public class SectionDeactivateEvent extends Event {
    /**
     * Stamps the deactivation with the current wall-clock time in milliseconds.
     */
    public SectionDeactivateEvent() {
        this(System.currentTimeMillis());
    }

    private SectionDeactivateEvent(long localTime) {
        super(localTime);
    }
}
