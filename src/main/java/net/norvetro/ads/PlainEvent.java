package net.norvetro.ads;

import net.norvetro.Event;

/**
 * Event with no payload beyond its creation timestamp.
 */
public class PlainEvent extends Event {
    public PlainEvent() {
        this(System.currentTimeMillis());
    }

    private PlainEvent(long timestamp) {
        super(timestamp);
    }
}
