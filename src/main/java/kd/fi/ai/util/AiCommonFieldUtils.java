/*
 * Reads the common dimensions (公共维度) of an account table: each row of the table's
 * "comassistentry" names an assist type, whose value type says where its values come from (base
 * data of an entity, or assistant data of a group).
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;

public class AiCommonFieldUtils {
    private AiCommonFieldUtils() {
    }

    /** The account table's common dimensions in row order; empty when the table is unknown. */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        List<CommonAssistItem> items = new ArrayList<>();
        if (accountTableId == null || accountTableId == 0L) {
            return items;
        }
        DynamicObject table = BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable");
        if (table == null) {
            return items;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("comassistentry")) {
            DynamicObject assist = row.getDynamicObject("comassist");
            if (assist == null) {
                continue;
            }
            String valueType = assist.getString("valuetype");
            Object source = "1".equals(valueType) ? assist.get("valuesource_id") : assist.get("assistanttype_id");
            CommonAssistItem item = new CommonAssistItem(valueType, assist.getString("number"), assist.getString("name"),
                    source == null ? null : source.toString(), row.getBoolean("isbalance"), row.getBoolean("isrequire"),
                    row.getInt("seq"), row.getBoolean("accheck"));
            item.setId(assist.getLong("id"));
            items.add(item);
        }
        return items;
    }
}
