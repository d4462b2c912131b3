/*
 * Helpers of the event rule forms. A field inside an entry is named by the path of its entries:
 * the caption prefix is each entry's display name followed by ".", the value prefix each entry's
 * key followed by "."; a header field has no prefix.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class EventRuleUtils {

    public static void generateParentCaption(StringBuilder caption, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentCaption(caption, ((DynamicObjectType) parent).getParent());
        String name = parent instanceof EntityType && ((EntityType) parent).getDisplayName() != null
                ? ((EntityType) parent).getDisplayName().toString() : parent.getName();
        caption.append(name).append('.');
    }

    public static void generateParentValue(StringBuilder value, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentValue(value, ((DynamicObjectType) parent).getParent());
        value.append(parent.getName()).append('.');
    }
}
