/*
 * Keeps the banner list refreshed. Three listeners, registered in onRegister, feed timer ticks,
 * app start and load requests into scheduleLoad. scheduleLoad starts a server load through the
 * loader module, which reports back through the BannerLoadCallback methods. update must run before
 * onStart and scheduleLoad, because it fetches the timer, loader and state modules that they use.
 * The pending flag is shared with the listeners and records that a load is wanted. refreshTask
 * marks a load in flight and is cleared by onLoaded, onFinished, onCancelled and onStop.
 */
package net.norvetro.ads;

import android.os.AsyncTask;

import java.util.List;

import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.event.BannersLoadRequestEvent;

/**
 * Drives banner list loading from timer ticks, load requests and other engine events. At most one
 * load is in flight at a time.
 */
public final class BannerPoolModule extends Module implements BannerLoadCallback {
    private final EventListener loadTimerListener;
    private final EventListener appStartListener;
    private final EventListener loadRequestListener;
    private ContentTaskFactory loader;
    private TimerModule timers;
    private StateInfoCollectorModule stateInfo;
    private AsyncTask refreshTask;
    /**
     * Set by the listeners when a load is wanted and cleared only when a list arrives in onLoaded,
     * so a failed or skipped load leaves it set for the next scheduleLoad.
     */
    boolean pending;
    /**
     * Timer ids returned in onStart; LoadTimerListener compares each tick's id against these two.
     */
    int firstLoadTimerId;
    int refreshTimerId;

    public BannerPoolModule() {
        loadTimerListener = new LoadTimerListener(this);
        appStartListener = new AppStartLoadListener(this);
        loadRequestListener = new LoadRequestListener(this);
    }

    final void scheduleLoad() {
        // Loads only when something asked for one and none is running. While disconnected, a
        // BannersNotLoadedEvent is posted instead of a server load.
        if (pending && refreshTask == null) {
            if (stateInfo.isDisconnected()) {
                getEngine().postEvent(new BannersNotLoadedEvent());
            } else {
                // The returned task is kept so that later calls see a load in flight until one of
                // the callbacks clears it.
                refreshTask = loader.startLoad(this).executeTask(new Void[0]);
            }
        }
    }

    @Override
    public final void onLoaded(List list) {
        // Clearing both fields lets the next request start a new load.
        refreshTask = null;
        pending = false;
        getEngine().postEvent(new BannersEvent(list));
    }

    @Override
    protected final void onRegister() {
        getEngine().addListener(TimerTickEvent.class, loadTimerListener);
        getEngine().addListener(AppStartedEvent.class, appStartListener);
        getEngine().addListener(BannersLoadRequestEvent.class, loadRequestListener);
    }

    @Override
    public final void update() {
        timers = (TimerModule) getEngine().getModule(TimerModule.class);
        loader = (ContentTaskFactory) getEngine().getModule(DefaultServerApiModule.class);
        stateInfo = (StateInfoCollectorModule) getEngine().getModule(StateInfoCollectorModule.class);
    }

    @Override
    protected final void onStart() {
        // Ticks of this timer call scheduleLoad without setting pending, so they only start a load
        // that was already asked for.
        firstLoadTimerId = timers.schedule(30000L, 100L);
        // Ticks of this timer set pending before calling scheduleLoad, so each tick asks for a
        // fresh load.
        refreshTimerId = timers.schedule(300000L, 300000L);
    }

    @Override
    protected final void onStop() {
        if (refreshTask != null) {
            // cancel(false) does not interrupt a load that is already running; dropping the
            // reference at once lets a later scheduleLoad start again.
            refreshTask.cancel(false);
            refreshTask = null;
        }
        timers.cancel(firstLoadTimerId);
        timers.cancel(refreshTimerId);
    }

    @Override
    protected final void onDestroy() {
        getEngine().removeListener(loadTimerListener);
        getEngine().removeListener(appStartListener);
        getEngine().removeListener(loadRequestListener);
    }

    @Override
    public final void onFinished() {
        // A finished load without a list is still followed by a BannersNotLoadedEvent.
        refreshTask = null;
        getEngine().postEvent(new BannersNotLoadedEvent());
    }

    @Override
    public final void onCancelled() {
        // pending is left as it was, so a wanted load that was cancelled is retried on the next
        // scheduleLoad.
        refreshTask = null;
    }
}
