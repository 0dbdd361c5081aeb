/*
 * Stores companies from an event's companies list and keeps, per language, a cached
 * comma-separated list of the places each company occupies. storeEntity upserts the company row
 * and rebuilds its placingCompanies links. fillLocalizedValues writes the localized texts with
 * cachePlaceNames set to null. onEntityLoaded then computes that cache for every language row of
 * the company through getCachePlacesTitles, which queries the joined place tables. Completion is
 * announced with a local ACTION_COMPANIES_LOADED broadcast.
 */
package ru.jallarel.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.data.LoadEventRelatedEntitiesTask;
import ru.jallarel.data.Repository;
import ru.jallarel.util.DbUtil;
import ru.jallarel.util.StringUtil;

public class LoadCompaniesTask extends LoadEventRelatedEntitiesTask {
	private static final String TAG = "EXPO-LoadCompaniesTask";

	public static final String ACTION_COMPANIES_LOADED = "ACTION_COMPANIES_LOADED";

	public LoadCompaniesTask(Context context, Repository repository) {
		super(context, repository, "company");
	}

	@Override
	protected String getListUrl(long eventId) {
		return getEventBaseUrl(eventId)+ "companies";
	}

	@Override
	protected void storeEntity(SQLiteDatabase db, JSONObject jo,
			ContentValues mainCv, ContentValues relationCv) throws Exception {
		long _id = jo.getLong("id");

		JSONObject involvedEvent = jo.optJSONObject("involvedEvent");
		JSONObject event = jo.optJSONObject("event");

		// A company counts as participating only when an involvedEvent object is sent; a differing
		// event id is only logged, and the company is still stored.
		boolean participates = involvedEvent != null;

		if (involvedEvent != null && event != null)
			if (involvedEvent.getLong("id") != event.getLong("id"))
				Log.w(TAG, "Server misbehaviour: company's involved eventId doesn't match eventId");

		DbUtil.insertOrUpdate(db, "company",
                DbUtil.cv(mainCv,
                        "participates", participates,
                        "email", DbUtil.optString(jo, "email"),
                        "phone", DbUtil.optString(jo, "phone"),
                        "site", DbUtil.optString(jo, "site"),
                        "logoUrl", DbUtil.optString(jo, "logo")
                ), "_id");


		// Place links are replaced wholesale: this company's old rows are deleted before the
		// current places array is inserted, with _sort holding the array index.
		db.delete("placingCompanies", Repository.fkName("company")+"=?", DbUtil.args(_id));
		{
			JSONArray places = jo.optJSONArray("places");
			if (places != null) {
				for (int i = 0; i < places.length(); i++) {
					JSONObject place = places.getJSONObject(i);
					long pId = DbUtil.getLong(place, "id");
					ensureFutureEntity("place", pId);

					db.insert("placingCompanies", null,
                            DbUtil.cv(relationCv,
                                    Repository.fkName("company"), _id,
                                    Repository.fkName("place"), pId,
                                    "_sort", i
                            ));
				}
			}
		}
	}

	@Override
	protected void fillLocalizedValues(JSONObject jo, ContentValues lCv)
			throws JSONException {

		DbUtil.cv(lCv,
                "name", DbUtil.optString(jo, "name"),
                "details", DbUtil.optString(jo, "detail"),
                "info", DbUtil.optString(jo, "info"),
                "cachePlaceNames", null
        );
	}

	/**
	 * Builds a joined list of place titles for one company, preferring the title in preferredLang and
	 * otherwise keeping the first title found for each place.
	 */
	private String getCachePlacesTitles(long companyId, String preferredLang) {
        // Joins localized place rows with the place table, filtered by Repository.wExists, and
        // with the link table; ordering by place id puts all language rows of one place next to
        // each other, which the grouping loop below depends on.
        String query = "SELECT * FROM " + Repository.lTableName("place") + " lp"
                + " INNER JOIN place p ON p._id = lp._id"
                + " INNER JOIN placingCompanies re ON re." + Repository.fkName("place") + " = lp._id"
                + " WHERE " + Repository.wExists("p")
                + " AND " + Repository.fkName("company") + " = ?"
                + " ORDER BY " + Repository.fkName("place");

        Cursor c = getDatabase().rawQuery(query, DbUtil.args(companyId));

		try {
			int i_lang = c.getColumnIndex("_lang");
			int i_title = c.getColumnIndex("title");
            int i_placeId = c.getColumnIndex(Repository.fkName("place"));

			List<String> titles = new ArrayList<>();
			// -1 marks that no place has been seen yet; when the place id changes, the title
			// gathered for the previous place is saved, and a place whose rows give no title is
			// left out.
			long curPlace = -1;
			String curTitle = null;
			while (c.moveToNext()) {
				long placeId = DbUtil.getLong(c, i_placeId);
				if (curPlace != placeId) {
					if (curPlace != -1 && curTitle != null)
						titles.add(curTitle);
					curPlace = placeId;
					curTitle = null;
				}
				// Once a place has a title, only a row in preferredLang may replace it.
				if (curTitle != null && !preferredLang.equals(c.getString(i_lang)))
					continue;
				// Example: one place with rows en "Hall A" then de "Halle A" and preferredLang de;
				// the first row sets Hall A and the second replaces it, giving Halle A, while with
				// preferredLang fr Hall A is kept.
				curTitle = c.getString(i_title);
			}
			if (curPlace != -1 && curTitle != null)
				titles.add(curTitle);

            String[] tarray = new String[titles.size()];
            titles.toArray(tarray);
            // Titles are sorted alphabetically before joining, so the cache does not follow _sort
            // order; e.g. places titled Hall B and Hall A give "Hall A, Hall B".
            Arrays.sort(tarray);
			return StringUtil.joinStrings(StringUtil.SKIP_WHITE_SPACE, ", ", tarray);
		} finally {
			c.close();
		}

	}


    /**
     * For each language row of this company, computes the place-name cache in that language and
     * writes it to that row alone, filling the cachePlaceNames column that fillLocalizedValues
     * sets to null.
     */
    @Override
    protected void onEntityLoaded(long id) {
        ContentValues cv = new ContentValues(1);
        Cursor c = getDatabase().query(Repository.lTableName("company"), DbUtil.cols("_lang"), "_id = ?", DbUtil.args(id), null, null, null);
        int i_lang = c.getColumnIndex("_lang");
        try {
            while (c.moveToNext()) {
                String lang = c.getString(i_lang);
                cv.put("cachePlaceNames", getCachePlacesTitles(id, lang));
                getDatabase().update(Repository.lTableName("company"), cv, "_id = ? AND _lang = ?", DbUtil.args(id, lang));
            }
        } finally {
            c.close();
        }
    }

    @Override
	protected void onTaskFinished() {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
				new Intent(ACTION_COMPANIES_LOADED));
	}
}
