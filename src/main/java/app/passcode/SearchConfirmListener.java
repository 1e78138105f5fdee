package app.passcode;

import android.content.DialogInterface;
import android.widget.EditText;

import com.draroza.base.activity.DatabaseViewerActivity;

/**
 * Runs the search of the database viewer: rows whose chosen column contains the keyword. An empty
 * keyword clears the filter and shows the table whole.
 */
public class SearchConfirmListener implements DialogInterface.OnClickListener {
    public final DatabaseViewerActivity activity;
    public final EditText editText;

    public SearchConfirmListener(DatabaseViewerActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String keyword = editText.getText().toString().trim();
        DatabaseViewerActivity.TableInfo table = activity.currentTableInfo;
        if (keyword.isEmpty()) {
            activity.searchKeyword = null;
            activity.queryTable(table.isMainDb, table.tableName, null, false);
        } else {
            activity.searchKeyword = keyword;
            // The keyword itself is bound to the "?" when the query runs.
            String column = activity.headerRow.columnNames[activity.searchColumnIndex];
            activity.queryTable(table.isMainDb, table.tableName, "\"" + column + "\" LIKE ?", false);
        }
    }
}
