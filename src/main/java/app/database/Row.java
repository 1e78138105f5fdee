package app.database;

/**
 * Base type for rows built by QueryHelper.query2. It declares no members.
 */
public abstract class Row {
}
