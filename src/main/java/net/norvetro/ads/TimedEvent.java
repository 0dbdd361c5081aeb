package net.norvetro.ads;

import net.norvetro.Event;

public class TimedEvent extends Event {
    
    public TimedEvent() {
        // Stamped with the current wall-clock time.
        this(System.currentTimeMillis());
    }

    private TimedEvent(long timestamp) {
        super(timestamp);
    }
}
