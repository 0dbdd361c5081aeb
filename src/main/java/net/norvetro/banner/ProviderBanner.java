package net.norvetro.banner;

/**
 * Trigger with an added count that Banner collects as a hide trigger, keyed by triggerKey.
 */
public final class ProviderBanner extends Trigger {
	
	public final int count;
        
    public ProviderBanner(String triggerKey, int count) {
        super(triggerKey);
        this.count = count;
    }
}
