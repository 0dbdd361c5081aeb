/*
 * Posted to the main handler by the looper thread; completes engine start if the state is still
 * STARTING, otherwise closes the store.
 */
package net.norvetro;

final class StartCheckTask implements Runnable {

	private LooperThread thread;

	StartCheckTask(LooperThread thread) {
		this.thread = thread;
	}
	
	@Override
	public final void run() {
		if (this.thread.engine.state == EngineState.STARTING) {
			this.thread.engine.completeStart();
		} else {
			this.thread.engine.closeStore();
		}
	}

}
