/*
 * Event with no data of its own; the public constructor stamps the current time.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class BannersNotLoadedEvent extends Event {
    public BannersNotLoadedEvent() {
        this(System.currentTimeMillis());
    }

    private BannersNotLoadedEvent(long timestamp) {
        super(timestamp);
    }
}
