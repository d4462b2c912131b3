/*
 * Keeps a data entity as text across requests: its values by property name as JSON (base data
 * as their ids, entries as arrays of rows, multi-language texts as maps), read back against the
 * entity type the text was written from.
 */
package kd.fi.ai.util;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * serialize and deserialize must use the same DynamicObjectType: both walk type.getProperties(),
 * so a property missing from the type is neither written nor read.
 */
public class AiDynamicObjectSerializeUtil {
    public static String serialize(DynamicObject obj, DynamicObjectType type) {
        return JSON.toJSONString(toJson(obj, type));
    }

    public static DynamicObject deserialize(String text, DynamicObjectType type) {
        return fromJson(JSON.parseObject(text), type);
    }

    private static JSONObject toJson(DynamicObject obj, DynamicObjectType type) {
        // JSONObject(true) keeps keys in insertion order, so the text lists properties in the
        // type's order.
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                // Each entry row is written with the collection's item type, recursing for nested
                // entries.
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(toJson(row, itemType));
                }
                json.put(name, rows);
            } else if (p instanceof DynamicComplexProperty) {
                // Base data is written as its id only, read from the name_id property.
                json.put(name, obj.get(name + "_id"));
            } else {
                Object value = obj.get(name);
                // Multi-language text becomes a JSON object of its language-to-text map; other
                // values go to fastjson as they are.
                json.put(name, value instanceof ILocaleString ? new JSONObject(((Map<String, Object>) (Map) value)) : value);
            }
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            Object value = json.get(name);
            // Absent or null keys are skipped, so that property keeps whatever a new DynamicObject
            // of the type holds.
            if (value == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) value) {
                    obj.getDynamicObjectCollection(name).add(fromJson((JSONObject) row, itemType));
                }
            } else if (p instanceof DynamicComplexProperty) {
                // Only the id is set back; the referenced object is not loaded here.
                obj.set(name + "_id", value);
            } else if (value instanceof JSONObject) {
                // Any JSON object on a simple property is taken as a multi-language text.
                obj.set(name, LocaleString.fromMap((Map<String, String>) (Map) value));
            } else if (value instanceof Number && Date.class.isAssignableFrom(p.getPropertyType())) {
                obj.set(name, new Date(((Number) value).longValue()));
            } else {
                obj.set(name, value);
            }
        }
        return obj;
    }
}
