/*
 * Listener for a hide animation: when the animation ends it empties the host view, resets its
 * aspect ratio and clears its animation; start and repeat are ignored.
 */
package net.norvetro.placements;

import android.view.animation.Animation;

final class RemoveViewsAnimationListener implements Animation.AnimationListener
{
    private AnimatedView animatedView;

    RemoveViewsAnimationListener(final AnimatedView animatedView)
    {
        this.animatedView = animatedView;
    }

    @Override
    public final void onAnimationEnd(final Animation animation)
    {
        // Runs only at the end, so the container stays visible for the whole hide animation.
        animatedView.view.removeAllViews();
        // Turns the aspect ratio off so the next show starts from a neutral state.
        animatedView.view.setAspectRatio(0.0F);
        // Cleared last, after the views are gone, so the host keeps no finished animation.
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
