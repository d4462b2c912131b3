/* Stand-in for the host platform: one data object (a grid row) bound to controls: its type, the object and its row index. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {
    private final DynamicObjectType type;
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(DynamicObjectType type, DynamicObject dataEntity, int rowIndex) {
        this.type = type;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
