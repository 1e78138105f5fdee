/*
 * Browses the tables and views of two SQLite databases: the registry's main helper and
 * CommonDatabase. onCreate opens a picker of every table and view. A pick runs queryTable, which
 * reads up to 300 rows on a background thread. On the UI thread it then either builds a new
 * SyncedTableView or appends the page to the rows already shown. The fields currentTable,
 * whereClause, searchKeyword, searchColumnIndex, pageIndex, rows and headerRow carry the state
 * between queries, the "More" action and the search dialog. The search dialog's listeners receive
 * this activity. "More" and "Search" start disabled and are enabled by the first query that
 * returns rows.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.base.BaseActivity;
import app.base.ProviderRegistry;
import app.database.BaseDatabaseHelper;
import app.database.CommonDatabase;
import app.database.schema.TableSchema;
import app.debug.LegacyLogger;
import app.passcode.KeyboardHideListener;
import app.passcode.ItemSelectionListener;
import app.passcode.SearchConfirmListener;
import app.passcode.TableRowData;
import app.setting.SchemaDefinitions;
import app.tableview.SyncedTableView;
import app.tableview.TableAdapter;
import app.task.BackgroundTask;
import app.ui.dialog.Dialogs;
import app.ui.util.StringBuilderPool;
import app.util2.AppUtils;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that browses the tables and views of the app databases.
 *
 * @see TableRowData
 * @see SyncedTableView
 *
 */
public class DatabaseViewerActivity extends BaseActivity {

    /**
     * Maps a table name to an extra column selected right after rowid; holds one entry, from
     * SchemaDefinitions.table. For any other table, column 1 of the query is the table's own first
     * column, which then becomes the title column and is left out of the values.
     */
    public static final HashMap<String, String> rowIdColumns = new HashMap<String, String>() {
        {
            TableSchema tableSchema = SchemaDefinitions.table;
            put(tableSchema.tableName, tableSchema.keyColumn);
        }
    };
    /**
     * The rows currently shown; a "More" query appends to this same list.
     */
    public List<TableAdapter> rows;
    /**
     * Index into headerRow.values and headerRow.columnNames; reset to 0 when a different table is
     * loaded.
     */
    public int searchColumnIndex;
    public String searchKeyword;
    /**
     * The where clause of the last query that replaced the view; "More" reuses it.
     */
    public String whereClause;
    public SyncedTableView tableView;
    public TableRowData headerRow;
    public MenuItem moreItem;
    public MenuItem searchItem;
    public TableInfo currentTableInfo;
    public String currentTable;
    /**
     * Number of 300-row pages shown: 1 after a fresh load, incremented after each appended page.
     */
    public int pageIndex;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Database viewer");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showTablePicker();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0, 1 and 2 are matched by onOptionsItemSelected; there, id 3 returns true and
        // does nothing.
        menu.add(0, 0, 0, "Tables").setIcon(R.drawable.ic_table_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        moreItem = menu.add(0, 1, 0, "More").setIcon(R.drawable.ic_debug_step_into_white_24dp);
        moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        moreItem.setEnabled(false);
        searchItem = menu.add(0, 2, 0, "Search").setIcon(R.drawable.ic_magnify_white_24dp);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchItem.setEnabled(false);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            showTablePicker();
        } else if (item.getItemId() == 1) {
            if (currentTableInfo == null) {
                Dialogs.showMessage(context, "currentTableInfo is null");
                return true;
            }
            // Fetches the next page with the clause of the current listing.
            queryTable(currentTableInfo.isMainDb, currentTableInfo.tableName, whereClause, true);
        } else if (item.getItemId() == 2) {
            if (currentTableInfo == null) {
                Dialogs.showMessage(context, "currentTableInfo is null");
            } else {
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                Spinner columnsSpinner = new Spinner(context);
                columnsSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                columnsSpinner.setOnItemSelectedListener(new ItemSelectionListener(this));
                // The spinner lists the header labels, i.e. column names with their type suffix,
                // in the same order as headerRow.columnNames.
                columnsSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, headerRow.values));
                columnsSpinner.setSelection(searchColumnIndex);

                final EditText editText = new EditText(context);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setHint("Input keyword");
                editText.setMaxLines(5);
                editText.setHintTextColor(0xfff0f0f0);
                // Prefills the last keyword so a repeated search starts from it.
                editText.setText(searchKeyword);
                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                layout.addView(columnsSpinner);
                layout.addView(editText);
                int dp10 = AppUtils.dpToPxDefault(10.0f);
                layout.setPadding(dp10, dp10, dp10, dp10);

                AlertDialog searchDialog = Dialogs.showConfirmWithView(context, null, layout, null, new SearchConfirmListener(this, editText));
                searchDialog.setTitle("Searching");
                searchDialog.setCanceledOnTouchOutside(true);
                searchDialog.setOnDismissListener(new KeyboardHideListener(this, editText));
            }
        } else if (item.getItemId() == 3) {
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * If {@code main} is true, returns {@link ProviderRegistry#getDbHelper()}, else {@link CommonDatabase#getInstance()}
     *
     * @param main {@code true} if main database required.
     * @return instance of database subclass
     */
    public BaseDatabaseHelper getDatabase(boolean main) {
        if (main) {
            return ProviderRegistry.getDbHelper();
        } else {
            return CommonDatabase.getInstance();
        }
    }

    /**
     * Appends the tables, then the views, of one database to list, skipping android_metadata and
     * sqlite_sequence. An error while reading the rows is logged and the entries added so far are
     * kept.
     */
    public void loadTableNames(boolean isMainDb, ArrayList<TableInfo> list) {
        Cursor cursor = getDatabase(isMainDb).rawQuery("SELECT name FROM sqlite_master WHERE type='table'");
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if ("android_metadata".equals(name) || "sqlite_sequence".equals(name)) {
                    continue;
                }
                list.add(new TableInfo(isMainDb, name, false));
            }
        } catch (Exception e) {
            LegacyLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Second pass for views, marked with isView true; it uses the same name filter.
        cursor = getDatabase(isMainDb).rawQuery("SELECT name FROM sqlite_master WHERE type='view'");
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if ("android_metadata".equals(name) || "sqlite_sequence".equals(name)) {
                    continue;
                }
                list.add(new TableInfo(isMainDb, name, true));
            }
        } catch (Exception e) {
            LegacyLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * more is true for the next page of the current listing; where may be null for an unfiltered
     * read.
     */
    public void queryTable(final boolean isMainDb, final String tableName, final String where, boolean more) {
        // A where clause holds one "?", the search keyword's place.
        final String[] whereArgs = AppUtils.isNotEmpty(where) ? new String[]{"%" + searchKeyword + "%"} : null;
        BackgroundTask task = new BackgroundTask<Object, Void, Void>() {
            boolean hasMore = true;
            String title;
            String[] values;
            String[] columnNames;
            List<TableAdapter> rows;

            @Override public Void doInBackground(Object[] params) {
                String pk = rowIdColumns.get(tableName);
                StringBuilder sb = StringBuilderPool.obtain();
                // E.g. table "t" without a key entry, where "name LIKE ?", a More query and
                // pageIndex 2 give "SELECT rowid, * from t WHERE name LIKE ? LIMIT 600, 300".
                sb.append("SELECT rowid, ");
                if (AppUtils.isNotEmpty(pk)) {
                    sb.append(pk);
                    sb.append(", ");
                }
                sb.append("* from ");
                sb.append(tableName);
                if(AppUtils.isNotEmpty(where)) {
                    sb.append(" WHERE ");
                    sb.append(where);
                }
                // A fresh query, or pageIndex 0, reads the first 300 rows with no offset.
                if(pageIndex == 0 || !more) {
                    sb.append(" LIMIT ");
                    sb.append(300);
                } else {
                    sb.append(" LIMIT ");
                    sb.append(pageIndex * 300);
                    sb.append(", ");
                    sb.append(300);
                }
                String sql = sb.toString();
                // Cleared before going back to the pool, so the next user starts with an empty
                // buffer.
                sb.setLength(0);
                StringBuilderPool.recycle(sb);
                rows = new ArrayList<>();

                Cursor cursor = getDatabase(isMainDb).getReadableDatabase().rawQuery(sql, whereArgs);
                try {
                    int columnCount = cursor.getColumnCount();
                    int index = 0;
                    while (cursor.moveToNext()) {
                        // Header labels are built once, from the first row, because typeLabel
                        // reads that row's value types. With no rows, title, values and
                        // columnNames stay null.
                        if (values == null) {
                            // Two fewer than the cursor's columns: rowid at 0 and the key/title
                            // column at 1 are not shown as data.
                            values = new String[columnCount - 2];
                            columnNames = new String[values.length];
                            title = cursor.getColumnName(1) + typeLabel(cursor, 1);
                            for (int i = 2; i < columnCount; i++) {
                                values[i - 2] = cursor.getColumnName(i) + typeLabel(cursor, i);
                                columnNames[i - 2] = cursor.getColumnName(i);
                            }
                        }

                        long rowId = cursor.getLong(0);
                        String pkValue = cursor.getString(1);
                        String[] data = new String[columnCount - 2];
                        for (int i = 2; i < columnCount; i++) {
                            // Floats and integers are formatted from their numeric values; every
                            // other type is read with getString.
                            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                data[i - 2] = String.valueOf(cursor.getDouble(i));
                            } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                data[i - 2] = String.valueOf(cursor.getLong(i));
                            } else {
                                data[i - 2] = cursor.getString(i);
                            }
                        }
                        TableRowData adapter = new TableRowData(rowId, pkValue, data, null);
                        adapter.rowOwner = cellListener;
                        // Rows 0, 2, 4, … of this query get the alternate shade, counted from the
                        // start of each page.
                        adapter.alternateShade = index % 2 == 0;
                        index++;
                        rows.add(adapter);
                    }
                    // With LIMIT 300 the count cannot exceed 300, so "more" means this page was
                    // exactly full. If the read threw, hasMore keeps its initial true.
                    hasMore = index >= 300;

                } catch (Exception e) {
                    LegacyLogger.logException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return null;
            }

            // E.g. an INTEGER value gives "(i)"; a NULL in the first row gives "()".
            String typeLabel(Cursor cursor, int sourceIndex) {
                int type = cursor.getType(sourceIndex);
                if (type == Cursor.FIELD_TYPE_FLOAT) {
                    return "(f)";
                } else if (type == Cursor.FIELD_TYPE_STRING) {
                    return "(s)";
                } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                    return "(i)";
                } else if (type == Cursor.FIELD_TYPE_BLOB) {
                    return "(b)";
                } else {
                    return "()";
                }
            }

            @Override public void onPostExecute(Void result) {
                if (!rows.isEmpty()) {
                    getSupportActionBar().setTitle(tableName);
                    // A page is appended only for a More query on the table already shown with a
                    // live view; otherwise the view is rebuilt from these rows.
                    if(more && tableName.equals(currentTable) && tableView != null && DatabaseViewerActivity.this.rows != null) {
                        DatabaseViewerActivity.this.rows.addAll(this.rows);
                        tableView.setData(DatabaseViewerActivity.this.rows);
                        // After the first appended page pageIndex becomes 2, so the next More
                        // reads offset 600.
                        ++pageIndex;
                        AppUtils.showToast(String.format("%d more item(s) added", this.rows.size()), false, Gravity.NO_GRAVITY);
                    } else {
                        if (!tableName.equals(currentTable)) {
                            searchColumnIndex = 0;
                        }
                        currentTable = tableName;
                        whereClause = where;
                        // The header row has id 0 and also carries the bare column names, which
                        // the search subtitle reads.
                        headerRow = new TableRowData(0L, title, values, columnNames);
                        headerRow.highlighted = true;
                        tableView = new SyncedTableView(context, headerRow);
                        DatabaseViewerActivity.this.rows = this.rows;
                        tableView.setData(DatabaseViewerActivity.this.rows);
                        setContentView(tableView);
                        // Set to 1 so the next More skips the 300 rows just shown.
                        pageIndex = 1;
                    }

                    moreItem.setEnabled(hasMore);
                    searchItem.setEnabled(true);
                    if (AppUtils.isNotEmpty(whereClause)) {
                        // E.g. "42 items by name:\"abc\"", using the current column index and
                        // keyword.
                        getSupportActionBar().setSubtitle(String.format("%d items by %s:\"%s\"", DatabaseViewerActivity.this.rows.size(), headerRow.columnNames[searchColumnIndex], searchKeyword));
                    } else {
                        getSupportActionBar().setSubtitle(String.format("%d items", DatabaseViewerActivity.this.rows.size()));
                    }
                } else {
                    // The shown table stays as it was. For a More query, hasMore is false here
                    // unless the read threw.
                    Dialogs.showMessage(context, (more ? "More " : "") + "data not found!", null).setTitle(tableName);
                    if (more) {
                        moreItem.setEnabled(hasMore);
                    }
                }
            }
        };

        task.showDialog(this, -1, -1);
        task.execute(new Object[]{null});
    }

    /**
     * Lists CommonDatabase entries first, then the main database. A name present in both appears
     * twice, each entry keeping its own database flag.
     */
    public void showTablePicker() {
        final ArrayList<TableInfo> tables = new ArrayList<>();
        loadTableNames(false, tables);
        loadTableNames(true, tables);

        if (tables.isEmpty()) {
            Dialogs.showMessage(context, "table not found", null);
        } else {
            String[] tableNames = new String[tables.size()];
            for (int i = 0; i < tables.size(); i++) {
                tableNames[i] = tables.get(i).tableName;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setItems(tableNames, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Remembered even if the query finds no rows; "More" and "Search" use
                            // this entry.
                            currentTableInfo = tables.get(which);
                            queryTable(currentTableInfo.isMainDb, currentTableInfo.tableName, null, false);
                        }
                    }).setTitle("Tables");

            builder.show().setCanceledOnTouchOutside(true);
        }
    }


    /**
     * Given to every data row as rowOwner. It is created with the activity, before any query runs.
     */
    public TableRowData.RowHost cellListener = new DatabaseViewerListener(this);

    /**
     * One entry of the picker: the database it lives in, its name and whether it is a view.
     */
    public class TableInfo {
        public final boolean isMainDb;
        public final String tableName;
        public final boolean isView;

        public TableInfo(boolean isMainDb, String tableName, boolean isView) {
            this.isMainDb = isMainDb;
            this.tableName = tableName;
            this.isView = isView;
        }
    }
}
