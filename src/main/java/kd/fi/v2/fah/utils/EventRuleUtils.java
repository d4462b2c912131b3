/*
 * Helpers shared by the event rule and accounting rule forms: the dotted path and caption of the
 * entities above a field (an entry field "amount" of entry "entryentity" has the value
 * "entryentity.amount" and the caption "Entry.Amount"; header fields have no prefix).
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class EventRuleUtils {

    /** Appends the display names of the entities between the header and the field, each followed by a dot. */
    public static void generateParentCaption(StringBuilder builder, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentCaption(builder, ((EntityType) parent).getParent());
        builder.append(((EntityType) parent).getDisplayName().getLocaleValue()).append('.');
    }

    /** Appends the keys of the entities between the header and the field, each followed by a dot. */
    public static void generateParentValue(StringBuilder builder, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentValue(builder, ((EntityType) parent).getParent());
        builder.append(parent.getName()).append('.');
    }
}
