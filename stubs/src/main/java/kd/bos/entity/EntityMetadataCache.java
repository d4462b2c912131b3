/* Stand-in for the host platform: the entity types, read from metadata/<number>.json. */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
