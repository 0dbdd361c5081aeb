/*
 * Carries a new banner list; the constructor rejects null and keeps an unmodifiable copy, so later
 * changes to the caller's list do not show through.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.norvetro.Event;

public class BannersEvent extends Event {
    public final List banners;

    private BannersEvent(long timestamp, List banners) {
        super(timestamp);

        if (banners == null) {
            throw new IllegalArgumentException("Argument 'banners' must not be null");
        }

        this.banners = Collections.unmodifiableList(new ArrayList(banners));
    }

    public BannersEvent(List banners) {
        // The public constructor stamps the event with the current clock.
        this(System.currentTimeMillis(), banners);
    }
}
