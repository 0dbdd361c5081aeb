package net.norvetro.ads;

final class BannerChoice {
    public final BannerQueueSlot slot;
    public final String key;
    
    /**
     * Creates new instance for specified parameters 
     * @param slot - banner slot
     * @param key - trigger key
     * @param time - time to show
     */
    public BannerChoice(BannerQueueSlot slot, String key, long time) {
        // The time argument is not kept.
        this.slot = slot;
        this.key = key;
    }
}
