/* Stand-in for the host platform: the type of a bill or base data, with its entries, fields and table. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String dbRouteKey;
    private String billNo;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** A copy of the type as its metadata declares it, for a form that changes properties on its own copy. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return kd.bos.host.Metadata.freshEntityType(getName());
    }

    /** This type and every entry and sub-entry type below it, by key. */
    /** Drops the cached versions of referenced entity types; the stand-in builds types afresh, so there is none to drop. */
    public void clearRefEntityTypeVer() {
        refTypeVersion++;
    }

    /** Drops the cached entry types, rebuilt on next use; the stand-in keeps them in the type itself. */
    public void clearSubEntityTypecache() {
        refTypeVersion++;
    }

    /** How often the type's caches were dropped. */
    private int refTypeVersion;

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                collect((EntityType) item, all);
            }
        }
    }

    /** Every field (not entry) property of the header and its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !p.getName().equals(type.getPrimaryKeyName())) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** Makes every property of this type and its entries know its owner again after properties were added or replaced. */
    public void createPropIndexsNoCache() {
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).setParent(type);
            }
        }
    }
}
