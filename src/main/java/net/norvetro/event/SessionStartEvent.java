package net.norvetro.event;

import net.norvetro.Event;

public class SessionStartEvent extends Event {
    /**
     * Stamps the session start with the current wall-clock time in milliseconds.
     */
    public SessionStartEvent() {
        this(System.currentTimeMillis());
    }

    private SessionStartEvent(long localTime) {
        super(localTime);
    }
}
