package net.norvetro.event;

import net.norvetro.Event;

/**
 * Event with no payload beyond its creation timestamp.
 */
public class BannersLoadRequestEvent extends Event {
    /**
     * Stamps the request with the current wall-clock time in milliseconds.
     */
    public BannersLoadRequestEvent() {
        this(System.currentTimeMillis());
    }

    private BannersLoadRequestEvent(long localTime) {
        super(localTime);
    }
}
