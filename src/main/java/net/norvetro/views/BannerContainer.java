/*
 * Frame layout that tracks whether a banner slot is usable and reports each change to one
 * listener. It is usable only while attached, not paused, pending, and either the data is not
 * ready or the visibility filter accepts this view. Each setter and each attach or detach event
 * recomputes the flag at once. While all four conditions hold, a queued AvailabilityCheckRunnable
 * keeps checking so that visibility changes are noticed. Temporary detaches clear the attached
 * flag, and a posted ReattachRunnable sets it again.
 */
package net.norvetro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import net.norvetro.PersistentStore;
import net.norvetro.util.VisibilityChecker;
import net.norvetro.util.ZeroSizePolicy;

public class BannerContainer extends PaddingAwareFrameLayout {
    private AvailabilityListener listener;
    /**
     * The starting values leave the slot unavailable until setPending(true) is called and the view
     * is attached.
     */
    private boolean dataReady          = true;
    private boolean pending            = false;
    /**
     * Package-private so that ReattachRunnable can set it back to true.
     */
    boolean    attached       = false;
    private boolean available          = false;
    private boolean paused             = false;

    /**
     * Built once with ZeroSizePolicy.IF_ZERO_SIZE; setFilter(null) returns to it.
     */
    private final VisibilityChecker defaultFilter;
    private VisibilityChecker filter;
    private final Runnable checkRunnable;
    private final Runnable reattachRunnable;

    public BannerContainer(final Context context) {
        super(context);
        this.filter = defaultFilter = new VisibilityChecker(ZeroSizePolicy.IF_ZERO_SIZE);
        this.checkRunnable = new AvailabilityCheckRunnable(this);
        this.reattachRunnable = new ReattachRunnable(this);
    }

    public BannerContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerContainer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.filter = defaultFilter = new VisibilityChecker(ZeroSizePolicy.IF_ZERO_SIZE);
        this.checkRunnable = new AvailabilityCheckRunnable(this);
        this.reattachRunnable = new ReattachRunnable(this);
    }

    // Recomputes availability and notifies the listener on change; while the
    // filter decides, the check is repeated every 100 ms.
    void updateAvailability() {
        // Removing first means repeated calls never stack more than one queued check from this
        // method.
        removeCallbacks(checkRunnable);
        // Polling runs only when dataReady is set, because otherwise the filter is not consulted
        // below.
        if (attached && !paused && pending && dataReady) {
            postDelayed(checkRunnable, 100L);
        }
        // For example, attached, not paused, pending and dataReady false gives true without asking
        // the filter; with dataReady true the result is whatever filter.isViewVisible(this)
        // returns.
        final boolean nowAvailable = attached && !paused && pending && (!dataReady || filter.isViewVisible(this));
        if (available != nowAvailable) {
            // Logs only on a change, e.g. "av+ at+ p- e+ d+" for available, attached, not paused,
            // pending and data ready.
            Log.d("ADKIT-BannerContainer", "AVAILABILITY :: " + PersistentStore.toCompactHash(this) + "@" + ((getParent() == null) ? "" : getParent().getClass().getSimpleName()) + " " + (nowAvailable ? "av+" : "av-") + " " + (attached ? "at+" : "at-") + " " + (paused ? "p+" : "p-") + " " + (pending ? "e+" : "e-") + " " + (dataReady ? "d+" : "d-"));
            available = nowAvailable;
            if (listener != null) {
                // The listener sees each transition once, after the stored flag is updated, so
                // isAvailable inside the callback already matches.
                listener.onAvailabilityChanged(this, nowAvailable);
            }
        }
    }

    public final void setFilter(final VisibilityChecker filter) {
        if (filter == null) {
            this.filter = defaultFilter;
        }
        else {
            this.filter = filter;
        }
    }

    public final void setListener(final AvailabilityListener listener) {
        this.listener = listener;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
        this.updateAvailability();
    }

    public final void setPending(final boolean pending) {
        this.pending = pending;
        this.updateAvailability();
    }

    public final void setDataReady(final boolean dataReady) {
        this.dataReady = dataReady;
        this.updateAvailability();
    }

    public final boolean isAvailable() {
        return this.available;
    }

    @Override
    protected void onAttachedToWindow() {
        this.attached = true;
        this.updateAvailability();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.attached = false;
        this.updateAvailability();
    }

    /**
     * The reattach is posted rather than done inline, so attached stays false until the queue runs
     * it; earlier queued runs of both runnables are dropped so only one reattach waits.
     */
    @Override
    public void onFinishTemporaryDetach() {
        removeCallbacks(this.checkRunnable);
        removeCallbacks(this.reattachRunnable);
        post(this.reattachRunnable);
    }

    @Override
    public void onStartTemporaryDetach() {
        // Availability is not recomputed here, so isAvailable and the listener keep the last value
        // until the reattach runs.
        this.attached = false;
        removeCallbacks(this.checkRunnable);
    }
}
