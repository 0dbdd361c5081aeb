/*
 * Logical place of the full-screen type. Every FullScreenMode equals every other, and hashing by
 * class keeps equal instances hashing alike.
 */
package net.norvetro.mode;

import net.norvetro.LogicalPlace;
import net.norvetro.banner.PlaceType;

public class FullScreenMode extends LogicalPlace {

    public FullScreenMode() {
        super(PlaceType.FULLSCREEN);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FullScreenMode;
    }

    @Override
    public int hashCode() {
        return FullScreenMode.class.hashCode();
    }

    @Override
    public String toString() {
        return "FullScreen";
    }
}
