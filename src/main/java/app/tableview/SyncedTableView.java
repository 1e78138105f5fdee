/*
 * Shows a table with a header row, bound once from header, above a ListView of the rows passed to
 * setData. Both sit in one vertical layout inside this HorizontalScrollView, so they scroll
 * sideways together while only the list scrolls vertically. Every row is built by createRowView
 * with header.getCellCount() + 1 cells and filled by bindRow. RowListAdapter reuses recycled row
 * views and reads the shared data field.
 */
package app.tableview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A table with a fixed header row above a vertically scrolling list of rows. Header and rows
 * share the column widths and scroll sideways together.
 */
public class SyncedTableView extends HorizontalScrollView {
    public final TableAdapter header;
    public final int cellWidth;
    public final ListView listView;
    public final RowListAdapter adapter = new RowListAdapter();
    public List<TableAdapter> data = new ArrayList<>();

    public SyncedTableView(Context context, TableAdapter header) {
        super(context);
        this.header = header;
        // Every cell of every row is this one fixed width.
        cellWidth = AppUtils.dpToPxDefault(120.0f);
        // The header's cell count fixes the width of every row.
        int width = cellWidth * (header.getCellCount() + 1);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Example: with 3 header cells and cellWidth 360 px, layout, header and list are each 4 ×
        // 360 = 1440 px wide; the extra cell is the title column.
        layout.addView(createRowView(context), new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The header is bound only here and is never part of the adapter's rows.
        bindRow(layout.getChildAt(0), header);

        listView = new ListView(context);
        listView.setAdapter(adapter);
        // MATCH_PARENT gives the list the remaining height, so it scrolls on its own under the
        // header.
        layout.addView(listView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(layout, new HorizontalScrollView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the given rows in place of the current ones.
     */
    public void setData(List<TableAdapter> rows) {
        data = rows;
        // The list itself is kept, not copied; a null list shows no rows.
        adapter.notifyDataSetChanged();
    }

    public LinearLayout createRowView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int padding = AppUtils.dpToPxDefault(4.0f);
        // The loop runs to getCellCount() inclusive, giving one cell for the title plus one per
        // header cell.
        for (int i = 0; i <= header.getCellCount(); i++) {
            TextView cell = new TextView(context);
            cell.setPadding(padding, padding, padding, padding);
            cell.setMaxLines(3);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setTextColor(0xff212121);
            row.addView(cell, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /**
     * Cell 0 shows the title; a row with fewer values than the header leaves the rest empty.
     */
    public void bindRow(View view, TableAdapter row) {
        LinearLayout layout = (LinearLayout) view;
        layout.setBackgroundColor(row.getBackgroundColor());
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView cell = (TextView) layout.getChildAt(i);
            if (i == 0) {
                cell.setText(row.getTitle());
            } else {
                // Example: with 3 header cells and a row of 2 values, cells 1 and 2 show
                // getCell(0) and getCell(1) and cell 3 gets null, which clears any text left in a
                // recycled view.
                cell.setText(i - 1 < row.getCellCount() ? row.getCell(i - 1) : null);
            }
            // The style is set on every bind, so a reused view drops the previous row's bold.
            cell.setTypeface(null, row.isHeader() ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public class RowListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public TableAdapter getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views all come from createRowView, so bindRow's cast to LinearLayout holds.
            View view = convertView != null ? convertView : createRowView(parent.getContext());
            bindRow(view, getItem(position));
            return view;
        }
    }
}
