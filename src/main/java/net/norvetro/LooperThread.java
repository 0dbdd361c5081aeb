package net.norvetro;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread that owns the engine's event looper; eventHandler is bound to this thread once run
 * starts.
 */
final class LooperThread extends Thread {
	
	final ApricotEngine engine;

	LooperThread(ApricotEngine engine, String name) {
		super(name);
		this.engine = engine;
	}
	
	@Override
    public final void run() {
        // Prepare a looper for this thread and create a new handler for it.
        Looper.prepare();
        // Must be created after Looper.prepare, otherwise the Handler has no looper on this thread
        // to bind to.
        engine.eventHandler = new Handler();

        engine.openStore();
        
        // Start the engine
        engine.mainHandler.post(new StartCheckTask(this));

        // Message loop
        Looper.loop();
    }
}
