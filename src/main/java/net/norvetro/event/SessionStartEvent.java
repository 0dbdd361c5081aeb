package net.norvetro.event;

import net.norvetro.Event2;

public class SessionStartEvent extends Event2 {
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
