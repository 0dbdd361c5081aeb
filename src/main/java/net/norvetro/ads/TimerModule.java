package net.norvetro.ads;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.norvetro.EventListener;
import net.norvetro.Module;

/**
 * Implements multiple concurrent repeating timers run on the engine's handler.
 * Timers only run while the section is in foreground.
 */
public class TimerModule extends Module {
	/**
	 * IDs start at 1 and are never reused within one module instance.
	 */
	private int nextId = 1;
	/**
	 * Keyed by timer ID; holds paused and running timers alike.
	 */
	final Map timers = new HashMap();
	boolean running = false;
	private final EventListener pauseListener;
	private final EventListener resumeListener;
	{
		pauseListener = new PauseHandler(this);
		resumeListener = new ResumeHandler(this);
	}
	/**
	 * Creates a repeating timer and returns its ID. The first tick comes
	 * after `firstDelay` milliseconds, later ticks every `interval` milliseconds.
	 */
	public final int schedule(long interval, long firstDelay) {
		Timer t = new Timer(this, nextId++, interval, firstDelay);
		timers.put(t.id, t);
		// A timer created while in background stays paused until the next resume event.
		if (running) {
			t.resume();
		}
		return t.id;
	}
	/**
	 * Cancel a timer with particular ID.
	 */
	public final void cancel(int id) {
		((Timer)timers.remove(id)).pause();
	}
	/**
	 * Listeners are added here and removed in onDestroy, so both must stay paired.
	 */
	@Override
	protected final void onRegister() {
		getEngine().addListener(ResumeEvent.class, resumeListener);
		getEngine().addListener(PauseEvent.class, pauseListener);
	}
	@Override
	protected final void onStop() {
		// Clearing the flag first keeps timers scheduled afterwards from starting.
		running = false;
		for (Timer t : (Collection<Timer>) timers.values()) {
			t.pause();
		}
	}
	@Override
	protected final void onDestroy() {
		getEngine().removeListener(resumeListener);
		getEngine().removeListener(pauseListener);
	}
}
