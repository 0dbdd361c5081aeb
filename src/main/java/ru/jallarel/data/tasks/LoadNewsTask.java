/*
 * Stores news items from an event's news list: storeEntity upserts the date and image urls,
 * fillLocalizedValues supplies the per-language title, subtitle and text, and onTaskFinished
 * announces completion with a local ACTION_NEWS_LOADED broadcast.
 */
package ru.jallarel.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.data.LoadEventRelatedEntitiesTask;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;

public class LoadNewsTask extends LoadEventRelatedEntitiesTask {
	private static final String TAG = "EXPO-LoadNewsTask";

	public static final String ACTION_NEWS_LOADED = "ACTION_NEWS_LOADED";

	public LoadNewsTask(Context context, Repository repository) {
		super(context, repository, "news");
	}

	@Override
	protected String getListUrl(long eventId) {
		return getEventBaseUrl(eventId) + "news";
	}

	@Override
	protected void storeEntity(SQLiteDatabase db, JSONObject jo,
			ContentValues mainCv, ContentValues relationCv) throws Exception {
		// The news date is multiplied by 1000 before storage, e.g. 1,200 becomes 1,200,000; image
		// and thumb are read with optString.
		long convTimestamp = 1000;

		DbUtil.insertOrUpdate(db, "news",
						DbUtil.cv(mainCv,
							"date", DbUtil.getLong(jo, "date") * convTimestamp,
							"imageUrl", DbUtil.optString(jo, "image"),
							"thumbUrl", DbUtil.optString(jo, "thumb")), "_id");
	}

	@Override
	protected void fillLocalizedValues(JSONObject jo, ContentValues lCv)
			throws JSONException {
		// title is read with getString, while subtitle and text use optString.
		DbUtil.cv(lCv,
				"title", DbUtil.getString(jo, "title"),
				"subtitle", DbUtil.optString(jo, "subtitle"),
				"text", DbUtil.optString(jo, "text"));
	}

	@Override
	protected void onTaskFinished() {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(ACTION_NEWS_LOADED));
	}

}
