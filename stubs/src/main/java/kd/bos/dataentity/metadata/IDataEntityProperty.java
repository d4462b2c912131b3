/* Stand-in for the host platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
