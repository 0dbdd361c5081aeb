/*
 * Releases every live banner whose hide triggers include force_hide. Matches are gathered first
 * and released after the loop, so release runs outside the iteration over the banners list.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class ForceHideListener extends EventListener {
    
    private BannerModule module;

    ForceHideListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        List<BannerSlot> toDrop = new ArrayList<BannerSlot>();
        
        for (BannerSlot banner: module.banners) {
            if (banner.bannerData.hideTriggers.containsKey("force_hide")) {
                toDrop.add(banner);
            }
        }
        
        for (BannerSlot banner: toDrop) {
            banner.release();
        }
    }
}
