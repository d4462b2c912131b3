/* Stand-in for the host platform: the paging state of an entry grid. */
package kd.bos.dataentity.entity;

public class EntryInfo {
    private final int pageSize;
    private final int rowCount;

    public EntryInfo(int pageSize, int rowCount) {
        this.pageSize = pageSize;
        this.rowCount = rowCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRowCount() {
        return rowCount;
    }
}
