/* Stand-in for the host platform: serializes values to JSON (fastjson) and objects to Base64 Java serialization. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * Parses JSON into the type; untyped maps, lists and sets come back as LinkedHashMap and
     * ArrayList, with whole numbers as Integer when they fit, else Long.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || !(Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type))) {
            return JSON.parseObject(json, type);
        }
        Object value = plain(JSON.parse(json));
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (Set.class.isAssignableFrom(type)) {
            return (T) new HashSet<>((Collection<?>) value);
        }
        if (Collection.class.isAssignableFrom(type)) {
            return (T) new ArrayList<>((Collection<?>) value);
        }
        return (T) new HashMap<>((Map<?, ?>) value);
    }

    /** Plain JSON values: objects as LinkedHashMap, arrays as ArrayList. */
    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String base64) {
        if (base64 == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
