/*
 * Column that reads its value as text from a cursor row.
 */
package app.database.schema;

import android.database.Cursor;

public class StringColumn extends Column {
    public StringColumn(String name, String type) {
        super(name, type);
    }

    public String readString(Cursor c) {
        int index = c.getColumnIndex(name);
        // A missing column and an SQL NULL both read as "", just like a stored empty string.
        if (-1 == index) {
            return "";
        } else if (c.isNull(index)) {
            return "";
        } else {
            return c.getString(index);
        }
    }
}
