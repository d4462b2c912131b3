/*
 * Reads facts about entities from their metadata: which properties of a base data entity hold its
 * number and its name.
 */
package kd.fi.v2.fah.utils.meta;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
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

    /**
     * The caption path of an entity of a bill: the captions of the entries from the header down to
     * it joined by dots, led by the bill's caption when withBill is true; the bill's caption for
     * the header itself, and the number as it is for an entity the bill does not have.
     */
    public static String getEntryFullName(MainEntityType mainEntityType, String entryNumber, boolean withBill) {
        EntityType entry = mainEntityType.getAllEntities().get(entryNumber);
        if (entry == null) {
            return entryNumber;
        }
        String billName = mainEntityType.getDisplayName().getLocaleValue();
        if (entry == mainEntityType) {
            return billName;
        }
        StringBuilder name = new StringBuilder();
        for (EntityType t = entry; t != null && t != mainEntityType; t = (EntityType) t.getParent()) {
            name.insert(0, name.length() == 0 ? t.getDisplayName().getLocaleValue() : t.getDisplayName().getLocaleValue() + ".");
        }
        return withBill ? billName + "." + name : name.toString();
    }
}
