/*
 * Executor that posts each task to the engine's eventHandler, which runs it on that handler's
 * looper thread.
 */
package net.norvetro;

import java.util.concurrent.Executor;

final class HandlerExecutor implements Executor {
	
	private ApricotEngine engine;

	HandlerExecutor(ApricotEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public final void execute(Runnable r) {
		this.engine.eventHandler.post(r);
	}
}
