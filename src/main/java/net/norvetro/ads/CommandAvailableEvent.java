/*
 * Announces one command read from a server response; a null command is rejected and the event
 * takes the current time.
 */
package net.norvetro.ads;

import net.norvetro.Event;
import net.norvetro.banner.KeyValue;

public class CommandAvailableEvent extends Event {
    public final KeyValue command;

    private CommandAvailableEvent(long timestamp, KeyValue command) {
        super(timestamp);

        if (command == null) {
            throw new IllegalArgumentException("Argument 'command' must not be null");
        }

        this.command = command;
    }

    public CommandAvailableEvent(KeyValue command) {
        this(System.currentTimeMillis(), command);
    }
}
