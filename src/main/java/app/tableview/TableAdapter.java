package app.tableview;

/**
 * One row of a {@link SyncedTableView}: a title cell, then the value cells in column order.
 */
public interface TableAdapter {
    String getTitle();

    int getCellCount();

    String getCell(int index);

    /**
     * The row's background colour.
     */
    int getBackgroundColor();

    /**
     * True for a header row, whose cells are drawn in bold.
     */
    boolean isHeader();
}
