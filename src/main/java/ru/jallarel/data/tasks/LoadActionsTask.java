/*
 * Fills the action table and its moderating and organizing link tables from an event's actions
 * list, as the storeEntity and fillLocalizedValues steps of the shared event-entity loader. For
 * each action object it registers the referenced section, place, moderators and organizers with
 * ensureFutureEntity, upserts the main row, then rebuilds both link tables for that action.
 * Completion is announced with a local ACTION_ACTIONS_LOADED broadcast.
 */
package ru.jallarel.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.data.LoadEventRelatedEntitiesTask;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;

public class LoadActionsTask extends LoadEventRelatedEntitiesTask {
	private static final String TAG = "EXPO-LoadActionsTask";

	public static final String ACTION_ACTIONS_LOADED = "ACTION_ACTIONS_LOADED";

	public LoadActionsTask(Context context, Repository repository) {
		super(context,repository, "action");
	}

	@Override
	protected String getListUrl(long eventId) {
		return getEventBaseUrl(eventId)+ "actions";
	}

	@Override
	protected void storeEntity(SQLiteDatabase db, JSONObject jo,
			ContentValues mainCv, ContentValues relationCv) throws Exception {

		long _id = jo.getLong("id");

		JSONObject section = jo.optJSONObject("section");
		// Section and place are optional; a missing object leaves the id null, which is written as
		// a null foreign key and skips ensureFutureEntity.
		Long sectionId = section == null ? null : section.getLong("id");

		JSONObject event = jo.optJSONObject("event");
		Long eventId = event == null ? null : event.getLong("id");

		if (sectionId != null) {
			ensureFutureEntity("section", sectionId);
		}

		JSONObject place = jo.optJSONObject("place");
		Long placeId = place == null ? null : place.getLong("id");
		if (placeId != null) {
			// Unlike the section, the place is registered with the action's event id, which is
			// itself null when the JSON has no event object.
			ensureFutureEntity("place", placeId, eventId);
		}

		// Server times are multiplied by 1000 before storage, e.g. dateStart 1,500 becomes
		// 1,500,000; a missing dateEnd stays null instead of being scaled.
		long convTimestamp = 1000;
		long dateStart = DbUtil.getLong(jo, "dateStart") * convTimestamp;
		Long dateEnd = DbUtil.optLong(jo, "dateEnd");
		if (dateEnd != null)
			dateEnd *= convTimestamp;

        DbUtil.insertOrUpdate(db, "action",
                DbUtil.cv(mainCv,
                        Repository.F_ACTION_SECTION_ID, sectionId,
                        Repository.F_ACTION_PLACE_ID, placeId,
                        "dateStart", dateStart,
                        "dateEnd", dateEnd
                ), "_id");

		// Old moderator links for this action are deleted first, so the inserted rows replace the
		// old set; an absent moderators array leaves the action with none, and _sort records each
		// person's index in the array.
		db.delete("moderating", Repository.fkName("action")+"=?", DbUtil.args(_id));
		{
			// relationCv is shared with the organizing block below; clearing it keeps the person
			// key of one table out of the other table's inserts.
			relationCv.clear();
			JSONArray members = jo.optJSONArray("moderators");
			if (members != null) {
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = members.getJSONObject(i);
					long memberId = DbUtil.getLong(member, "id");
					ensureFutureEntity("person", memberId);

					db.insert("moderating", null,
							DbUtil.cv(relationCv,
									Repository.fkName("action"), _id,
									Repository.fkName("person"), memberId,
									"_sort", i));
				}
			}
		}

		db.delete("organizing", Repository.fkName("action")+"=?", DbUtil.args(_id));
		{
			relationCv.clear();
			JSONArray members = jo.optJSONArray("organizers");
			if (members != null) {
				for (int i = 0; i < members.length(); i++) {
					JSONObject member = members.getJSONObject(i);
					long memberId = DbUtil.getLong(member, "id");
					ensureFutureEntity("company", memberId);

					db.insert("organizing", null,
							DbUtil.cv(relationCv,
									Repository.fkName("action"), _id,
									Repository.fkName("company"), memberId,
									"_sort", i));
				}
			}
		}
	}

	@Override
	protected void fillLocalizedValues(JSONObject jo, ContentValues lCv)
			throws JSONException {

		DbUtil.cv(lCv, "title", DbUtil.getString(jo, "title"));
	}

	@Override
	protected void onTaskFinished() {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(ACTION_ACTIONS_LOADED));
	}
}
