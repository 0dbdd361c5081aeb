/*
 * Lays out scroll content in a LinearLayout and keeps one BannerContainer of its own as the last
 * child, so a sticky placement fixed to the END follows whatever content is added. The constructor
 * builds the container with a ScrollContentFilter and the pending flag set. It wraps the container
 * in a PositionedAnimatedView that reports to a ScrollContentListener, and exposes that placement
 * through a ViewBannerProvider. The layout is in the shared PersistentStore registry only between
 * attach and detach.
 */
package net.norvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import net.norvetro.BannerPlacement;
import net.norvetro.BannerProvider;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderListener;
import net.norvetro.banner.StickMode;
import net.norvetro.placements.PositionedAnimatedView;
import net.norvetro.util.VisibilityChecker;
import net.norvetro.util.ZeroSizePolicy;

/**
 * Content of a scroll view with a sticky placement after its last child.
 */
public class ApricotScrollContentLayout extends LinearLayout implements BannerProvider {
	/**
	 * Checkers for the vertical and the horizontal orientation.
	 */
	final VisibilityChecker primaryChecker = new ScrollContentFocusFilter(this, ZeroSizePolicy.IF_ZERO_SIZE, ZeroSizePolicy.NEVER);
	/**
	 * Takes the same two ZeroSizePolicy arguments as primaryChecker, in swapped order.
	 */
	final VisibilityChecker secondaryChecker = new ScrollContentFocusFilter(this, ZeroSizePolicy.NEVER, ZeroSizePolicy.IF_ZERO_SIZE);
	boolean bannerShown = false;
	private final BannerContainer container;
	private final PositionedAnimatedView placement;
	private final ViewBannerProvider provider;

	public ApricotScrollContentLayout(Context context) {
		this(context, null);
	}

	public ApricotScrollContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		container = new BannerContainer(context);
		container.setFilter(new ScrollContentFilter(this));
		container.setPending(true);
		// The container is added before any child inflated from XML. It would then sit first, but
		// each later child passes through onViewAdded, which moves it back to the end.
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		placement = new PositionedAnimatedView(StickMode.END, container, this);
		placement.setListener(new ScrollContentListener(this));
		provider = new ViewBannerProvider(placement);
	}

	/**
	 * The orientation: 1 vertical, 0 horizontal.
	 */
	public final int getMode() {
		return getOrientation();
	}

	public final BannerPlacement getPlacement() {
		return placement;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The banner stays after the content
		if (child != container) {
			// In a LinearLayout bringChildToFront moves the child to the last index, so the
			// container is laid out after the content. The guard skips the container's own addView
			// in the constructor.
			bringChildToFront(container);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration here and unregistration in onDetachedFromWindow come in pairs, so the
		// registry holds this view only while it is attached.
		PersistentStore.getSharedRegistry().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PersistentStore.getSharedRegistry().unregister(this);
	}

	@Override
	public final List getBanners() {
		return provider.getBanners();
	}

	@Override
	public final void addListener(ProviderListener listener) {
		// ViewBannerProvider keeps a single listener, so a second call replaces the first listener
		// rather than adding to it.
		provider.setListener(listener);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		// Does not call super.setEnabled, so the view's own enabled state never changes. The flag
		// goes unchanged to setPaused on the container.
		provider.setEnabled(enabled);
	}
}
