package net.norvetro;

import android.os.Looper;

/**
 * Posted task that stops the looper of whichever thread runs it; the engine argument is ignored.
 */
final class LooperQuitter implements Runnable {
	
	LooperQuitter(ApricotEngine engine) {
	}

	@Override
	public final void run() {
		// Must run on a looper thread, since myLooper returns null elsewhere and this would throw.
		Looper.myLooper().quit();
	}

}
