/*
 * Placement listener that responds when a banner is shown for the layout's own placement while the
 * layout is a direct child of a ListView: it posts a smooth scroll to the list's last item.
 */
package net.norvetro.views;

import android.widget.ListView;

import net.norvetro.BannerPlacement;
import net.norvetro.PlacementListener;

final class ListLayoutListener implements PlacementListener {
    private ApricotListItemLayout layout;

    ListLayoutListener(ApricotListItemLayout apricotListItemLayout) {
        this.layout = apricotListItemLayout;
    }

    /**
     * Hide events need no action here.
     */
    @Override
    public final void onHide() {
    }

    @Override
    public final void onShow(BannerPlacement bannerPlacement) {
        // Shows for other placements, and layouts outside a ListView, are ignored.
        if ((this.layout.getParent() instanceof ListView) && bannerPlacement == this.layout.getPlacement()) {
            ListView listView = (ListView) this.layout.getParent();
            listView.post(new ScrollToLastItem(this, listView));
        }
    }
}
