/*
 * Sticky placement at the begin or end position, whose logical place is the shared StickyMode
 * preset for its stick mode. Each method reads stickMode back by casting the logical place to
 * StickyMode. BEGIN grows from the top, shrinks from the bottom and puts the close button at
 * bottom right. END grows from the bottom, shrinks from the top and puts it at top right. Any
 * other mode falls back to APPEAR, DISAPPEAR and top right. The container always fills the host's
 * width.
 */
package net.norvetro.placements;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;

import net.norvetro.ads.AnimationType;
import net.norvetro.banner.StickMode;
import net.norvetro.mode.StickyMode;
import net.norvetro.util.Presets;
import net.norvetro.views.BannerContainer;

/**
 * Shows a banner by making a container visible.
 */
public final class PositionedAnimatedView extends OwnedAnimatedView
{
    public PositionedAnimatedView(final StickMode stickMode, final BannerContainer container, final Object owner)
    {
        // Only BEGIN and END map to a preset; any other stick mode yields null from
        // Presets.getPlacementPreset.
        super(Presets.getPlacementPreset(stickMode), container, owner);
    }

    @Override
    protected final int getCloseButtonGravity()
    {
        // The cast holds because the constructor only ever sets a StickyMode preset as the logical
        // place.
        switch (((StickyMode) super.getLogicalPlace()).stickMode)
        {
            case BEGIN:
                return Gravity.RIGHT | Gravity.BOTTOM;
            case END:
                return Gravity.RIGHT | Gravity.TOP;
            default:
                return Gravity.RIGHT | Gravity.TOP;
        }
    }

    @Override
    protected final int getPopupWidth()
    {
        // Match parent, so the sticky strip spans the full width of the host.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected final Animation createShowAnimation()
    {
        final Animation anim;

        switch (((StickyMode) super.getLogicalPlace()).stickMode)
        {
            // The show animation pairs with createHideAnimation below: BEGIN grows from top here
            // and shrinks from bottom there.
            case BEGIN:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_TOP);
                break;
            case END:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_BOTTOM);
                break;
            default:
                anim = getResources().getAnimation(AnimationType.APPEAR);
                break;
        }

        return anim;
    }

    @Override
    protected final Animation createHideAnimation()
    {
        final Animation anim;

        switch (((StickyMode) super.getLogicalPlace()).stickMode)
        {
            case BEGIN:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_BOTTOM);
                break;
            case END:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_TOP);
                break;
            default:
                anim = getResources().getAnimation(AnimationType.DISAPPEAR);
                break;
        }

        return anim;
    }
}
