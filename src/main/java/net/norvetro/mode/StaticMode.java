/*
 * Logical place for static banners in one named container. Two modes are equal when their
 * container names match, and the hash combines the class with that name to stay consistent with
 * equals.
 */
package net.norvetro.mode;

import net.norvetro.LogicalPlace;
import net.norvetro.banner.BannerPlace;
import net.norvetro.banner.PlaceType;
import net.norvetro.banner.StaticBannerPlace;

public class StaticMode extends LogicalPlace {
    private String containerName;

    public StaticMode(String containerName) {
        super(PlaceType.STATIC);
        if (containerName == null) throw new IllegalArgumentException("Argument 'containerName' must not be null");
        this.containerName = containerName;
    }

    @Override
    public final boolean acceptsPlace(BannerPlace place) {
        // Accepts only static places whose container name is this one or empty; a place with an
        // empty container name fits every StaticMode.
        return (place instanceof StaticBannerPlace && (((StaticBannerPlace) place).containerName.equals(containerName) || ((StaticBannerPlace) place).containerName.equals("")));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StaticMode && ((StaticMode) obj).containerName.equals(containerName);
    }

    @Override
    public int hashCode() {
        return StaticMode.class.hashCode() + containerName.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("Static:").append(containerName).toString();
    }
}
