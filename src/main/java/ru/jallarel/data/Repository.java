/*
 * Repository is the single access point to the app's SQLite event data and its stored files, and
 * it must be opened before any query runs. Every row carries a _timestamp column whose value is
 * positive for loaded rows, 0 for rows not loaded yet and -1 for rows marked deleted, and most
 * queries keep only loaded rows through the wX helpers. Localized text is read from per-entity l_
 * tables through v_l_ views, and open() copies it into the base tables whenever the system
 * language changes. Readers return either an open Cursor, which the caller must close, or model
 * objects built row by row, and the readXFromCursorAndClose methods turn such a cursor into a
 * list. cleanData and cleanStorage purge rows marked deleted and files no row refers to anymore.
 */
package ru.jallarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallarel.util.DDLUtil;
import ru.jallarel.util.DbUtil;

public class Repository {


	private static final String TAG = "EXPO-Repository";


	/**
	 * Builds the open helper and the two loaders but opens nothing, so getDatabase() and
	 * getFileStorage() return null until open() runs.
	 */
	public Repository(Context context) {
		mContext = context;
		mDbOpenHelper = new DbOpenHelper(context);
		mImageLoader = new ImageLoader(this);
		mSvgLoader = new SvgLoader(this);
	}


	/**
	 * Package-private and null before open() and after close(), so callers must not keep the
	 * returned handle across a close.
	 */
	SQLiteDatabase getDatabase() {
		return mDb;
	}

	FileStorage getFileStorage() {
		return mFs;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public SvgLoader getSvgLoader() {
		return mSvgLoader;
	}


	/**
	 * Inserted by open() with priority order 1, behind the system language, which gets 0.
	 */
	public static final String DEFAULT_LANG = "en";
	public static final String ALTERNATIVE_LANG = "ru";

	/**
	 * Name of the table holding localized rows, e.g. "company" gives "l_company".
	 */
	public static String lTableName(String modelName) {
		return "l_" + modelName;
	}

	/**
	 * Name of the view that open() merges into the base table, e.g. "company" gives "v_l_company".
	 */
	public static String lViewName(String modelName) {
		return "v_l_" + modelName;
	}

	/**
	 * Foreign key column name, e.g. "section" gives "sectionId". The same name is used both in
	 * entity tables and in the join tables.
	 */
	public static String fkName(String modelName) {
		return modelName + "Id";
	}

	/**
	 * Builds a camel-case alias for a joined column, e.g. ("company", "name") gives "companyName".
	 * An empty propName throws at charAt(0).
	 */
	public static String fullName(String modelName, String propName) {
		return modelName + String.valueOf(propName.charAt(0)).toUpperCase() + propName.substring(1);
	}


	/**
	 * A null table gives the unqualified "_timestamp > 0", and a table or alias such as "c" gives
	 * "c._timestamp > 0". The overloads below follow the same rule.
	 */
	public static String wExists(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_TIMESTAMP + " > " + TIMESTAMP_NOT_LOADED;
	}
	public static String wExists() {
		return wExists(null);
	}
	public static String wNotLoaded(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_TIMESTAMP + " = " + TIMESTAMP_NOT_LOADED;
	}
	public String wNotLoaded() {
		return wNotLoaded(null);
	}
	public static String wDeleted(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_TIMESTAMP + " = " + TIMESTAMP_DELETED;
	}
	public static String wDeleted() {
		return wDeleted(null);
	}
	public static String wNotDeleted(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_TIMESTAMP + " <> " + TIMESTAMP_DELETED;
	}
	public static String wNotDeleted() {
		return wNotDeleted(null);
	}
	/**
	 * Tests _id and not _timestamp, so it only matters after a LEFT JOIN, where a missing joined
	 * row shows up as NULL columns.
	 */
	public static String wIsNull(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_ID + " IS NULL";
	}
	public static String wIsNull() {
		return wIsNull(null);
	}
	public static String wIsNotNull(String tableName) {
		return (tableName == null ? "" : tableName + ".") + F_ID + " IS NOT NULL";
	}
	public static String wIsNotNull() {
		return wIsNotNull(null);
	}
	/**
	 * Meant for LEFT JOINs, where it keeps a row when the joined row is loaded or absent. When the
	 * joined row exists but is deleted or not loaded, _id is not null and _timestamp fails, so the
	 * whole result row is dropped rather than just losing the joined columns.
	 */
	public static String wExistsOrNull(String tableName) {
		return "(" + wExists(tableName) + " OR " + wIsNull(tableName) + ")";
	}
	public static String wExistsOrNull() {
		return wExistsOrNull(null);
	}

	/**
	 * Copies one row, by id, from the localized view into the base table. INSERT OR REPLACE
	 * rewrites the whole base row. It uses the column set cached for entityName by open(), so it
	 * needs open() to have run first. The same joined string serves as both the INSERT list and
	 * the SELECT list, so the column order matches even though it comes from a HashSet.
	 */
	public void preMergeLocalizedColumns(String entityName, long id) {
		String cols = TextUtils.join(", ", mEntityColumnLists.get(entityName));
		mDb.execSQL("INSERT OR REPLACE INTO " + entityName + "(" + cols + ") SELECT " + cols +
				" FROM " + lViewName(entityName) +
				" WHERE _id = " + id);
	}

	/**
	 * Same copy for many ids, built as one IN list, e.g. ids 3 and 7 give "WHERE _id in (3, 7)".
	 * An empty iterable leaves was false, so no statement runs instead of an invalid "in ()".
	 */
	public void preMergeLocalizedColumns(String entityName, Iterable<Long> ids) {
		String cols = TextUtils.join(", ", mEntityColumnLists.get(entityName));
		String query = "INSERT OR REPLACE INTO " + entityName + "(" + cols + ") SELECT " + cols +
				" FROM " + lViewName(entityName) +
				" WHERE _id in (";
		boolean was = false;
		for (Long id : ids) {
			if (was) query += ", ";
			was = true;
			query += id;
		}
		query += ")";
		if (was)
			mDb.execSQL(query);
	}

	/**
	 * Same copy for every row the view returns, with no id filter.
	 */
	public void preMergeLocalizedColumns(String entityName) {
		String cols = TextUtils.join(", ", mEntityColumnLists.get(entityName));
		mDb.execSQL("INSERT OR REPLACE INTO " + entityName + "(" + cols + ") SELECT " + cols +
				" FROM " + lViewName(entityName));
	}

	/**
	 * Order matters here. The writable database comes first. Then every table's column names are
	 * cached, because preMergeLocalizedColumns and getColumnNames read that cache. Only then is
	 * the language table rewritten and the merges run, inside one transaction.
	 */
	public void open() {
		mDb = mDbOpenHelper.getWritableDatabase();
		mFs = new FileStorage(mContext);
		for (String entityName : new String[] { 
				T_EVENT, T_COMPANY, T_PERSON, T_SECTION, T_ACTION, T_SPEECH, T_PLACE, T_NEWS,
				lTableName(T_EVENT), lTableName(T_COMPANY), lTableName(T_PERSON), lTableName(T_SECTION),
				lTableName(T_ACTION), lTableName(T_SPEECH), lTableName(T_PLACE), lTableName(T_NEWS),
				T_SPONSORS, T_PARTNERS, T_ORGANIZING, T_MODERATING,
				T_SPEAKING, T_COMPPLACING, T_SECTPLACING,
				T_LANGUAGE, T_FILE } )
			mEntityColumnLists.put(entityName, new HashSet<String>(DDLUtil.getColumnNames(mDb, entityName)));
		mDb.beginTransaction();
		// Reads the previously stored preferred language, the row with the lowest priority order,
		// before the table is wiped below.
		String storedSystemPreferredLanguage = DatabaseUtils.stringForQuery(mDb,
				"SELECT " + F_LANG + " FROM " + T_LANGUAGE + " ORDER BY " + F_LANGUAGE_ORDER + " LIMIT 1", null);
		// Rebuilds the language table from scratch. The default language gets order 1, and the
		// current system language gets order 0, so it sorts first.
		mDb.delete(T_LANGUAGE, null, null);
		ContentValues cv = new ContentValues(2);
		cv.put(F_LANG, DEFAULT_LANG);
		cv.put(F_LANGUAGE_ORDER, 1);
		mDb.insertWithOnConflict(T_LANGUAGE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// Two-letter language code of the device locale, e.g. "ru".
		String systemPreferredLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
		cv.put(F_LANG, systemPreferredLanguage);
		cv.put(F_LANGUAGE_ORDER, 0);
		mDb.insertWithOnConflict(T_LANGUAGE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		// The views are rebuilt and the localized columns re-copied only when the stored language
		// differs, ignoring case, from the current one. Otherwise the base tables already hold
		// text in this language and the work is skipped.
		if (!systemPreferredLanguage.equalsIgnoreCase(storedSystemPreferredLanguage)) {
			mDbOpenHelper.reCreateLocalizedViews(mDb, systemPreferredLanguage);
			preMergeLocalizedColumns(T_EVENT);
			preMergeLocalizedColumns(T_PLACE);
			preMergeLocalizedColumns(T_COMPANY);
			preMergeLocalizedColumns(T_PERSON);
			preMergeLocalizedColumns(T_SECTION);
			preMergeLocalizedColumns(T_ACTION);
			preMergeLocalizedColumns(T_SPEECH);
			preMergeLocalizedColumns(T_NEWS);
		}
		// Without setTransactionSuccessful, endTransaction rolls back both the language rewrite
		// and the merges.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	/**
	 * After this, every query method fails on the null mDb until open() is called again. The
	 * cached column lists survive the close.
	 */
	public void close() {
		mDb.close();
		mDb = null;
		mFs = null;
	}


	/**
	 * Returns the cached set itself, which is null for names not listed in open() or when open()
	 * has not run.
	 */
	public Set<String> getColumnNames(String entityName) {
		return mEntityColumnLists.get(entityName);
	}


	/**
	 * The preference key is the table name followed by the event id, e.g. "company" and 12 give
	 * "company12". It returns 0 when nothing was stored.
	 */
	long getLastTimestampForTable(String tableName, long eventId) {
		return mContext.getSharedPreferences(TABLE_PREFS_FILENAME, Context.MODE_PRIVATE).getLong(tableName + eventId, 0);
	}


	/**
	 * commit() writes synchronously, so a following get sees the value.
	 */
	void setLastTimestampForTable(String tableName, long eventId, long value) {
		mContext.getSharedPreferences(TABLE_PREFS_FILENAME, Context.MODE_PRIVATE).edit().putLong(tableName + eventId, value).commit();
	}


	public long getLastTimestampForEvents() {
		return 0;
	}


	/**
	 * Picks the loaded event with the latest datePresent strictly before relativeTo. The DESC
	 * order puts that row first, and only the first row is read. It returns null when no event
	 * qualifies, and the cursor is closed in every case.
	 */
	public Event getEvent(long relativeTo) {
		Cursor c = mDb.query(T_EVENT, COLS_ALL, wExists() + " AND " + F_EVENT_DATE_PRESENT + " < ?", 
				DbUtil.args(relativeTo), null, null, F_EVENT_DATE_PRESENT + " DESC");
		try {
			if (!c.moveToNext())
				return null;
			return Event.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setName(DbUtil.getString(c, F_EVENT_NAME)).
					setInfo(DbUtil.getString(c, F_EVENT_INFO)).
					setTimeStart(DbUtil.getLong(c, F_EVENT_DATE_START)).
					setTimeEnd(DbUtil.getLong(c, F_EVENT_DATE_END)).
					setPhone(DbUtil.getString(c, F_EVENT_PHONE)).
					setEmail(DbUtil.getString(c, F_EVENT_EMAIL)).
					setAddress(DbUtil.getString(c, F_EVENT_ADDRESS)).
					setGpsLatitude(DbUtil.getDouble(c, F_EVENT_LATITUDE)).
					setGpsLongitude(DbUtil.getDouble(c, F_EVENT_LONGITUDE)).
					setLogoUrl(DbUtil.getString(c, F_EVENT_LOGO_URL)).
					create();
		} finally {
			c.close();
		}
	}


	/**
	 * Returns an open cursor over the event's loaded news, newest first. The caller owns and
	 * closes it.
	 */
	public Cursor getNews(long eventId) {
		return mDb.query(T_NEWS, COLS_ALL, wExists() + " AND " + F_EVENT + " = ?", DbUtil.args(eventId), 
				null, null, F_NEWS_DATE + " DESC");
	}


	/**
	 * Looks up by id alone, with no timestamp filter, so a row in any timestamp state is returned.
	 * It returns null when the id is absent.
	 */
	public NewsArticle getNewsArticle(long articleId) {
		Cursor c = mDb.query(T_NEWS, COLS_ALL, F_ID + "=?", DbUtil.args(articleId), null, null, null);
		try {
			if (!c.moveToNext())
				return null;
			return NewsArticle.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setEventId(DbUtil.getLong(c, F_EVENT)).
					setDate(DbUtil.getLong(c, F_NEWS_DATE)).
					setTitle(DbUtil.getString(c, F_NEWS_TITLE)).
					setSubtitle(DbUtil.getString(c, F_NEWS_SUBTITLE)).
					setText(DbUtil.getString(c, F_NEWS_TEXT)).
					setThumbUrl(DbUtil.getString(c, F_NEWS_THUMB_URL)).
					setImageUrl(DbUtil.getString(c, F_NEWS_IMAGE_URL)).
					create();
		} finally {
			c.close();
		}
	}


	/**
	 * Same lookup by id only. This single-row path does not read the cached place titles that
	 * readCompaniesFromCursorAndClose reads.
	 */
	public Company getCompany(long companyId) {
		Cursor c = mDb.query(T_COMPANY, COLS_ALL, F_ID + "=?", DbUtil.args(companyId), null, null, null);
		try {
			if (!c.moveToNext())
				return null;
			return Company.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setEventId(DbUtil.getLong(c, F_EVENT)).
					setParticipates(DbUtil.getBoolean(c, F_COMPANY_PARTICIPATES)).
					setName(DbUtil.getString(c, F_COMPANY_NAME)).
					setInfo(DbUtil.getString(c, F_COMPANY_INFO)).
					setDetails(DbUtil.getString(c, F_COMPANY_DETAILS)).
					setSite(DbUtil.getString(c, F_COMPANY_SITE)).
					setPhone(DbUtil.getString(c, F_COMPANY_PHONE)).
					setEmail(DbUtil.getString(c, F_COMPANY_EMAIL)).
					setLogoUrl(DbUtil.getString(c, F_COMPANY_LOGO_URL)).
					create();
		} finally {
			c.close();
		}
	}


	/**
	 * Resolves column indices once before the loop instead of per row. The do/while after
	 * moveToFirst adds nothing for an empty cursor. The cursor is closed even if building a row
	 * throws, so the caller must not touch it afterwards.
	 */
	public List<Company> readCompaniesFromCursorAndClose(Cursor c) {
		int colId = c.getColumnIndex(F_ID);
		int colEvent = c.getColumnIndex(F_EVENT);
		int colParticipates = c.getColumnIndex(F_COMPANY_PARTICIPATES);
		int colName = c.getColumnIndex(F_COMPANY_NAME);
		int colInfo = c.getColumnIndex(F_COMPANY_INFO);
		int colDetails = c.getColumnIndex(F_COMPANY_DETAILS);
		int colSite = c.getColumnIndex(F_COMPANY_SITE);
		int colPhone = c.getColumnIndex(F_COMPANY_PHONE);
		int colEmail = c.getColumnIndex(F_COMPANY_EMAIL);
		int colLogoUrl = c.getColumnIndex(F_COMPANY_LOGO_URL);
		int colCachePlaceTitles = c.getColumnIndex(F_C_COMPANY_PLACE_TITLES);
		final List<Company> res = new ArrayList<>(c.getCount());
		try {
			if (c.moveToFirst())
				do res.add(Company.builder().
						setId(DbUtil.getLong(c, colId)).
						setEventId(DbUtil.getLong(c, colEvent)).
						setParticipates(DbUtil.getBoolean(c, colParticipates)).
						setName(DbUtil.getString(c, colName)).
						setInfo(DbUtil.getString(c, colInfo)).
						setDetails(DbUtil.getString(c, colDetails)).
						setSite(DbUtil.getString(c, colSite)).
						setPhone(DbUtil.getString(c, colPhone)).
						setEmail(DbUtil.getString(c, colEmail)).
						setLogoUrl(DbUtil.getString(c, colLogoUrl)).
						setCachedPlaceTitles(DbUtil.getString(c, colCachePlaceTitles)).
						create()); while (c.moveToNext());
		} finally {
			c.close();
		}
		return res;
	}


	/**
	 * Orders by the join table's _sort first, then by name within equal _sort.
	 */
	public Cursor getSponsors(long eventId) {
		return mDb.rawQuery(SQL_GET_SPONSORS, DbUtil.args(eventId));
	}


	public Cursor getPartners(long eventId) {
		return mDb.rawQuery(SQL_GET_PARTNERS, DbUtil.args(eventId));
	}


	public Cursor getParticipatingCompanies(long eventId) {
		return mDb.rawQuery(SQL_GET_PARTICIPATING_COMPANIES, DbUtil.args(eventId));
	}


	/**
	 * Wraps the text in % on both sides, e.g. "ab" gives "%ab%". Any % or _ inside namePart is not
	 * escaped and acts as a LIKE wildcard.
	 */
	public Cursor getCompaniesByName(long eventId, String namePart) {
		return mDb.rawQuery(SQL_GET_PARTICIPATING_COMPANIES_BY_NAME, DbUtil.args(eventId, '%' + namePart + '%'));
	}


	public Cursor getCompaniesByPlaceTitle(long eventId, String titlePart) {
		return mDb.rawQuery(SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE_TITLE, DbUtil.args(eventId, '%' + titlePart + '%'));
	}


	/**
	 * Binds the same pattern twice, once for the place title and once for the company name,
	 * matching the two LIKE placeholders.
	 */
	public Cursor getCompaniesByNameOrPlaceTitle(long eventId, String query) {
		return mDb.rawQuery(SQL_GET_PARTICIPATING_COMPANIES_BY_NAME_OR_PLACE_TITLE, DbUtil.args(eventId, '%' + query + '%', '%' + query + '%'));
	}


	public Cursor getCompaniesByPlace(long eventId, long placeId) {
		return mDb.rawQuery(SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE, DbUtil.args(eventId, placeId));
	}
	

	/**
	 * Returns only _id and cachePlaceNames for the event's loaded companies.
	 */
	public Cursor getCompaniesCaches(long eventId) {
		return mDb.rawQuery(SQL_GET_COMPANIES_CACHES, DbUtil.args(eventId));
	}


	public Cursor getSections(long eventId) {
		return mDb.rawQuery(SQL_GET_SECTIONS, DbUtil.args(eventId));
	}


	public Cursor getSectionsByPlace(long eventId, long placeId) {
		return mDb.rawQuery(SQL_GET_SECTIONS_BY_PLACE, DbUtil.args(eventId, placeId));
	}


	public Cursor getActions(long eventId) {
		return mDb.rawQuery(SQL_GET_ACTIONS, DbUtil.args(eventId));
	}


	public Cursor getActionsByPlace(long eventId, long placeId) {
		return mDb.rawQuery(SQL_GET_ACTIONS_BY_PLACE, DbUtil.args(eventId, placeId));
	}


	/**
	 * Uses the joined query, so the section name and place title come back as aliased columns. A
	 * deleted section or place hides the action entirely, because the query uses wExistsOrNull.
	 */
	public Action getAction(long actionId) {
		Cursor c = mDb.rawQuery(SQL_GET_ACTION, DbUtil.args(actionId));
		try {
			if (!c.moveToNext())
				return null;
			return Action.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setEventId(DbUtil.getLong(c, F_EVENT)).
					setTitle(DbUtil.getString(c, F_ACTION_TITLE)).
					setDateStart(DbUtil.getLong(c, F_ACTION_DATE_START)).
					setDateEnd(DbUtil.getLong(c, F_ACTION_DATE_END)).
					setSectionId(DbUtil.getLong(c, F_ACTION_SECTION_ID)).
					setSectionName(DbUtil.getString(c, G_ACTION_SECTION_NAME)).
					setPlaceId(DbUtil.getLong(c, F_ACTION_PLACE_ID)).
					setPlaceTitle(DbUtil.getString(c, G_ACTION_PLACE_TITLE)).
					create();
		} finally {
			c.close();
		}
	}

	/**
	 * Same pattern as readCompaniesFromCursorAndClose. It expects the aliased sectionName and
	 * placeTitle columns that the action queries produce.
	 */
	public List<Action> readActionsFromCursorAndClose(Cursor c) {
		int colId = c.getColumnIndex(F_ID);
		int colEvent = c.getColumnIndex(F_EVENT);
		int colTitle = c.getColumnIndex(F_ACTION_TITLE);
		int colDateStart = c.getColumnIndex(F_ACTION_DATE_START);
		int colDateEnd = c.getColumnIndex(F_ACTION_DATE_END);
		int colSectionId = c.getColumnIndex(F_ACTION_SECTION_ID);
		int colSectionName = c.getColumnIndex(G_ACTION_SECTION_NAME);
		int colPlaceId = c.getColumnIndex(F_ACTION_PLACE_ID);
		int colPlaceTitle = c.getColumnIndex(G_ACTION_PLACE_TITLE);
		final List<Action> res = new ArrayList<>(c.getCount());
		try {
			if (c.moveToFirst())
				do res.add(Action.builder().
						setId(DbUtil.getLong(c, colId)).
						setEventId(DbUtil.getLong(c, colEvent)).
						setTitle(DbUtil.getString(c, colTitle)).
						setDateStart(DbUtil.getLong(c, colDateStart)).
						setDateEnd(DbUtil.getLong(c, colDateEnd)).
						setSectionId(DbUtil.getLong(c, colSectionId)).
						setSectionName(DbUtil.getString(c, colSectionName)).
						setPlaceId(DbUtil.getLong(c, colPlaceId)).
						setPlaceTitle(DbUtil.getString(c, colPlaceTitle)).
						create()); while (c.moveToNext());
		} finally {
			c.close();
		}
		return res;
	}


	public Cursor getOrganizers(long eventId, long actionId) {
		return mDb.rawQuery(SQL_GET_ORGANIZERS, DbUtil.args(eventId, actionId));
	}


	/**
	 * SQL_GET_SPEECHES has a single placeholder, for the action id, so only actionId is bound.
	 */
	public Cursor getSpeeches(long eventId, long actionId) {
		return mDb.rawQuery(SQL_GET_SPEECHES, DbUtil.args(actionId));
	}


	public Cursor getPersons(long eventId) {
		return mDb.rawQuery(SQL_GET_PERSONS, DbUtil.args(eventId));
	}


	public Cursor getPersonsByCompany(long eventId, long companyId) {
		return mDb.rawQuery(SQL_GET_PERSONS_BY_COMPANY, DbUtil.args(eventId, companyId));
	}


	public Cursor getPlaceTitlesByCompany(long companyId) {
		return mDb.rawQuery(SQL_GET_PLACE_TITLES_BY_COMPANY, DbUtil.args(companyId));
	}


	public Cursor getPlacesByCompany(long companyId) {
		return mDb.rawQuery(SQL_GET_PLACES_BY_COMPANY, DbUtil.args(companyId));
	}


	public Cursor getSpeakerNamesBySpeech(long speechId) {
		return mDb.rawQuery(SQL_GET_SPEAKER_NAMES_BY_SPEECH, DbUtil.args(speechId));
	}


	/**
	 * The joined query fills companyName. A person whose company row exists but is not loaded or
	 * is deleted is not found.
	 */
	public Person getPerson(long personId) {
		Cursor c = mDb.rawQuery(SQL_GET_PERSON, DbUtil.args(personId));
		try {
			if (!c.moveToNext())
				return null;
			return Person.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setEventId(DbUtil.getLong(c, F_EVENT)).
					setName(DbUtil.getString(c, F_PERSON_NAME)).
					setInfo(DbUtil.getString(c, F_PERSON_INFO)).
					setCompanyId(DbUtil.getLong(c, F_PERSON_COMPANY_ID)).
					setCompanyName(DbUtil.getString(c, G_PERSON_COMPANY_NAME)).
					setCompanyPosition(DbUtil.getString(c, F_PERSON_COMPANY_POSITION)).
					setPhone(DbUtil.getString(c, F_PERSON_PHONE)).
					setEmail(DbUtil.getString(c, F_PERSON_EMAIL)).
					setPhotoUrl(DbUtil.getString(c, F_PERSON_PHOTO_URL)).
					create();
		} finally {
			c.close();
		}
	}


	/**
	 * Collects the distinct non-blank string values of the given columns across all rows, with no
	 * timestamp filter. For example, rows ("a.png", null) and (" ", "b.png") give {"a.png",
	 * "b.png"}.
	 */
	private Set<String> getFieldsAsStrings(String tableName, String... columns) {
		Cursor c = mDb.query(tableName, columns, null, null, null, null, null);
		Set<String> res = new HashSet<>();
		int colCount = c.getColumnCount();
		try {
			while (c.moveToNext()) {
				for (int i = 0; i < colCount; ++i) {
					if (!c.isNull(i)) {
						String s = c.getString(i);
						if (s == null || s.trim().equals(""))
							continue;
						res.add(c.getString(i));
					}
				}
			}
		} finally {
			c.close();
		}
		return res;
	}


	/**
	 * Union of every URL column known to hold a file reference. cleanStorage treats this set as
	 * the files to keep.
	 */
	public Set<String> getAllNeededFiles() {
		Set<String> neededFiles = new HashSet<>();
		neededFiles.addAll(getFieldsAsStrings(T_EVENT, F_EVENT_LOGO_URL));
		neededFiles.addAll(getFieldsAsStrings(T_COMPANY, F_COMPANY_LOGO_URL));
		neededFiles.addAll(getFieldsAsStrings(T_NEWS, F_NEWS_IMAGE_URL, F_NEWS_THUMB_URL));
		neededFiles.addAll(getFieldsAsStrings(T_PERSON, F_PERSON_PHOTO_URL));
		neededFiles.addAll(getFieldsAsStrings(T_PLACE, F_PLACE_MAP_URL));
		return neededFiles;
	}


	/**
	 * Keeps every event not marked deleted, which includes rows with timestamp 0 that are not
	 * loaded yet.
	 */
	public List<Long> getNotDeletedEvents() {
		Cursor c = mDb.query(T_EVENT, DbUtil.cols(F_ID), wNotDeleted(), ARGS_NONE, null, null, null, null);
		final List<Long> res;
		try {
			res = new ArrayList<>(c.getCount());
			int colId = c.getColumnIndex(F_ID);
			while (c.moveToNext())
				res.add(c.getLong(colId));
		} finally {
			c.close();
		}
		return res;
	}


	public Place getPlace(long id) {
		Cursor c = mDb.query(T_PLACE, COLS_ALL, F_ID + " = ?", DbUtil.args(id), null, null, null, null);
		try {
			if (!c.moveToNext())
				return null;
			return Place.builder().
					setId(DbUtil.getLong(c, F_ID)).
					setEventId(DbUtil.getLong(c, F_EVENT)).
					setParentId(DbUtil.getLong(c, F_PLACE_PARENT_ID)).
					setLeft(DbUtil.getInt(c, F_PLACE_TREE_LEFT)).
					setRight(DbUtil.getInt(c, F_PLACE_TREE_RIGHT)).
					setTitle(DbUtil.getString(c, F_PLACE_TITLE)).
					setSvgId(DbUtil.getString(c, F_PLACE_SVG_ID)).
					setMapUrl(DbUtil.getString(c, F_PLACE_MAP_URL)).
					create();
		} finally {
			c.close();
		}
	}

	/**
	 * Starts from the fresh cursor's before-first position, so a plain while(moveToNext) visits
	 * every row and an empty cursor yields an empty list.
	 */
	public List<Place> readPlacesFromCursorAndClose(Cursor c) {
		int
		colId = c.getColumnIndex(F_ID),
		colEvent = c.getColumnIndex(F_EVENT),
		colParentId = c.getColumnIndex(F_PLACE_PARENT_ID),
		colLeft = c.getColumnIndex(F_PLACE_TREE_LEFT),
		colRight = c.getColumnIndex(F_PLACE_TREE_RIGHT),
		colTitle = c.getColumnIndex(F_PLACE_TITLE),
		colSvgId = c.getColumnIndex(F_PLACE_SVG_ID),
		colMapUrl = c.getColumnIndex(F_PLACE_MAP_URL);
		List<Place> res = new ArrayList<>(c.getCount());
		try {
			while (c.moveToNext()) {
				res.add(Place.builder().
						setId(DbUtil.getLong(c, colId)).
						setEventId(DbUtil.getLong(c, colEvent)).
						setParentId(DbUtil.getLong(c, colParentId)).
						setLeft(DbUtil.getInt(c, colLeft)).
						setRight(DbUtil.getInt(c, colRight)).
						setTitle(DbUtil.getString(c, colTitle)).
						setSvgId(DbUtil.getString(c, colSvgId)).
						setMapUrl(DbUtil.getString(c, colMapUrl)).
						create());
			}
		} finally {
			c.close();
		}
		return res;
	}


	/**
	 * Places form a nested-set tree, where a descendant has treeLeft greater and treeRight smaller
	 * than its ancestor. With topmostMapId set, the search is limited to that place's range. It
	 * throws if that place is missing or belongs to another event. With no topmostMapId, the full
	 * int range covers every place.
	 */
	public List<Place> getMapRoots(long eventId, Long topmostMapId, boolean excludeTopmostIfInList) {
		int left, right;
		if (topmostMapId != null) {
			Place scope = getPlace(topmostMapId);
			if (scope == null || scope.eventId != eventId)
				throw new IllegalArgumentException("No root found with id " + topmostMapId + " for event " + eventId);
			left = scope.left;
			right = scope.right;
		} else {
			left = Integer.MIN_VALUE;
			right = Integer.MAX_VALUE;
		}
		// The SQL bounds are inclusive, so the topmost place itself is returned when it has a map.
		List<Place> allPlaces = readPlacesFromCursorAndClose(mDb.rawQuery(SQL_GET_PLACES_WITH_MAPS, 
				DbUtil.args(eventId, left, right)));
		// keep only places with maps that are not nested inside another place with a map
		List<Place> filteredPlaces = new ArrayList<>(allPlaces);
		// Each place with a map removes every place strictly inside it, e.g. A(1,10), B(2,5) and
		// C(11,12) leave A and C. An excluded topmost place is dropped and skipped as a parent, so
		// its children survive: T(1,10) with B(2,5) leaves B.
		for (Place parent : allPlaces) {
			if (excludeTopmostIfInList && topmostMapId != null && topmostMapId.equals(parent.id)) {
				filteredPlaces.remove(parent);
				continue;
			}
			for (Iterator<Place> iter = filteredPlaces.iterator(); iter.hasNext(); ) {
				final Place p = iter.next();
				if (p.left > parent.left && p.right < parent.right)
					iter.remove();
			}
		}
		return filteredPlaces;
	}


	/**
	 * The strict bounds exclude the scope place itself and keep only its descendants with this
	 * svgId.
	 */
	public List<Place> getPlacesBySvgId(Place scope, String svgId) {
		return readPlacesFromCursorAndClose(mDb.query(T_PLACE, COLS_ALL, wExists() + " AND " + F_EVENT + " = ? AND " + F_PLACE_SVG_ID + " = ? AND " + 
						F_PLACE_TREE_LEFT + " > ? AND " + F_PLACE_TREE_RIGHT + " < ? ", 
				DbUtil.args(scope.eventId, svgId, scope.left, scope.right), null, null, null));
	}


	/**
	 * Walks parentId links upward with one query per step, prepending each ancestor, so the list
	 * runs from the root down to the place. It throws for a missing place or a place from another
	 * event.
	 */
	public List<Place> getPathFromTopmostPlaceWithMap(long eventId, long placeId) {
		Place place = getPlace(placeId);
		if (place == null || place.eventId != eventId)
			throw new IllegalArgumentException("Place does not belong to the given event");
		boolean wasMap = place.mapUrl != null;
		List<Place> res = new LinkedList<>();
		res.add(place);
		while (place.parentId != null) {
			place = getPlace(place.parentId);
			res.add(0, place);
			wasMap |= (place.mapUrl != null);
		}
		// drop ancestors above the topmost place that has a map
		if (!wasMap)
			res = null;
		else
			while (res.get(0).mapUrl == null)
				res.remove(0);
		return res;
	}


	/**
	 * Foreign key enforcement is switched on only for these deletes and switched off again in
	 * finally, even when a delete throws.
	 */
	public void cleanData() {
		mDb.execSQL("PRAGMA foreign_keys=ON;");
		try {
			// Leaf rows go first so that the parent checks below see them gone. Deleting speeches
			// before actions lets a deleted action with only deleted speeches pass its NOT EXISTS
			// check.
			mDb.delete(T_NEWS, wDeleted(), ARGS_NONE);
			mDb.delete(T_SPEECH, wDeleted(), ARGS_NONE);
			mDb.delete(T_PERSON, wDeleted(), ARGS_NONE);
			mDb.delete(T_PLACE, wDeleted(), ARGS_NONE);
			// A parent marked deleted is removed only if no row of any state still references it.
			// For example, a deleted company that a live person points to stays.
			mDb.execSQL("DELETE FROM " + T_COMPANY + " WHERE " + wDeleted() + " AND NOT EXISTS(SELECT 1 FROM " + T_PERSON + " WHERE " + T_PERSON + "." + F_PERSON_COMPANY_ID + " = " + T_COMPANY + "." + F_ID + ")");
			mDb.execSQL("DELETE FROM " + T_ACTION + " WHERE " + wDeleted() + " AND NOT EXISTS(SELECT 1 FROM " + T_SPEECH + " WHERE " + T_SPEECH + "." + F_SPEECH_ACTION_ID + " = " + T_ACTION + "." + F_ID + ")");
			mDb.execSQL("DELETE FROM " + T_SECTION + " WHERE " + wDeleted() + " AND NOT EXISTS(SELECT 1 FROM " + T_ACTION + " WHERE " + T_ACTION + "." + F_ACTION_SECTION_ID + " = " + T_SECTION + "." + F_ID + ")");
			mDb.execSQL("DELETE FROM " + T_EVENT + " WHERE " + wDeleted() + " AND NOT EXISTS(SELECT 1 FROM " + T_SECTION + " WHERE " + T_SECTION + "." + F_EVENT + " = " + T_EVENT + "." + F_ID + ")");
		} finally {
			mDb.execSQL("PRAGMA foreign_keys=OFF;");
		}
	}

	/**
	 * First drops file-table rows whose URL no entity references anymore, then removes stored
	 * files whose key is not in the needed set. A failed removal is logged and the loop goes on
	 * with the next file.
	 */
	public void cleanStorage() {
		Set<String> neededFiles = getAllNeededFiles();
		Set<String> filesToRemove = getFieldsAsStrings(T_FILE, F_FILE_URL);
		filesToRemove.removeAll(neededFiles);
		for (String filename : filesToRemove)
			mDb.delete(T_FILE, F_FILE_URL + " = ?", DbUtil.args(filename));
		for (String filename : mFs.listStoredKeys())
			if (!neededFiles.contains(filename)) {
				try {
					mFs.remove(filename);
				} catch (Exception ex) {
					Log.e(TAG, "Couldn't remove file '" + filename + "'", ex);
				}
			}
	}


	/**
	 * Kept only in memory for this instance. A later call for the same type overwrites the earlier
	 * value.
	 */
	public void setUpdateTimestamp(String typeName, long timestamp) {
		mUpdateTimestamps.put(typeName, timestamp);
	}


	/**
	 * True when any listed type was stamped strictly after timestamp, e.g. company=100 gives false
	 * for 100 and true for 99. Types never stamped are ignored, and no type names gives false.
	 */
	public boolean isUpdatedSince(long timestamp, String... typeNames) {
		for (String typeName : typeNames) {
			Long value = mUpdateTimestamps.get(typeName);
			if (value != null && value > timestamp)
				return true;
		}
		return false;
	}


	/**
	 * The values the wX helpers compare _timestamp against, where positive means loaded.
	 */
	static final int TIMESTAMP_NOT_LOADED = 0;
	static final int TIMESTAMP_DELETED = -1;
	private static final String TABLE_PREFS_FILENAME = "tablesUpdateTime";

	public static final String T_EVENT = "event";
	public static final String T_COMPANY = "company";
	public static final String T_PERSON = "person";
	public static final String T_SECTION = "section";
	public static final String T_ACTION = "action";
	public static final String T_SPEECH = "speech";
	public static final String T_PLACE = "place";
	public static final String T_NEWS = "news";
	public static final String T_SPONSORS = "sponsors";
	public static final String T_PARTNERS = "partners";
	public static final String T_ORGANIZING = "organizing";
	public static final String T_MODERATING = "moderating";
	public static final String T_SPEAKING = "speaking";
	public static final String T_COMPPLACING = "placingCompanies";
	public static final String T_SECTPLACING = "placingSections";
	public static final String T_LANGUAGE = "language";
	public static final String T_FILE = "file";

	public static final String F_ID = "_id";

	public static final String F_EVENT = "_eventId";
	public static final String F_EVENT_NAME = "name";
	public static final String F_EVENT_INFO = "info";
	public static final String F_EVENT_DATE_START = "dateStart";
	public static final String F_EVENT_DATE_END = "dateEnd";
	public static final String F_EVENT_DATE_PRESENT = "datePresent";
	public static final String F_EVENT_PHONE = "phone";
	public static final String F_EVENT_EMAIL = "email";
	public static final String F_EVENT_ADDRESS = "address";
	public static final String F_EVENT_LATITUDE = "latitude";
	public static final String F_EVENT_LONGITUDE = "longitude";
	public static final String F_EVENT_LOGO_URL = "logoUrl";
	
	public static final String F_COMPANY_PARTICIPATES = "participates";
	public static final String F_COMPANY_NAME = "name";
	public static final String F_COMPANY_INFO = "info";
	public static final String F_COMPANY_DETAILS = "details";
	public static final String F_COMPANY_SITE = "site";
	public static final String F_COMPANY_PHONE = "phone";
	public static final String F_COMPANY_EMAIL = "email";
	public static final String F_COMPANY_LOGO_URL = "logoUrl";
	/**
	 * Evaluates to "companyId" and also names the company column in the placingCompanies and
	 * organizing join tables.
	 */
	public static final String F_PERSON_COMPANY_ID = fkName(T_COMPANY);
	/**
	 * Alias "companyName" for the company name joined into person queries.
	 */
	public static final String G_PERSON_COMPANY_NAME = fullName(T_COMPANY, F_COMPANY_NAME);
	public static final String F_PERSON_NAME = "name";
	public static final String F_PERSON_INFO = "info";
	public static final String F_PERSON_COMPANY_POSITION = "companyPosition";
	public static final String F_PERSON_PHONE = "phone";
	public static final String F_PERSON_EMAIL = "email";
	public static final String F_PERSON_PHOTO_URL = "photoUrl";
	
	public static final String F_NEWS_DATE = "date";
	public static final String F_NEWS_TITLE = "title";
	public static final String F_NEWS_SUBTITLE = "subtitle";
	public static final String F_NEWS_TEXT = "text";
	public static final String F_NEWS_THUMB_URL = "thumbUrl";
	public static final String F_NEWS_IMAGE_URL = "imageUrl";
	
	/**
	 * Evaluates to "actionId" and also names the action column in the organizing join table.
	 */
	public static final String F_SPEECH_ACTION_ID = fkName(T_ACTION);
	public static final String F_SPEECH_TITLE = "title";
	public static final String F_SPEECH_DATE_START = "dateStart";
	public static final String F_SPEECH_DATE_END = "dateEnd";
	
	public static final String F_PLACE_PARENT_ID = "parentId";
	/**
	 * Nested-set bounds used for the containment tests in getMapRoots and getPlacesBySvgId.
	 */
	public static final String F_PLACE_TREE_LEFT = "treeLeft";
	public static final String F_PLACE_TREE_RIGHT = "treeRight";
	public static final String F_PLACE_TITLE = "title";
	public static final String F_PLACE_SVG_ID = "svgId";
	public static final String F_PLACE_MAP_URL = "mapUrl";
	
	public static final String F_SECTION_NAME = "name";
	
	/**
	 * "sectionId" and, below, "placeId" also name the columns of the placing join tables.
	 */
	public static final String F_ACTION_SECTION_ID = fkName(T_SECTION);
	public static final String F_ACTION_PLACE_ID = fkName(T_PLACE);
	public static final String G_ACTION_SECTION_NAME = fullName(T_SECTION, F_SECTION_NAME);
	public static final String G_ACTION_PLACE_TITLE = fullName(T_PLACE, F_PLACE_TITLE);
	public static final String F_ACTION_TITLE = "title";
	public static final String F_ACTION_DATE_START = "dateStart";
	public static final String F_ACTION_DATE_END = "dateEnd";
	
	public static final String F_FILE_URL = "url";
	public static final String F_FILE_HTTP_DATE_MODIFIED = "httpDateModified";
	public static final String F_FILE_HTTP_ETAG = "httpEtag";
	
	public static final String F_LANG = "_lang";
	public static final String F_LANGUAGE_ORDER = "priorityOrder";

	/**
	 * Column holding each company's precomputed place titles, read by the company list reader and
	 * getCompaniesCaches.
	 */
	public static final String F_C_COMPANY_PLACE_TITLES = "cachePlaceNames";
	
	public static final String F_TIMESTAMP = "_timestamp";
	/**
	 * Explicit ordering column, used before the name in sponsor, partner, organizer and section
	 * queries.
	 */
	public static final String F_SORT = "_sort";

	
	/**
	 * A null projection makes SQLiteDatabase.query return all columns, and null arguments mean
	 * nothing is bound.
	 */
	private static final String[] COLS_ALL = null;
	private static final String[] ARGS_NONE = null;
	
	/**
	 * These SQL strings use non-constant fields such as F_PERSON_COMPANY_ID, which are computed by
	 * method calls. Static initializers run in textual order, so the strings must stay declared
	 * below those fields, or null would be spliced in.
	 */
	private static final String SQL_GET_SPONSORS = 
		"SELECT c.* FROM company c INNER JOIN sponsors re ON re._id = c._id WHERE " 
			+ wExists("c") + " AND c._eventId = ? ORDER BY re._sort, c.name";
		
	private static final String SQL_GET_PARTNERS;
		
	static {
		Log.d(TAG, SQL_GET_SPONSORS);
		// Same shape as the sponsors query, but joined through the partners table.
		SQL_GET_PARTNERS = "SELECT c.* FROM company c INNER JOIN partners re ON re._id = c._id WHERE " 
				+ wExists("c") + " AND c._eventId = ? ORDER BY re._sort, c.name";
		Log.d(TAG, SQL_GET_PARTNERS);
	}
	private static final String SQL_GET_PARTICIPATING_COMPANIES = 
			"SELECT c.* FROM company c WHERE " 
			+ wExists("c") + " AND c._eventId = ? AND c.participates <> 0" + " ORDER BY c.name";
	private static final String SQL_GET_PARTICIPATING_COMPANIES_BY_NAME = 
			"SELECT c.* FROM company c WHERE " 
			+ wExists("c") + " AND c._eventId = ? AND c.participates <> 0 " + " AND c.name LIKE ? ORDER BY c.name";
	private static final String SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE_TITLE = 
			"SELECT DISTINCT c.* FROM company c INNER JOIN placingCompanies re ON re." + F_PERSON_COMPANY_ID + " = c._id" + 
			" INNER JOIN place p ON re." + F_ACTION_PLACE_ID + " = p._id" + 
			" WHERE " + wExists("c") + " AND " + wExists("p") + " AND c._eventId = ? AND c.participates <> 0 " + 
					" AND p.title LIKE ? ORDER BY c.name";
	/**
	 * The LEFT JOINs let a company with no placing still match by name. DISTINCT collapses the
	 * duplicates produced when a company sits in several places. There is no space before ORDER,
	 * but the preceding closing parenthesis keeps the SQL valid.
	 */
	private static final String SQL_GET_PARTICIPATING_COMPANIES_BY_NAME_OR_PLACE_TITLE = 
			"SELECT DISTINCT c.* FROM company c LEFT JOIN placingCompanies re ON re." + F_PERSON_COMPANY_ID + " = c._id" + 
			" LEFT JOIN place p ON re." + F_ACTION_PLACE_ID + " = p._id" + 
			" WHERE " + wExists("c") + " AND " + wExistsOrNull("p") + " AND c._eventId = ? AND c.participates <> 0 " + 
			" AND (p.title LIKE ? OR c.name LIKE ?)" +
			"ORDER BY c.name";
	private static final String SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE = 
			"SELECT c.* FROM company c INNER JOIN placingCompanies rp ON rp." + F_PERSON_COMPANY_ID + " = c._id WHERE " + 
			wExists("c") + " AND c._eventId = ?" + " AND rp." + F_ACTION_PLACE_ID + " = ? " + 
			" AND c.participates <> 0 ORDER BY c.name";
	private static final String SQL_GET_COMPANIES_CACHES = 
			"SELECT _id, cachePlaceNames FROM company WHERE " + wExists() + " AND _eventId = ?";
	private static final String SQL_GET_SECTIONS = 
			"SELECT s.* FROM section s WHERE " + wExists("s") + " AND s." + F_EVENT + " = ? ORDER BY s._sort, s.name";
	private static final String SQL_GET_SECTIONS_BY_PLACE = 
			"SELECT s.* FROM section s INNER JOIN placingSections rp ON rp." + F_ACTION_SECTION_ID + " = s._id " + 
			"WHERE " + wExists("s") + " AND s." + F_EVENT + " = ? AND rp." + F_ACTION_PLACE_ID + " = ? ORDER BY s._sort, s.name";
	/**
	 * LEFT JOINs keep actions that have no section or place. Ordering is by start time, then
	 * title.
	 */
	private static final String SQL_GET_ACTIONS = 
			"SELECT a.*, s." + F_SECTION_NAME + " AS " + G_ACTION_SECTION_NAME + ", p." + F_PLACE_TITLE + " AS " + G_ACTION_PLACE_TITLE +
			" FROM action a LEFT JOIN section s " +
					" ON a." + F_ACTION_SECTION_ID + " = s._id LEFT JOIN place p ON a." + F_ACTION_PLACE_ID + " = p._id " + "" +
			"WHERE " + wExists("a") + " AND " + wExistsOrNull("s") + " AND " + wExistsOrNull("p") + " AND a._eventId = ? ORDER BY a." + F_ACTION_DATE_START + ", " + F_ACTION_TITLE;
	/**
	 * Unlike the general query, the place is joined with INNER JOIN and must be loaded, since
	 * filtering by place id requires one.
	 */
	private static final String SQL_GET_ACTIONS_BY_PLACE = 
			"SELECT a.*, s." + F_SECTION_NAME + " AS " + G_ACTION_SECTION_NAME + ", p." + F_PLACE_TITLE + " AS " + G_ACTION_PLACE_TITLE +
			" FROM action a LEFT JOIN section s " +
					" ON a." + F_ACTION_SECTION_ID + " = s._id INNER JOIN place p ON a." + F_ACTION_PLACE_ID + " = p._id " + "" +
			"WHERE " + wExists("a") + " AND " + wExistsOrNull("s") + " AND " + wExists("p") + " AND a._eventId = ?" +
				" AND p._id = ? ORDER BY a." + F_ACTION_DATE_START + ", " + F_ACTION_TITLE;
	private static final String SQL_GET_ACTION = 
			"SELECT a.*, s." + F_SECTION_NAME + " AS " + G_ACTION_SECTION_NAME + ", p." + F_PLACE_TITLE + " AS " + G_ACTION_PLACE_TITLE +
			" FROM action a LEFT JOIN section s " +
					" ON a." + F_ACTION_SECTION_ID + " = s._id LEFT JOIN place p ON a." + F_ACTION_PLACE_ID + " = p._id " + "" +
			"WHERE " + wExists("a") + " AND " + wExistsOrNull("s") + " AND " + wExistsOrNull("p") + " AND a._id = ?";
	private static final String SQL_GET_ORGANIZERS = 
			"SELECT c.* FROM company c INNER JOIN organizing re ON re." + F_PERSON_COMPANY_ID + " = c._id WHERE " + 
			wExists("c") + " AND c._eventId = ?" + " AND re." + F_SPEECH_ACTION_ID + " = ? " + 
			"ORDER BY re._sort, c.name";
	private static final String SQL_GET_SPEECHES = 
			"SELECT s.* FROM speech s WHERE " + wExists("s") + " AND s." + F_SPEECH_ACTION_ID + " = ? ORDER BY s." + F_SPEECH_DATE_START + ", s." + F_SPEECH_TITLE;
	private static final String SQL_GET_PERSONS = 
			"SELECT p.*, c." + F_COMPANY_NAME + " AS " + G_PERSON_COMPANY_NAME + " FROM person p LEFT JOIN company c ON p." + F_PERSON_COMPANY_ID + " = c._id WHERE " + 
			wExists("p") + " AND " + wExistsOrNull("c") + " AND p._eventId = ?" + 
			" ORDER BY p.name";
	private static final String SQL_GET_PERSONS_BY_COMPANY = 
			"SELECT p.*, c." + F_COMPANY_NAME + " AS " + G_PERSON_COMPANY_NAME + " FROM person p LEFT JOIN company c ON p." + F_PERSON_COMPANY_ID + " = c._id WHERE " + 
			wExists("p") + " AND " + wExistsOrNull("c") + " AND p._eventId = ?" + " AND c._id = ? " + 
			"ORDER BY p.name";
	private static final String SQL_GET_PLACE_TITLES_BY_COMPANY = 
			"SELECT " + F_PLACE_TITLE + " FROM place p INNER JOIN placingCompanies re ON re." + F_ACTION_PLACE_ID + " = p._id WHERE " + 
			wExists("p") + " AND re." + F_PERSON_COMPANY_ID + " = ? " + 
			"ORDER BY p." + F_PLACE_TITLE;
	private static final String SQL_GET_PLACES_BY_COMPANY = 
			"SELECT p.* FROM place p INNER JOIN placingCompanies re ON re." + F_ACTION_PLACE_ID + " = p._id WHERE " + 
			wExists("p") + " AND re." + F_PERSON_COMPANY_ID + " = ? " + 
			"ORDER BY p." + F_PLACE_TITLE;
	/**
	 * Join columns come from fkName and evaluate to "personId" and "speechId".
	 */
	private static final String SQL_GET_SPEAKER_NAMES_BY_SPEECH = 
			"SELECT _id, " + F_PERSON_NAME + " FROM person p INNER JOIN speaking re ON re." + fkName(T_PERSON) + 
					" = p._id WHERE " + wExists("p") + " AND re." + fkName(T_SPEECH) + " = ? " + 
			"ORDER BY " + F_PERSON_NAME;
	private static final String SQL_GET_PERSON = 
			"SELECT p.*, c." + F_COMPANY_NAME + " AS " + G_PERSON_COMPANY_NAME + " FROM person p LEFT JOIN company c ON p." + F_PERSON_COMPANY_ID + " = c._id WHERE " + 
			wExists("p") + " AND " + wExistsOrNull("c") + " AND p._id = ?";

	/**
	 * Ordering by treeLeft returns each place before its descendants.
	 */
	private static final String SQL_GET_PLACES_WITH_MAPS = 
			"SELECT p.* FROM place p WHERE " + 
			wExists("p") + " AND p._eventId = ? AND p." + F_PLACE_MAP_URL + " IS NOT NULL " + 
			" AND p." + F_PLACE_TREE_LEFT + " >= ? AND p." + F_PLACE_TREE_RIGHT + " <= ? " + 
			"ORDER BY p." + F_PLACE_TREE_LEFT;

	static {
		Log.d(TAG, SQL_GET_PARTICIPATING_COMPANIES);
		Log.d(TAG, SQL_GET_PARTICIPATING_COMPANIES_BY_NAME);
		Log.d(TAG, SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE_TITLE);
		Log.d(TAG, SQL_GET_PARTICIPATING_COMPANIES_BY_NAME_OR_PLACE_TITLE);
		Log.d(TAG, SQL_GET_PARTICIPATING_COMPANIES_BY_PLACE);
		Log.d(TAG, SQL_GET_COMPANIES_CACHES);
		Log.d(TAG, SQL_GET_SECTIONS);
		Log.d(TAG, SQL_GET_SECTIONS_BY_PLACE);
		Log.d(TAG, SQL_GET_ACTIONS);
		Log.d(TAG, SQL_GET_ACTIONS_BY_PLACE);
		Log.d(TAG, SQL_GET_ACTION);
		Log.d(TAG, SQL_GET_ORGANIZERS);
		Log.d(TAG, SQL_GET_SPEECHES);
		Log.d(TAG, SQL_GET_PERSONS);
		Log.d(TAG, SQL_GET_PERSONS_BY_COMPANY);
		Log.d(TAG, SQL_GET_PLACE_TITLES_BY_COMPANY);
		Log.d(TAG, SQL_GET_PLACES_BY_COMPANY);
		Log.d(TAG, SQL_GET_SPEAKER_NAMES_BY_SPEECH);
		Log.d(TAG, SQL_GET_PERSON);
		Log.d(TAG, SQL_GET_PLACES_WITH_MAPS);
	}
	
	
	private final Context mContext;
	private final DbOpenHelper mDbOpenHelper;
	/**
	 * Null outside an open()/close() pair.
	 */
	private SQLiteDatabase mDb;
	private FileStorage mFs;
	private ImageLoader mImageLoader;
	private SvgLoader mSvgLoader;
	/**
	 * Filled by open(), keyed by table name, and read by the localized merges and getColumnNames.
	 */
	private Map<String, Set<String>> mEntityColumnLists = new HashMap<>();
	private final Map<String, Long> mUpdateTimestamps = new HashMap<>();

}
