/*
 * Read-only table description built from a TableBuilder: columnNames lists the parent's column
 * names first and then the builder's own, e.g. parent ["id"] plus columns name and value give
 * ["id", "name", "value"].
 */
package app.database.schema;

import java.util.ArrayList;

public class TableSchema {
    public final String tableName;
    public final String[] columnNames;
    public final String keyColumn;
    public final ArrayList<Column> columns;
    public final ArrayList<String> constraints;

    public TableSchema(TableBuilder builder) {
        this.tableName = builder.tableName;

        String[] allColumns;
        int startIndex = 0;
        int parentColumnCount = (builder.parent != null) ?
                builder.parent.columnNames.length : 0;
        allColumns = new String[builder.columns.size() + parentColumnCount];
        if (parentColumnCount > 0) {
            for(String parentColumn: builder.parent.columnNames) {
                allColumns[startIndex++] = parentColumn;
            }
        }
        for (Column c : builder.columns) {
            allColumns[startIndex++] = c.name;
        }
        this.columnNames = allColumns;
        this.keyColumn = builder.keyColumn;
        // These lists are the builder's own objects, not copies, so later edits through the
        // builder show up here.
        this.columns = builder.columns;
        this.constraints = builder.constraints;
    }
}
