package ru.jallarel;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * {@link AsyncTaskLoader}, который хранит последний результат и освобождает через
 * {@link #onDestroyData} результаты, которыми больше никто не пользуется: старый результат
 * при доставке нового (если это не тот же объект), результат, пришедший после отмены или
 * сброса, и хранимый результат при сбросе. {@code null} в {@link #onDestroyData} не передается.
 */
public abstract class DestroyingAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	/** Последний доставленный результат */
	private D mData;

	public DestroyingAsyncTaskLoader(Context context) {
		super(context);
	}

	/** Освобождает результат {@code data}, который больше никому не нужен (не {@code null}) */
	public abstract void onDestroyData(D data);

	@Override
	public void deliverResult(D data) {
		if (isReset()) {
			// загрузчик сброшен: результат никому не нужен
			destroyData(data);
			return;
		}
		D oldData = mData;
		mData = data;
		// The result is stored even when stopped, so the next onStartLoading redelivers it.
		if (isStarted()) {
			super.deliverResult(data);
		}
		// When onStartLoading redelivers the stored result, old and new are the same object, and
		// destroying it would free live data.
		if (oldData != data) {
			destroyData(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			// The stored result goes out first, then a reload runs if the content changed or
			// nothing is stored.
			deliverResult(mData);
		}
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// The result of a load cancelled here comes back through onCanceled.
		cancelLoad();
	}

	@Override
	public void onCanceled(D data) {
		// результат отмененной загрузки не доставляется; хранимый результат остается в силе
		if (data != mData) {
			destroyData(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stopped before mData is cleared. A load still running is cancelled, and its result, no
		// longer equal to mData, gets destroyed in onCanceled.
		onStopLoading();
		D data = mData;
		mData = null;
		destroyData(data);
	}

	private void destroyData(D data) {
		if (data != null) {
			onDestroyData(data);
		}
	}
}
