/* Stand-in for the host platform: the type of a data entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
