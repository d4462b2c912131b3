/* Stand-in for the host platform: a field referring to a base data object of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private LocaleString displayName;
    private String displayProp;

    /** The field of the target entity that holds its number. */
    public String getNumberProp() {
        return "number";
    }

    public BasedataProp() {
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The fields of the target entity that the field shows, comma separated. */
    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
