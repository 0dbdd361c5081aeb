/*
 * Holds one banner's state within a section. startRender asks the pool's view factory for a
 * renderer, and the renderer calls back onBannerReady or onBannerError. The slot then shows the
 * view through the section's host and reports the outcome to the pool. placeRef holds the section
 * weakly, so placeRef.get() may return null once the section is gone. When the banner data sets a
 * close budget, each show posts a delayed main-thread task, and stopRender reduces the budget;
 * release ends the slot and removes it from the pool's list. Commands from the banner view arrive
 * at handleCommand, and countCommand counts commands against the banner's hide triggers.
 */
package net.norvetro.ads;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import net.norvetro.CloseListener;
import net.norvetro.SectionContext;
import net.norvetro.banner.Banner;
import net.norvetro.banner.HideTrigger;
import net.norvetro.banner.ResolvedBanner;

public class BannerSlot implements BannerListener, CloseListener {
    final BannerModule pool;
    public boolean placed;
    /**
     * Set by startRender; every other method reads it through get(), so they are to be called only
     * after a render has started.
     */
    public WeakReference<SectionContext> placeRef;
    /**
     * For each command name, how many times it has been counted toward its hide trigger; an entry
     * is removed when its trigger fires.
     */
    private final Map commandCounts;
    private BannerRenderer renderer;
    /**
     * Turns true after the first show and decides the firstShow flag passed to the host.
     */
    private boolean rendered;
    private boolean closed;
    private Runnable timeoutRunnable;
    /**
     * Wall-clock time of the latest show in ms; 0 means not shown since the last stopRender.
     */
    private long renderStartTime;
    private ResolvedBanner cachedLayout;
    public final Banner bannerData;
    public final boolean expanded;
    /**
     * Remaining close budget in ms, or null when there is none; copied from the banner data and
     * reduced by stopRender.
     */
    private Long timeoutMillis;

    public BannerSlot(BannerModule pool, Banner bannerData, boolean expanded) {
        this.pool = pool;
        placed = false;
        commandCounts = new HashMap();
        rendered = false;
        closed = false;
        timeoutRunnable = null;
        cachedLayout = null;
        this.bannerData = bannerData;
        this.expanded = expanded;
        timeoutMillis = bannerData.closeAfterMillis;
    }

    @Override
    public void onClose() {
        release();
        // The slot is released before the pool is told of the close.
        pool.closeBanner(this, placeRef.get());
    }

    @Override
    public void onBannerReady(View view, ResolvedBanner layout) {
        SectionContext sectionContext = placeRef.get();
        // The section was collected, so the render is stopped without showing.
        if (sectionContext == null) {
            Log.w("APRICOT-BannerPoolModule", "Banner rendered after place disappeared");
            stopRender();
        } else if (sectionContext.isActive()) {
            Log.w("APRICOT-BannerPoolModule", "Banner rendered after place was already occupied");
            stopRender();
        } else {
            boolean firstShow = !rendered;
            sectionContext.getHost().show(view, layout, this, firstShow);
            pool.bannerShown(this, sectionContext);
            rendered = true;
            renderStartTime = System.currentTimeMillis();
            if (timeoutMillis != null) {
                // The budget is never below 2000 ms at show time: a budget of 500 ms, or one left
                // at -300 ms by stopRender, is posted as 2000 ms.
                timeoutMillis = Math.max(timeoutMillis, 2000L);
                timeoutRunnable = new ShowBannerTask(this, sectionContext);
                pool.getEngine().getMainHandler().postDelayed(timeoutRunnable, timeoutMillis);
            }
        }
    }

    @Override
    public void onBannerError(Exception ex) {
        release();
        Log.e("APRICOT-BannerPoolModule", "Banner render failed", ex);
        // The slot is released before the pool hears of the failure; placeRef.get() may be null
        // here.
        pool.bannerFailed(this, placeRef.get());
    }

    public void handleCommand(String cmd) {
        // A command matching the pool's pattern is handled here by its first group; any other URL
        // goes to the pool as a slot command.
        Matcher matcher = BannerModule.apricotUrlPattern.matcher(cmd);
        if (matcher.matches()) {
            String command = matcher.group(1);
            Log.d("APRICOT-BannerPoolModule", new StringBuilder().append("Inner banner command received: '").append(command).append("'").toString());
            // close and cancel both release the slot but are reported to different pool methods.
            if ("close".equals(command)) {
                release();
                pool.closeBanner(this, placeRef.get());
            } else if ("cancel".equals(command)) {
                release();
                pool.cancelBanner(this, placeRef.get());
            } else {
                Log.w("APRICOT-BannerPoolModule", new StringBuilder().append("Unknown apricot_api command: '").append(command).append("'").toString());
            }
        } else {
            pool.onSlotCommand(this, placeRef.get(), cmd);
        }
    }

    public void startRender(SectionContext section) {
        // Each render replaces the section reference and the renderer; the layout comes from
        // layoutFor, so it matches the current orientation.
        placeRef = new WeakReference<SectionContext>(section);
        placed = true;
        renderer = pool.viewFactory.createView(layoutFor(), section.getContext(), this, this);
        closed = false;
        // Removing before adding means a repeat render does not add a second entry for this slot.
        pool.banners.remove(this);
        pool.banners.add(this);
    }

    public void onBannerClicked(ResolvedBanner layout) {
        // Expandable layouts ask the pool to expand the banner; other layouts ask it to open the
        // link.
        if (layout.expandable) {
            pool.onExpandRequested(this, placeRef.get());
        } else {
            pool.onLinkOpenRequested(this, placeRef.get());
        }
    }

    /**
     * Hides the host's banner like release, but keeps the slot in the pool. It also charges the
     * shown time against the close budget.
     */
    public void stopRender() {
        if (renderer != null) {
            renderer.cancel();
            renderer = null;
        }
        SectionContext sectionContext = placeRef.get();
        if (sectionContext != null && sectionContext.isActive()) {
            // Passes false where release passes true.
            sectionContext.getHost().hide(false);
        }
        if (timeoutRunnable != null) {
            pool.getEngine().getMainHandler().removeCallbacks(timeoutRunnable);
        }
        // startRender resets this flag, so isClosed tells whether the slot was stopped since its
        // latest render.
        closed = true;
        if (timeoutMillis != null && renderStartTime > 0) {
            // Only the unused time remains: a 10000 ms budget shown for 4000 ms leaves 6000 ms for
            // the next show. A render that was never shown charges nothing.
            timeoutMillis = timeoutMillis - (System.currentTimeMillis() - renderStartTime);
            // Zeroing the start keeps a second stopRender from charging the same show twice; a
            // budget charged past zero is raised back to 2000 ms on the next show.
            renderStartTime = 0;
        }
    }

    /**
     * Returns true only on the call that brings a command's count up to its trigger's count, then
     * counting restarts. Example: with a trigger count of 3, calls return false, false, true, then
     * false again. Commands with no trigger return false and are not counted, and a trigger count
     * of 0 or less is never reached.
     */
    public boolean countCommand(String command) {
        boolean closeReady = true;
        HideTrigger hideTrigger = (HideTrigger) bannerData.hideTriggers.get(command);
        if (hideTrigger == null) {
            closeReady = false;
        } else {
            int count;
            if (commandCounts.containsKey(command)) {
                count = (((Integer) commandCounts.get(command)).intValue()) + 1;
            } else {
                count = 1;
            }
            if (count == hideTrigger.count) {
                commandCounts.remove(command);
            } else {
                commandCounts.put(command, Integer.valueOf(count));
                closeReady = false;
            }
        }
        return closeReady;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Ends the slot: cancels rendering and the timer, hides the host's banner and drops the slot
     * from the pool.
     */
    public void release() {
        if (renderer != null) {
            renderer.cancel();
            renderer = null;
        }
        SectionContext sectionContext = placeRef.get();
        if (sectionContext != null && sectionContext.isActive()) {
            sectionContext.getHost().hide(true);
        }
        if (timeoutRunnable != null) {
            pool.getEngine().getMainHandler().removeCallbacks(timeoutRunnable);
        }
        // Unlike stopRender, release neither sets closed nor charges the close budget.
        pool.banners.remove(this);
    }

    /**
     * Caches the resolved layout and rebuilds it only when the orientation differs from the cached
     * one.
     */
    public ResolvedBanner layoutFor() {
        boolean landscape = !pool.stateInfo.isPortrait();
        if (cachedLayout == null || cachedLayout.landscape != landscape) {
            cachedLayout = ResolvedBanner.create(bannerData, expanded, landscape);
        }
        return cachedLayout;
    }
}
