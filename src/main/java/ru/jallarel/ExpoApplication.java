/*
 * Keeps the application instance and one Repository, opened in onCreate, which other code such as
 * the data load service reaches through getRepository.
 */
package ru.jallarel;

import android.app.Application;

import ru.jallarel.data.Repository;

public class ExpoApplication extends Application {
	private static ExpoApplication mInstance = null;

	public static ExpoApplication getInstance(){
		return mInstance;
	}

	private Repository mRepository;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs.
		mInstance = this;
		mRepository = new Repository(this);
		mRepository.open();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		mRepository.close();
	}

	public Repository getRepository() {
		return mRepository;
	}
}
