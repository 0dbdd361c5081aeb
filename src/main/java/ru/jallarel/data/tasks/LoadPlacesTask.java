/*
 * Loads the places of an event into the local place table as the "place" entity type of
 * LoadEventRelatedEntitiesTask. It supplies the list URL and writes each place's parent link, tree
 * bounds, svg id and map URL. It also puts the title into the localized values and announces
 * completion with an in-process broadcast.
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

public class LoadPlacesTask extends LoadEventRelatedEntitiesTask {
    public static final String ACTION_PLACES_LOADED = "ACTION_PLACES_LOADED";

    private static final String TAG = "EXPO-LoadPlacesTask";


    public LoadPlacesTask(Context context, Repository repo) {
        super(context, repo, "place");
    }

    @Override
    protected String getListUrl(long eventId) {
        // The list URL is the event base URL with the plural path segment "places" appended.
        return getEventBaseUrl(eventId) + "places";
    }

    @Override
    protected void storeEntity(SQLiteDatabase db, JSONObject jo, ContentValues cv, ContentValues relationCv) throws Exception {
        JSONObject relParent = jo.optJSONObject("parent");
        // A place without a "parent" object gets a null parentId, which is written as-is so root
        // places stay unlinked.
        Long parentId = relParent == null ? null : DbUtil.getLong(relParent, "id");
        // Only places that have a parent pass that id to ensureFutureEntity; root places skip the
        // call.
        if (parentId != null) ensureFutureEntity("place", parentId);
        // The cv it receives is extended with the place columns through DbUtil.cv and written by
        // insertOrUpdate with _id as the key column.
        DbUtil.insertOrUpdate(db, "place", DbUtil.cv(cv,
                "parentId", parentId,
                "treeLeft", DbUtil.getInt(jo, "left"),
                "treeRight", DbUtil.getInt(jo, "right"),
                "svgId", DbUtil.optString(jo, "svgid"),
                "mapUrl", DbUtil.optString(jo, "href")
        ), "_id");
    }

    @Override
    protected void fillLocalizedValues(JSONObject jo, ContentValues localeValues) throws JSONException {
        DbUtil.cv(localeValues, "title", DbUtil.optString(jo, "title"));
    }

    @Override
    protected void onTaskFinished() {
        // LocalBroadcastManager delivers ACTION_PLACES_LOADED only to receivers registered within
        // this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_PLACES_LOADED));
    }
}
