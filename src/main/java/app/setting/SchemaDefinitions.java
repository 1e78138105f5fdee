/*
 * Backs every Setting with one SQLite table, common_settings, which holds a text primary key id, a
 * required text value and an optional extra column. Reads go through the inherited queryRow with
 * rowMapper and run synchronously. Writes are queued on AppHandlers.executor, so putString returns
 * before the row is stored, and an immediate getString for that key can still see the old row.
 */
package app.setting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.base.StorageBackend;
import app.database.CommonDatabase;
import app.database.QueryHelper;
import app.database.schema.StringColumn;
import app.database.schema.TableBuilder;
import app.database.schema.TableSchema;
import app.task.AppHandlers;
import app.ui.util.StringBuilderPool;

public class SchemaDefinitions extends QueryHelper implements StorageBackend {
    public static final StringColumn idColumn;
    public static final StringColumn valueColumn;
    public static final StringColumn extraColumn;
    public static final TableSchema table;

    static {
        // Each definition is built in a pooled StringBuilder; recycle returns the text, for
        // example "id TEXT PRIMARY KEY", and hands the emptied builder back to the pool.
        StringBuilder idDefinition = StringBuilderPool.obtain();
        idDefinition.append("id").append(" ").append("TEXT").append(" ").append("PRIMARY KEY");
        idColumn = new StringColumn("id", StringBuilderPool.recycle(idDefinition));
        StringBuilder valueDefinition = StringBuilderPool.obtain();
        valueDefinition.append("value").append(" ").append("TEXT").append(" ").append("NOT NULL");
        valueColumn = new StringColumn("value", StringBuilderPool.recycle(valueDefinition));
        StringBuilder extraDefinition = StringBuilderPool.obtain();
        extraDefinition.append("extra").append(" ").append("TEXT");
        extraColumn = new StringColumn("extra", StringBuilderPool.recycle(extraDefinition));

        TableBuilder builder = new TableBuilder("common_settings");
        builder.columns.add(idColumn);
        builder.columns.add(valueColumn);
        builder.columns.add(extraColumn);
        builder.keyColumn = idColumn.name;
        table = new TableSchema(builder);
    }

    /**
     * Returns defaultValue, which may be null, when queryRow finds no row for the key.
     */
    public String getString(String key, String defaultValue) {
        SettingRow row = queryRow(key, rowMapper);
        if (row != null) return row.value;
        return defaultValue;
    }

    public void putString(String key, final String value) {
        final ContentValues values = new ContentValues();
        values.put(idColumn.name, key);
        values.put(valueColumn.name, value);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = CommonDatabase.getInstance().getWritableDatabase();
                    // With CONFLICT_NONE, an existing id makes the insert throw SQLException, and
                    // the catch turns that case into an update of the value for the id.
                    db.insertWithOnConflict(table.tableName, null, values, SQLiteDatabase.CONFLICT_NONE);
                } catch (SQLException e) {
                    String id = values.getAsString(table.keyColumn);
                    // Removing the key from the values makes the update set only the value column,
                    // matched through the WHERE clause on keyColumn, which is "id".
                    values.remove(table.keyColumn);
                    SQLiteDatabase db = CommonDatabase.getInstance().getWritableDatabase();
                    db.update(table.tableName, values, table.keyColumn + "=?", new String[]{id});
                }
            }
        };
        // The task is wrapped together with the calling thread's stack trace, which is taken here
        // before the hand-off to the executor.
        AppHandlers.executor.execute(new AppHandlers.TracedRunnable(task, Thread.currentThread().getStackTrace()));
    }

    public final RowFactory<SettingRow> rowMapper = new RowFactory<SettingRow>() {
        @Override
        public SettingRow mapRow(Cursor cursor) {
            SettingRow entry = new SettingRow();
            entry.value = valueColumn.readString(cursor);
            return entry;
        }
    };
}
