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
        // Order among deferred slots is kept when they are moved.
        List<BannerSlot2> deferredBanners = new ArrayList<BannerSlot2>();
        
        for (Iterator<BannerSlot2> iterator = 
                module.slots.iterator(); iterator.hasNext();) {
            BannerSlot2 nextSlot = iterator.next();

            if (!nextSlot.deferred) {
                continue;
            }
            
            nextSlot.deferred = false;
            deferredBanners.add(nextSlot);
            iterator.remove();
        }
        module.slots.addAll(deferredBanners);
        module.rebuildPending();
    }
}
