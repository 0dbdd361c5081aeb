/*
 * Stores people from an event's people list. storeEntity links each person to an optional company,
 * registering that company with ensureFutureEntity before upserting the person row with contact
 * fields and photo url. fillLocalizedValues supplies the per-language name, info and position, and
 * completion is announced with a local ACTION_PEOPLE_LOADED broadcast.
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

public class LoadPeopleTask extends LoadEventRelatedEntitiesTask {
	private static final String TAG = "EXPO-LoadPeopleTask";

	public static final String ACTION_PEOPLE_LOADED = "ACTION_PEOPLE_LOADED";

	public LoadPeopleTask(Context context, Repository repository) {
		super(context, repository, "person");
	}

	@Override
	protected String getListUrl(long eventId) {
		return getEventBaseUrl(eventId) + "peoples";
	}

	@Override
	protected void storeEntity(SQLiteDatabase db, JSONObject jo,
			ContentValues mainCv, ContentValues relationCv) throws Exception {

		JSONObject company = jo.optJSONObject("company");
		// A person without a company object gets a null company id and no ensureFutureEntity call.
		Long companyId = company == null ? null : company.getLong("id");

		if (companyId != null)
			ensureFutureEntity("company", companyId);

		DbUtil.insertOrUpdate(db, "person",
						DbUtil.cv(mainCv,
                            Repository.F_PERSON_COMPANY_ID, companyId,
                            "email", DbUtil.optString(jo, "email"),
                            "phone", DbUtil.optString(jo, "phone"),
                            "photoUrl", DbUtil.optString(jo, "photo")
                        ), "_id");

	}

	@Override
	protected void fillLocalizedValues(JSONObject jo, ContentValues lCv)
			throws JSONException {
		// The server's position field is stored under companyPosition; only name is read with
		// getString.
		DbUtil.cv(lCv,
				"name", DbUtil.getString(jo, "name"),
				"info", DbUtil.optString(jo, "info"),
				"companyPosition", DbUtil.optString(jo, "position"));
	}

	@Override
	protected void onTaskFinished() {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(ACTION_PEOPLE_LOADED));
	}

}
