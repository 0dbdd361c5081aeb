package net.norvetro.event;

import net.norvetro.Event;

/**
 * Event with no payload; only its creation timestamp is carried.
 */
public class ConfigurationChangeEvent extends Event {
    /**
     * Stamps the configuration change with the current wall-clock time in milliseconds.
     */
    public ConfigurationChangeEvent() {
        this(System.currentTimeMillis());
    }

    private ConfigurationChangeEvent(long localTime) {
        super(localTime);
    }
}
