/*
 * Reads facts about entities from their metadata: which properties of a base data entity hold its
 * number and its name; the database entities of a bill, that is its header, named by the bill's
 * number, and every entry and sub-entry that has a table; and where field paths lead. A path, as the field trees and expressions
 * write it, is the
 * field's key, optionally after its entry's key ("entryentity.amount"), followed by the keys of the
 * fields of the base data it references ("material.group.name"). Each step after a base data field
 * continues in the referenced entity.
 * It also names the factors of mapping types: a base data factor is an entity number, named by
 * the entity's display name; an assistant data factor is the id of an assistant data group
 * (bos_assistantdatagroup), named by the group's name.
 */
package kd.fi.v2.fah.utils.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class FahEntityMetaHelper {

    private FahEntityMetaHelper() {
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

    /** The property the whole path ends at, or null when some step is not found. */
    public static IDataEntityProperty findFieldByFullPath(MainEntityType type, String fullPath) {
        return findField(type, fullPath, p -> {
        });
    }

    /**
     * Walks the path and hands every field along it (not the entries) to the visitor, in order;
     * returns the last one, or null when some step is not found (the visitor has then seen the
     * steps before it).
     */
    public static IDataEntityProperty findField(MainEntityType type, String path, Consumer<IDataEntityProperty> visitor) {
        if (type == null || StringUtils.isEmpty(path)) {
            return null;
        }
        EntityType current = type;
        IDataEntityProperty found = null;
        for (String step : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            IDataEntityProperty p = current.findProperty(step);
            if (p == null && current instanceof MainEntityType && ((MainEntityType) current).getAllEntities().containsKey(step)) {
                // an entry's key in front of its field
                continue;
            }
            if (p == null) {
                return null;
            }
            if (p instanceof EntryProp) {
                continue;
            }
            visitor.accept(p);
            found = p;
            current = p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null
                    ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return found;
    }

    /** "number" and "name" mapped to the entity's number and name properties ("billno" for a bill's number). */
    public static Map<String, String> getBaseDataProp(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, String> props = new HashMap<>(4);
        props.put("number", type.getProperty("number") != null ? "number" : type.getBillNo());
        props.put("name", type.getProperty("name") != null ? "name" : props.get("number"));
        return props;
    }

    /** The display name of an entity, or its number when it has no metadata. */
    public static String getEntityName(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : MetadataServiceHelper.getDataEntityType(entityNumber);
        return type == null ? entityNumber : type.getDisplayName().toString();
    }

    /** The name of an assistant data group, or null when there is none with this id. */
    public static String getEntityName(Long assistantGroupId) {
        DynamicObject group = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name",
                new QFilter[]{new QFilter("id", "=", assistantGroupId)});
        return group == null ? null : group.getString("name");
    }

    /** The names of factors, in order: numeric factors are assistant data groups, others entities. */
    public static String[] batchGetFactorName(String[] factors) {
        String[] names = new String[factors.length];
        for (int i = 0; i < factors.length; i++) {
            names[i] = factorName(factors[i]);
        }
        return names;
    }

    /** Each factor with its name. */
    public static Map<String, String> batchGetFactorNameMap(Collection<String> factors) {
        Map<String, String> names = new HashMap<>();
        for (String factor : factors) {
            names.put(factor, factorName(factor));
        }
        return names;
    }

    private static String factorName(String factor) {
        return StringUtils.isNumeric(factor) ? getEntityName(Long.valueOf(factor)) : getEntityName(factor);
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
