package cyrimex.core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: dict(key, value) for single values and shared_app(userId,
 * package) for the apps the user shared. Open it before use and close it after.
 */
public class DBService {

    private static final String NAME = "cyrimex.db";

    private static final int VERSION = 1;

    private Helper helper;

    private SQLiteDatabase db;

    public DBService() {
        helper = new Helper(MainApplication.getContext());
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on first use. db stays null until
     * this runs, so query, replace and delete need open first.
     */
    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        // After close, db is null again. Any call before the next open throws
        // NullPointerException.
        db = null;
    }

    public Cursor query(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    /**
     * Inserts the row, or overwrites the row that has the same unique key.
     */
    public long replace(String table, String nullColumnHack, ContentValues values) {
        // This depends on the unique constraints from onCreate: the same dict key, or the same
        // userId and package pair, overwrites the row. It throws SQLException rather than
        // returning -1.
        return db.replaceOrThrow(table, nullColumnHack, values);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public static long getLong(Cursor c, String column) {
        // Throws IllegalArgumentException when the cursor has no such column.
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context ctx) {
            super(ctx, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists dict(key TEXT unique, value TEXT)");
            db.execSQL("create table if not exists shared_app(userId INTEGER, package TEXT, unique(userId, package))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
