/*
 * Mutable collection of a table's name, columns, key column and constraints, later frozen into a
 * TableSchema.
 */
package app.database.schema;

import java.util.ArrayList;

public class TableBuilder {
    public final String tableName;
    public final TableSchema parent;
    public final ArrayList<Column> columns = new ArrayList<Column>();
    public String keyColumn;
    public final ArrayList<Object> options = new ArrayList<Object>();
    public final ArrayList<String> constraints = new ArrayList<String>();

    public TableBuilder(String tableName) {
        this.tableName = tableName;
        // This constructor always leaves parent null, so no parent columns are inherited.
        this.parent = null;
    }

}
