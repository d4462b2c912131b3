/* Stand-in for the host platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    String getAlias();

    /** The position of the property in its type, as used by the data entity state. */
    int getOrdinal();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
