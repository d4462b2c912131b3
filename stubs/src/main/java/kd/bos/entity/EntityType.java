/* Stand-in for the host platform: an entity type (a bill header, an entry or a sub-entry) with a display name. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The field (not entry) properties of this type itself, by key. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !p.getName().equals(getPrimaryKeyName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Finds a property of this type or, failing that, of its entries and sub-entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty child : getProperties()) {
            if (child instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) child).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                p = ((EntityType) ((DynamicCollectionProperty) child).getDynamicCollectionItemPropertyType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
