/*
 * Event tying an Android context to a section, stamped with the current wall-clock time in
 * milliseconds.
 */
package net.norvetro.event;

import android.content.Context;

import net.norvetro.Event;
import net.norvetro.banner.Section;

public class SectionEvent extends Event {
    public final Context context;
    public final Section section;

    private SectionEvent(long localTime, Context context, Section section) {
        super(localTime);
        // Both arguments are checked here, and only this constructor sets them, so a SectionEvent
        // never holds a null context or section.
        if (context == null) throw new IllegalArgumentException("Argument 'context' must not be null");
        if (section == null) throw new IllegalArgumentException("Argument 'section' must not be null");
        this.context = context;
        this.section = section;
    }

    public SectionEvent(Context context, Section section) {
        this(System.currentTimeMillis(), context, section);
    }
}
