/*
 * Side-docked placement whose owner is an ApricotLayout. Every method reads the side from the
 * current banner's place, cast to SideBannerPlace, so a banner with a side place must be current
 * before show, gravity or animation calls. onShow turns the side and overlay flag into
 * SideLayoutParams on the host, then hands over to AnimatedView.onShow. The close button sits on
 * the edge opposite the dock: LEFT gives right-top, TOP gives right-bottom, RIGHT gives left-top,
 * BOTTOM gives right-top. Show grows from the docked side; hide uses the opposite-named shrink.
 */
package net.norvetro.placements;

import android.view.Gravity;
import android.view.animation.Animation;

import net.norvetro.ads.AnimationType;
import net.norvetro.banner.BannerSide;
import net.norvetro.banner.SideBannerPlace;
import net.norvetro.util.Presets;
import net.norvetro.views.ApricotLayout;
import net.norvetro.views.BannerContainer;
import net.norvetro.views.SideLayoutParams;

/**
 * Shows a banner by growing a container that is docked to a side of a layout.
 */
public final class SideSlideView extends OwnedAnimatedView
{
    public SideSlideView(final BannerContainer container, final ApricotLayout layout)
    {
        // The layout serves as the owner and the side preset is shared, so two side views are
        // equal only when they hold the same layout instance.
        super(Presets.getSidePreset(), container, layout);
    }

    @Override
    protected final void onShow(final boolean shouldShowAnimation)
    {
        final BannerSide side = ((SideBannerPlace) getCurrentBanner().place).side;
        // Passed unchanged to SideLayoutParams together with the side index.
        final boolean overlay = ((SideBannerPlace) getCurrentBanner().place).overlay;


        final int sideIndex;

        // Maps LEFT, TOP, RIGHT and BOTTOM to 0, 1, 2 and 3; default falls through into TOP, so
        // any other side also gets 1.
        switch (side)
        {
            case LEFT:
                sideIndex = 0;
                break;
            default:
            case TOP:
                sideIndex = 1;
                break;
            case RIGHT:
                sideIndex = 2;
                break;
            case BOTTOM:
                sideIndex = 3;
                break;
        }

        // Layout params go on the host before super.onShow adds and animates the container, so the
        // host is already docked when the banner appears.
        getView().setLayoutParams(new SideLayoutParams(sideIndex, overlay));

        super.onShow(shouldShowAnimation);
    }

    @Override
    protected final void onHide(final boolean shouldShowAnimation)
    {
        // Adds nothing; hiding is the same as in AnimatedView.
        super.onHide(shouldShowAnimation);
    }

    @Override
    protected final int getCloseButtonGravity()
    {
        final BannerSide side = ((SideBannerPlace) getCurrentBanner().place).side;

        int gravity;

        switch (side)
        {
            // Default shares the LEFT case, so any other side puts the close button at right-top.
            default:
            case LEFT:
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
            case TOP:
                gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case RIGHT:
                gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case BOTTOM:
                gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }

        return gravity;
    }

    @Override
    protected final Animation createShowAnimation()
    {
        final BannerSide side = ((SideBannerPlace) getCurrentBanner().place).side;
        // Starts as null and stays null for any side without a case below.
        Animation anim = null;
        switch (side)
        {
            case LEFT:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_LEFT);
                break;
            case TOP:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_TOP);
                break;
            case RIGHT:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_RIGHT);
                break;
            case BOTTOM:
                anim = getResources().getAnimation(AnimationType.GROW_FROM_BOTTOM);
                break;
        }

        return anim;
    }

    @Override
    protected final Animation createHideAnimation()
    {
        final BannerSide side = ((SideBannerPlace) getCurrentBanner().place).side;
        // Hide mirrors show: a LEFT banner grows with GROW_FROM_LEFT and hides with
        // SHRINK_FROM_RIGHT, a TOP banner with GROW_FROM_TOP and SHRINK_FROM_BOTTOM.
        Animation anim = null;
        switch (side)
        {
            case LEFT:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_RIGHT);
                break;
            case TOP:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_BOTTOM);
                break;
            case RIGHT:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_LEFT);
                break;
            case BOTTOM:
                anim = getResources().getAnimation(AnimationType.SHRINK_FROM_TOP);
                break;
        }
        return anim;
    }
}
