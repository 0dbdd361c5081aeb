package ru.jallarel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * {@link Fragment}, отображающий состояние данных: нет данных,
 * идет загрузка или данные имеются
 */
public class DataStateVisualizingFragment extends Fragment {

	/** Возможные внутренние состояния данных во Fragment'e:
	 * 	- нет данных;
	 * 	- идет загрузка;
	 * 	- имеются данные в наличии. */
	public enum DataState {

		/** Нет данных, но процесс загрузки не идет */
		NO_DATA,
		/** Идет загрузка данных */
		LOADING,
		/** Данные получены и можно пользоваться */
		HAS_DATA,
	}

	/** Константа для {@link android.os.Handler} и сообщения, отправляемого для отложенного
	 * вызова {@link #updateDataViewsStateImmediate(android.view.View)} */
	private final int MSG_UPDATE_DATA_VIEWS_STATE = 1;

	/** Handler для работы с {@link #updateDataViewsStateImmediate(android.view.View)} */
	private final Handler mHandler = new Handler() {
		// Messages are handled on the thread that created the fragment, which is the main thread,
		// so the view is updated on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_DATA_VIEWS_STATE){
				updateDataViewsStateImmediate((View)msg.obj);
			}
			super.handleMessage(msg);
		}
	};

	/** Состояние данных относительно интерфейса */
	private DataState mDataState = DataState.LOADING;

	/**
	 * Возвращает состояние данных относительно
	 * Activity и Fragment'а
	 */
	public DataState getDataState() {
		return mDataState;
	}

	/**
	 * Задает состояние данных относительно
	 * Activity и Fragment'а
	 */
	public void setDataState(boolean hasData, boolean loading) {
		DataState dataState;
		// проверяем
		if (hasData){
			dataState = DataState.HAS_DATA;

		} else if (loading){
			dataState = DataState.LOADING;

		} else {
			dataState = DataState.NO_DATA;
		}
		setDataState(dataState);
	}

	/**
	 * Задает состояние данных относительно
	 * Activity и Fragment'а
	 */
	public void setDataState(DataState dataState) {
		if (dataState == null){
			throw new IllegalArgumentException("dataState:null");
		}

		// сохраняем новое состояние
		mDataState = dataState;

		// меняем состояние интерфейса
		updateDataStateViews(getView());
	}

	@Override
	public void onViewCreated(android.view.View view,
							  android.os.Bundle savedInstanceState) {

		// вызываем изменение состояния UI elements
		updateDataStateViews(view);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		View view = getView();
		updateDataStateViews(view);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Осуществляет собственно немедленное изменение состояния интерфейса,
	 * изменяя видимость элементов {@link android.view.View} во {@link android.view.View}
	 * {@code view}
	 */
	private void updateDataViewsStateImmediate(View view){
		// Any of the three views may be absent from the layout, so each one is checked on its own.
		if (view != null){
			View contentView = view.findViewById(R.id.content);
			View noDataView = view.findViewById(R.id.nodata);
			View loadingView = view.findViewById(R.id.loading);

			switch (mDataState){
				case NO_DATA:
					if (contentView != null){
						contentView.setVisibility(view.INVISIBLE);
					}

					if (noDataView != null){
						noDataView.setVisibility(view.VISIBLE);
					}

					if (loadingView != null){
						loadingView.setVisibility(view.GONE);
					}
					break;
				case LOADING:
					if (contentView != null){
						contentView.setVisibility(view.INVISIBLE);
					}

					if (noDataView != null){
						noDataView.setVisibility(view.GONE);
					}

					if (loadingView != null){
						loadingView.setVisibility(view.VISIBLE);
					}
					break;
				case HAS_DATA:
					if (contentView != null){
						contentView.setVisibility(view.VISIBLE);
					}

					if (noDataView != null){
						noDataView.setVisibility(view.GONE);
					}

					if (loadingView != null){
						loadingView.setVisibility(view.GONE);
					}
					break;
			}
		}
	}

	/**
	 * Осуществляет изменение состояния интерфейса, изменяя видимость
	 * элементов {@link android.view.View} во {@link android.view.View}
	 * {@code view} с задержкой
	 */
	private void updateDataStateViews(View view) {
		if (view != null) {
			// Only the most recent state is applied: a pending delayed update is dropped before a
			// new one is scheduled or an immediate one is applied.
			mHandler.removeMessages(MSG_UPDATE_DATA_VIEWS_STATE);

			switch (mDataState) {
				case NO_DATA:
				case LOADING:
					// NO_DATA and LOADING are shown 100 ms later. A switch to HAS_DATA within that
					// time cancels them, so the placeholders do not flash briefly on screen.
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_UPDATE_DATA_VIEWS_STATE, view), 100);
					break;
				case HAS_DATA:
					updateDataViewsStateImmediate(view);
					break;
			}
		}
	}
}
