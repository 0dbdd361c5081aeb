package net.norvetro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * SQLite helper for the store's single key-value table, keyed by namespace (baseKey) and key.
 * Every readable or writable database access first makes sure the app's database directory exists.
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;

    public DatabaseHelper(Context context) {
        // The file name is built from Apricot's class name with dots replaced by dashes. The
        // schema is version 17, and onUpgrade is empty, so a version bump leaves existing tables
        // as they are.
        super(context, "_" + Apricot.class.getName().replace('.', '-'), null, 17);
        this.context = context;
    }

    private void ensureDirectory() {
        // Only the parent directory of this path is used; the file name itself doesn't matter.
        final File databaseFile = context.getDatabasePath("DUMMY_NAME");
        final File directory = databaseFile.getParentFile();

        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    @Override
    public final SQLiteDatabase getReadableDatabase() {
        ensureDirectory();
        return super.getReadableDatabase();
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        ensureDirectory();
        return super.getWritableDatabase();
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE data (");
        sql.append("    baseKey TEXT NOT NULL, ");
        sql.append("    key TEXT NOT NULL, ");
        sql.append("    value TEXT,");
        // The composite key lets PutEntryTask's REPLACE overwrite a single key within one
        // namespace.
        sql.append("    PRIMARY KEY(baseKey, key)");
        sql.append(")");

        db.execSQL(sql.toString());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
