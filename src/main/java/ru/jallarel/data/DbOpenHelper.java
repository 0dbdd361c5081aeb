package ru.jallarel.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

import ru.jallarel.util.DDLUtil;
import ru.jallarel.util.DDLUtil.SQLiteType;

import static ru.jallarel.util.DDLUtil.NOT_NULL;
import static ru.jallarel.util.DDLUtil.NULL;
import static ru.jallarel.util.DDLUtil.PK;
import static ru.jallarel.util.DDLUtil.UNIQUE;
import static ru.jallarel.util.DDLUtil.col;
import static ru.jallarel.util.DDLUtil.defaultValue;
import static ru.jallarel.util.DDLUtil.fk;
import static ru.jallarel.util.DDLUtil.getColumnNames;
import static ru.jallarel.util.DDLUtil.pk;
import static ru.jallarel.util.DDLUtil.unique;
import static ru.jallarel.util.DDLUtil.SQLiteFKTrigger.CASCADE;
import static ru.jallarel.util.DDLUtil.SQLiteFKTrigger.SET_NULL;

class DbOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes the framework call onUpgrade, which wipes and rebuilds the whole
	 * schema.
	 */
	private static final int DB_VERSION = 12;
	private static final String DB_NAME = "expo";
	private static final String TAG = "EXPO-DbOpenHelper";
	
	
	
	/**
	 * Returns a new array of both lengths combined, with the additions placed before or after the
	 * source lines. For example, src [a,b], additions [x,y] and toBegin true give [x,y,a,b]. Null
	 * elements are copied unchanged.
	 */
	private static DDLUtil.Line[] addLines(final DDLUtil.Line[] srcLines, boolean toBegin, DDLUtil.Line... additionalLines) {
		DDLUtil.Line[] res = new DDLUtil.Line[srcLines.length + additionalLines.length];
		if(toBegin) {
			System.arraycopy(additionalLines, 0, res, 0, additionalLines.length);
			System.arraycopy(srcLines, 0, res, additionalLines.length, srcLines.length);
		} else {
			System.arraycopy(srcLines, 0, res, 0, srcLines.length);
			System.arraycopy(additionalLines, 0, res, srcLines.length, additionalLines.length);
		}
	
		return res;
	}
	
	/**
	 * Shorthand for an entity table without the _sort column.
	 */
	private static void createEntityTable(SQLiteDatabase db, String name, DDLUtil.Line... lines) {
		createEntityTable(db, name, false, lines);
	}
	
	/**
	 * Prepends the integer primary key _id, a required _timestamp and, when sorted, a _sort
	 * defaulting to 0. When not sorted, a null element sits in the third slot, so
	 * DDLUtil.createTable receives that null.
	 */
	private static void createEntityTable(SQLiteDatabase db, String name, boolean sorted, DDLUtil.Line... lines) {
		DDLUtil.createTable(db, name, addLines(lines, true,
			col("_id", SQLiteType.INTEGER, NOT_NULL, PK),
			col("_timestamp", SQLiteType.INTEGER, NOT_NULL),
			sorted ? col("_sort", SQLiteType.INTEGER, NOT_NULL, defaultValue(0)) : null
		));
	}
	
	/**
	 * The table is named by Repository.lTableName. Its leading _id column references the base
	 * table's _id with cascading update and delete, followed by _lang and the caller's columns. A
	 * composite primary key on (_id, _lang) is appended last, so an entity has at most one row per
	 * language.
	 */
	private static void createLocaleEntityTable(SQLiteDatabase db, final String baseName, DDLUtil.Line... lines) {
		DDLUtil.createTable(db, Repository.lTableName(baseName), addLines(addLines(lines, true,
			col("_id", SQLiteType.INTEGER, NOT_NULL, fk(baseName, "_id", CASCADE, CASCADE)),
			col("_lang", SQLiteType.TEXT, NOT_NULL)
		), false, DDLUtil.pk("_id", "_lang")));
	}
	
	/**
	 * Shorthand for a link table without the _sort column.
	 */
	private static void createManyToManyTable(SQLiteDatabase db, final String name, final String table1Name, final String table2Name, DDLUtil.Line... lines) {
		createManyToManyTable(db, name, table1Name, table2Name, false, lines);
	}
	
	/**
	 * Column names come from Repository.fkName for each table, and each column references that
	 * table's _id. The primary key (id1, id2) lets a pair be linked only once. The caller's lines
	 * follow these generated ones.
	 */
	private static void createManyToManyTable(SQLiteDatabase db, final String name, final String table1Name, final String table2Name, final boolean sorted, DDLUtil.Line... lines) {
		String id1 = Repository.fkName(table1Name);
		String id2 = Repository.fkName(table2Name);
		
		DDLUtil.createTable(db, name, addLines(lines, true,
				col(id1, SQLiteType.INTEGER, NOT_NULL, fk(table1Name, "_id", CASCADE, CASCADE)),
				col(id2, SQLiteType.INTEGER, NOT_NULL, fk(table2Name, "_id", CASCADE, CASCADE)),
				sorted ? col("_sort", SQLiteType.INTEGER, NOT_NULL, defaultValue(0)) : null,
				pk(id1, id2)
		));
	}
	
	/**
	 * A null builder is replaced by a new one. Each object goes through
	 * StringBuilder.append(Object), so a null element appends "null".
	 */
	private static StringBuilder appendAll(StringBuilder b, Object... objs) {
		if(b == null) b = new StringBuilder();
		for(Object o : objs) b.append(o);
		return b;
	}
	
	/**
	 * Reads both column lists from the live schema, so the base and locale tables must already
	 * exist. A base column that also exists in the locale table is hidden behind the locale
	 * version. _lang is not excluded, so the view also exposes which language was chosen.
	 */
	private static void createLocalizedView(SQLiteDatabase db, final String tableName, final String preferredLang) {
		final List<String> columns = getColumnNames(db, tableName);
		final List<String> localizedColumns = getColumnNames(db, Repository.lTableName(tableName));
		//p is user locale
		//a is Russian locale
		//d is default (English) locale
		StringBuilder b = new StringBuilder();
		b.append("CREATE VIEW ").append(Repository.lViewName(tableName)).append(" AS SELECT ");
		// Tracks whether a select item has been written, so commas go only between items.
		boolean was = false;
		for(String c : columns) {
			// _id is kept from the base table even though the locale table also has it.
			if(!localizedColumns.contains(c) || c.equals("_id")) {
				if(was) b.append(", ");
				b.append("t.").append(c).append(" AS ").append(c);
				was = true;
			}
		}
		for(String c : localizedColumns) {
			if(!c.equals("_id")) {
				if(was) b.append(", ");
				// Choice is made by row presence, not by column value. If a preferred-language row
				// exists but this column is null, the view shows null rather than falling back.
				// Example: preferredLang "de" with only en and ru rows gives the en value.
				appendAll(b, "CASE WHEN p.", "_id", " IS NOT NULL THEN p.", c, " WHEN d.", "_id", " IS NOT NULL THEN d.", c, " ELSE a.", c, " END AS ", c);
				was = true;
			}
		}
		b.append(" FROM ");
		appendAll(b, tableName, " t");
		// Each LEFT JOIN is limited to one language, and (_id, _lang) is the locale primary key,
		// so every base row appears exactly once even with no translations. preferredLang is
		// written into the SQL text as a quoted literal.
		appendAll(b, " LEFT JOIN ", Repository.lTableName(tableName), " p ON t.", "_id", "=p.", "_id", " AND p.", "_lang", "='", preferredLang, "'");
		appendAll(b, " LEFT JOIN ", Repository.lTableName(tableName), " d ON t.", "_id", "=d.", "_id", " AND d.", "_lang", "='", "en", "'");
		appendAll(b, " LEFT JOIN ", Repository.lTableName(tableName), " a ON t.", "_id", "=a.", "_id", " AND a.", "_lang", "='", "ru", "'");

		db.execSQL(b.toString());
	}
	
	/**
	 * Uses the default cursor factory and version 12.
	 */
	public DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Views store the preferred language as literal SQL, so changing language means dropping all
	 * eight views and creating them again. The no-throw drops let this run when a view does not
	 * exist yet.
	 */
	public void reCreateLocalizedViews(SQLiteDatabase db, String preferredLang) {
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("event"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("place"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("company"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("person"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("section"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("action"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("speech"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("news"));
		createLocalizedView(db, "event", preferredLang);
		createLocalizedView(db, "place", preferredLang);
		createLocalizedView(db, "company", preferredLang);
		createLocalizedView(db, "person", preferredLang);
		createLocalizedView(db, "section", preferredLang);
		createLocalizedView(db, "action", preferredLang);
		createLocalizedView(db, "speech", preferredLang);
		createLocalizedView(db, "news", preferredLang);
	}
	
	/**
	 * Referenced tables are created before the locale tables, link tables and foreign keys that
	 * point at them.
	 */
	private void createDb(SQLiteDatabase db) {
		DDLUtil.createTable(db, "file",
				col("url", SQLiteType.TEXT, NOT_NULL, PK),
				col("httpDateModified", SQLiteType.TEXT, NULL),
				col("httpEtag", SQLiteType.TEXT, NULL)
		);
		
		// priorityOrder is UNIQUE, so no two languages can share a rank.
		DDLUtil.createTable(db, "language",
				col("_lang", SQLiteType.TEXT, NOT_NULL, PK),
				col("priorityOrder", SQLiteType.INTEGER, NOT_NULL, UNIQUE)
		);
		
		// name, info and address also exist in the locale table, so the view takes them from
		// translations and never from this table.
		createEntityTable(db, "event",
				col("dateStart", SQLiteType.INTEGER, NOT_NULL),
				col("dateEnd", SQLiteType.INTEGER, NOT_NULL),
				col("datePresent", SQLiteType.INTEGER, NOT_NULL),
				col("email", SQLiteType.TEXT),
				col("phone", SQLiteType.TEXT),
				col("latitude", SQLiteType.NUMERIC),
				col("longitude", SQLiteType.NUMERIC),
				col("logoUrl", SQLiteType.TEXT),
				col("name", SQLiteType.TEXT, NULL),
				col("info", SQLiteType.TEXT),
				col("address", SQLiteType.TEXT)
		);
		
		createLocaleEntityTable(db, "event",
				col("name", SQLiteType.TEXT, NOT_NULL),
				col("info", SQLiteType.TEXT),
				col("address", SQLiteType.TEXT)
		);
		
		// parentId refers back to place and is set to null when the parent changes or is removed.
		// treeLeft and treeRight are required integers.
		createEntityTable(db, "place",
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col("parentId", SQLiteType.INTEGER, NULL, fk("place", "_id", SET_NULL, SET_NULL)),
				col("treeLeft", SQLiteType.INTEGER, NOT_NULL),
				col("treeRight", SQLiteType.INTEGER, NOT_NULL),
				col("svgId", SQLiteType.TEXT, NULL),
				col("mapUrl", SQLiteType.TEXT, NULL),
				col("title", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "place",
				col("title", SQLiteType.TEXT, NOT_NULL)
		);
		
		// The unique (_id, _eventId) pair gives sponsors and partners a parent key they can
		// reference as a composite foreign key, as SQLite requires.
		createEntityTable(db, "company",
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col("logoUrl", SQLiteType.TEXT, NULL),
				col("email", SQLiteType.TEXT, NULL),
				col("phone", SQLiteType.TEXT, NULL),
				col("site", SQLiteType.TEXT, NULL),
				col("participates", SQLiteType.INTEGER, NOT_NULL, defaultValue(0)),
				col("name", SQLiteType.TEXT, NULL),
				col("info", SQLiteType.TEXT, NULL),
				col("details", SQLiteType.TEXT, NULL),
				col("cachePlaceNames", SQLiteType.TEXT, NULL),
				unique("_id", "_eventId")
		);
		
		createLocaleEntityTable(db, "company",
				col("name", SQLiteType.TEXT),
				col("info", SQLiteType.TEXT),
				col("details", SQLiteType.TEXT),
				col("cachePlaceNames", SQLiteType.TEXT, NULL)
		);
		
		// _id is both the primary key and part of the composite reference to company, so a company
		// is listed at most once and its _eventId must match that company's row.
		DDLUtil.createTable(db, "sponsors",
				col("_id", SQLiteType.INTEGER, NOT_NULL, PK),
				col("_eventId", SQLiteType.INTEGER, NOT_NULL),
				col("_sort", SQLiteType.INTEGER, NOT_NULL),
				fk("company", CASCADE, CASCADE, "_id", "_id", "_eventId", "_eventId")
		);
		
		DDLUtil.createTable(db, "partners",
				col("_id", SQLiteType.INTEGER, NOT_NULL, PK),
				col("_eventId", SQLiteType.INTEGER, NOT_NULL),
				col("_sort", SQLiteType.INTEGER, NOT_NULL),
				fk("company", CASCADE, CASCADE, "_id", "_id", "_eventId", "_eventId")
		);
		
		// Sorted link rows between company and place. The same helper builds placingSections,
		// moderating, organizing and speaking below.
		createManyToManyTable(db, "placingCompanies", "company", "place", true);
		
		// Sorted, so persons carry a _sort value. The company reference is nullable, so a person
		// may belong to no company.
		createEntityTable(db, "person", true,
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col(Repository.F_PERSON_COMPANY_ID, SQLiteType.INTEGER, NULL, fk("company", "_id")),
				col("email", SQLiteType.TEXT),
				col("phone", SQLiteType.TEXT),
				col("photoUrl", SQLiteType.TEXT),
				col("name", SQLiteType.TEXT, NULL),
				col("info", SQLiteType.TEXT, NULL),
				col("companyPosition", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "person",
				col("name", SQLiteType.TEXT, NOT_NULL),
				col("info", SQLiteType.TEXT, NULL),
				col("companyPosition", SQLiteType.TEXT, NULL)
		);

		createEntityTable(db, "section", true,
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col("name", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "section",
				col("name", SQLiteType.TEXT, NOT_NULL)
		);
		
		createManyToManyTable(db, "placingSections", "section", "place", true);
		
		createEntityTable(db, "action",
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col(Repository.F_ACTION_SECTION_ID, SQLiteType.INTEGER, NULL, fk("section", "_id")),
				col(Repository.F_ACTION_PLACE_ID, SQLiteType.INTEGER, NULL, fk("place", "_id")),
				col("dateStart", SQLiteType.INTEGER, NOT_NULL),
				col("dateEnd", SQLiteType.INTEGER, NULL),
				col("title", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "action",
				col("title", SQLiteType.TEXT, NOT_NULL)
		);
		
		createManyToManyTable(db, "moderating", "person", "action", true);
		createManyToManyTable(db, "organizing", "company", "action", true);
		
		createEntityTable(db, "speech",
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col(Repository.F_SPEECH_ACTION_ID, SQLiteType.INTEGER, NOT_NULL, fk("action", "_id")),
				col("dateStart", SQLiteType.INTEGER, NOT_NULL),
				col("dateEnd", SQLiteType.INTEGER, NULL),
				col("title", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "speech",
				col("title", SQLiteType.TEXT, NOT_NULL)
		);
		
		createManyToManyTable(db, "speaking", "person", "speech", true);
		
		createEntityTable(db, "news",
				col("_eventId", SQLiteType.INTEGER, NOT_NULL, fk("event", "_id")),
				col("date", SQLiteType.INTEGER, NOT_NULL),
				col("imageUrl", SQLiteType.TEXT, NULL),
				col("thumbUrl", SQLiteType.TEXT, NULL),
				col("title", SQLiteType.TEXT, NULL),
				col("subtitle", SQLiteType.TEXT, NULL),
				col("text", SQLiteType.TEXT, NULL)
		);
		
		createLocaleEntityTable(db, "news",
				col("title", SQLiteType.TEXT, NOT_NULL),
				col("subtitle", SQLiteType.TEXT, NULL),
				col("text", SQLiteType.TEXT, NULL)
		);
		
		//TODO: choose index wisely
		DDLUtil.createIndex(db, "company", "_eventId");
		DDLUtil.createIndex(db, "company", "name");
		DDLUtil.createIndex(db, "placingCompanies", Repository.fkName("company"));
		DDLUtil.createIndex(db, "placingCompanies", Repository.fkName("place"));
		DDLUtil.createIndex(db, "person", "_eventId");
		// A composite index on (company id, _sort) covers listing a company's persons in their
		// stored order.
		DDLUtil.createIndex(db, "person", Repository.F_PERSON_COMPANY_ID, "_sort");
		DDLUtil.createIndex(db, "section", "_eventId");
		DDLUtil.createIndex(db, "section", "name");
		DDLUtil.createIndex(db, "placingSections", Repository.fkName("section"));
		DDLUtil.createIndex(db, "placingSections", Repository.fkName("place"));
		DDLUtil.createIndex(db, "action", "_eventId");
		DDLUtil.createIndex(db, "action", Repository.F_ACTION_SECTION_ID);
		DDLUtil.createIndex(db, "action", Repository.F_ACTION_PLACE_ID);
		DDLUtil.createIndex(db, "action", "dateStart");
		DDLUtil.createIndex(db, "moderating", Repository.fkName("person"));
		DDLUtil.createIndex(db, "moderating", Repository.fkName("action"));
		DDLUtil.createIndex(db, "organizing", Repository.fkName("company"));
		DDLUtil.createIndex(db, "organizing", Repository.fkName("action"));
		DDLUtil.createIndex(db, "speech", "_eventId");
		DDLUtil.createIndex(db, "speech", Repository.F_SPEECH_ACTION_ID);
		DDLUtil.createIndex(db, "speech", "dateStart");
		DDLUtil.createIndex(db, "speech", "title");
		DDLUtil.createIndex(db, "speaking", Repository.fkName("person"));
		DDLUtil.createIndex(db, "speaking", Repository.fkName("speech"));
		DDLUtil.createIndex(db, "news", "_eventId");
		DDLUtil.createIndex(db, "news", "_timestamp");
		DDLUtil.createIndex(db, "news", "date");
		DDLUtil.createIndex(db, "place", "svgId");
		DDLUtil.createIndex(db, "place", "parentId");

		
		// CONFLICT_IGNORE keeps an existing "en" row from raising an error. English then becomes
		// the preferred language of the first views.
		ContentValues cv = new ContentValues();
		cv.put("_lang", "en");
		cv.put("priorityOrder", 0);
		db.insertWithOnConflict("language", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		reCreateLocalizedViews(db, "en");
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// The framework calls this only when the database file has no schema yet.
		createDb(db);
	}
	
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int verOld, final int verNew) {
		// Both version numbers are ignored, so every upgrade path does the same full wipe. Views
		// go first because they read the tables below.
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("event"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("place"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("company"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("person"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("section"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("action"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("speech"));
		DDLUtil.dropViewNoThrow(db, Repository.lViewName("news"));
		
		// Link tables and sponsors/partners are dropped before the entity tables they reference,
		// and locale tables before their base tables.
		DDLUtil.dropTableNoThrow(db, "partners");
		DDLUtil.dropTableNoThrow(db, "sponsors");
		DDLUtil.dropTableNoThrow(db, "organizing");
		DDLUtil.dropTableNoThrow(db, "speaking");
		DDLUtil.dropTableNoThrow(db, "moderating");
		DDLUtil.dropTableNoThrow(db, "placingCompanies");
		DDLUtil.dropTableNoThrow(db, "placingSections");
		
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("news"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("speech"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("person"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("company"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("action"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("section"));
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("event"));
		DDLUtil.dropTableNoThrow(db, "news");
		DDLUtil.dropTableNoThrow(db, "speech");
		DDLUtil.dropTableNoThrow(db, "person");
		DDLUtil.dropTableNoThrow(db, "company");
		DDLUtil.dropTableNoThrow(db, "action");
		DDLUtil.dropTableNoThrow(db, "section");
		DDLUtil.dropTableNoThrow(db, "event");
		
		// place goes after action and the placing tables, which reference it.
		DDLUtil.dropTableNoThrow(db, Repository.lTableName("place"));
		DDLUtil.dropTableNoThrow(db, "place");
		
		DDLUtil.dropTableNoThrow(db, "language");
		DDLUtil.dropTableNoThrow(db, "file");
		
		// Rebuilds the schema exactly as onCreate does, seed row and views included.
		createDb(db);
	}
	
	/**
	 * Writes each row's columns as strings, each followed by a space, with one line per row. A
	 * null value is appended as "null", and an empty result gives "". The cursor is closed after
	 * the last row is read.
	 */
	public String dumpQuery(SQLiteDatabase db, String q, String... args) {
		Cursor c = db.rawQuery(q, args);
		StringBuilder sb = new StringBuilder();
		while(c.moveToNext()) {
			for(int i = 0; i < c.getColumnCount(); i++) {
				sb.append(c.getString(i)).append(' ');
			}
			sb.append('\n');
		}
		c.close();
		return sb.toString();
	}
	
	public String getQueryExplanation(SQLiteDatabase db, String q) {
		// No bind arguments are passed, so q must be complete SQL.
		return dumpQuery(db, "EXPLAIN QUERY PLAN " + q);
	}
	
	public String getPragma(SQLiteDatabase db, String pragma, String... args) {
		String argsString;
		if(args.length == 0) argsString = "";
		else argsString = "(" + TextUtils.join(", " , args) + ")";
		return dumpQuery(db, "PRAGMA " + pragma + argsString);
	}
	
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
		// On writable connections, foreign key enforcement is switched off for the connection, so
		// the declared cascade and set-null actions are not applied by SQLite.
		if(!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=OFF;");
		}
		// NORMAL syncs to disk less often than FULL, trading some durability on power loss for
		// faster writes.
		db.execSQL("PRAGMA synchronous=NORMAL");
	}
}
