/*
 * Columns of the filter grids of voucher templates: every field of the header and of the entries
 * of an entity (not primary keys and sequence numbers), by key, with its caption and the entity
 * that holds it.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class DapEntityTypeUtil {
    public static List<Map<String, Object>> getFilterColumnsAll(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType type : entityType.getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicCollectionProperty || p.getName().equals(type.getPrimaryKeyName()) || "seq".equals(p.getName())) {
                    continue;
                }
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("fieldName", p.getName());
                column.put("caption", EntityTreeUtil.caption(p));
                column.put("entity", type.getName());
                column.put("type", p.getClass().getSimpleName());
                columns.add(column);
            }
        }
        return columns;
    }
}
