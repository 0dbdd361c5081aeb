/*
 * Timestamped engine event that releases banners carrying a force_hide hide trigger.
 */
package net.norvetro.ads;

import net.norvetro.Event;

public class ForceHideEvent extends Event {
    
    public ForceHideEvent() {
        this(System.currentTimeMillis());
    }

    private ForceHideEvent(long timestamp) {
        super(timestamp);
    }
}
