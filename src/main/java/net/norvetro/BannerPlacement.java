/*
 * Wraps a caller's view in a container laid out for the banner's scale mode, may add a close
 * button, and hands the result to a subclass to display. A placement holds at most one banner:
 * show sets container and currentBanner, hide clears them, and isShown tests container. show
 * validates its input, builds the view tree, fetches BannerResources from the engine, then calls
 * onShow before notifying the listener. hide calls onHide before clearing state, so subclasses can
 * still reach the container. canAccept delegates to the LogicalPlace's place check.
 */
package net.norvetro;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.norvetro.ads.BannerResources;
import net.norvetro.ads.ButtonIcon;
import net.norvetro.banner.ResolvedBanner;
import net.norvetro.banner.ScaleMode;
import net.norvetro.views.AspectLayoutParams;
import net.norvetro.views.PaddingAwareFrameLayout;

public abstract class BannerPlacement {

	private final Context context;
	private final LogicalPlace logicalPlace;
	private PlacementListener listener = null;
	private BannerResources resources;
	/**
	 * Non-null only between a successful show and the next hide; show, hide and isShown all use it
	 * as the "occupied" flag.
	 */
	private PaddingAwareFrameLayout container;
	private ResolvedBanner currentBanner;
	
	public BannerPlacement(Context context, LogicalPlace logicalPlace) {
		if (context == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null");
		}
		if (logicalPlace == null) {
			throw new IllegalArgumentException("Argument 'logicalPlace' must not be null");
		}
		this.context = context;
		this.logicalPlace = logicalPlace;
	}
	
	public LogicalPlace getLogicalPlace() {
		return this.logicalPlace;
	}
	
	/**
	 * Throws if view is null, if the banner is null or its place is not accepted, or if a banner
	 * is already shown; a null closeListener only suppresses the close button.
	 */
	public final void show(View view, ResolvedBanner banner, CloseListener closeListener, boolean shouldShowAnimation) {
		if (view == null) {
			throw new IllegalArgumentException("Argument 'view' must not be null");
		}
		if (!canAccept(banner)) {
			throw new IllegalArgumentException("This place cannot accept the given banner");
		}
		if (this.container != null) {
			throw new IllegalStateException("Some view is already placed here");
		}
		
		this.currentBanner = banner;
		
		// Wrap into container(s)
		PaddingAwareFrameLayout contentContainer = new PaddingAwareFrameLayout(context);
		// Layout that receives the close button
		PaddingAwareFrameLayout buttonParent;
		// DISTORT stretches the view to the container's full size and ignores aspectRatio.
		if (banner.scaleMode == ScaleMode.DISTORT) {
			// Full scaling
			contentContainer.addView(view, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			buttonParent = contentContainer;
		} else if (banner.scaleMode == ScaleMode.CROP) {
			// Crop to fit
			AspectLayoutParams containerParams = new AspectLayoutParams();
            // The double aspect ratio is narrowed to float, e.g. 1.5 becomes 1.5f; here the view
            // itself gets the aspect params, with fitMode 1.
            containerParams.weight = (float)banner.aspectRatio;
            containerParams.gravity = Gravity.CENTER;
            containerParams.fitMode = 1;
            contentContainer.addView(view, containerParams);
            buttonParent = contentContainer;
		} else if (banner.scaleMode == ScaleMode.FIT) {
			// Proportional scaling
            PaddingAwareFrameLayout resizeLayout = new PaddingAwareFrameLayout(this.context);
            // FIT puts the view in an inner layout and gives that layout the aspect params, with
            // fitMode 2; the close button goes into this inner layout.
            resizeLayout.addView(view, new FrameLayout.LayoutParams(
            		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Resize layout wrapper
            AspectLayoutParams layoutParams = new AspectLayoutParams();
            layoutParams.weight = (float)banner.aspectRatio;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.fitMode = 2;
            contentContainer.addView(resizeLayout, layoutParams);
            buttonParent = resizeLayout;
		} else {
			// Reached only if scaleMode is none of the three values, such as null; ContentData
			// rejects a null scale mode.
			throw new RuntimeException("Not possible");
		}
		this.container = contentContainer;
		
		// Kept in a field so getResources works for subclasses after show; the close icon also
		// comes from it.
		this.resources = ((BannerResources)Apricot.getEngine().getModule(BannerResources.class));
		// Create and add the close button if necessary
		if (banner.showCloseButton && closeListener != null) {
			ImageView closeButton = new ImageView(this.context);
	        closeButton.setImageDrawable(this.resources.getIcon(ButtonIcon.CLOSE_BUTTON));
	        // The click only forwards to closeListener; it does not call hide, so hiding is left
	        // to that listener.
	        closeButton.setOnClickListener(new CloseClickListener(this, closeListener));
	        closeButton.setFocusable(false);
			// Width and height come from the same call with 36, so the button is square.
			int width = PersistentStore.dpToPx(this.context, 36);
			int height = PersistentStore.dpToPx(this.context, 36);
	        int closeButtonGravity = this.getCloseButtonGravity();
	        // The subclass's gravity positions the button inside buttonParent, which is the view's
	        // own layout in every mode.
	        buttonParent.addView(closeButton, new FrameLayout.LayoutParams(width, height, closeButtonGravity));
		}
		// The subclass starts its display before the listener hears onShow.
		this.onShow(shouldShowAnimation);
		if (this.listener != null) {
			this.listener.onShow(this);
		}
	}
	
	public final void setListener(PlacementListener listener) {
		this.listener = listener;
	}
	
	public final void hide(boolean shouldShowAnimation) {
		if (this.container == null) {
			throw new IllegalStateException("There is no view placed here: cannot hide");
		}
		// onHide runs while container and currentBanner are still set, so getContainer and
		// getCurrentBanner still work inside it.
		this.onHide(shouldShowAnimation);
		this.container = null;
		this.currentBanner = null;
		if (this.listener != null) {
			this.listener.onHide();
		}
	}

	public final boolean canAccept(ResolvedBanner banner) {
		return banner != null && this.logicalPlace.acceptsPlace(banner.place);
	}
	
	protected abstract void onShow(boolean shouldShowAnimation);
	
	protected abstract void onHide(boolean shouldShowAnimation);

	protected abstract int getCloseButtonGravity();

	public final Context getContext() {
		return this.context;
	}
	
	/**
	 * Null until the first show.
	 */
	protected final BannerResources getResources() {
		return this.resources;
	}
	
	protected final PaddingAwareFrameLayout getContainer() {
		return this.container;
	}
	
	protected final ResolvedBanner getCurrentBanner() {
		return this.currentBanner;
	}
	
	public final boolean isShown() {
		return this.container != null;
	}
	
	@Override
	public int hashCode() {
		return logicalPlace.hashCode();
	}
	
	@Override
	public String toString() {
		return logicalPlace.toString();
	}
}
