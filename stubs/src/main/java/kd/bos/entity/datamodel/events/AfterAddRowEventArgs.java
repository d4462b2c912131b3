/* Stand-in for the host platform: fired after rows were added to an entry. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final transient RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexes) {
        this(entryProp, rows(rowIndexes));
    }

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    private static RowDataEntity[] rows(int[] rowIndexes) {
        RowDataEntity[] rows = new RowDataEntity[rowIndexes.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new RowDataEntity(rowIndexes[i], null);
        }
        return rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexes() {
        int[] indexes = new int[rowDataEntities.length];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = rowDataEntities[i].getRowIndex();
        }
        return indexes;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
