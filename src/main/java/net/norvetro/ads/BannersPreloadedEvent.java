/*
 * The constructor throws IllegalArgumentException on null or empty input and keeps an unmodifiable
 * copy, so the poster may go on changing its own list.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norvetro.Event;

/**
 * Banners whose content finished loading; the list must be non-empty.
 */
public final class BannersPreloadedEvent extends Event {
    public final List banners;

    private BannersPreloadedEvent(long timestamp, List banners) {
        super(timestamp);

        if (banners == null || banners.isEmpty()) {
            throw new IllegalArgumentException("Argument 'banners' must not be null nor empty");
        }

        this.banners = Collections.unmodifiableList(new ArrayList(banners));
    }

    public BannersPreloadedEvent(List banners) {
        // The public constructor uses the current clock as the event time.
        this(System.currentTimeMillis(), banners);
    }
}
