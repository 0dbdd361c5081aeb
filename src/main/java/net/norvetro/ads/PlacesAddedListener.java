/*
 * Adds the new places to the active set and gives each one the shared start time unless it already
 * has an enter time. It then tries to show a banner in each place.
 */
package net.norvetro.ads;

import android.content.Context;

import java.util.Set;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.SectionContext;

final class PlacesAddedListener extends EventListener {
    
    private BannerModule module;

    PlacesAddedListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        PlacesAddedEvent placesEvent = (PlacesAddedEvent)event;
        Set<SectionContext> places = placesEvent.places;
        
        // The start time is -1 until set, so the first places added take the current time.
        if (module.sectionStartTime <= 0) {
            module.sectionStartTime = System.currentTimeMillis();
        }
        
        Context current = null;
        module.activePlaces.addAll(places);
        for (SectionContext place: places) {
            if (!module.enterTimes.containsKey(place)) {
                module.enterTimes.put(place, module.sectionStartTime);
            }
            current = place.getContext();
        }
        // The context of the last place iterated is compared; when it changed, every banner is
        // marked unplaced, so showForPlace may pick it again.
        if (current != module.context) {
            module.context = current;
            for (BannerSlot banner : module.banners) {
                banner.placed = false;
            }
        }
        
        for (SectionContext place: places) {
            module.showForPlace(place);
        }
    }
}
