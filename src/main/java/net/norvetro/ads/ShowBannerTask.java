/*
 * Releases a banner and then, for its place, restarts the enter time, retries reserve banners and
 * refreshes the pending show; unlike freePlace, it does not check that the place is active.
 */
package net.norvetro.ads;

import net.norvetro.SectionContext;

final class ShowBannerTask implements Runnable {
    private BannerSlot banner;
    private SectionContext place;
    
    ShowBannerTask(BannerSlot banner, SectionContext place) {
        this.banner = banner;
        this.place = place;
    }
    
    @Override
    public final void run() {
        banner.release();
        banner.pool.markEnterTime(place);
        banner.pool.reshowAll();
        banner.pool.refreshPlace(place);
    }
}
