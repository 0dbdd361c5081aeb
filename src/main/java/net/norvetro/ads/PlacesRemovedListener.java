/*
 * Removes places from the active set and drops their pending shows. Open banners attached to them
 * stop rendering, their place's enter time restarts, and an immediate check is scheduled.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.SectionContext;

final class PlacesRemovedListener extends EventListener {
    
    private BannerModule module;

    PlacesRemovedListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        PlacesRemovedEvent placesEvent = (PlacesRemovedEvent)event;
        Set<SectionContext> places = placesEvent.places;
        module.activePlaces.removeAll(places);
        for (SectionContext context: places) {
            module.pendingShows.remove(context);
        }
        
        List<BannerSlot> toDrop = new ArrayList<BannerSlot>();
        for (BannerSlot banner: module.banners) {
            // Closed banners and banners without a place reference are left alone.
            if (banner.isClosed() || banner.placeRef == null || 
                    !places.contains(banner.placeRef.get())) {
                continue;
            }
            toDrop.add(banner);
        }
        
        for (BannerSlot banner: toDrop) {
            banner.stopRender();
            // markEnterTime also resets the shared sectionStartTime to now.
            module.markEnterTime(banner.placeRef.get());
        }
        module.scheduleCheck(0);
    }
}
