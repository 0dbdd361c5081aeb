package net.norvetro.ads;

import net.norvetro.Event2;

public class TimedEvent extends Event2 {
    
    public TimedEvent() {
        // Stamped with the current wall-clock time.
        this(System.currentTimeMillis());
    }

    private TimedEvent(long timestamp) {
        super(timestamp);
    }
}
