/*
 * Frame layout that holds a banner container beside or over its other children and offers the
 * banners it shows through a provider. The container is added first with SideLayoutParams, whose
 * overlay flag and side value steer measuring and layout. Unless it overlays, the other children
 * are measured again to leave room for the banner and, for sides 0 and 1, shifted past it. While
 * attached the view is registered in the shared PersistentStore registry, and the BannerProvider
 * calls go to a ViewBannerProvider over a SideSlideView on the container.
 */
package net.norvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import net.norvetro.BannerProvider;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderListener;
import net.norvetro.placements.SideSlideView;

/**
 * Frame layout whose content can get a side banner docked to one of its edges.
 */
public class ApricotLayout extends FrameLayout implements BannerProvider {
	private final BannerContainer sideContainer;
	private final ViewBannerProvider provider;

	public ApricotLayout(Context context) {
		this(context, null);
	}

	public ApricotLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		sideContainer = new BannerContainer(context);
		sideContainer.setPending(true);
		addView(sideContainer, new SideLayoutParams(1, true));
		provider = new ViewBannerProvider(new SideSlideView(sideContainer, this));
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The banner stays above the content
		if (child != sideContainer) {
			// Bringing the container to the front moves it to the last child index, so it is drawn
			// over content added later.
			bringChildToFront(sideContainer);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The container itself has now been measured, so its size is available below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		SideLayoutParams params = (SideLayoutParams) sideContainer.getLayoutParams();
		if (params.overlay) {
			return;
		}
		// Beside the content: the content gets the room the banner leaves
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != sideContainer && child.getVisibility() != GONE) {
				// For an even side, the banner's width is subtracted from the width left for
				// content, and for an odd side its height. A 100 px wide banner on side 0 in a
				// 1080 px frame leaves 980 px.
				measureChildWithMargins(child,
						widthMeasureSpec, params.side % 2 == 0 ? sideContainer.getMeasuredWidth() : 0,
						heightMeasureSpec, params.side % 2 == 1 ? sideContainer.getMeasuredHeight() : 0);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		SideLayoutParams params = (SideLayoutParams) sideContainer.getLayoutParams();
		// Only sides 0 and 1 move the content; for other sides the room left by measuring is
		// enough.
		if (params.overlay || params.side > 1) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != sideContainer) {
				child.offsetLeftAndRight(params.side == 0 ? sideContainer.getWidth() : 0);
				child.offsetTopAndBottom(params.side == 1 ? sideContainer.getHeight() : 0);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so the registry holds the view only
		// while it is in a window.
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
		provider.setListener(listener);
	}

	@Override
	public final void setEnabled(boolean enabled) {
		provider.setEnabled(enabled);
	}
}
