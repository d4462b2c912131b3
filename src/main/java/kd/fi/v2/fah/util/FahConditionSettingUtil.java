/*
 * Helpers of condition settings: the readable full name of a source bill field given by its
 * path ("entry.field" or "field"), made of the entry names and the field name.
 */
package kd.fi.v2.fah.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class FahConditionSettingUtil {

    /** The field's caption path, or null when the field or the bill is unknown. */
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
        EventRuleUtils.generateParentCaption(caption, (DynamicObjectType) p.getParent());
        caption.append(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        return caption.toString();
    }
}
