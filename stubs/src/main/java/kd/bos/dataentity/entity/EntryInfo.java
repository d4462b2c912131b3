/* Stand-in for the host platform: the paging state of an entry grid. */
package kd.bos.dataentity.entity;

public class EntryInfo {
    private final int pageSize;
    private final int rowCount;

    private final int startRowIndex;

    /** The paging of a grid that shows its rows from the first. */
    public EntryInfo(int pageSize, int rowCount) {
        this(pageSize, rowCount, 0);
    }

    public EntryInfo(int pageSize, int rowCount, int startRowIndex) {
        this.pageSize = pageSize;
        this.rowCount = rowCount;
        this.startRowIndex = startRowIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** The index of the first row of the page shown. */
    public int getStartRowIndex() {
        return startRowIndex;
    }

    public int getRowCount() {
        return rowCount;
    }
}
