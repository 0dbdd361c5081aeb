/*
 * Immutable banner definition that validates its inputs and copies them into read-only
 * collections. It needs a non-empty id, at least one section, a place, main content and a show
 * condition, which is a wait time or at least one show trigger. Expanded content, if given, must
 * cover every orientation the main content covers. Triggers are indexed by triggerKey and repeated
 * keys are rejected. Equality and hash use only the id.
 */
package net.norvetro.banner;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Banner {
	
	public final String id;
	public final Set sections;
	public final BannerPlace place;
	public final int maxShowCount;
	public final boolean onlineOnly;
	public final ContentData content;
	public final ContentData expandedContent;
	public final Long showAfterWaitingMillis;
	public final Long closeAfterMillis;
	public final Map<String, TimedTrigger> showTriggers;
	public final Map hideTriggers;
	public final String url;
	
	public Banner(
			String id,
			Collection sections,
			BannerPlace place,
			int maxShowCount,
			boolean onlineOnly,
			ContentData content,
			ContentData expandedContent,
			Long showAfterWaitingMillis,
			Long closeAfterMillis,
			Collection showTriggers,
			Collection hideTriggers,
			String url) {
		if (id == null || "".equals(id)) {
            throw new IllegalArgumentException("Argument 'id' must not be null nor empty");
        }
		if (sections == null || sections.isEmpty()) {
			throw new IllegalArgumentException("Argument 'sections' must not be null nor empty");
		}
		if (place == null) {
			throw new IllegalArgumentException("Argument 'place' must not be null");
        }
		if (content == null) {
			throw new IllegalArgumentException("Argument 'content' must not be null");
        }
		// Example: a null wait with an empty trigger list throws, while a wait of 0 with no
		// triggers passes.
		if (showAfterWaitingMillis == null && (showTriggers == null || showTriggers.isEmpty())) {
            throw new IllegalArgumentException("Arguments 'showAfterWaitingMillis' and 'showTriggers' must not be null or empty simultaneously");
        }
		// Expanded content may add an orientation but not drop one: portrait-only content with
		// portrait-and-landscape expanded content passes, and the reverse throws.
		if (expandedContent != null) {
			if (content.portraitData != null && expandedContent.portraitData == null) {
				throw new IllegalArgumentException("Expanded content must have portraitContentData");
			}
			if (content.landscapeData != null && expandedContent.landscapeData == null) {
				throw new IllegalArgumentException("Expanded content must have landscapeContentData");
			}
		}
		this.id = id;
		// Copying into a HashSet merges duplicate sections and keeps later changes to the caller's
		// collection from showing here.
		this.sections = Collections.unmodifiableSet(new HashSet(sections));
		this.place = place;
		this.maxShowCount = maxShowCount;
		// The banner is online-only if the flag is set or either content is external.
		this.onlineOnly = onlineOnly || content.external
				|| (expandedContent != null && expandedContent.external);
		this.content = content;
		this.expandedContent = expandedContent;
		this.showAfterWaitingMillis = showAfterWaitingMillis;
		this.closeAfterMillis = closeAfterMillis;
		if (showTriggers == null) {
			this.showTriggers = Collections.unmodifiableMap(Collections.emptyMap());
		} else {
			Map showTriggersMap = new HashMap();
			Iterator it = showTriggers.iterator();
			while (it.hasNext()) {
				TimedTrigger t = (TimedTrigger)it.next();
				// put returns the earlier trigger for the same key, so a non-null result means two
				// triggers share a key; an element of another class throws ClassCastException.
				TimedTrigger o = (TimedTrigger) showTriggersMap.put(t.triggerKey, t);
				if (o != null) {
					throw new IllegalArgumentException("Duplicated trigger in 'showTriggers'");
				}
			}
			this.showTriggers = Collections.unmodifiableMap(showTriggersMap);
		}
		if (hideTriggers == null) {
			this.hideTriggers = Collections.unmodifiableMap(Collections.emptyMap());
		} else {
			Map hideTriggersMap = new HashMap();
			Iterator it = hideTriggers.iterator();
			while (it.hasNext()) {
				HideTrigger t = (HideTrigger) it.next();
				HideTrigger o = (HideTrigger) hideTriggersMap.put(t.triggerKey, t);
				if (o != null) {
					throw new IllegalArgumentException("Duplicated trigger in 'hideTriggers'");
				}
			}
			this.hideTriggers = Collections.unmodifiableMap(hideTriggersMap);
		}
		this.url = url;
	}

	public final boolean isExpandable() {
		return this.expandedContent != null;
	}
	
	/**
	 * True only if the main content has that orientation and the expanded content, when present,
	 * has it too; e.g. landscape main content with no expanded content gives true for landscape.
	 */
	public final boolean hasContentFor(boolean landscape) {
		if (landscape) {
			return this.content.landscapeData != null
					&& (this.expandedContent == null
						|| this.expandedContent.landscapeData != null);
		} else {
			return this.content.portraitData != null
					&& (this.expandedContent == null
						|| this.expandedContent.portraitData != null);
		}
	}
	
	/**
	 * Equality by id only, so two banners with the same id but different content are equal.
	 */
	public final boolean equals(Object o) {
        return o instanceof Banner && ((Banner)o).id.equals(this.id);
    }
	
	public final int hashCode() {
		return this.id.hashCode();
	}
	
}
