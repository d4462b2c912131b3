/*
 * Reads facts about entities from their metadata: which properties of a base data entity hold its
 * number and its name; the database entities of a bill, that is its header, named by the bill's
 * number, and every entry and sub-entry that has a table; and fields by their full path
 * ("entry.field", or "field" anywhere in the bill).
 */
package kd.fi.v2.fah.utils.meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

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

    public static List<String> getDBEntities(String entityNumber) {
        return getDBEntities(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /** The header and the entries with a table, in the bill's order. */
    public static List<String> getDBEntities(MainEntityType type) {
        List<String> entities = new ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            if (t.getAlias() != null) {
                entities.add(t.getName());
            }
        }
        return entities;
    }

    /**
     * The name of a database entity of the bill: the bill's name for the header, the entry's
     * name for an entry, preceded by the names of the entries above it when withParent is set.
     */
    public static String getEntryFullName(MainEntityType type, String entity, boolean withParent) {
        EntityType t = type.getAllEntities().get(entity);
        if (t == null) {
            return entity;
        }
        String name = t.getDisplayName() == null ? t.getName() : t.getDisplayName().getLocaleValue();
        DynamicObjectType parent = t.getParent();
        if (withParent && parent instanceof EntityType && parent != type) {
            return getEntryFullName(type, parent.getName(), true) + "." + name;
        }
        return name;
    }

    /** The field at a path "entity.field" or "field"; null when there is none. */
    public static IDataEntityProperty findFieldByFullPath(MainEntityType type, String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            String entity = path.substring(0, dot);
            entity = entity.substring(entity.lastIndexOf('.') + 1);
            EntityType t = type.getAllEntities().get(entity);
            IDataEntityProperty p = t == null ? null : t.getProperty(path.substring(dot + 1));
            return p instanceof EntryProp ? null : p;
        }
        for (EntityType t : type.getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(path);
            if (p != null && !(p instanceof EntryProp)) {
                return p;
            }
        }
        return null;
    }
}
