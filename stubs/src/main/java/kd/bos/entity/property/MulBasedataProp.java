/* Stand-in for the host platform: a multi-select base data field; its rows ("pkid", "fbasedataid") live in a table of their own. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The entity the picked objects belong to. */
    public String getBaseEntityId() {
        return ((BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid")).getBaseEntityId();
    }
}
