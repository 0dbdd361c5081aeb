/*
 * Listener for a show animation: when the animation ends it clears the animation from the
 * placement's host view, and it ignores start and repeat.
 */
package net.norvetro.placements;

import android.view.animation.Animation;

final class ClearAnimationListener implements Animation.AnimationListener
{
    private AnimatedView animatedView;

    ClearAnimationListener(final AnimatedView animatedView)
    {
        this.animatedView = animatedView;
    }

    @Override
    public final void onAnimationEnd(final Animation animation)
    {
        // Clears the host, not the container on which the animation was started.
        animatedView.view.clearAnimation();
    }


    @Override
    public final void onAnimationRepeat(final Animation animation)
    {

    }

    @Override
    public final void onAnimationStart(final Animation animation)
    {

    }
}
