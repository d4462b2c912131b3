/* Stand-in for the host platform: fired after rows were added to an entry. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final int[] rowIndexes;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexes) {
        this(entryProp, rowIndexes, new RowDataEntity[0]);
    }

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexes, RowDataEntity[] rowDataEntities) {
        super(entryProp);
        this.entryProp = entryProp;
        this.rowIndexes = rowIndexes;
        this.rowDataEntities = rowDataEntities;
    }

    /** The added rows with their indexes. */
    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexes() {
        return rowIndexes;
    }
}
