package net.norvetro.ads;

import net.norvetro.EventListener;
import net.norvetro.Module2;
import net.norvetro.StoreNamespace;

/**
 * Registers two listeners when it registers and removes them when it is destroyed. The orientation
 * values it reads are held in local variables only.
 */
public final class ScreenOrientationModule extends Module2 {

	private StoreNamespace runInfo;
	private EventListener orientationListener;
	private EventListener configListener;

	@Override
	protected final void onRegister() {
		// This namespace name is separate from the module's class name.
		runInfo = getEngine().forNamespace("ScreenOrientationWatcherModule");
		long mLastOrientationChangeTimestamp = runInfo.getLong("orChTime", -1);
		boolean mLastOrientationPortrait = runInfo.getBoolean("orPortrait", false);

		getEngine().addListener(StateChangedEvent.class, orientationListener);
		getEngine().addListener(DurationEvent.class, configListener);
	}

	@Override
	protected final void onDestroy() {
		getEngine().removeListener(orientationListener);
		getEngine().removeListener(configListener);
	}

}
