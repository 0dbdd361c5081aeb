/*
 * Named section with a fixed set of tags. Identity is the name alone, so two sections with the
 * same name but different tags are equal and hash alike.
 */
package net.norvetro.banner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Section {
    public final String name;
    public final Set<String> tags;

    public Section(String name, String... tags) {
        if (name == null) throw new IllegalArgumentException("Argument 'name' must not be null");
        this.name = name;
        // Duplicate tags collapse into one entry, passing no tags gives an empty set, and the set
        // cannot be changed afterwards.
        final HashSet tagsSet = new HashSet(tags.length);
        Collections.addAll(tagsSet, tags);
        this.tags = Collections.unmodifiableSet(tagsSet);
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Section && ((Section) obj).name.equals(name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder().append("[Section ").append(name).append(']').toString();
    }
}
