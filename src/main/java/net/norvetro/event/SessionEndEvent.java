package net.norvetro.event;

import net.norvetro.Event;

public class SessionEndEvent extends Event {
    /**
     * Stamps the session end with the current wall-clock time in milliseconds.
     */
    public SessionEndEvent() {
        this(System.currentTimeMillis());
    }

    private SessionEndEvent(long localTime) {
        super(localTime);
    }
}
