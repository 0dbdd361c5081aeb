package net.norvetro.ads;

import net.norvetro.banner.Banner;
import net.norvetro.banner.ResolvedBanner;

/**
 * One placement's banner slot. Other classes read and set bannerData, deferred and remainingShows
 * directly.
 */
final class BannerQueueSlot {

    /**
     * Banner in this slot
     */
    public Banner bannerData;
    /**
     * Delayed banner to placement
     */
    public boolean deferred;
    /**
     * Banner in this place should be shown only 
     * <code>remainingShows</code> times
     */
    public int remainingShows;
    /**
     * Layout cache to avoid object rebuild
     */
    private ResolvedBanner cachedLayout;
    /**
     * Banner module to check orientation
     */
    private BannerModule module;
    /**
     * Placement ID
     */
    public final String placementId;
    
    /**
     * Creates banner container for given parameters
     * @param module
     * @param placementId
     */
    public BannerQueueSlot(BannerModule module, String placementId) {
        // cachedLayout starts null, so the first getLayout call builds it.
        this.module = module;
        cachedLayout  = null;
        this.placementId = placementId;
    }
    
    public final ResolvedBanner getLayout() {
        boolean currentLandscape = !module.stateInfo.isPortrait();
        // The layout is rebuilt only when the orientation changes.
        if (cachedLayout == null || cachedLayout.landscape != currentLandscape) {
            // Only orientation is compared, so replacing bannerData does not rebuild the cached
            // layout until the orientation changes.
            cachedLayout =  ResolvedBanner.create(
                    bannerData, false, currentLandscape);
        }
        return cachedLayout;
    }
}
