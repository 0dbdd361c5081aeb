package net.norvetro.banner;

/**
 * Trigger with an added count that Banner collects as a hide trigger, keyed by triggerKey.
 */
public final class HideTrigger extends Trigger {
	
	/**
	 * Stored as given; negative or zero counts are not rejected.
	 */
	public final int count;
        
    public HideTrigger(String triggerKey, int count) {
        super(triggerKey);
        this.count = count;
    }
}
