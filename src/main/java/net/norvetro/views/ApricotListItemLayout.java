/*
 * Vertical linear layout with a banner container before and after its content, which tracks
 * whether the item sits at the first or last position of its ListView. Each container gets a
 * ListItemLayoutFilter made from this view. onLayout stores the two position flags in firstPending
 * and secondPending and posts the updater when either changes. Banners are offered through a
 * ViewBannerProvider over two PositionedAnimatedView placements, BEGIN on the first container and
 * END on the second, which getPlacement returns. While attached, the view is registered in the
 * shared PersistentStore registry.
 */
package net.norvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import net.norvetro.BannerPlacement;
import net.norvetro.BannerProvider;
import net.norvetro.PersistentStore;
import net.norvetro.ProviderListener;
import net.norvetro.banner.StickMode;
import net.norvetro.placements.PositionedAnimatedView;
import net.norvetro.util.ZeroSizePolicy;

/**
 * List item with sticky placements before and after its content: the first one is offered on the
 * list's first item, the second one on its last item.
 */
public class ApricotListItemLayout extends LinearLayout implements BannerProvider {
	final BannerContainer firstContainer;
	final BannerContainer secondContainer;
	/**
	 * Both flags start false: in a middle list position the first layout posts nothing, while
	 * outside a ListView it sets both to true and posts.
	 */
	boolean firstPending = false;
	boolean secondPending = false;
	private final PositionedAnimatedView placement;
	private final ViewBannerProvider provider;
	private final Runnable updater = new ListItemLayoutUpdater(this);

	public ApricotListItemLayout(Context context) {
		this(context, null);
	}

	public ApricotListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		firstContainer = new BannerContainer(context);
		secondContainer = new BannerContainer(context);
		firstContainer.setFilter(new ListItemLayoutFilter(this, ZeroSizePolicy.IF_ZERO_SIZE));
		secondContainer.setFilter(new ListItemLayoutFilter(this, ZeroSizePolicy.IF_ZERO_SIZE));
		// Both containers are added at construction, so content added later sits between them once
		// onViewAdded moves the second container.
		addView(firstContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(secondContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		placement = new PositionedAnimatedView(StickMode.END, secondContainer, this);
		placement.setListener(new ListLayoutListener(this));
		provider = new ViewBannerProvider(
				new PositionedAnimatedView(StickMode.BEGIN, firstContainer, this), placement);
	}

	/**
	 * The placement after the content.
	 */
	public final BannerPlacement getPlacement() {
		return placement;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// The second container stays after the content
		if (child != firstContainer && child != secondContainer) {
			// In a linear layout, bringChildToFront moves the child to the end, so the second
			// container stays below all content.
			bringChildToFront(secondContainer);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		boolean first = true;
		boolean second = true;
		// Outside a ListView, both flags stay true.
		if (getParent() instanceof ListView) {
			ListView list = (ListView) getParent();
			int position = list.getPositionForView(this);
			first = position == 0;
			// In a list of 5 items, position 4 sets second; a single item sets both. An invalid
			// position of -1 sets neither.
			second = position == list.getCount() - 1;
		}
		if (first != firstPending || second != secondPending) {
			firstPending = first;
			secondPending = second;
			// Removing the pending run first leaves at most one queued run when several layouts
			// change the flags before it executes; post runs it after this layout pass.
			removeCallbacks(updater);
			post(updater);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so the registry holds the item only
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
