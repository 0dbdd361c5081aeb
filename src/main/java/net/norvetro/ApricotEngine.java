package net.norvetro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.norvetro.event.SectionDeactivateEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Event bus and module container. Modules are added while NOT_STARTED. start moves the engine to
 * STARTING, creates the main handler and launches a background looper thread. completeStart then
 * wires, updates and starts every module before switching to STARTED. Events posted from any
 * thread go into a concurrent queue and are drained only on the main thread, and only once
 * STARTED. A PersistentStore is opened through openStore and closed by a task on the event
 * handler. finish stops and destroys modules only when the engine had fully started.
 */
public final class ApricotEngine {

    /**
     * volatile so that reads from other threads see the latest lifecycle state.
     */
    volatile EngineState state;

    //threads
    Handler mainHandler;
    /**
     * This is not assigned in the constructor or in start. closeStore and StoreNamespace post
     * store work to it.
     */
    Handler eventHandler;
    private final Thread backgroundThread;

    private final Executor executor;

    //persistent
    PersistentStore store;

    //events
    private final Queue eventQueue;
    /**
     * Maps each event class to a set of listeners. dispatchEvent looks up the exact class, so
     * listeners registered for a superclass don't receive subclass events.
     */
    private final Map listeners;

    /**
     * Guards against re-entrant draining: an event posted by a listener on the main thread is
     * queued and picked up by the loop that is already running.
     */
    private boolean dispatching;
    private final Runnable dispatchRunnable = new DispatchTask(this);

    private final Context appContext;

    //modules
    final List modules;

    private final String applicationId;

    public ApricotEngine(final Context applicationContext, final String applicationId) {
        this.executor = new HandlerExecutor(this);
        this.dispatching = false;

        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'context' must not be null");
        }

        if (applicationId == null || "".equals(applicationId)) {
            throw new IllegalArgumentException("Argument 'applicationId' must not be null nor empty");
        }

        this.state = EngineState.NOT_STARTED;
        this.applicationId = applicationId;
        this.appContext = applicationContext.getApplicationContext();
        this.listeners = new HashMap();
        this.eventQueue = new ConcurrentLinkedQueue();
        this.modules = new ArrayList();
        this.backgroundThread = new LooperThread(this, "ApricotBgThread");
    }

    // Creates and loads the persistent store.
    final void openStore() {
        store = new PersistentStore(this);
        store.load();
    }

    private void dispatchEvent(final Event event) {
        Log.d("APRICOT-Engine", "Dispatching event '" + event.getClass().getSimpleName() + "'");

        final Set eventListeners = (Set) listeners.get(event.getClass());

        if (eventListeners != null) {
            // Iterating over a copy lets listeners add or remove listeners inside onEvent without
            // disturbing this loop.
            for (final EventListener eventListener : new HashSet<EventListener>(eventListeners)) {
                if (eventListener.accepts(event)) {
                    eventListener.onEvent(event);
                }
            }
        }
    }

    // Brings up all modules, marks the engine as started and processes the queued events.
    final void completeStart() {
        // Three separate passes, so every module has the engine before any update runs, and every
        // module is updated before any starts.
        for (final Module module : (List<Module>) modules) {
            module.setEngine(this);
        }

        for (final Module module : (List<Module>) modules) {
            module.update();
        }

        for (final Module module : (List<Module>) modules) {
            module.start();
        }

        // STARTED is set before posting so the queue can be drained. drainEvents throws unless it
        // runs on the main thread, so completeStart has to run there.
        state = EngineState.STARTED;
        postEvent(new EngineStartedEvent());
        drainEvents();
    }

    final void closeStore() {
        // Closes the store and quits the background looper there; store tasks posted earlier
        // still run first.
        eventHandler.post(new LooperQuitter(this));
    }

    final void drainEvents() {
        // Before STARTED, or while a drain is already running, events stay queued.
        if (state == EngineState.STARTED && !dispatching) {
            if (Thread.currentThread() != mainHandler.getLooper().getThread()) {
                throw new IllegalStateException("Events can be processed in the UI thread only");
            }

            dispatching = true;

            Event event;

            while (!eventQueue.isEmpty()) {
                event = (Event) eventQueue.poll();
                dispatchEvent(event);
            }

            dispatching = false;
        }
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final StoreNamespace forNamespace(final String baseKey) {
        return store.forKey(baseKey);
    }

    /**
     * Linear search that returns the first module that is an instance of the type, so a subclass
     * satisfies a superclass query; returns null if none matches.
     */
    public final Module getModule(final Class moduleType) {
        Module result;

        for (final Iterator it = modules.iterator(); it.hasNext();) {
            result = (Module) it.next();

            if (moduleType.isInstance(result)) {
                return result;
            }
        }

        return null;
    }

    public final void postEvent(final Event event) {
        if (event == null) {
            throw new IllegalArgumentException("Argument 'event' must not be null");
        }

        // Events are queued even before start. With no main handler yet, nothing schedules them
        // and they wait for the drain in completeStart.
        eventQueue.add(event);

        if (mainHandler != null && Thread.currentThread() == mainHandler.getLooper().getThread()) {
            //process immediately
            drainEvents();
        } else {
            //dispatch through main handler
            if (mainHandler != null) {
                mainHandler.post(dispatchRunnable);
            }
        }
    }

    public final void addModule(final Module module) {
        // Only NOT_STARTED accepts modules, so the list can't change while startup or finish
        // iterates over it.
        if (state != EngineState.NOT_STARTED) {
            throw new IllegalStateException("Couldn't add modules to Engine that is already started");
        }

        modules.add(module);
    }

    /**
     * Returns false when the listener was already registered for that event type.
     */
    public final boolean addListener(final Class eventType, final EventListener listener) {
        Set listeners;

        if (this.listeners.containsKey(eventType)) {
            listeners = (Set) this.listeners.get(eventType);
        } else {
            listeners = new HashSet();
            this.listeners.put(eventType, listeners);
        }

        return listeners.add(listener);
    }

    /**
     * Removes the listener from every event type and drops any type left with no listeners;
     * returns true if the listener was found under at least one type.
     */
    public final boolean removeListener(final EventListener listener) {
        final Iterator it = listeners.keySet().iterator();
        boolean removed = false;

        while (it.hasNext()) {
            final Class key = (Class) it.next();
            final Set listeners = (Set) this.listeners.get(key);
            removed |= listeners.remove(listener);

            if (listeners.size() == 0) {
                it.remove();
            }
        }

        return removed;
    }

    public final void start() {
        final Looper looper = Looper.getMainLooper();

        if (Thread.currentThread() != looper.getThread()) {
            throw new IllegalStateException("You must start Engine from the UI thread only");
        }

        if (state != EngineState.NOT_STARTED) {
            throw new IllegalStateException("Cannot start Engine that is already started or finished");
        }

        // STARTING blocks a second start and any further addModule; only completeStart sets
        // STARTED.
        state = EngineState.STARTING;

        //initialize handlers
        this.mainHandler = new Handler();

        this.backgroundThread.start();
    }

    public final void finish() {
        // This is posted before the state changes, so on the main thread of a STARTED engine it is
        // delivered immediately, while modules are still running.
        this.postEvent(new SectionDeactivateEvent());

        final EngineState previousState = state;
        this.state = EngineState.FINISHED;

        // Modules are stopped and destroyed, and the store is closed, only when startup had
        // completed; a STARTING engine simply becomes FINISHED.
        if (previousState == EngineState.STARTED) {
            for (final Module module : (List<Module>) modules) {
                module.stop();
            }

            for (final Module module : (List<Module>) modules) {
                module.destroy();
            }

            this.closeStore();
        }
    }

    public final Handler getMainHandler() {
        return mainHandler;
    }

    public final Handler getEventHandler() {
        return eventHandler;
    }

    public final Executor getExecutor() {
        return executor;
    }

    public final Context getAppContext() {
        return appContext;
    }

}
