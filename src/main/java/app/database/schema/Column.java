/*
 * Holds a column's name and its type string, both fixed once built.
 */
package app.database.schema;

public abstract class Column {
    public final String name;
    public final String type;

    public Column(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
