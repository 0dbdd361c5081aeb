/*
 * Supplies the logical places that placements are built with. Fullscreen, side and the two sticky
 * modes are single static instances, so repeated calls return the same object. A named static
 * place is a new StaticMode on every call. getBehaviorFor maps a BannerPlace to one of these by
 * its type, casting to the subtype to read the stick mode or the container name.
 */
package net.norvetro.util;

import net.norvetro.LogicalPlace;
import net.norvetro.banner.BannerPlace;
import net.norvetro.banner.StaticBannerPlace;
import net.norvetro.banner.StickMode;
import net.norvetro.banner.StickyBannerPlace;
import net.norvetro.mode.FullScreenMode;
import net.norvetro.mode.SideMode;
import net.norvetro.mode.StaticMode;
import net.norvetro.mode.StickyMode;

public final class Presets
{
    /**
     * Shared instances; any placement built from these presets holds the same object as the
     * others.
     */
    private static final FullScreenMode fullscreenPreset = new FullScreenMode();
    private static final SideMode sidePreset = new SideMode();
    private static final StickyMode beginPreset = new StickyMode(StickMode.BEGIN);
    private static final StickyMode endPreset = new StickyMode(StickMode.END);

    public static FullScreenMode getFullscreenPreset()
    {
        return fullscreenPreset;
    }

    public static SideMode getSidePreset()
    {
        return sidePreset;
    }

    public static StaticMode newNamedPreset(String name)
    {
        return new StaticMode(name);
    }

    public static StickyMode getPlacementPreset(StickMode mode)
    {
        StickyMode preset = null;

        // Only BEGIN and END are handled; any other stick mode returns null.
        switch (mode)
        {
            case BEGIN:
                preset = beginPreset;
                break;
            case END:
                preset = endPreset;
                break;
        }

        return preset;
    }

    public static LogicalPlace getBehaviorFor(BannerPlace position)
    {
        LogicalPlace behavior = null;

        // A null position, or a type without a case, returns null.
        if (position != null)
        {
            switch (position.type)
            {
                case FULLSCREEN:
                    behavior = fullscreenPreset;
                    break;
                case SIDE:
                    behavior = sidePreset;
                    break;
                case STICKY:
                    // The cast relies on a STICKY type being carried by a StickyBannerPlace, just
                    // as STATIC below relies on StaticBannerPlace.
                    behavior = getPlacementPreset(((StickyBannerPlace) position).stickMode);
                    break;
                case STATIC:
                    behavior = newNamedPreset(((StaticBannerPlace) position).containerName);
                    break;
                default:
                    break;
            }
        }

        return behavior;
    }
}
