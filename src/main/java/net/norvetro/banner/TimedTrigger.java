/*
 * Trigger that also carries a delay and a count, both stored without checks.
 */
package net.norvetro.banner;

public final class TimedTrigger extends Trigger {
    public final long delay;
    public final int count;

    public TimedTrigger(String key, long delay, int count) {
        super(key);
        this.delay = delay;
        this.count = count;
    }
}
