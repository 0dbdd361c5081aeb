/*
 * Runnable that makes the engine drain its queued events when run.
 */
package net.norvetro;

final class DispatchTask implements Runnable {

	private ApricotEngine engine;

	DispatchTask(ApricotEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final void run() {
		this.engine.drainEvents();
	}
}
