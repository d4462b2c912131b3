/* Stand-in for the host platform: the entity types, read from metadata/<number>.json. */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    /** The operations of an entity from its metadata "operations" {key: type}: each as {key, type}. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String number) {
        java.util.List<java.util.Map<String, Object>> ops = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONObject declared = Metadata.raw(number).getJSONObject("operations");
        if (declared != null) {
            for (String key : declared.keySet()) {
                java.util.Map<String, Object> op = new java.util.LinkedHashMap<>();
                op.put("key", key);
                op.put("type", declared.getString(key));
                ops.add(op);
            }
        }
        return ops;
    }

    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }
}
