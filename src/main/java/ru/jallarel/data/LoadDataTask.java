/*
 * Base for tasks that fetch JSON from the server API and write it into the repository's SQLite
 * database. Subclasses implement loadAndStoreData and build on the helpers here. The base URL and
 * the expo filter fragment are built once from string resources in the constructor.
 * getJsonFromServerApi sends a GET with JSON headers and an optional If-Modified-Since header,
 * then parses the body as one JSON object. Row lifecycle runs through the _timestamp column: rows
 * become placeholders awaiting data, get marked deleted, or are revived. ensureEntityState picks
 * between these from an active flag.
 */
package ru.jallarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.R;
import ru.jallarel.util.DbUtil;
import ru.jallarel.util.HttpUtil;

public abstract class LoadDataTask {
	/**
	 * JSON field names shared by subclasses when parsing responses.
	 */
	protected static final String J_ID = "id";
	protected static final String J_LOCALE = "locale";
	protected static final String J_MODIFIED = "modified";
	protected static final String J_DATA = "data";
	protected static final String J_LOCALIZED_DATA = "localizedData";
	protected static final String J_ACTIVE = "active";

	private final Context mContext;
	private final Repository mRepository;
	private final String mBaseUrl;
	private final String mExpoFilter;
	
	public LoadDataTask(Context context, Repository repository) {
		mContext = context;
		mRepository = repository;
		// The trailing slash lets paths be appended directly; getEventBaseUrl(5) gives base +
		// "/events/5/".
		mBaseUrl = mContext.getString(R.string.api_url_base)+"/";
		// A bare query parameter with no "?" or "&"; callers add the separator.
		mExpoFilter = "expo="+context.getString(R.string.app_id);
	}
	
	protected Context getContext() {
		return mContext;
	}
	
	protected Repository getRepository() {
		return mRepository;
	}
	
	protected SQLiteDatabase getDatabase() {
		return mRepository.getDatabase();
	}
	
	protected FileStorage getFileStorage() {
		return mRepository.getFileStorage();
	}
	
	public abstract void loadAndStoreData() throws Exception;
	
	protected String getBaseUrl() {
		return mBaseUrl;
	}
	
	protected String getEventBaseUrl(long eventId) {
		return mBaseUrl+"events/"+eventId+"/"; 
	}

	protected String getExpoFilter() {
		return mExpoFilter;
	}
	
	protected JSONObject getJsonFromServerApi(String url) throws IOException, JSONException {
		// -1 means no If-Modified-Since header is sent.
		return getJsonFromServerApi(url, -1);
	}
	
	protected JSONObject getJsonFromServerApi(String url, long since) throws IOException, JSONException {
		HttpGet get = new HttpGet(url); 
		get.addHeader("Content-type", "application/json");
		get.addHeader("Accept", "application/json");
		// Only a positive since adds the header, so 0 and negatives fetch unconditionally.
		if (since>0) {
			get.addHeader("If-Modified-Since", HttpUtil.formatHttpDate(since));
		}
		String jsonString = HttpUtil.readHttpResponseAsString(get);
		// A body that is not a JSON object throws JSONException.
		return new JSONObject(jsonString);
	}
	
	protected void ensureEntityState(String tableName, long id, boolean active) {
		if ( active ) ensureFutureEntity( tableName, id );
		else markEntityAsDeletedIfExists( tableName, id );
	}
	
	protected void markEntityAsDeletedIfExists(String tableName, long id) {
		// timestamp -1 marks a deleted entity
		ContentValues cv = new ContentValues(1);
		cv.put( "_timestamp", Repository.TIMESTAMP_DELETED );
		// Only an existing row with that _id changes; an absent id has no effect and creates
		// nothing.
		getDatabase().update( tableName, cv, "_id=?", DbUtil.args(id) );
	}

	protected void ensureFutureEntity(String tableName, long id) {
		ensureFutureEntity(tableName, id, null);
	}
	
	protected void ensureFutureEntity(String tableName, long id, Long eventId) {
		// timestamp 0 marks an entity whose data is still to be loaded
		Set<String> columns = mRepository.getColumnNames(tableName);
		// Every column starts as "0" so the insert has a value for each column. _id, _timestamp
		// and, if given, _eventId are then overwritten.
		ContentValues cvCreate = new ContentValues(columns.size());
		for ( String s : columns ) {
			cvCreate.put( s, "0" );
		}
		cvCreate.put( "_id", id );
		cvCreate.put( "_timestamp", Repository.TIMESTAMP_NOT_LOADED );
		if (eventId != null) cvCreate.put( "_eventId", eventId );
		// IGNORE leaves an existing row untouched, so already loaded data survives.
		getDatabase().insertWithOnConflict( tableName, null, cvCreate, SQLiteDatabase.CONFLICT_IGNORE );
		
		ContentValues cvUpd = new ContentValues(2);
		cvUpd.put( "_timestamp", Repository.TIMESTAMP_NOT_LOADED );
		if (eventId != null) cvUpd.put( "_eventId", eventId );
		// Only a row marked deleted is revived here, getting the not-loaded mark and the eventId.
		// A row with a real timestamp keeps it.
		getDatabase().update(tableName, cvUpd, "_id=? AND _timestamp=?", DbUtil.args(id, Repository.TIMESTAMP_DELETED));
	}

}
