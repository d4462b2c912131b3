/*
 * Reads flex structures (fah_flex_struc) of business-finance mappings: the structure's input
 * fields (usage "1"), each as a FlexFieldCfg keyed by the field's row id, in the structure's order.
 */
package kd.fi.ai.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

public class FlexMappingCommonUtil {
    public static final String USAGE_INPUT = "1";

    /**
     * Loads the structure once and maps each input row's id to its config, in the structure's row
     * order; a repeated row id keeps its first position but takes the later row's config.
     */
    public static Map<Long, FlexFieldCfg> getInputFlexProp(Long structId) {
        Map<Long, FlexFieldCfg> fields = new LinkedHashMap<>();
        DynamicObject struc = BusinessDataServiceHelper.loadSingle(structId, "fah_flex_struc");
        // A missing structure gives an empty map rather than null, so callers can iterate without
        // a check.
        if (struc == null) {
            return fields;
        }
        for (DynamicObject row : struc.getDynamicObjectCollection("entryentity")) {
            // The constant goes first, so a row with no usage is skipped instead of failing.
            if (!USAGE_INPUT.equals(row.getString("usage"))) {
                continue;
            }
            FlexFieldCfg cfg = new FlexFieldCfg();
            cfg.setId(row.getLong("id"));
            cfg.setName(row.getString("fieldname"));
            cfg.setDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
            cfg.setRefEntity(row.getString("refentity_id"));
            cfg.setRefTypeId(row.getLong("reftypeid"));
            cfg.setRefFieldNum(row.getString("reffieldnum"));
            fields.put(cfg.getId(), cfg);
        }
        return fields;
    }
}
