package net.norvetro;

import android.os.Looper;

/**
 * Posted task that closes the engine's store and stops the looper of whichever thread runs it.
 */
final class LooperQuitter implements Runnable {

	private ApricotEngine engine;

	LooperQuitter(ApricotEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void run() {
		this.engine.store.close();
		// Must run on a looper thread, since myLooper returns null elsewhere and this would throw.
		Looper.myLooper().quit();
	}

}
