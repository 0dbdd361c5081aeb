package net.norvetro.ads;

import net.norvetro.SectionContext;

final class PendingShow {
    public final BannerQueueSlot slot;
    public final SectionContext place;
    /**
     * Null means the wait is timed from entering the place rather than from a trigger.
     */
    public final String key;
    
    /**
     * Creates new pending show
     * @param banner - slot to show
     * @param place - section context
     * @param key - key of trigger for deferred show
     */
    public PendingShow(BannerQueueSlot banner, SectionContext place, String key) {
        slot = banner;
        this.place = place;
        this.key = key;
    }
}
