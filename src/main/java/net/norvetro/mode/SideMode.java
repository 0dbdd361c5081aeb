/*
 * Logical place of the side type. Every SideMode equals every other, and hashing by class keeps
 * equal instances hashing alike.
 */
package net.norvetro.mode;

import net.norvetro.LogicalPlace;
import net.norvetro.banner.PlaceType;

public class SideMode extends LogicalPlace {

    public SideMode() {
        super(PlaceType.SIDE);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SideMode;
    }

    @Override
    public int hashCode() {
        return SideMode.class.hashCode();
    }

    @Override
    public String toString() {
        return "Side";
    }
}
