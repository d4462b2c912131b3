/* Stand-in for the host platform: a property holding a collection of child objects. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    /** The item type, as the host's field of that name exposes it. */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }
}
