package net.norvetro;

/**
 * Posted task that drains the engine's pending events on the thread that runs it.
 */
final class FinishTask implements Runnable {

	private ApricotEngine engine;

	FinishTask(ApricotEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final void run() {
		this.engine.drainEvents();
	}
}
