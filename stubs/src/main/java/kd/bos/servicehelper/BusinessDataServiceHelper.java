/* Stand-in for the host platform: loads whole entity objects (with entries) from the run's store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** Loads the base data objects the given objects (and their entry rows) refer to. */
    public static void loadRefence(DynamicObject[] objects, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (DynamicObject obj : objects) {
            loadRefs(obj);
        }
    }

    private static void loadRefs(DynamicObject obj) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                obj.get(p.getName());
            } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    loadRefs(row);
                }
            }
        }
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Orm.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadOne(entity, pk);
    }

    /**
     * selectProperties is ignored here and the whole object is loaded, unlike the platform, which
     * fills only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Orm.loadOne(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.loadOne(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entity, selectProperties, filters, null);
        return all.length == 0 ? null : all[0];
    }

    /**
     * This stub keeps no cache, so each call reads the store again, unlike the platform, which
     * answers from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored, so the objects come back whole, unlike the platform, which
     * loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filters, orderBy, -1);
        return byIds(Orm.type(entity), ids).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return byIds((MainEntityType) type, Arrays.asList(pks)).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byIds(Orm.type(entity), QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byIds(Orm.type(entity), Arrays.asList(pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byIds((MainEntityType) type, Arrays.asList(pks));
    }

    /** The objects with the given ids, keyed by id, in the order of the ids. */
    private static Map<Object, DynamicObject> byIds(MainEntityType type, List<Object> ids) {
        Map<String, DynamicObject> loaded = new LinkedHashMap<>();
        for (DynamicObject obj : Orm.load(type, new ArrayList<>(ids))) {
            loaded.put(String.valueOf(obj.getPkValue()), obj);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject obj = loaded.get(String.valueOf(id));
            if (obj != null) {
                result.put(obj.getPkValue(), obj);
            }
        }
        return result;
    }
}
