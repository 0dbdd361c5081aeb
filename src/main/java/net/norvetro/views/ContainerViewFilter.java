/*
 * Visibility checker with two zero-size policies that picks which view to judge from the host's
 * state instead of always judging the view it is given.
 */
package net.norvetro.views;

import android.view.View;

import net.norvetro.util.VisibilityChecker;
import net.norvetro.util.ZeroSizePolicy;

final class ContainerViewFilter extends VisibilityChecker {
    private BannerHost container;

    ContainerViewFilter(BannerHost bannerHost, ZeroSizePolicy firstPolicy, ZeroSizePolicy secondPolicy) {
        super(firstPolicy, secondPolicy);
        this.container = bannerHost;
    }

    @Override
    public final boolean isViewVisible(View view) {
        // While the host is attached and the view has a View parent, the host's parent is judged.
        // Otherwise, a parentless view of an attached host defers to fallbackView when one is set,
        // and any other case judges the view itself.
        if (!this.container.attached || !(view.getParent() instanceof View)) {
            return (this.container.attached && view.getParent() == null && this.container.fallbackView != null) ? super.isViewVisible(this.container.fallbackView) : super.isViewVisible(view);
        } else {
            return super.isViewVisible((View) this.container.getParent());
        }
    }
}
