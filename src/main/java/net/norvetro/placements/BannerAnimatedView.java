/*
 * Animated placement for a named static container. Its logical place is a new StaticMode built
 * from the container name. The close button sits at top right, and show and hide use the APPEAR
 * and DISAPPEAR animations from the placement's resources.
 */
package net.norvetro.placements;

import android.view.Gravity;
import android.view.animation.Animation;

import net.norvetro.ads.AnimationType;
import net.norvetro.util.Presets;
import net.norvetro.views.ApricotStaticBannerContainer;

/**
 * Shows a banner by making a container visible.
 */
public final class BannerAnimatedView extends AnimatedView
{
    public BannerAnimatedView(final String containerName, final ApricotStaticBannerContainer container)
    {
        // Each call builds a fresh StaticMode, so equality between two instances depends on how
        // StaticMode compares names.
        super(Presets.newNamedPreset(containerName), container);
    }

    @Override
    protected final int getCloseButtonGravity()
    {
        return Gravity.RIGHT | Gravity.TOP;
    }

    @Override
    protected final Animation createShowAnimation()
    {
        return getResources().getAnimation(AnimationType.APPEAR);
    }

    @Override
    protected final Animation createHideAnimation()
    {
        return getResources().getAnimation(AnimationType.DISAPPEAR);
    }
}
