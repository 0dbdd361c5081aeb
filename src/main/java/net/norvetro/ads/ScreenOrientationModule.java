package net.norvetro.ads;

import net.norvetro.EventListener;
import net.norvetro.Module;
import net.norvetro.StoreNamespace;

/**
 * Registers two listeners when it registers and removes them when it is destroyed. It keeps the
 * current orientation and since when it holds, and reports each change with the former one.
 */
public final class ScreenOrientationModule extends Module {

	private StoreNamespace runInfo;
	private final EventListener orientationListener = new OrientationStateListener(this);
	private final EventListener appStopListener = new OrientationRunListener(this);
	private StateInfoCollectorModule stateInfo;
	long mLastOrientationChangeTimestamp;
	boolean mLastOrientationPortrait;

	/**
	 * Posts the former orientation and how long it held when the orientation differs from the
	 * kept one; the first orientation of a run is only kept.
	 */
	final void checkOrientation() {
		long now = System.currentTimeMillis();
		boolean portrait = stateInfo.isPortrait();
		if (mLastOrientationChangeTimestamp > 0 && portrait == mLastOrientationPortrait) {
			return;
		}
		if (mLastOrientationChangeTimestamp > 0) {
			ScreenOrientationEvent event = new ScreenOrientationEvent();
			event.portrait = mLastOrientationPortrait;
			event.duration = now - mLastOrientationChangeTimestamp;
			getEngine().postEvent(event);
		}
		mLastOrientationChangeTimestamp = now;
		mLastOrientationPortrait = portrait;
		runInfo.putLong("orChTime", mLastOrientationChangeTimestamp);
		runInfo.putString("orPortrait", String.valueOf(mLastOrientationPortrait));
	}

	@Override
	protected final void onRegister() {
		// This namespace name is separate from the module's class name.
		runInfo = getEngine().forNamespace("ScreenOrientationWatcherModule");
		mLastOrientationChangeTimestamp = runInfo.getLong("orChTime", -1);
		mLastOrientationPortrait = runInfo.getBoolean("orPortrait", false);

		getEngine().addListener(StateChangedEvent.class, orientationListener);
		getEngine().addListener(DurationEvent.class, appStopListener);
	}

	@Override
	public final void update() {
		stateInfo = (StateInfoCollectorModule) getEngine().getModule(StateInfoCollectorModule.class);
	}

	@Override
	protected final void onDestroy() {
		getEngine().removeListener(orientationListener);
		getEngine().removeListener(appStopListener);
	}

}
