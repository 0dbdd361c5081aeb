package net.norvetro.event;

import net.norvetro.Event;

public class AppStartEvent extends Event {
    /**
     * Stamps the app start with the current wall-clock time in milliseconds.
     */
    public AppStartEvent() {
        this(System.currentTimeMillis());
    }

    private AppStartEvent(long localTime) {
        super(localTime);
    }
}
