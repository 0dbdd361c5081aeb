package net.norvetro.ads;

import net.norvetro.Event2;

/**
 * Event with no payload beyond its creation timestamp.
 */
public class PlainEvent extends Event2 {
    public PlainEvent() {
        this(System.currentTimeMillis());
    }

    private PlainEvent(long timestamp) {
        super(timestamp);
    }
}
