/*
 * Reads facts about entities from their metadata: which properties of a base data entity hold its
 * number and its name.
 */
package kd.fi.v2.fah.utils.meta;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FahEntityMetaHelper {
    private FahEntityMetaHelper() {
    }

    /** "number" and "name" mapped to the entity's number and name properties ("billno" for a bill's number). */
    public static Map<String, String> getBaseDataProp(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, String> props = new HashMap<>(4);
        props.put("number", type.getProperty("number") != null ? "number" : type.getBillNo());
        props.put("name", type.getProperty("name") != null ? "name" : props.get("number"));
        return props;
    }
}
