/*
 * JSON serialization of the accounting hub's values, through fastjson.
 */
package kd.fi.v2.fah.utils.serialize;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Wraps fastjson's JSON class: static methods turn a value into JSON text and parse text into a
 * class, a generic type or a list, and one shared instance offers the same calls as instance
 * methods.
 */
public class FahSerializeHelper {
    /**
     * Created when the class loads; it holds no state of its own.
     */
    private static final FahSerializeHelper INSTANCE = new FahSerializeHelper();

    public static FahSerializeHelper getInstance() {
        return INSTANCE;
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /**
     * A TypeReference keeps generic type arguments, such as a list's element type, that a Class
     * cannot carry.
     */
    public static <T> T fromJsonString(String json, TypeReference<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonArrayString(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public String toJSONString(Object value) {
        return toJsonString(value);
    }

    public <T> T parse(String json, Class<T> type) {
        return fromJsonString(json, type);
    }
}
