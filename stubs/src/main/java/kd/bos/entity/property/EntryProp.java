/* Stand-in for the host platform: the property holding the rows of an entry. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The entity type of the entry's rows. */
    public kd.bos.entity.EntityType getItemType() {
        return (kd.bos.entity.EntityType) getDynamicCollectionItemPropertyType();
    }
}
