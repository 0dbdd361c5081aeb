/*
 * On each tick of the module's send timer, starts one send task with a copy of all buffered
 * records.
 */
package net.norvetro.ads;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class StatSendTriggerListener extends EventListener {
    private StatSendModule module;

    StatSendTriggerListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final boolean accepts(Event event) {
        // Ticks from other timers are ignored.
        return ((TimerTickEvent) event).timerId == module.sendTimerId;
    }

    @Override
    public final void onEvent(Event event) {

        boolean hasData = module.pendingEvents.size() > 0;
        // Sends only when events wait, the network is connected and no send is running.
        if (hasData && !module.network.isDisconnected() && module.sendTask == null) {
            // The copied list is fixed at start; events added during the send wait for a later
            // tick, and records leave the buffer only through onSent.
            module.sendTask = module.taskFactory.startSend(module).executeTask(new List[]{new ArrayList(module.pendingEvents.values())});
        }
    }
}
