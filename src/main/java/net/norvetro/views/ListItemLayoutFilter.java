/*
 * Visibility checker with one zero-size policy. It ignores the view it is asked about and always
 * judges the owning ApricotListItemLayout instead.
 */
package net.norvetro.views;

import android.view.View;

import net.norvetro.util.VisibilityChecker;
import net.norvetro.util.ZeroSizePolicy;

final class ListItemLayoutFilter extends VisibilityChecker {
    private ApricotListItemLayout layout;

    ListItemLayoutFilter(ApricotListItemLayout apricotListItemLayout, ZeroSizePolicy zeroSizePolicy) {
        super(zeroSizePolicy);
        this.layout = apricotListItemLayout;
    }

    @Override
    public final boolean isViewVisible(View view) {
        return super.isViewVisible(this.layout);
    }
}
