/*
 * Base trigger identified by a key, which must be neither null nor empty.
 */
package net.norvetro.banner;

public class Trigger {
    public final String triggerKey;

    public Trigger(String key) {
        if (key == null || "".equals(key))
            throw new IllegalArgumentException("Argument 'triggerKey' must not be null nor empty");
        triggerKey = key;
    }
}
