/*
 * Runs when banners were not loaded. Deferred slots move to the end of the queue in their current
 * order with the flag cleared, and pending shows are rebuilt.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class ReorderListener extends EventListener {
    
    private BannerModule module;

    ReorderListener(BannerModule module) {
        this.module = module;
    }

    /**
     * Moves deferred slots to the end of the queue.
     */
    @Override
    public final void onEvent(Event source) {
        List<BannerQueueSlot> deferredBanners = new ArrayList<BannerQueueSlot>();
        
        for (Iterator<BannerQueueSlot> iterator = 
                module.slots.iterator(); iterator.hasNext();) {
            BannerQueueSlot nextSlot = iterator.next();

            if (!nextSlot.deferred) {
                continue;
            }
            
            nextSlot.deferred = false;
            deferredBanners.add(nextSlot);
            iterator.remove();
        }
        // Example: [A deferred, B, C deferred] becomes [B, A, C], and A and C can be chosen again.
        module.slots.addAll(deferredBanners);
        module.rebuildPending();
    }
}
