/*
 * Marks one command as performed; a null command is rejected, the event takes the current time,
 * and StatSendModule records it as "command_perform".
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.banner.KeyValue;

public class CommandPerformedEvent extends Event {
    public final KeyValue command;

    private CommandPerformedEvent(long timestamp, KeyValue command) {
        super(timestamp);

        if (command == null) {
            throw new IllegalArgumentException("Argument 'command' must not be null");
        }

        this.command = command;
    }

    public CommandPerformedEvent(KeyValue command) {
        this(System.currentTimeMillis(), command);
    }
}
