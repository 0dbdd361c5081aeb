/*
 * Synchronises the event list and, for each active event, its details, localized texts, sponsors
 * and partners. loadAndStoreData first fetches the filtered list using the repository's last event
 * timestamp and records every listed event's active flag through ensureEntityState. It then
 * fetches each active event on its own and writes it inside one transaction per event. After each
 * committed event the update timestamp is set and ACTION_EVENTS_LOADED is broadcast, so listeners
 * may get several broadcasts in one run, or none when no event is active.
 */
package ru.jallarel.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.jallarel.data.LoadDataTask;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;

public class LoadEventsTask extends LoadDataTask {

    public static final String ACTION_EVENTS_LOADED = "ACTION_EVENTS_LOADED";

    final String mListUrl;

    public LoadEventsTask(Context context, Repository repository) {
        super(context, repository);
        // The list URL is fixed when the task is constructed, joining the base URL with the expo
        // filter query.
        mListUrl = getBaseUrl() + "events?" + getExpoFilter();
    }

    private String getEventUrl(long eventId) {
        return getBaseUrl() + "events/" + eventId;
    }

    @Override
    public void loadAndStoreData() throws Exception {
        JSONObject jsonListResponse = getJsonFromServerApi(mListUrl, getRepository().getLastTimestampForEvents());

        JSONArray jsonEventList = jsonListResponse.getJSONArray("data");

        // Only ids flagged active are collected for the detail pass; inactive ones still have
        // their state recorded below.
        List<Long> activeEvents = new ArrayList<>();

        for (int i = 0; i < jsonEventList.length(); i++) {
            JSONObject jsonEvent = jsonEventList.getJSONObject(i);
            long eventId = jsonEvent.getLong("id");
            boolean active = jsonEvent.getBoolean("active");
            if (active) {
                activeEvents.add(eventId);
            }
            ensureEntityState("event", eventId, active);
        }

        // Each ContentValues is sized to its table's column count and reused for every event in
        // the loop below.
        ContentValues cvEvent = new ContentValues(getRepository().getColumnNames("event").size());
        ContentValues cvLEvent = new ContentValues(getRepository().getColumnNames(Repository.lTableName("event")).size());
        ContentValues cvSponsors = new ContentValues(getRepository().getColumnNames("sponsors").size());
        ContentValues cvPartners = new ContentValues(getRepository().getColumnNames("partners").size());
        for (long eventId : activeEvents) {
            // A failure fetching or parsing a detail response propagates out of the method, so
            // events later in the list are not stored in that run.
            JSONObject je = getJsonFromServerApi(getEventUrl(eventId)).getJSONObject("data");

            // the event may have been deactivated since the list was fetched
            if (!je.getBoolean("active")) {
                markEntityAsDeletedIfExists("event", eventId);
                continue;
            }

            SQLiteDatabase db = getDatabase();
            // One event's writes are grouped so an error midway rolls back the whole event;
            // endTransaction in finally commits only when setTransactionSuccessful was reached.
            db.beginTransaction();
            try {

                // All server dates, modified included, are multiplied by 1000, e.g. 1,700 becomes
                // 1,700,000.
                long convTimestamp = 1000;
                DbUtil.insertOrUpdate(db, "event",
                        DbUtil.cv(cvEvent,
                                "_id", eventId,
                                "_timestamp", DbUtil.getLong(je, "modified") * convTimestamp,
                                "dateStart", DbUtil.getLong(je, "dateStart") * convTimestamp,
                                "dateEnd", DbUtil.getLong(je, "dateEnd") * convTimestamp,
                                "datePresent", DbUtil.getLong(je, "datePresent") * convTimestamp,
                                "latitude", DbUtil.optDouble(je, "latitude"),
                                "longitude", DbUtil.optDouble(je, "longitude"),
                                "email", DbUtil.optString(je, "email"),
                                "phone", DbUtil.optString(je, "phone"),
                                "logoUrl", DbUtil.optString(je, "logo")), "_id");

                JSONArray jsonLocaleList = je.getJSONArray("localizedData");
                // Localized rows are deleted and re-inserted, so languages no longer sent
                // disappear; each entry is read with getString for locale and name.
                db.delete(Repository.lTableName("event"), "_id=?", DbUtil.args(eventId));
                for (int i = 0; i < jsonLocaleList.length(); i++) {
                    JSONObject jo = jsonLocaleList.getJSONObject(i);
                    db.insert(Repository.lTableName("event"), null,
                            DbUtil.cv(cvLEvent,
                                    "_id", eventId,
                                    "_lang", DbUtil.getString(jo, "locale"),
                                    "name", DbUtil.getString(jo, "name"),
                                    "info", DbUtil.optString(jo, "info"),
                                    "address", DbUtil.optString(jo, "address")
                            ));
                }

                // Runs only after this event's localized rows have been rewritten.
                getRepository().preMergeLocalizedColumns("event", eventId);

                JSONArray jsonSponsorList = je.optJSONArray("sponsors");
                // Sponsor and partner rows are likewise replaced for the event; each referenced
                // company is registered with the event id, _sort keeps the server's order, and a
                // missing array leaves the event with none.
                db.delete("sponsors", "_eventId=?", DbUtil.args(eventId));
                if (jsonSponsorList != null) {
                    for (int i = 0; i < jsonSponsorList.length(); i++) {
                        JSONObject jo = jsonSponsorList.getJSONObject(i);
                        long sponsorId = jo.getLong("id");
                        ensureFutureEntity("company", sponsorId, eventId);

                        db.insert("sponsors", null,
                                DbUtil.cv(cvSponsors,
                                        "_id", sponsorId,
                                        "_eventId", eventId,
                                        "_sort", i
                                ));
                    }
                }

                JSONArray jsonPartnersList = je.optJSONArray("partners");
                db.delete("partners", "_eventId=?", DbUtil.args(eventId));
                if (jsonPartnersList != null) {
                    for (int i = 0; i < jsonPartnersList.length(); i++) {
                        JSONObject jo = jsonPartnersList.getJSONObject(i);
                        long partnerId = jo.getLong("id");
                        ensureFutureEntity("company", partnerId, eventId);

                        db.insert("partners", null,
                                DbUtil.cv(cvPartners,
                                        "_id", partnerId,
                                        "_eventId", eventId,
                                        "_sort", i
                                ));
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Set outside the transaction, after the event is committed, from the device clock
            // rather than a server time.
            getRepository().setUpdateTimestamp("event", System.currentTimeMillis());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_EVENTS_LOADED));
        }
    }
}
