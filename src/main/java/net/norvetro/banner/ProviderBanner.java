package net.norvetro.banner;

/**
 * Trigger with an added index that Banner collects as a hide trigger, keyed by triggerKey.
 */
public final class ProviderBanner extends Trigger {
	
	public final int index;
        
    public ProviderBanner(String triggerKey, int index) {
        super(triggerKey);
        this.index = index;
    }
}
