/*
 * Helpers for moving values between SQLite cursors, JSON objects and ContentValues, plus an
 * upsert. Cursor and JSON getters return boxed types, so a SQL NULL or an absent JSON key comes
 * back as null instead of a primitive default. The cv overloads fill ContentValues from a map or
 * from alternating key/value arguments through cvPut. cvPut picks the typed put by runtime class
 * and drops DB_IGNORE entries. insertOrUpdate takes such values and either updates the matching
 * row or inserts a new one.
 */
package ru.jallarel.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DbUtil {
	/**
	 * Sentinel value that cvPut skips without writing anything, so a map or argument list can
	 * carry an entry that is left out of the ContentValues.
	 */
	public static final Object DB_IGNORE = new Object();
	
	/**
	 * Each cursor getter checks isNull first, so a SQL NULL yields null rather than 0 or a blob
	 * read. The name overloads resolve the index with getColumnIndex and delegate to the index
	 * form.
	 */
	public static byte[] getBlob(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getBlob(columnIndex);
	}

	public static byte[] getBlob(Cursor c, String columnName) {
		return getBlob(c, c.getColumnIndex(columnName));
	}

	public static String getString(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getString(columnIndex);
	}

	public static String getString(Cursor c, String colName) {
		return getString(c, c.getColumnIndex(colName));
	}

	public static Double getDouble(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getDouble(columnIndex);
	}

	public static Double getDouble(Cursor c, String columnName) {
		return getDouble(c, c.getColumnIndex(columnName));
	}

	public static Float getFloat(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getFloat(columnIndex);
	}

	public static Float getFloat(Cursor c, String columnName) {
		return getFloat(c, c.getColumnIndex(columnName));
	}

	public static Long getLong(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getLong(columnIndex);
	}

	public static Long getLong(Cursor c, String columnName) {
		return getLong(c, c.getColumnIndex(columnName));
	}

	public static Integer getInt(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getInt(columnIndex);
	}

	public static Integer getInt(Cursor c, String columnName) {
		return getInt(c, c.getColumnIndex(columnName));
	}

	public static Short getShort(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : c.getShort(columnIndex);
	}

	public static Short getShort(Cursor c, String columnName) {
		return getShort(c, c.getColumnIndex(columnName));
	}

	/**
	 * Booleans are stored as integers: any non-zero value reads as true, and 0 reads as false.
	 */
	public static Boolean getBoolean(Cursor c, int columnIndex) {
		return c.isNull(columnIndex) ? null : (c.getInt(columnIndex) !=0);
	}

	public static Boolean getBoolean(Cursor c, String columnName) {
		return getBoolean(c, c.getColumnIndex(columnName));
	}
	
	/**
	 * The opt methods return null when the key is absent. A present key whose value cannot be
	 * converted still throws JSONException from the get call.
	 */
	public static String optString(JSONObject jo, String name) throws JSONException {
		return jo.has(name)?jo.getString(name):null;
	}

	public static Double optDouble(JSONObject jo, String name) throws JSONException {
		return jo.has(name)?jo.getDouble(name):null;
	}
	
	public static Integer optInt(JSONObject jo, String name) throws JSONException {
		return jo.has(name)?jo.getInt(name):null;
	}
	
	public static Long optLong(JSONObject jo, String name) throws JSONException {
		return jo.has(name)?jo.getLong(name):null;
	}

	public static Boolean optBoolean(JSONObject jo, String name) throws JSONException {
		return jo.has(name)?jo.getBoolean(name):null;
	}

	/**
	 * Unlike the opt methods, these throw JSONException when the key is missing.
	 */
	public static String getString(JSONObject jo, String name) throws JSONException {
		return jo.getString(name);
	}

	public static Double getDouble(JSONObject jo, String name) throws JSONException {
		return jo.getDouble(name);
	}
	
	public static Integer getInt(JSONObject jo, String name) throws JSONException {
		return jo.getInt(name);
	}
	
	public static Long getLong(JSONObject jo, String name) throws JSONException {
		return jo.getLong(name);
	}

	public static Boolean getBoolean(JSONObject jo, String name) throws JSONException {
		return jo.getBoolean(name);
	}

	/**
	 * Each object becomes its toString form for use as selection arguments. Null elements stay
	 * null, so the result keeps the input's length and order.
	 */
	public static String[] args(Object... objects) {
		String[] res=new String[objects.length];
		for (int i=0;i<objects.length;++i) {
			res[i]=(objects[i]==null)?null:objects[i].toString();
		}
		return res;
	}

	// For selection column list
	public static String[] cols(Object... objects) {
		return args(objects);
	}
	
	/**
	 * Dispatches on runtime class to the matching typed put. Null stores an explicit NULL,
	 * DB_IGNORE leaves the key out, and any other type, such as a Character, throws
	 * IllegalArgumentException.
	 */
	public static void cvPut(ContentValues cv, String key, Object value) {
		if (value==null) cv.putNull(key);
		else if (value instanceof String) cv.put(key, (String)value);
		else if (value instanceof Integer) cv.put(key, (Integer)value);
		else if (value instanceof Byte) cv.put(key, (Byte)value);
		else if (value instanceof byte[]) cv.put(key, (byte[])value);
		else if (value instanceof Boolean) cv.put(key, (Boolean)value);
		else if (value instanceof Short) cv.put(key, (Short)value);
		else if (value instanceof Long) cv.put(key, (Long)value);
		else if (value instanceof Float) cv.put(key, (Float)value);
		else if (value instanceof Double) cv.put(key, (Double)value);
		else if (value!=DB_IGNORE) throw new IllegalArgumentException("Value of not supported type passed '"+value.getClass()+"'");
	}
	
	/**
	 * When cv is null, a new instance sized to the map is created. Otherwise entries are added to
	 * the given instance, replacing any same keys, and that instance is returned.
	 */
	public static ContentValues cv(ContentValues cv, Map<String, Object> map) {
		if (cv==null) cv=new ContentValues(map.size());
		for (Map.Entry<String, Object> e: map.entrySet()) cvPut(cv, e.getKey(), e.getValue());
		return cv;
	}
	
	public static ContentValues cv(Map<String, Object> map) {
		return cv(null, map);
	}
	
	public static ContentValues cv(ContentValues cv, Object... map) {
		// Arguments alternate key and value, so an odd count cannot be paired. For example,
		// cv("name", "x", "age", 3) stores name as a String and age as an Integer.
		if (map.length%2!=0) throw new IllegalArgumentException("Argument 'map' must contain event number of arguments");
		if (cv==null) cv=new ContentValues(map.length/2);
		for (int i=0;i<map.length;i+=2) {
			Object key=map[i];
			Object value=map[i+1];
			if (!(key instanceof CharSequence)) throw new IllegalArgumentException("Odd arguments must be strings");
			cvPut(cv, (String)key, value);
		}
		return cv;
	}
	
	public static ContentValues cv(Object... map) {
		return cv(null, map);
	}
	
	public static int insertOrUpdate(SQLiteDatabase db, String table, ContentValues cv, String... keyCols) {
		return insertOrUpdate(db, table, cv, cv, keyCols);
	}
	
	/**
	 * insertCV supplies both the key values for the lookup and the row to insert, while cv is
	 * applied only when a matching row already exists. The method returns the update's affected
	 * row count, or 1 after a successful insert and -1 when insert reports failure.
	 */
	public static int insertOrUpdate(SQLiteDatabase db, String table, ContentValues insertCV, ContentValues cv, String... keyCols) {
		if (keyCols.length==0) throw new IllegalArgumentException("keyCols");
		// For keyCols {"id", "lang"} this gives "id = ? AND lang = ?", and the query below becomes
		// "SELECT id, lang FROM t WHERE id = ? AND lang = ?".
		String cond=
			StringUtil.joinStrings(" = ? AND ", keyCols)+" = ?"; 
		String existsSQL=
			"SELECT "+ 
			StringUtil.joinStrings(", ", keyCols)+
			" FROM "+table+
			" WHERE "+cond;
		String[] args=new String[keyCols.length];
		for (int i=0;i<keyCols.length;++i) {
			// Key values are read as strings from insertCV in keyCols order, so they line up with
			// the placeholders. The same array is reused as the update's WHERE arguments.
			args[i]=insertCV.getAsString(keyCols[i]);
		}
		Cursor c=db.rawQuery(existsSQL, args);
		boolean exists;
		try {
			// Only whether a first row exists matters. The cursor is closed in finally even if
			// moveToNext throws.
			exists=c.moveToNext();
		} finally {
			c.close();
		}
		if (exists) {
			return db.update(table, cv, cond, args);
		} else {
			// insert returns the new row id, or -1 on failure, and that is mapped to 1 or -1.
			return db.insert(table, null, insertCV)>0?1:-1;
		}
	}
}
