package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.event.BannersLoadRequestEvent;

final class FlushBannersListener extends EventListener {
    
    private BannerModule module;

    FlushBannersListener(BannerModule module) {
        this.module = module;
    }

    @Override
    public final boolean accepts(Event source) {
        // The cast assumes the listener is registered only for CommandAvailableEvent.
        CommandAvailableEvent commandEvent = (CommandAvailableEvent)source;
        return commandEvent.command.value.equals("flush_banners");
    }

    @Override
    public final void onEvent(Event source) {
        // Slots and pending shows are cleared before the banners, so no pending show can refer to
        // a removed slot. A banners load request follows.
        module.slots.clear();
        module.pendingShows.clear();
        module.clearBanners();
        module.getEngine().postEvent(new BannersLoadRequestEvent());
    }
}
