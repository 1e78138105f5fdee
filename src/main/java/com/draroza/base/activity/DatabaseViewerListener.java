/*
 * Implements TableRowData.RowHost for the database viewer, holding only the activity passed in and
 * declaring no members of its own.
 */
package com.draroza.base.activity;

import app.passcode.TableRowData;

public class DatabaseViewerListener implements TableRowData.RowHost {
    public final DatabaseViewerActivity activity;

    public DatabaseViewerListener(DatabaseViewerActivity activity) {
        this.activity = activity;
    }

}
