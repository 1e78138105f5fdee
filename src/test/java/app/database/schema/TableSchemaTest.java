package app.database.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableSchemaTest {

    @Test
    public void settingsTableKeepsColumnOrderAndReadsNullAsEmpty() {
        TableBuilder builder = new TableBuilder("common_settings");
        StringColumn id = new StringColumn("id", "id TEXT PRIMARY KEY");
        StringColumn value = new StringColumn("value", "value TEXT NOT NULL");
        StringColumn extra = new StringColumn("extra", "extra TEXT");
        builder.columns.add(id);
        builder.columns.add(value);
        builder.columns.add(extra);
        builder.keyColumn = id.name;
        TableSchema table = new TableSchema(builder);
        assertArrayEquals(new String[]{"id", "value", "extra"}, table.columnNames);
        assertEquals("id", table.keyColumn);

        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE common_settings (id TEXT PRIMARY KEY, value TEXT NOT NULL, extra TEXT)");
        db.execSQL("INSERT INTO common_settings (id, value) VALUES ('k', 'v')");
        Cursor c = db.query(table.tableName, new String[]{"id", "value", "extra"}, null, null, null, null, null);
        c.moveToFirst();
        assertEquals("v", value.readString(c));
        // A NULL value and a column the cursor lacks both read as "".
        assertEquals("", extra.readString(c));
        assertEquals("", new StringColumn("missing", "missing TEXT").readString(c));
        c.close();
        db.close();
    }
}
