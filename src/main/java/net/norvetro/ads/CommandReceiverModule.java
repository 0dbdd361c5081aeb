/*
 * Keeps a listener for server command responses while registered, which turns each response into
 * command events; the listener is removed on destroy.
 */
package net.norvetro.ads;

import net.norvetro.EventListener;
import net.norvetro.Module;

public final class CommandReceiverModule extends Module {

    private final EventListener responseListener = new CommandsResponseListener(this);

    @Override
    protected final void onRegister() {
        getEngine().addListener(CommandsResponseEvent.class, responseListener);
    }

    @Override
    protected final void onDestroy() {
        getEngine().removeListener(responseListener);
    }
}
