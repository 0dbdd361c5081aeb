package ru.jallarel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * {@link DestroyingAsyncTaskLoader}, который, пока запущен, слушает через
 * {@link LocalBroadcastManager} заданные акции и перезагружается на каждую из них. Если акции
 * заданы, он перезагружается и по {@link DataLoadService#ACTION_DATA_LOAD_FINISHED}, чтобы экран,
 * оставшийся без данных к концу загрузки, показал «нет данных», а не «загрузка».
 */
public abstract class BroadcastDrivenDestroyingAsyncTaskLoader<D> extends DestroyingAsyncTaskLoader<D> {

	/** Фильтр акций; {@code null}, если акций нет */
	private final IntentFilter mFilter;

	/**
	 * Keeps registration paired with stop, because registering the receiver twice would deliver
	 * each broadcast twice.
	 */
	private boolean mReceiverRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only while started, so each broadcast starts a fresh
			// load.
			onContentChanged();
		}
	};

	public BroadcastDrivenDestroyingAsyncTaskLoader(Context context, String... actions) {
		super(context);
		// With no actions no receiver is ever registered, so ACTION_DATA_LOAD_FINISHED alone is
		// not listened for.
		if (actions.length > 0) {
			mFilter = new IntentFilter(DataLoadService.ACTION_DATA_LOAD_FINISHED);
			for (String action : actions) {
				mFilter.addAction(action);
			}
		} else {
			mFilter = null;
		}
	}

	@Override
	protected void onStartLoading() {
		if (mFilter != null && !mReceiverRegistered) {
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, mFilter);
			mReceiverRegistered = true;
		}
		// Registered before super starts the load, so broadcasts sent during that first load still
		// trigger a reload.
		super.onStartLoading();
	}

	@Override
	protected void onStopLoading() {
		if (mReceiverRegistered) {
			// Broadcasts sent while stopped are not recorded, so the next start reloads only if
			// there is no data or the content-changed flag is set.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		super.onStopLoading();
	}
}
