/*
 * Custom named event with a section and a value, stamped with the current wall-clock time; only
 * the name is checked.
 */
package net.norvetro.event;

import net.norvetro.Event;

public class CustomEvent extends Event {
    private String eventName;
    public final String value;
    public final String section;

    private CustomEvent(long localTime, String eventName, String section, String value) {
        super(localTime);
        if (eventName == null || "".equals(eventName))
            throw new IllegalArgumentException("Argument 'eventName' must not be null nor empty");
        this.eventName = eventName;
        this.value = value;
        this.section = section;
    }

    public CustomEvent(String eventName, String section, String value) {
        this(System.currentTimeMillis(), eventName, section, value);
    }

    /**
     * Example: an event named level_up gives x_level_up.
     */
    public final String getPrefixedName() {
        return new StringBuilder("x_").append(eventName).toString();
    }
}
