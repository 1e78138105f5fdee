/*
 * Base SQLiteOpenHelper that adds a one-argument rawQuery over the readable database.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.debug.LegacyLogger;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    public BaseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public Cursor rawQuery(String sql) {
        // A null sql is only reported when Error logging is on; the query below still runs with
        // it.
        LegacyLogger.checkNotNull(sql);
        return getReadableDatabase().rawQuery(sql, null);
    }
}
