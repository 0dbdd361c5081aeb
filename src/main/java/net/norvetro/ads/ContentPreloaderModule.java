/*
 * Downloads banner content in the background, one task at a time. A new banner list replaces the
 * pending set, a preload task gets a copy of it, and each loaded batch moves banners from pending
 * to loaded and posts the whole loaded list. A periodic timer calls scheduleLoad again, so banners
 * still pending after a failure or partial load are retried. update must run before scheduleLoad,
 * since it supplies the task factory, and the task callbacks clear loadTask so a later call can
 * start another.
 */
package net.norvetro.ads;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.norvetro.ApricotEngine;
import net.norvetro.EventListener;
import net.norvetro.Module;

public final class ContentPreloaderModule extends Module implements PreloadCallback {
    private ContentTaskFactory taskFactory;
    /**
     * Null while no task runs; scheduleLoad starts a task only then.
     */
    AsyncTask loadTask = null;
    final Set pendingBanners = new HashSet();
    /**
     * Banners of the current list whose content is stored; each batch hands on all of them.
     */
    final List loadedBanners = new ArrayList();
    int preloadTimerId;
    private final EventListener refreshListener = new ContentPreloadTriggerListener(this);
    private final EventListener bannersListener = new BannersEventListener(this);

    final void scheduleLoad() {
        if (loadTask == null && pendingBanners.size() != 0) {
            // A copy is passed so the task does not see pending change under it.
            loadTask = taskFactory.startPreload(this).executeTask(new List[]{new ArrayList(pendingBanners)});
        }
    }

    @Override
    public final void onLoadFailed(Exception e) {
        loadTask = null;
        Log.e("APRICOT-ContentPreloaderModule", "Banners contents load failed", e);
    }

    @Override
    public final void onLoaded(List loaded) {
        pendingBanners.removeAll(loaded);
        loadedBanners.addAll(loaded);
        // BannersPreloadedEvent rejects an empty list, so it is posted only when something loaded.
        if (!loaded.isEmpty())
        {
            getEngine().postEvent(new BannersPreloadedEvent(loadedBanners));
        }
    }

    @Override
    protected final void onRegister() {
        getEngine().addListener(TimerTickEvent.class, refreshListener);
        getEngine().addListener(BannersEvent.class, bannersListener);
    }

    @Override
    public final void update() {
        taskFactory = (ContentTaskFactory) getEngine().getModule(DefaultServerApiModule.class);
    }

    @Override
    protected final void onStart() {
        // The timer id is kept so the trigger listener reacts only to this timer's ticks.
        preloadTimerId = ((TimerModule) getEngine().getModule(TimerModule.class)).schedule(30000L, 2000L);
    }

    @Override
    protected final void onStop() {
        // cancel(true) may interrupt the running task; loadTask is cleared so a later start can
        // begin a new one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected final void onDestroy() {
        ApricotEngine engine = getEngine();
        engine.removeListener(bannersListener);
        engine.removeListener(refreshListener);
    }

    @Override
    public final void onFinished() {
        loadTask = null;
    }

    @Override
    public final void onCancelled() {
        loadTask = null;
    }
}
