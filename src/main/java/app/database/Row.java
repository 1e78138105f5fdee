package app.database;

/**
 * Base type for rows built by QueryHelper.queryRow. It declares no members.
 */
public abstract class Row {
}
