/*
 * Copies a dynamic extract field setting of a rule for another rule: the copy gets a new branch
 * id (and new value set ids) and is stored beside the original in the same map.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

final class DynFieldCopier {
    private DynFieldCopier() {
    }

    /** Stores a copy of the setting under branchId as newBranchId; false when there is no such setting. */
    static boolean copyAs(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long branchId, Long ruleId, long newBranchId) {
        DynamicExtractFieldValueSetData data = branchId == null ? null : dynFieldData.get(branchId);
        if (data == null) {
            return false;
        }
        DynamicExtractFieldValueSetData copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(data));
        for (DynamicExtractFieldValueSet valueSet : copy.getFieldValueSetList()) {
            valueSet.setId(DB.genLongId("fah_dyn_extfld_val"));
            valueSet.setRuleId(ruleId);
        }
        copy.setBranchId(newBranchId);
        dynFieldData.put(newBranchId, copy);
        return true;
    }

    /** The branch id of the copy of the setting under branchId; 0 when there is no such setting. */
    static Long copy(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, Long branchId, Long ruleId) {
        DynamicExtractFieldValueSetData data = branchId == null ? null : dynFieldData.get(branchId);
        if (data == null) {
            return 0L;
        }
        DynamicExtractFieldValueSetData copy = SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(data));
        Long newBranchId = null;
        for (DynamicExtractFieldValueSet valueSet : copy.getFieldValueSetList() == null
                ? new ArrayList<DynamicExtractFieldValueSet>() : copy.getFieldValueSetList()) {
            valueSet.setId(DB.genLongId("fah_dyn_extfld_val"));
            valueSet.setRuleId(ruleId);
            if (newBranchId == null) {
                newBranchId = valueSet.getId();
            }
        }
        copy.setBranchId(newBranchId == null ? DB.genLongId("fah_dyn_extfld_val") : newBranchId);
        dynFieldData.put(copy.getBranchId(), copy);
        return copy.getBranchId();
    }
}
