package net.norvetro.ads;

import net.norvetro.Event2;
import net.norvetro.EventListener;

final class TimerListener extends EventListener {
    private BannerPoolModule module;

    TimerListener(BannerPoolModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event2 event) {
        // A new session always requests a fresh banner load.
        module.pending = true;
        module.scheduleLoad();
    }
}
