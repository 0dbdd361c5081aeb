/*
 * Marks a banner load as wanted on the pool module, then asks the module to start a load, for each
 * event it receives.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class AppStartLoadListener extends EventListener {
    private BannerPoolModule module;

    AppStartLoadListener(BannerPoolModule module) {
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        module.pending = true;
        module.scheduleLoad();
    }
}
