/*
 * Groups registered providers by the Context each one reports and posts an engine event when one
 * is actually added or removed. getProviders returns a new list copy, or an empty immutable list
 * for an unknown context. register creates a context's set on first use. unregister drops that set
 * once it empties.
 */
package net.norvetro;

import android.content.Context;

import net.norvetro.util.WeakSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Registry for all the available banner providers, grouped by their context.
 */
public final class BannerProviderRegistry {

	/**
	 * WeakHashMap keys are held weakly, so an entry goes away once its context is otherwise
	 * unreachable; the values are WeakSet instances.
	 */
	private final WeakHashMap providersByContext = new WeakHashMap(); 
	
	public final List getProviders(Context context) {
		WeakSet providers = (WeakSet)this.providersByContext.get(context);
		if (providers == null) {
			return Collections.emptyList();
		} else {
			return new ArrayList(providers);
		}
	}
	
	public final void register(BannerProvider provider) {
		Context context = provider.getContext();
		WeakSet providers = (WeakSet) this.providersByContext.get(context);
		if (providers == null) {
			providers = new WeakSet();
			this.providersByContext.put(context, providers);
		}
		// Posting depends on add's result, so registering the same provider twice posts one
		// ProviderAddedEvent; nothing is posted while getEngine returns null.
		if (providers.add(provider)) {
			// Added
			ApricotEngine engine = Apricot.getEngine();
			if (engine != null) {
				engine.postEvent(new ProviderAddedEvent(provider));
			}
		}
	}
	
	public final void unregister(BannerProvider provider) {
		WeakSet providers = (WeakSet) this.providersByContext.get(provider.getContext());
		if (providers == null) {
			return;
		}
		// As with register, the event and the cleanup of the empty set happen only when remove
		// reports a change.
		if (providers.remove(provider)) {
			Context context = provider.getContext();
			providers = (WeakSet) this.providersByContext.get(context);
			if (providers.isEmpty()) {
				this.providersByContext.remove(context);
			}
			// Removed
			ApricotEngine engine = Apricot.getEngine();
			if (engine != null) {
				engine.postEvent(new ProviderRemovedEvent(provider));
			}
		}
	}
}
