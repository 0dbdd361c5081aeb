package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class LoadRequestListener extends EventListener {
    private BannerPoolModule module;

    LoadRequestListener(BannerPoolModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        // A load request always asks for a fresh banner load.
        module.pending = true;
        module.scheduleLoad();
    }
}
