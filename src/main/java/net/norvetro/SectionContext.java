package net.norvetro;

import android.content.Context;

import net.norvetro.banner.ResolvedBanner;
import net.norvetro.banner.Section;

/**
 * Pairs a banner placement with the section it belongs to and decides whether a resolved banner
 * fits there. The host must accept the banner, and the banner's section list must name the section
 * or one of its tags. Equality and hashing combine host and section, so instances can serve as map
 * keys.
 */
public final class SectionContext {

    private final BannerPlacement host;
    private final Section section;

    public SectionContext(final BannerPlacement host, final Section section) {
        if (section == null) {
            throw new IllegalArgumentException("Argument 'section' must not be null");
        }

        this.host = host;
        this.section = section;
    }

    public final BannerPlacement getHost() {
        return this.host;
    }

    public final boolean matches(final ResolvedBanner banner) {
        if (!this.host.canAccept(banner)) {
            return false;
        }

        // The name is checked first and tags are only a fallback. For example, a section "menu"
        // with tag "top" matches a banner that lists only "top".
        if (banner.sections.contains(this.section.name)) {
            return true;
        }

        for (final String sectionTag : this.section.tags) {
            if (banner.sections.contains(sectionTag)) {
                return true;
            }
        }

        return false;
    }

    public final Section getSection() {
        return this.section;
    }

    /**
     * Returns {@code true} if the host is shown.
     */
    public final boolean isActive() {
        return this.host.isShown();
    }

    public final Context getContext() {
        return this.host.getContext();
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof SectionContext && ((SectionContext) obj).host.equals(this.host) &&
                ((SectionContext) obj).section.equals(this.section);
    }

    @Override
    public final int hashCode() {
        // A sum of both hashes, consistent with equals comparing both fields.
        return this.host.hashCode() + this.section.hashCode();
    }

    @Override
    public final String toString() {
        return this.host.toString() + "@" + this.section.name;
    }

}
