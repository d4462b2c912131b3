/* Stand-in for the host platform: the rows of a multi-select base data field; each row holds the picked object under "fbasedataid". */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}
