/*
 * Helpers of the event rule form: the entry of the source bill that holds a line's original
 * amount field, the parameters of the dialog for an org's custom business dimensions, and the
 * relation rows of a line as the relation dialog takes them.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahEventRuleUtils {
    private FahEventRuleUtils() {
    }

    /** The key of the entity of the source bill that holds the amount setting's field; null without a field setting. */
    public static String getAmountEntryNum(String sourceBill, DynamicExtractFieldValueSetData amountFieldCfg) {
        if (amountFieldCfg == null || amountFieldCfg.getFieldValueSetList().isEmpty()
                || StringUtils.isEmpty(amountFieldCfg.getFieldValueSetList().get(0).getTextValue())) {
            return null;
        }
        return EventRuleUtils.getFieldEntityTypeByField(sourceBill, amountFieldCfg.getFieldValueSetList().get(0).getTextValue()).getName();
    }

    /**
     * The dialog for the custom business dimensions of an org: the org (id, number, name, two
     * group names), the inner ids of the line's dimensions, the line's dimension group and the
     * form's status.
     */
    public static FormShowParameter genCustomFormParam(Object[] selectOrg, DynamicObjectCollection dims, Long bizDimGrpId, int status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_bizdim_custom");
        parameter.setCustomParam("orgid", selectOrg[0]);
        parameter.setCustomParam("orgnumber", selectOrg[1]);
        parameter.setCustomParam("orgname", selectOrg[2]);
        parameter.setCustomParam("groupname1", selectOrg[3]);
        parameter.setCustomParam("groupname2", selectOrg[4]);
        List<Long> innerIds = new ArrayList<>();
        for (DynamicObject dim : dims) {
            innerIds.add(dim.getLong("diminnerid"));
        }
        parameter.setCustomParam("diminnerids", innerIds);
        parameter.setCustomParam("bizdimgrp", bizDimGrpId);
        parameter.setCustomParam("status", status);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The relation rows of a line of the given line type. */
    public static List<EvtRuleRelationDetailsDto> getEvtRuleRelaDataList(DynamicObjectCollection relations, Long lineTypeId) {
        List<EvtRuleRelationDetailsDto> list = new ArrayList<>();
        for (DynamicObject row : relations) {
            EvtRuleRelationDetailsDto dto = new EvtRuleRelationDetailsDto();
            DynamicObject rule = row.getDynamicObject("evtrule_rel");
            dto.setEventRule(rule == null ? null : rule.getLong("id"));
            DynamicObject billType = row.getDynamicObject("billtype_rel");
            dto.setBillType(billType == null ? null : billType.getString("id"));
            dto.setRelationType(row.getString("relationtype"));
            dto.setRelationVal(row.getString("relationdetails"));
            dto.setSubEntryId(row.getLong("id"));
            dto.setLineType(lineTypeId);
            list.add(dto);
        }
        return list;
    }
}
