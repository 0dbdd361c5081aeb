/*
 * Logical place for sticky banners with one stick mode; equality, hashing and the accepted places
 * all follow that mode.
 */
package net.norvetro.mode;

import net.norvetro.LogicalPlace;
import net.norvetro.banner.BannerPlace;
import net.norvetro.banner.PlaceType;
import net.norvetro.banner.StickMode;
import net.norvetro.banner.StickyBannerPlace;

public class StickyMode extends LogicalPlace {
    public final StickMode stickMode;

    public StickyMode(StickMode stickMode) {
        super(PlaceType.STICKY);
        if (stickMode == null) throw new IllegalArgumentException("Argument 'stickMode' must not be null");
        this.stickMode = stickMode;
    }

    @Override
    public final boolean acceptsPlace(BannerPlace place) {
        // The cast is reached only for places of the sticky type, so places of any other type are
        // rejected before it.
        return place.type == PlaceType.STICKY && ((StickyBannerPlace) place).stickMode == stickMode;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StickyMode && ((StickyMode) obj).stickMode == stickMode;
    }

    @Override
    public int hashCode() {
        return StickyMode.class.hashCode() + stickMode.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("Sticky:").append(stickMode.name()).toString();
    }
}
