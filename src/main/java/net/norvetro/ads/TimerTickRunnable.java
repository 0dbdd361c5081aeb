package net.norvetro.ads;

final class TimerTickRunnable implements Runnable  {
	private Timer timer;
	private long interval;
	private int timerId;
	TimerTickRunnable(Timer timer, TimerModule module, long interval, int timerId) {
		this.timer = timer;
		this.interval = interval;
		this.timerId = timerId;
	}
	@Override public final void run() {
		// After the first tick, later ticks wait the interval rather than the first delay.
		timer.remaining = interval;
		timer.startedAt = System.currentTimeMillis();
		// Removing any pending post first keeps at most one copy of this runnable queued.
		timer.module.getEngine().getMainHandler().removeCallbacks(this);
		timer.module.getEngine().getMainHandler().postDelayed(this, timer.remaining);
		// The next tick is posted before dispatch, so a listener that cancels the timer still
		// removes it.
		timer.module.getEngine().postEvent(new TimerTickEvent(timerId));
	}
	
}
