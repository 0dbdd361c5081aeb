/*
 * Holds elements as keys of a WeakHashMap, each mapped to one shared marker. Entries disappear
 * once an element is only weakly reachable, so size and iteration can change between calls without
 * any call here. Membership uses the elements' equals and hashCode, as WeakHashMap does.
 */
package net.norvetro.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A {@link java.util.Set} implementation made out of a {@link java.util.WeakHashMap} that does not prevent
 * items inside to be garbage collected.
 */
public final class WeakSet extends AbstractSet implements Set
{
    private WeakHashMap map;
    /**
     * Single marker value shared by all entries; remove compares against it to tell a real entry
     * apart from absence.
     */
    private static final Object present = new Object();

    public WeakSet()
    {
        map = new WeakHashMap();
    }

    @Override
    public final boolean add(final Object object)
    {
        // put returns the previous value, so adding an element already present returns false.
        return map.put(object, present) == null;
    }

    @Override
    public final void clear()
    {
        map.clear();
    }

    @Override
    public final boolean contains(final Object object)
    {
        return map.containsKey(object);
    }

    @Override
    public final boolean isEmpty()
    {
        return map.isEmpty();
    }

    @Override
    public final Iterator iterator()
    {
        // Iterates the map's live key view, so elements collected meanwhile are skipped.
        return map.keySet().iterator();
    }

    @Override
    public final boolean remove(final Object object)
    {
        // True only when the element was present, because every stored value is the marker.
        return map.remove(object) == present;
    }

    @Override
    public final int size()
    {
        return map.size();
    }
}
