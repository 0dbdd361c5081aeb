/*
 * Downloads, for each event not marked deleted, one table's entities from the server and writes
 * them into SQLite, with optional per-locale rows in a companion table. loadAndStoreData walks the
 * events one after another. For each event, loadAndStoreEntitiesForEvent fetches only the changes
 * since a stored timestamp, commits them in batches of 100, and wraps each item in a savepoint so
 * a bad item is undone without losing its batch. Subclasses build the list URL and fill row values
 * through the abstract methods, and the hooks let them react per entity and once at the end.
 */
package ru.jallarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.jallarel.util.DbUtil;

public abstract class LoadEventRelatedEntitiesTask extends LoadDataTask {

  private static final String TAG = "EXPO-LoadEventRelatedEntitiesTask";
  
  private final String mTableName;
    
  /**
   * A null locale column set means the table has no locale companion table; the main column set is
   * only used to size the reusable ContentValues.
   */
  private final Set<String> mTableColumns, mLocaleTableColumns;

  public LoadEventRelatedEntitiesTask(Context context, Repository repository, String tableName) {
    super(context, repository);
    mTableName = tableName;
    mTableColumns = repository.getColumnNames(tableName);
    mLocaleTableColumns = repository.getColumnNames(Repository.lTableName(tableName));
  }
  
  private boolean hasLocaleTable() {
    return mLocaleTableColumns != null;
  }
  
  public String getTableName() {
    return mTableName;
  }
  
  /**
   * Has to be implemented in descendant tasks and form URL from which entities will be loaded
   */
  protected abstract String getListUrl(long eventId);
  
  /**
   * Has to fill entity's values and insert/update its row in DB
   */
  protected abstract void storeEntity(SQLiteDatabase db, JSONObject entity, ContentValues cv, ContentValues joinCv) throws Exception;
  
  /**
   * Callback which is called after entity has been successfully stored into database
   */
  protected void onEntityLoaded(long entityId) {}
  
  /**
   * Callback which is called at the end of processing (before {@code onTaskFinished()})
   */
  protected void postProcess() {}
  
  /**
   * Called at the end of a task's lifecycle, after {@code postProcess()}
   */
  protected void onTaskFinished() {}
  
  /**
   * Has to fill the values of a single localized item of an entity
   */
  protected abstract void fillLocalizedValues(JSONObject entity, ContentValues cv) throws JSONException;

  @Override
  public void loadAndStoreData() throws Exception {    
    // These ContentValues are allocated once and reused for every entity of every event, sized
    // from the column counts.
    final ContentValues cv = new ContentValues(mTableColumns.size());
    
    final ContentValues lCv;
    if (hasLocaleTable()) { 
      lCv = new ContentValues(mLocaleTableColumns.size());
    } else {
      lCv = null;
    }
    
    final List<Long> eventIds = getRepository().getNotDeletedEvents();

    final ContentValues joinCv = new ContentValues(3);
    
    final SQLiteDatabase db = getDatabase();
    
    // An exception from any event leaves this loop, so later events are not loaded and postProcess
    // and onTaskFinished are not called.
    for (long eventId : eventIds) {
      try {
        loadAndStoreEntitiesForEvent(db, eventId, cv, lCv, joinCv);
      } finally {
        // however the event's load ends, its last batch's transaction is ended here
        if (db.inTransaction())
          db.endTransaction();
      }
    }
    
    postProcess();
    onTaskFinished();
  }
  
  private void loadAndStoreEntitiesForEvent(SQLiteDatabase db, long eventId, ContentValues cv, ContentValues lCv, ContentValues joinCv) throws Exception {    
    // The server is asked only for changes since the timestamp saved for this table and event.
    final JSONObject jsonListResponse = getJsonFromServerApi(
        getListUrl(eventId), getRepository().getLastTimestampForTable(mTableName, eventId));
    final JSONArray jsonList = jsonListResponse.getJSONArray("data");
    List<Long> idsToPreMerge = new ArrayList<Long>();
    
    long maxSavedTs = 0;
    long minErrorTs = Long.MAX_VALUE;
        
    for (int i = 0, len = jsonList.length(); i < len; i++) {
      // At i = 0, 100, 200 and so on, the previous batch is closed: its ids are pre-merged, its
      // transaction is ended and a new one is begun, with a short sleep between batches.
      if (i % 100 == 0) { // flush transaction for each hundred of entities
        if (idsToPreMerge.size() > 0 && hasLocaleTable()) {
          getRepository().preMergeLocalizedColumns(mTableName, idsToPreMerge);
          idsToPreMerge.clear();
        }
        if (db.inTransaction()) {
          db.endTransaction();
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            // ignoring
          }
        }
        db.beginTransaction();
        // Marking success right after begin makes each endTransaction commit, so single failed
        // items have to be undone by the savepoint instead.
        db.setTransactionSuccessful();
      }
      
      final JSONObject jo = jsonList.getJSONObject(i);
      
      final long id = DbUtil.getLong(jo, "id");
      
      final boolean active = DbUtil.getBoolean(jo, "active");
      
      // Inactive entities are only flagged as deleted and skip the savepoint, the localized rows
      // and timestamp tracking.
      if (!active) {
        markEntityAsDeletedIfExists(mTableName, id);
        continue;
      }
      
      final JSONObject relEvent = jo.optJSONObject("event");
      if (relEvent != null) {
        final long reId = DbUtil.getLong(relEvent, "id");
        // A mismatch is only logged; the entity is still stored under the requested eventId.
        if (reId != eventId) {
          Log.w(TAG, "Server misbehaviour: response eventId doesn't match request eventId");
        }
      }
      
      db.execSQL("SAVEPOINT single_item");
      // The server's modified time is in seconds and is stored in milliseconds, e.g. 1500 becomes
      // 1500000.
      final Long ts = DbUtil.optLong(jo, "modified") * 1000L;
      
      try {
        DbUtil.cv(cv, new Object[] {
            "_id"       , Long.valueOf(id), 
            "_eventId"  , Long.valueOf(eventId),
            "_timestamp", ts
        });        
        
        storeEntity(db, jo, cv, joinCv);
        
        if (hasLocaleTable()) {
          // Old localized rows are removed first, so locales no longer sent by the server do not
          // linger.
          db.delete(Repository.lTableName(mTableName), "_id=?", DbUtil.args(id));
          final JSONArray jsonLocaleList = jo.optJSONArray("localizedData");
          if (jsonLocaleList != null) {
            for (int j = 0; j < jsonLocaleList.length(); j++) {
              final JSONObject jl = jsonLocaleList.getJSONObject(j);
              fillLocalizedValues(jl, lCv);
              db.insert(Repository.lTableName(mTableName), null, DbUtil.cv(lCv, 
                  new Object[] {"_id", Long.valueOf(id), 
                                "_lang", jl.getString("locale")}));
            }
          }
        }
        onEntityLoaded(id);
        idsToPreMerge.add(id);
        if (ts > maxSavedTs) {
          maxSavedTs = ts;
        }
        db.execSQL("RELEASE SAVEPOINT single_item");
      } catch (Exception e) {
        // Rolling back to the savepoint discards this item's row and locale changes while earlier
        // items of the batch stay.
        db.execSQL("ROLLBACK TO SAVEPOINT single_item");
        if (ts < minErrorTs) {
          minErrorTs = ts;
        }
      }
    }
    if (idsToPreMerge.size() > 0 && hasLocaleTable()) {
      getRepository().preMergeLocalizedColumns(mTableName, idsToPreMerge);
      idsToPreMerge.clear();
    }
    if (db.inTransaction())
      db.endTransaction();
    
    // If any item failed, the saved timestamp moves to 10 seconds before the earliest failure so
    // that the next run fetches it again: a failure at 5000000 stores 4990000. Otherwise the
    // newest saved timestamp is kept, and if nothing was saved the old value stays.
    if (minErrorTs < Long.MAX_VALUE) {
      getRepository().setLastTimestampForTable(mTableName, eventId, minErrorTs - 10 * 1000);
    } else if (maxSavedTs > 0) {
      getRepository().setLastTimestampForTable(mTableName, eventId, maxSavedTs);
    }
    // This runs after every event whose load completes, even when its list was empty.
    getRepository().setUpdateTimestamp(mTableName, System.currentTimeMillis());
  }
}
