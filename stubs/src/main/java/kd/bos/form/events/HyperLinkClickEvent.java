/* Stand-in for the host platform: a click on a hyperlink cell, with its field and row. */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private kd.bos.dataentity.entity.DynamicObject rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The clicked row of a report grid; null for other grids. */
    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public void setRowData(kd.bos.dataentity.entity.DynamicObject rowData) {
        this.rowData = rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
