package net.norvetro.ads;

import android.util.Log;

final class Timer {
	final TimerModule module;
	long remaining;
	// Time the timer was last started; -1 while paused.
	long startedAt;
	public final int id;
	private long firstDelay;
	private Runnable tick;
	public Timer(TimerModule module, int id, long interval, long firstDelay) {
		this.module = module;
		this.startedAt = -1;
		this.id = id;
		this.firstDelay = firstDelay;
		this.remaining = this.firstDelay;
		this.tick = new TimerTickRunnable(this, module, interval, id);
	}
	public final void pause() {
		// A second pause is ignored so the handler is not touched and remaining is not reduced
		// twice.
		if (startedAt == -1) {
			Log.w("ADKIT-TimerModule", "Timer.pause() was called when timer was paused");
			return;
		}
		module.getEngine().getMainHandler().removeCallbacks(tick);
		// E.g. remaining 5000 and paused 2000 ms after start leaves 3000 for the resume.
		remaining -= System.currentTimeMillis() - startedAt;
		startedAt = -1;
	}
	public final void resume() {
		if (startedAt != -1) {
			Log.w("ADKIT-TimerModule", "Timer.startOrResume() was called when timer was not paused");
			return;
		}
		// Waits what the pause left of the current interval.
		startedAt = System.currentTimeMillis();
		module.getEngine().getMainHandler().postDelayed(tick, remaining);
	}
}
