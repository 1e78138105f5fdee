/*
 * Process-wide SQLite helper for "common.db" at version 1, created lazily through the holder
 * class. On first creation it builds its single table from SchemaDefinitions.table, and onUpgrade
 * does nothing, so raising the version changes no table.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.database.schema.TableSchema;
import app.setting.SchemaDefinitions;
import app.util2.AppUtils;

public class CommonDatabase extends BaseDatabaseHelper {
    public static class InstanceHolder {
        public static CommonDatabase instance = new CommonDatabase();
    }

    public static CommonDatabase getInstance() {
        return CommonDatabase.InstanceHolder.instance;
    }

    private CommonDatabase() {
        super(AppUtils.getApplication(), "common.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TableSchema table = SchemaDefinitions.table;
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sql.append(table.tableName);
        sql.append(" (");
        for (int i = 0; i < table.columns.size(); i++) {
            sql.append(table.columns.get(i).type);
            // Every column entry but the last gets a comma, and the last gets one too when
            // constraints follow: types "a" and "b" with constraint "c" give "(a, b, c)", and with
            // no constraints "(a, b)".
            if (i != table.columns.size() - 1 || !table.constraints.isEmpty()) {
                sql.append(", ");
            }
        }
        if (!table.constraints.isEmpty()) {
            sql.append(TextUtils.join(", ", table.constraints));
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
