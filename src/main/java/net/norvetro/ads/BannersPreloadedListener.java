/*
 * Merges freshly preloaded banners into the slot queue by placement id: a matching slot is reused,
 * otherwise a new one is appended, and either way it gets the new data and a fresh show count.
 * Slots whose banner is not in the new collection are dropped, deferred ones move to the end, and
 * pending shows are rebuilt.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.banner.Banner;

final class BannersPreloadedListener extends EventListener {
    
    private BannerModule module;

    BannersPreloadedListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event source) {
        BannersPreloadedEvent event = (BannersPreloadedEvent)source;
        Collection<Banner> newBanners = event.banners;
        
        for (Banner banner: newBanners) {
            String id = banner.id;
            BannerQueueSlot slot = null;
            for (BannerQueueSlot container: module.slots) {
                if (container.placementId.equals(id)) {
                    slot = container;
                    break;
                }
            }
            if (slot == null) {
                slot = new BannerQueueSlot(module, banner.id);
                module.slots.add(slot);
            }
            
            slot.bannerData = banner;
            // The count resets on every preload, even for an existing slot.
            slot.remainingShows = banner.maxShowCount;
        }
        
        // rebuild slot queue
        List<BannerQueueSlot> deferredBanners = new ArrayList<BannerQueueSlot>();
        
        for (Iterator<BannerQueueSlot> iterator = 
                module.slots.iterator(); iterator.hasNext();) {
            BannerQueueSlot nextSlot = iterator.next();
            
            if (!newBanners.contains(nextSlot.bannerData)) {
                iterator.remove();
                continue;
            }
            
            if (!nextSlot.deferred) {
                continue;
            }
            
            nextSlot.deferred = false;
            deferredBanners.add(nextSlot);
            iterator.remove();
        }
        // Example: the queue [A deferred, B, C deferred] becomes [B, A, C], and every slot is
        // eligible again.
        module.slots.addAll(deferredBanners);
        module.rebuildPending();
    }
}
