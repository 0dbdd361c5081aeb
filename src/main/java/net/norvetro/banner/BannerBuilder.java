/*
 * Mutable builder for Banner. Each setter stores one value and returns this for chaining, and
 * build passes everything to the Banner constructor, which does all validation. Triggers are kept
 * in maps keyed by triggerKey, so adding a trigger whose key is already present replaces the
 * earlier one and never reaches Banner's duplicate check. Sections go into a set, so repeats
 * merge.
 */
package net.norvetro.banner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BannerBuilder {
	
	private String id;
	private Set sections;
	private BannerPlace place;
	private int maxShowCount;
	private boolean onlineOnly;
	private ContentData content;
	private ContentData expandedContent;
	private Long showAfterWaitingMillis;
	private Long closeAfterMillis;
	private Map showTriggers;
	private Map hideTriggers;
	private String url;

	/**
	 * Defaults: maxShowCount 1, empty sections and triggers; id, place, content and a show condition
	 * must still be set before build.
	 */
	public BannerBuilder() {
		this.sections = new HashSet();
		this.maxShowCount = 1;
		this.showTriggers = new HashMap();
		this.hideTriggers = new HashMap();
	}

	/**
	 * May be called more than once; Banner copies the sections and trigger values, so later
	 * builder changes do not alter a built banner.
	 */
	public final Banner build() {
		return new Banner(
				this.id, this.sections, this.place, this.maxShowCount,
				this.onlineOnly, this.content, this.expandedContent,
				this.showAfterWaitingMillis, this.closeAfterMillis,
				this.showTriggers.values(), this.hideTriggers.values(),
				url
			);
	}

	public final BannerBuilder setMaxShowCount(int maxShowCount) {
		this.maxShowCount = maxShowCount;
		return this;
	}
	
	public final BannerBuilder setShowAfterWaitingMillis(
			Long showAfterWaitingMillis) {
		this.showAfterWaitingMillis = showAfterWaitingMillis;
		return this;
	}
	
	public final BannerBuilder setId(String id) {
		this.id = id;
		return this;
	}

	public final BannerBuilder setPlace(BannerPlace place) {
		this.place = place;
		return this;
	}

	public final BannerBuilder setContent(ContentData content) {
		this.content = content;
		return this;
	}

	public final BannerBuilder addHideTrigger(HideTrigger trigger) {
		// Replaces any hide trigger with the same key.
		this.hideTriggers.put(trigger.triggerKey, trigger);
		return this;
	}

	public final BannerBuilder addShowTrigger(TimedTrigger trigger) {
		// Replaces any show trigger with the same key.
		this.showTriggers.put(trigger.triggerKey, trigger);
		return this;
	}

	public final BannerBuilder setOnlineOnly(boolean onlineOnly) {
		this.onlineOnly = onlineOnly;
		return this;
	}

	/**
	 * Stored as closeAfterMillis on the built banner.
	 */
	public final BannerBuilder setHideAfterMillis(Long closeAfterMillis) {
		this.closeAfterMillis = closeAfterMillis;
		return this;
	}

	public final BannerBuilder addSection(String section) {
		this.sections.add(section);
		return this;
	}
	
	public final BannerBuilder setExpandedContent(ContentData expandedContent) {
		this.expandedContent = expandedContent;
		return this;
	}
	
	public final BannerBuilder setUrl(String url) {
		this.url = url;
		return this;
	}
}
