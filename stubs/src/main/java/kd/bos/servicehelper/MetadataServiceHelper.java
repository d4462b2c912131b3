/* Stand-in for the host platform: reads entity types from the metadata files; null for an unknown entity. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.exists(number) ? Metadata.entityType(number) : null;
    }
}
