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
        // A new session always requests a fresh banner load.
        module.pending = true;
        module.scheduleLoad();
    }
}
