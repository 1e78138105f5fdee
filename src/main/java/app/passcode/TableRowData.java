package app.passcode;

import app.tableview.TableAdapter;

/**
 * One row of the database viewer: the row id, the title cell (the key column) and the values of
 * the display columns. The header row is built the same way, with the column labels as values and
 * the column names beside them.
 */
public class TableRowData implements TableAdapter {
    /**
     * Marks the object that owns the data rows of a table.
     */
    public interface RowHost {
    }

    public final long rowId;
    public final String title;
    public final String[] values;
    public final String[] columnNames;
    public RowHost rowOwner;
    public boolean alternateShade;
    public boolean highlighted;

    public TableRowData(long rowId, String title, String[] values, String[] columnNames) {
        this.rowId = rowId;
        this.title = title;
        this.values = values;
        this.columnNames = columnNames;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getCellCount() {
        return values == null ? 0 : values.length;
    }

    @Override
    public String getCell(int index) {
        return values[index];
    }

    @Override
    public int getBackgroundColor() {
        // The header is darkest; data rows alternate between white and a light grey.
        if (highlighted) {
            return 0xffcfd8dc;
        }
        return alternateShade ? 0xffeceff1 : 0xffffffff;
    }

    @Override
    public boolean isHeader() {
        return highlighted;
    }
}
