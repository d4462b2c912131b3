/*
 * Helpers for condition settings (fah_condition_setting): a value set of condition extract type
 * holds a condition setting's id in its text value, and is shown by that setting's name; a
 * condition on a source bill field shows the field by its full name, made of the entry names and
 * the field name.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class FahConditionSettingUtil {

    /** The name of the condition setting whose id is the given text, or null. */
    public static String queryConditionSettingName(String conditionId) {
        Long id = ObjectConverterFactory.getLong(conditionId);
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("fah_condition_setting", "name",
                new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("name");
    }

    /**
     * The description of an event line condition: the names of the condition settings its value
     * sets use, joined by semicolons; null when it uses none.
     */
    public static String buildEvtLineCdtDesc(Long branchId, DynamicExtractFieldValueSetData data, Long evtLineTypeId,
                                             String srcBillType, String amountEntryNumber) {
        if (data == null || data.getFieldValueSetList() == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (DynamicExtractFieldValueSet valueSet : data.getFieldValueSetList()) {
            if (ExtractTypeEnum.CONDITION_EXTRACT == valueSet.getGetValueType()) {
                String name = queryConditionSettingName(valueSet.getTextValue());
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names.isEmpty() ? null : String.join(";", names);
    }

    /** The field's caption path ("entry.field" or "field" of the source bill), or null when the field or the bill is unknown. */
    public static String findFullNameByNumber(String fieldPath, String srcBillNumber) {
        if (StringUtils.isEmpty(fieldPath) || StringUtils.isEmpty(srcBillNumber)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(srcBillNumber);
        IDataEntityProperty p = FahEntityMetaHelper.findFieldByFullPath(type, fieldPath);
        if (p == null) {
            return null;
        }
        StringBuilder caption = new StringBuilder();
        EventRuleUtils.generateParentCaption(caption, p.getParent());
        caption.append(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        return caption.toString();
    }
}
