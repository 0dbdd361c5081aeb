package ru.jallarel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import ru.jallarel.data.Repository;
import ru.jallarel.data.tasks.LoadActionsTask;
import ru.jallarel.data.tasks.LoadCompaniesTask;
import ru.jallarel.data.tasks.LoadEventsTask;
import ru.jallarel.data.tasks.LoadFilesTask;
import ru.jallarel.data.tasks.LoadNewsTask;
import ru.jallarel.data.tasks.LoadPeopleTask;
import ru.jallarel.data.tasks.LoadPlacesTask;
import ru.jallarel.data.tasks.LoadSectionsTask;
import ru.jallarel.data.tasks.LoadSpeechesTask;
import ru.jallarel.util.NetworkUtil;

/**
 * Сервис загрузки данных
 */
public class DataLoadService extends Service {

	public final static String TAG = "EXPO-DataLoadService";

	/** Акция, отправляемая, когда началась загрузка данных с сервера */
	public static final String ACTION_DATA_LOAD_STARTED = "ACTION_DATA_LOAD_STARTED";

	/** Акция, отправляемая, когда данные были загружены с сервера */
	public static final String ACTION_DATA_LOAD_FINISHED = "ACTION_DATA_LOAD_FINISHED";

	/**
	 * Имя бандла для intent, который содержит код результата загрузки данных
	 * с сервера, который был в данных, переданных intent'ом в
	 * {@link ru.jallarel.DataLoadService#ACTION_DATA_LOAD_FINISHED}.
	 * Может принимать значения {@link #RESULT_SUCCESS}...
	 *
	 * Целочисленный
	 */
	public static final String EXTRA_DATA_LOAD_RESULT = "loadResult";

	/** Имя бандла, указывающего нужно ли пытаться загрузить данные при следующем
	 * подключении к сети, если текущее подключение недоступно (Boolean) */
	public static final String EXTRA_AUTO_RESTART_WHEN_CONNECTED = "autoRestartWhenConnected";

	/** Результат, указывающий на то, что загрузка прошла успешно */
	public static final int RESULT_SUCCESS = 0;

	/** Результат, указывающий на то, что загрузка не прошла из-за
	 * отсутствия(невозможности подключения) к сети */
	public static final int RESULT_FAIL_NO_NETWORK = 1;

	/** Результат, указывающий на то, что загрузка не прошла из-за ошибки при загрузке*/
	public static final int RESULT_FAIL_ERROR = 2;

	/** Выполняется ли в текущее время по команде из {@link #onStartCommand} загрузка данных */
	private static volatile boolean sUpdateRunning =  false;

	/** Runs the loading thread, its files and cleanup step included */
	private static volatile boolean sLoadThreadRunning = false;

	/** Handler для вызова {@link #onLoadSucceeded} и {@link #onLoadFailed}
	 * в основном потоке */
	private Handler mHandler;

	/** Приемник широковещательных сообщений, зарегистрированный
	 * для проверки изменений подключения к сети */
	private static BroadcastReceiver sRegisteredConnectReceiver;

	/**
	 * Показывает, выполняется ли в текущее время обновление данных
	 */
	public static boolean isUpdateRunning() {
		return sUpdateRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mHandler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent (a restart after the process was killed) and a call made while a load or its
		// files and cleanup step is still running are both ignored, and neither gets a started or
		// finished broadcast.
		if (intent != null && !sUpdateRunning && !sLoadThreadRunning){
			// The flag is static, so it covers every start of the service, and isUpdateRunning()
			// can read it without a bound instance.
			sUpdateRunning = true;

			onLoadStarted(startId);

			final boolean autoRestartWhenConnected = intent.getBooleanExtra(
					EXTRA_AUTO_RESTART_WHEN_CONNECTED, false);

			// проверяем доступность сети
			final boolean isNetworkConnected = NetworkUtil.isNetworkConnected(
					this);

			// Without a network no thread is started: the failure is reported right away on the
			// main thread with RESULT_FAIL_NO_NETWORK.
			if (isNetworkConnected){
				// работаем через отдельный поток, чтобы не заблокировать UI
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The repository is shared for the whole process: it is opened once in
						// ExpoApplication.onCreate and is never reopened here.
						Repository repository
								= ((ExpoApplication)getApplication()).getRepository();

						// The tasks run in a fixed order and share one try block, so the first
						// exception skips all the tasks after it and the load is reported as
						// RESULT_FAIL_ERROR.
						try {
							// начинаем загрузку данных с сервера
							Log.d(TAG, "STARTED LOADING at " +
									System.currentTimeMillis());

							// События
							LoadEventsTask loadEvents
								= new LoadEventsTask(DataLoadService.this, repository);
							loadEvents.loadAndStoreData();

							// Новости
							LoadNewsTask loadNews
								= new LoadNewsTask(DataLoadService.this, repository);
							loadNews.loadAndStoreData();

							// Площадки и залы
							LoadPlacesTask loadPlaces
								= new LoadPlacesTask(DataLoadService.this, repository);
							loadPlaces.loadAndStoreData();

							// Компании
							LoadCompaniesTask loadCompanies
								= new LoadCompaniesTask(DataLoadService.this, repository);
							loadCompanies.loadAndStoreData();

							// Разделы
							LoadSectionsTask loadSections
								= new LoadSectionsTask(DataLoadService.this, repository);
							loadSections.loadAndStoreData();

							// Мероприятия
							LoadActionsTask loadActions
								= new LoadActionsTask(DataLoadService.this, repository);
							loadActions.loadAndStoreData();

							// Люди
							LoadPeopleTask loadPeople
								= new LoadPeopleTask(DataLoadService.this, repository);
							loadPeople.loadAndStoreData();

							// Доклады
							LoadSpeechesTask loadSpeeches
								= new LoadSpeechesTask(DataLoadService.this, repository);
							loadSpeeches.loadAndStoreData();

							// заканчиваем загрузку данных с сервера
							Log.d(TAG, "FINISHED LOADING at " +
									System.currentTimeMillis());

							// обновление данных успешно выполнено
							sUpdateRunning = false;

							// уведомил интересующихся через мессаге, что загрузка прошла
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onLoadSucceeded(startId);
								}
							});

						} catch (Exception ex){
							Log.e(TAG, "Error loading data", ex);

							// обновление данных не выполнено
							sUpdateRunning = false;

							// уведомил интересующихся через мессаге, что загрузка
							// прошла ужасно
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									onLoadFailed(startId, RESULT_FAIL_ERROR,
											autoRestartWhenConnected);
								}
							});

						} finally {
							// The flag is cleared before the files and cleanup step below;
							// sLoadThreadRunning keeps a new start out until that step ends.
							sUpdateRunning = false;
						}

						// Files and cleanup run even after a failed main load, and their errors
						// are only logged: the finished broadcast has already been posted, so
						// listeners never see these errors.
						try {
							// Файлы
							LoadFilesTask loadFiles
								= new LoadFilesTask(DataLoadService.this, repository);
							loadFiles.loadAndStoreData();

							// произвожу очистку устаревших данных
							repository.cleanData();
							repository.cleanStorage();

						} catch (Exception ex){
							Log.e(TAG, "Error while performing " +
									"post loading operations", ex);
						}
						sLoadThreadRunning = false;
					}
				});
				// The loading thread runs at the lowest priority so that it competes as little as
				// possible with the UI thread.
				t.setPriority(Thread.MIN_PRIORITY);
				sLoadThreadRunning = true;
				t.start();
			} else {
				// уведомил интересующихся через мессаге, что загрузка
				// не прошла совсем
				onLoadFailed(startId, RESULT_FAIL_NO_NETWORK, autoRestartWhenConnected);

				// обновление данных не выполнено
				sUpdateRunning = false;
			}
		} else if (!sUpdateRunning) {
			// No load is running whose result would stop the service for this ignored start
			stopSelf(startId);
		}

		// For a started load stopSelf is called only from the result callbacks, so the service
		// keeps running until the worker thread posts a result.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Вызывается при начале загрузки данных
	 */
	private void onLoadStarted(int startId){
		// отправляем сообщение, что началась загрузка
		Intent intent = new Intent(ACTION_DATA_LOAD_STARTED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread, directly or through mHandler, because it shows Toasts and calls
	 * stopSelf.
	 */
	private void onLoadFailed(int startId, int errorResult, final boolean autoRestartWhenConnected) {
		// отправляем сообщение широковещательное, поскольку
		// слушатели могу быть из разных Activity
		Intent intent = new Intent(ACTION_DATA_LOAD_FINISHED);
		intent.putExtra(EXTRA_DATA_LOAD_RESULT, errorResult);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		if (errorResult == RESULT_FAIL_NO_NETWORK){
			Toast.makeText(this, R.string.toast_loading_failed_nonetwork,
					Toast.LENGTH_SHORT).show();

		} else if (errorResult == RESULT_FAIL_ERROR){
			Toast.makeText(this, R.string.toast_loading_failed_error,
					Toast.LENGTH_SHORT).show();
		}

		// At most one connectivity receiver exists per process, since the field is static and is
		// checked for null here. Later failures while it is registered add no new receiver.
		if (errorResult == RESULT_FAIL_NO_NETWORK
				&& autoRestartWhenConnected
				&& sRegisteredConnectReceiver == null){

			// регистрируем приемник, который будет ждать,
			// когда появится сеть, чтобы потом перезапустить сервис
			// загрузки
			sRegisteredConnectReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, Intent intent) {
					// The connectivity broadcast also comes when the network is lost, so the
					// receiver acts only once a connection is really present.
					boolean isNetworkConnected = NetworkUtil.isNetworkConnected(context);
					if (isNetworkConnected){
						// запускаю перезагрузку в отдельном потоке,
						// чтобы у текущей нити было время на завершение дел
						// и освобождение ресурсов
						Thread restartThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// ждем секунд 3, чтобы попытаться получить
								// полноценный интернет
								try {
									Thread.sleep(3000);
								} catch (InterruptedException ignored) {
								}

								// The restart intent has no extras, so auto-restart is false for
								// it: a second failure with no network does not register another
								// receiver.
								Intent intent = new Intent(context,
										DataLoadService.class);

								context.startService(intent);
							}
						});
						restartThread.start();

						// удаляю себя из получателей
						context.getApplicationContext()
								.unregisterReceiver(sRegisteredConnectReceiver);
						sRegisteredConnectReceiver = null;
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
			intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// The receiver is registered on the application context so that it outlives this
			// service after stopSelf.
			getApplicationContext().registerReceiver(sRegisteredConnectReceiver,
					intentFilter);

		}

		stopAfterLoad(startId);
	}

	/**
	 * Вызвано после окончнания загрузки данных
	 */
	private void onLoadSucceeded(int startId){
		// отправляем сообщение широковещательное, поскольку
		// слушатели могу быть из разных Activity
		Intent intent = new Intent(ACTION_DATA_LOAD_FINISHED);
		intent.putExtra(EXTRA_DATA_LOAD_RESULT, RESULT_SUCCESS);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		stopAfterLoad(startId);
	}

	/**
	 * Starts ignored during the load made startId stale, so the service is stopped whole,
	 * unless a newer load is running, which then stops it itself.
	 */
	private void stopAfterLoad(int startId) {
		if (sUpdateRunning)
			stopSelf(startId);
		else
			stopSelf();
	}
}
