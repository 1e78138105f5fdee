/*
 * Looks up one row of the schema table by its key column and turns it into a caller-defined Row
 * through a RowFactory.
 */
package app.database;

import android.database.Cursor;

import app.debug.LegacyLogger;
import app.setting.SchemaDefinitions;

public abstract class QueryHelper {
    public static interface RowFactory<T extends Row> {
        T mapRow(Cursor cursor);
    }

    public <T extends Row> T queryRow(String key, RowFactory<T> rowFactory) {
        String where = SchemaDefinitions.table.keyColumn + "=?";
        T row = null;
        Cursor c = null;
        try {
            c = CommonDatabase.getInstance().getWritableDatabase().query(
                    SchemaDefinitions.table.tableName,
                    SchemaDefinitions.table.columnNames,
                    where,
                    new String[]{key},
                    null, null, null
            );
            // More than one match is only reported, e.g. "where=id=? returns 2 rows" for a key
            // column "id"; the first row is still mapped.
            LegacyLogger.checkTrue(c.getCount() <= 1, "where=%s returns %d rows", where, c.getCount());
            if (c.moveToFirst()) {
                row = rowFactory.mapRow(c);
            }
        } catch (Exception e) {
            // Any failure, mapRow's included, is logged and leaves row null, so null means no
            // match or an error; the cursor is closed either way.
            LegacyLogger.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return row;
    }
}
