/*
 * Puts a banner container inside a host BannerContainer, and can animate it in and out with
 * animations that subclasses supply. On show, the host is emptied, the container takes the current
 * banner's aspect ratio and is added with AspectLayoutParams. On hide, the views are removed at
 * once, or a hide animation starts and its listener removes them when it ends. Subclasses pick the
 * popup width and both animations. The two listeners in this package reach into the shared view
 * field.
 */
package net.norvetro.placements;

import android.view.ViewGroup;
import android.view.animation.Animation;

import net.norvetro.BannerPlacement;
import net.norvetro.LogicalPlace;
import net.norvetro.banner.BannerPlace;
import net.norvetro.views.AspectLayoutParams;
import net.norvetro.views.BannerContainer;
import net.norvetro.views.PaddingAwareFrameLayout;

/**
 * Implements a generic placement that is shown and hidden by animations.
 */
public abstract class AnimatedView extends BannerPlacement
{
    /**
     * Host that receives the container; package-visible so ClearAnimationListener and
     * RemoveViewsAnimationListener can clear or empty it.
     */
    final BannerContainer view;

    public AnimatedView(final LogicalPlace logicalPlace, final BannerContainer view)
    {
        // The context is taken from the host view, so a null view fails here with a
        // NullPointerException.
        super(view.getContext(), logicalPlace);
        this.view = view;
    }

    @Override
    protected void onShow(final boolean shouldShowAnimation)
    {
        final PaddingAwareFrameLayout container = getContainer();

        // Drops whatever an earlier show added and stops any animation on the host before the
        // container is added again.
        view.removeAllViews();
        view.clearAnimation();

        container.setAspectRatio((float) getCurrentBanner().aspectRatio);

        final BannerPlace place = getCurrentBanner().place;
        final int width = getPopupWidth(), height = ViewGroup.LayoutParams.WRAP_CONTENT;

        final AspectLayoutParams params = new AspectLayoutParams(width, height);
        params.fitMode = 2;

        view.addView(container, params);

        if (shouldShowAnimation)
        {
            final Animation show = createShowAnimation();

            // When the show animation ends, the listener clears the host's animation.
            show.setAnimationListener(new ClearAnimationListener(this));

            container.startAnimation(show);
        }
    }

    @Override
    protected void onHide(final boolean shouldShowAnimation)
    {
        if (shouldShowAnimation)
        {
            final Animation hide = createHideAnimation();

            // Removal is left to the listener, so the container stays on screen until the hide
            // animation has finished.
            hide.setAnimationListener(new RemoveViewsAnimationListener(this));

            getContainer().startAnimation(hide);
        }
        else
        {
            view.removeAllViews();
        }
    }

    @Override
    public boolean equals(final Object another)
    {
        // Two placements are equal only if they share the logical place and the very same host
        // instance, compared by reference.
        return another instanceof AnimatedView &&
                ((AnimatedView) another).getLogicalPlace().equals(getLogicalPlace()) &&
                ((AnimatedView) another).view == view;
    }

    /**
     * Width of the added container, wrap content by default; PositionedAnimatedView returns match
     * parent instead.
     */
    protected int getPopupWidth()
    {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected abstract Animation createShowAnimation();

    protected abstract Animation createHideAnimation();

    public final BannerContainer getView()
    {
        return view;
    }
}
