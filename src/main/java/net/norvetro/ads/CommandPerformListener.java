/*
 * Records each performed command as a "command_perform" statistics record at the event's own
 * timestamp.
 */
package net.norvetro.ads;

import java.util.HashMap;
import java.util.Map;

import net.norvetro.Event;
import net.norvetro.EventListener;

final class CommandPerformListener extends EventListener {
    private StatSendModule module;

    CommandPerformListener(StatSendModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(Event event) {
        CommandPerformedEvent commandEvent = (CommandPerformedEvent) event;
        // The command's value goes out as "command_name" and its key as "command_id".
        Object[] pairs = new Object[]{"command_name", commandEvent.command.value, "command_id", commandEvent.command.key};

        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        module.addEvent("command_perform", commandEvent.timestamp, map);
    }
}
