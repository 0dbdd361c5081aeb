/*
 * Loads the speeches of an event into the speech table and rebuilds each speech's speaker links in
 * the speaking table. For every speech it references the owning action and scales dateStart and
 * the optional dateEnd by 1000 before storing. It then deletes the old speaking rows and inserts
 * one row per listed speaker, in list order. The localized title and a local
 * ACTION_SPEECHES_LOADED broadcast complete the task.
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

public class LoadSpeechesTask extends LoadEventRelatedEntitiesTask {
    public static final String ACTION_SPEECHES_LOADED = "ACTION_SPEECHES_LOADED";

    private static final String TAG = "EXPO-LoadSpeechesTask";

    public LoadSpeechesTask(Context context, Repository repo) {
        super(context, repo, "speech");
    }

    @Override
    protected String getListUrl(long eventId) {
        // The path segment appended to the event base URL is "speechs".
        return getEventBaseUrl(eventId) + "speechs";
    }

    @Override
    protected void storeEntity(SQLiteDatabase db, JSONObject jo, ContentValues cv, ContentValues relationCv) throws Exception {
        // The speech id is read here because it also keys the speaking rows written below.
        long id = jo.getLong("id");
        // An action is required: org.json's getJSONObject throws JSONException when "action" is
        // missing, so such a speech is not stored.
        JSONObject relAction = jo.getJSONObject("action");
        long actionId = relAction.getLong("id");
        ensureFutureEntity("action", actionId);
        // Timestamps are scaled by 1000, so a dateStart of 1500 is stored as 1500000.
        long dateStart = DbUtil.getLong(jo, "dateStart") * 1000;
        Long dateEnd = DbUtil.optLong(jo, "dateEnd");
        // A missing dateEnd stays null instead of being scaled.
        if (dateEnd != null) dateEnd *= 1000;
        DbUtil.insertOrUpdate(db, "speech", DbUtil.cv(cv,
                Repository.F_SPEECH_ACTION_ID, actionId,
                "dateStart", dateStart,
                "dateEnd", dateEnd
        ), "_id");

        // cleanup speakers and add new
        db.delete("speaking", Repository.fkName("speech") + "=?", DbUtil.args(id));
        // The old speaking rows are deleted even when no speakers list is present, so a speech
        // without one ends up with no speakers at all.
        JSONArray speakersList = jo.optJSONArray("speakers");
        if (speakersList != null) {
            for (int i=0; i < speakersList.length(); i++) {
                JSONObject relSpeaker = speakersList.getJSONObject(i);
                long speakerId = DbUtil.getLong(relSpeaker, "id");
                ensureFutureEntity("person", speakerId);
                // _sort stores the index in the JSON array, e.g. the second speaker gets 1, which
                // keeps the server's speaker order; relationCv is refilled for every row.
                db.insert("speaking", null, DbUtil.cv(relationCv,
                        Repository.fkName("speech"), id,
                        Repository.fkName("person"), speakerId,
                        "_sort", i
                ));
            }
        }
    }

    @Override
    protected void fillLocalizedValues(JSONObject jo, ContentValues localeValues) throws JSONException {
        DbUtil.cv(localeValues, "title", DbUtil.getString(jo, "title"));
    }

    @Override
    protected void onTaskFinished() {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_SPEECHES_LOADED));
    }
}
