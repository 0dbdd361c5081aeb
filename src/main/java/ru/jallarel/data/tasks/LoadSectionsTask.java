/*
 * Loads the sections of an event as the "section" entity type of LoadEventRelatedEntitiesTask.
 * Sections add no columns to the cv they receive, so storing is a single insertOrUpdate. The
 * localized part is just the name, and ACTION_SECTIONS_LOADED is broadcast locally when the task
 * finishes.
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

public class LoadSectionsTask extends LoadEventRelatedEntitiesTask {
    public static final String ACTION_SECTIONS_LOADED = "ACTION_SECTIONS_LOADED";

    private static final String TAG = "EXPO-LoadSectionsTask";

    public LoadSectionsTask(Context context, Repository repo) {
        super(context, repo, "section");
    }

    @Override
    protected String getListUrl(long eventId) {
        // The list URL is the event base URL followed by the plural path segment "sections".
        return getEventBaseUrl(eventId) + "sections";
    }

    @Override
    protected void storeEntity(SQLiteDatabase db, JSONObject jo, ContentValues cv, ContentValues relationCv) throws Exception {
        // cv is written unchanged, with _id as the key column.
        DbUtil.insertOrUpdate(db, "section", cv, "_id");
    }

    @Override
    protected void fillLocalizedValues(JSONObject jo, ContentValues localeValues) throws JSONException {
        DbUtil.cv(localeValues, "name", DbUtil.getString(jo, "name"));
    }

    @Override
    protected void onTaskFinished() {
        // The broadcast goes only to receivers registered through LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_SECTIONS_LOADED));
    }
}
