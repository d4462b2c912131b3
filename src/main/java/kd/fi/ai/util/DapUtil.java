/*
 * Small helpers of voucher building (DAP): tells whether a text is a whole number, such as a
 * record id kept as a page cache key; lists the bill fields that refer to given entities, and the
 * entities a bill's fields refer to.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;

public class DapUtil {
    private DapUtil() {
    }

    /** True for a text made only of digits, optionally after a minus sign ("12", "-3"); false for null or "". */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    /**
     * The bill fields that refer to one of the given entities, as combo items (value: the field's
     * path, caption: its entity's name and the field's name), first a blank item when addBlank is
     * set. searchSubEntity also looks one step into the base data the fields refer to ("customer.group"),
     * searchSubEntry also into sub-entries.
     */
    public static List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType type, boolean addBlank,
                                                      boolean searchSubEntity, boolean searchSubEntry) {
        List<ComboItem> items = new ArrayList<>();
        if (addBlank) {
            items.add(new ComboItem(new LocaleString(""), ""));
        }
        Set<String> seen = new HashSet<>();
        for (EntityType container : type.getAllEntities().values()) {
            if (container instanceof SubEntryType && !searchSubEntry) {
                continue;
            }
            for (IDataEntityProperty p : container.getProperties()) {
                if (!(p instanceof BasedataProp)) {
                    continue;
                }
                BasedataProp field = (BasedataProp) p;
                String caption = container.getDisplayName() + "." + field.getDisplayName();
                if (entityIds.contains(field.getBaseEntityId()) && seen.add(field.getName())) {
                    items.add(new ComboItem(new LocaleString(caption), field.getName()));
                }
                DynamicObjectType ref = searchSubEntity ? field.getComplexType() : null;
                for (IDataEntityProperty sub : ref == null ? new ArrayList<IDataEntityProperty>() : ref.getProperties()) {
                    String path = field.getName() + "." + sub.getName();
                    if (sub instanceof BasedataProp && entityIds.contains(((BasedataProp) sub).getBaseEntityId()) && seen.add(path)) {
                        items.add(new ComboItem(new LocaleString(caption + "." + ((BasedataProp) sub).getDisplayName()), path));
                    }
                }
            }
        }
        return items;
    }

    /**
     * The entities a bill's base data fields refer to, with "bos_assistantdatagroup" when one of
     * them is assistant data.
     */
    public static Set<String> getBillPropEntitys(String billType) {
        Set<String> entities = new HashSet<>();
        for (EntityType container : EntityMetadataCache.getDataEntityType(billType).getAllEntities().values()) {
            for (IDataEntityProperty p : container.getProperties()) {
                if (p instanceof AssistantProp) {
                    entities.add("bos_assistantdatagroup");
                } else if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                    entities.add(((BasedataProp) p).getBaseEntityId());
                }
            }
        }
        return entities;
    }
}
