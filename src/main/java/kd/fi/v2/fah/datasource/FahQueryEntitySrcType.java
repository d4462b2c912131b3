/*
 * Where the accounting hub reads the fields of a source: a business bill type or an event entity
 * is resolved to its entity type through the platform metadata.
 */
package kd.fi.v2.fah.datasource;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.v2.fah.utils.StringUtils;

public class FahQueryEntitySrcType {

    /** The entity type of a source bill or event entity number; null for an empty number. */
    public static MainEntityType getMainEntityType(String entityNumber) {
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
