/*
 * Builds and runs SQLite schema statements. It reads a table's column names, drops tables or views
 * while swallowing errors, and creates indexes. It also offers a small builder for CREATE TABLE:
 * Line subclasses (columns and table-level primary key, foreign key and unique entries) render the
 * entries between the parentheses. ColumnConstraint subclasses render the clauses after a column's
 * type. Static factories fill the private fields of both kinds of object, and createTable joins
 * the rendered lines and executes the statement.
 */
package ru.jallarel.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class DDLUtil {
    private static final String TAG = "EXPO-DDLUtil";

    public static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        // The row limit of "1" only serves to obtain a cursor; column names come from the cursor's
        // metadata, so they are returned even for an empty table.
        Cursor c = db.query(tableName, null, null, null, null, null, null, "1");
        try {
            // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
            // or remove entries.
            return Arrays.asList(c.getColumnNames());
        } finally {
            c.close();
        }
    }

    /**
     * Every exception is swallowed, so false covers both a missing table, since DROP TABLE has no
     * IF EXISTS, and any other failure.
     */
    public static boolean dropTableNoThrow(SQLiteDatabase db, String tableName) {
        boolean dropped = false;
        try {
            db.execSQL("DROP TABLE " + tableName);
            dropped = true;
        } catch (Exception ignored) {
        }
        return dropped;
    }

    /**
     * Same pattern as dropTableNoThrow, applied to views.
     */
    public static boolean dropViewNoThrow(SQLiteDatabase db, String viewName) {
        boolean dropped = false;
        try {
            db.execSQL("DROP VIEW " + viewName);
            dropped = true;
        } catch (Exception ignored) {
        }
        return dropped;
    }

    public static void createIndex(SQLiteDatabase db, String tableName, String... columnNames) {
        // Delegates with descending set to false, so the index is ascending.
        createIndex(db, false, tableName, columnNames);
    }

    public static void createIndex(SQLiteDatabase db, boolean descending, String tableName, String... columnNames) {
        // An empty column list would give an invalid name and column list, so it is rejected
        // before any SQL runs.
        if (columnNames.length == 0) throw new IllegalArgumentException("Must provide columns");
        String sortOrder = descending ? "DESC" : "ASC";
        // With joinStrings placing the separator between names, createIndex(db, true, "speech",
        // "a", "b") runs CREATE INDEX idx_speech_by_a_b_DESC    ON speech (a, b DESC), where DESC
        // follows only the last column. There is no IF NOT EXISTS, so creating the same index
        // twice throws.
        db.execSQL("CREATE INDEX idx_" + tableName + "_by_" + StringUtil.joinStrings("_", columnNames) + "_" + sortOrder + "    ON " + tableName + " (" +
                StringUtil.joinStrings(", ", columnNames) + " " + sortOrder + ")");
    }

    /**
     * toString returns the SQL type keyword, which is the text Column.render appends for the type.
     */
    public enum SQLiteType {
        INTEGER("INTEGER"), BOOLEAN("BOOLEAN"), TEXT("TEXT"), NONE("NONE"), REAL("REAL"), NUMERIC("NUMERIC");
        final String strName;

        SQLiteType(String strName) {
            this.strName = strName;
        }

        @Override
        public String toString() {
            return strName;
        }
    }

    /**
     * Each constant renders as the action text used after ON DELETE or ON UPDATE, e.g. SET_NULL as
     * SET NULL.
     */
    public enum SQLiteFKTrigger {
        SET_NULL("SET NULL"), SET_DEFAULT("SET DEFAULT"), CASCADE("CASCADE"), RESTRICT("RESTRICT"), NO_ACTION("NO ACTION");
        final String sql;

        SQLiteFKTrigger(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    /**
     * Rendered after PRIMARY KEY by PrimaryKeyConstraint when an order is given.
     */
    public enum SQLiteOrder {
        ASC("ASC"), DESC("DESC");
        final String sql;

        SQLiteOrder(String sql) {
            this.sql = sql;
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    /**
     * A column definition line; instances come only from col(), since the constructor is private.
     */
    public static class Column extends Line {
        private String name;
        private SQLiteType type;
        private ColumnConstraint[] constraints;

        private Column() {
        }

        /**
         * Writes the name, the type and then each constraint after an extra space, so col("id",
         * SQLiteType.INTEGER, PK) renders "id INTEGER  PRIMARY KEY" and a column with no
         * constraints ends with a trailing space.
         */
        public void render(StringBuilder out) {
            out.append(name);
            out.append(" ");
            out.append(type);
            out.append(" ");
            for (ColumnConstraint c : constraints) {
                out.append(" ");
                c.render(out);
            }
        }
    }

    /**
     * Base of every entry createTable can place inside the parentheses; a Column is itself a Line,
     * so plain columns are passed directly.
     */
    public static abstract class Line {
        public abstract void render(StringBuilder out);
    }

    /**
     * Renders either an inline primary-key column, built by pk(Column), or a table-level PRIMARY
     * KEY list, built by pk(String...).
     */
    public static class PrimaryKey extends Line {
        private Column col;
        private String[] colNames;

        private PrimaryKey() {
        }

        private void renderCol(StringBuilder out) {
            col.render(out);
            out.append(" ");
            out.append(" PRIMARY KEY");
        }

        private void renderCols(StringBuilder out) {
            out.append("PRIMARY KEY (");
            appendWithSeparator(out, ", ", colNames);
            out.append(")");
        }

        @Override
        public void render(StringBuilder out) {
            // col takes precedence; when it is null the colNames list is rendered instead.
            if (col != null) {
                renderCol(out);
            } else {
                renderCols(out);
            }
        }
    }

    /**
     * Either a column definition with an inline REFERENCES clause or a table-level FOREIGN KEY
     * over several columns, each with optional ON DELETE and ON UPDATE actions.
     */
    public static class ForeignKey extends Line {
        private Column col;
        private String[] columnNames;
        private String foreignTableName;
        private String foreignColumnName;
        private String[] foreignColumnNames;
        private SQLiteFKTrigger onDeleteTrigger;
        private SQLiteFKTrigger onUpdateTrigger;

        private ForeignKey() {
        }

        private void renderCol(StringBuilder out) {
            col.render(out);
            out.append(" REFERENCES ");
            out.append(foreignTableName);
            out.append("(");
            out.append(foreignColumnName);
            out.append(")");
        }

        /**
         * For example, fk("event", "eventId", "_id") renders FOREIGN KEY (eventId) REFERENCES
         * event(_id).
         */
        private void renderCols(StringBuilder out) {
            out.append("FOREIGN KEY (");
            appendWithSeparator(out, ", ", columnNames);
            out.append(") REFERENCES ");
            out.append(foreignTableName);
            out.append("(");
            appendWithSeparator(out, ",", foreignColumnNames);
            out.append(")");
        }

        public void render(StringBuilder out) {
            if (col != null) {
                renderCol(out);
            } else {
                renderCols(out);
            }
            // A null trigger omits its clause entirely.
            if (onDeleteTrigger != null) {
                out.append(" ON DELETE ");
                out.append(onDeleteTrigger);
            }
            if (onUpdateTrigger != null) {
                out.append(" ON UPDATE ");
                out.append(onUpdateTrigger);
            }
        }
    }

    /**
     * Table-level UNIQUE over the given columns, e.g. unique("a", "b") renders UNIQUE (a, b).
     */
    public static class Unique extends Line {
        private String[] columnNames;

        private Unique() {
        }

        @Override
        public void render(StringBuilder out) {
            out.append("UNIQUE (");
            appendWithSeparator(out, ", ", columnNames);
            out.append(")");
        }
    }

    /**
     * Base for the clauses that Column.render appends after the column type.
     */
    public static abstract class ColumnConstraint {
        public abstract void render(StringBuilder out);
    }

    /**
     * Writes its text verbatim; the UNIQUE, NOT_NULL and NULL constants below are instances of it.
     */
    public static class SimpleConstraint extends ColumnConstraint {
        private String text;

        public SimpleConstraint(String text) {
            this.text = text;
        }

        @Override
        public void render(StringBuilder out) {
            out.append(text);
        }
    }

    /**
     * The separator goes only between parts, so a single part is written alone and an empty array
     * writes nothing.
     */
    private static void appendWithSeparator(StringBuilder out, CharSequence separator, CharSequence... parts) {
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) out.append(separator);
            out.append(parts[i]);
        }
    }

    /**
     * Inline PRIMARY KEY with an optional ASC or DESC followed by an optional AUTOINCREMENT, the
     * order SQLite's column syntax expects.
     */
    public static class PrimaryKeyConstraint extends ColumnConstraint {
        private boolean autoincrement;
        private SQLiteOrder order;

        public void render(StringBuilder out) {
            out.append("PRIMARY KEY");
            if (order != null) {
                out.append(" ");
                out.append(order);
            }
            if (autoincrement) {
                out.append(" AUTOINCREMENT");
            }
        }
    }

    /**
     * Inline REFERENCES clause; unlike ForeignKey it never renders the column, which Column.render
     * has already written before its constraints.
     */
    public static class ForeignKeyConstraint extends ColumnConstraint {
        private String foreignTableName;
        private String foreignColumnName;
        private SQLiteFKTrigger onDeleteTrigger;
        private SQLiteFKTrigger onUpdateTrigger;

        @Override
        public void render(StringBuilder out) {
            out.append("REFERENCES ");
            out.append(foreignTableName);
            out.append("(");
            out.append(foreignColumnName);
            out.append(")");
            if (onDeleteTrigger != null) {
                out.append(" ON DELETE ");
                out.append(onDeleteTrigger);
            }
            if (onUpdateTrigger != null) {
                out.append(" ON UPDATE ");
                out.append(onUpdateTrigger);
            }
        }
    }

    public static class DefaultValueConstraint extends ColumnConstraint {
        private Object defaultValue;

        @Override
        public void render(StringBuilder out) {
            out.append("DEFAULT ");
            if (defaultValue == null) {
                out.append("NULL");
            } else if (defaultValue instanceof CharSequence || defaultValue instanceof Character) {
                out.append('\'');
                out.append(defaultValue.toString().replace("'", "''"));
                out.append('\'');
            } else {
                out.append(defaultValue);
            }
        }
    }

    /**
     * Constraint fields are assigned only in factories like this one, so a constraint does not
     * change after it is returned.
     */
    public static PrimaryKeyConstraint pk(boolean autoincrement, SQLiteOrder order) {
        PrimaryKeyConstraint res = new PrimaryKeyConstraint();
        res.autoincrement = autoincrement;
        res.order = order;
        return res;
    }

    public static ForeignKeyConstraint fk(String foreignTableName, String foreignColumnName, SQLiteFKTrigger onDeleteTrigger, SQLiteFKTrigger onUpdateTrigger) {
        ForeignKeyConstraint res = new ForeignKeyConstraint();
        res.foreignTableName = foreignTableName;
        res.foreignColumnName = foreignColumnName;
        res.onDeleteTrigger = onDeleteTrigger;
        res.onUpdateTrigger = onUpdateTrigger;
        return res;
    }

    public static DefaultValueConstraint defaultValue(Object defaultValue) {
        DefaultValueConstraint res = new DefaultValueConstraint();
        res.defaultValue = defaultValue;
        return res;
    }

    /**
     * constraints holds the varargs array, so passing none gives an empty array and Column.render
     * appends no constraints.
     */
    public static Column col(String name, SQLiteType type, ColumnConstraint ...constraints) {
        Column res = new Column();
        res.name = name;
        res.type = type;
        res.constraints = constraints;
        return res;
    }

    /**
     * Inline form; colNames stays null, so render uses the column.
     */
    public static PrimaryKey pk(Column col) {
        PrimaryKey res = new PrimaryKey();
        res.col = col;
        return res;
    }

    /**
     * Table-level form; col stays null, so render lists colNames.
     */
    public static PrimaryKey pk(String... colNames) {
        PrimaryKey res = new PrimaryKey();
        res.colNames = colNames;
        return res;
    }

    public static ForeignKey fk(Column col, String foreignTableName, String foreignColumnName) {
        // Both triggers are null, so no ON DELETE or ON UPDATE is rendered.
        return fk(col, foreignTableName, foreignColumnName, null, null);
    }

    public static ForeignKey fk(Column col, String foreignTableName, String foreignColumnName, SQLiteFKTrigger onDeleteTrigger, SQLiteFKTrigger onUpdateTrigger) {
        ForeignKey res = new ForeignKey();
        res.col = col;
        res.foreignTableName = foreignTableName;
        res.foreignColumnName = foreignColumnName;
        res.onDeleteTrigger = onDeleteTrigger;
        res.onUpdateTrigger = onUpdateTrigger;
        return res;
    }

    public static ForeignKey fk(String foreignTableName, String... columnMatchingMap) {
        return fk(foreignTableName, null, null, columnMatchingMap);
    }

    public static ForeignKey fk(String foreignTableName, SQLiteFKTrigger onDeleteTrigger, SQLiteFKTrigger onUpdateTrigger, String... columnMatchingMap) {
        // columnMatchingMap alternates local and foreign names: fk("event", "eventId", "_id",
        // "lang", "code") gives columnNames [eventId, lang] and foreignColumnNames [_id, code]. An
        // odd count would leave the last name without a partner, so it is rejected.
        if (columnMatchingMap.length % 2 != 0) throw new IllegalArgumentException("Argument columnMatchingMap must have even number of column names");
        ForeignKey res = new ForeignKey();
        res.foreignTableName = foreignTableName;
        res.onDeleteTrigger = onDeleteTrigger;
        res.onUpdateTrigger = onUpdateTrigger;
        res.columnNames = new String[columnMatchingMap.length / 2];
        res.foreignColumnNames = new String[columnMatchingMap.length / 2];
        for (int i = 0; i < columnMatchingMap.length / 2; i++) {
            res.columnNames[i] = columnMatchingMap[i * 2];
            res.foreignColumnNames[i] = columnMatchingMap[i * 2 + 1];
        }
        return res;
    }

    public static Unique unique(String ...columnNames) {
        Unique res = new Unique();
        res.columnNames = columnNames;
        return res;
    }

    /**
     * SimpleConstraint's text is set only in its constructor, so these shared constants can be
     * reused across any number of columns.
     */
    public static final SimpleConstraint UNIQUE = new SimpleConstraint("UNIQUE");
    public static final SimpleConstraint NOT_NULL = new SimpleConstraint("NOT NULL");
    public static final SimpleConstraint NULL = new SimpleConstraint("NULL");

    public static PrimaryKeyConstraint pk() {
        return pk(false, null);
    }

    public static PrimaryKeyConstraint pk(boolean autoincrement) {
        return pk(autoincrement, null);
    }

    public static PrimaryKeyConstraint pk(SQLiteOrder order) {
        return pk(false, order);
    }

    /**
     * PK renders a plain PRIMARY KEY with no order and no AUTOINCREMENT.
     */
    public static final PrimaryKeyConstraint PK = pk();

    public static ForeignKeyConstraint fk(String foreignTableName, String foreignColumnName) {
        return fk(foreignTableName, foreignColumnName, null, null);
    }

    /**
     * Null lines are skipped and the was flag puts ",\n" only between rendered lines, so
     * conditional entries can be passed as null. createTable(db, "t", col("a", SQLiteType.TEXT),
     * null, unique("a")) builds CREATE TABLE t (\n\ta TEXT ,\n\tUNIQUE (a)\n).
     */
    public static void createTable(SQLiteDatabase db, String name, Line...lines) {
        StringBuilder res = new StringBuilder("CREATE TABLE " + name + " (\n");
        boolean was = false;
        for (Line line : lines) {
            if (line == null) continue;
            if (was) res.append(",\n");
            res.append("\t");
            line.render(res);
            was = true;
        }
        res.append("\n)");
        String sql = res.toString();
        // The statement is logged at debug level before execSQL, which throws on invalid SQL or
        // when the table already exists.
        Log.d(TAG, sql);
        db.execSQL(sql);
    }
}
