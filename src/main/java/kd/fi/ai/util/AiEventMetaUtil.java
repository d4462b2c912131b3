/*
 * The entity type of an event class (ai_eventclass) of an external data model: a header named by
 * the class's number whose fields are the rows of the class's field list, typed by their data
 * type ("text", "decimal", "date" or "basedata", the last one referring to the row's entity).
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.event.AiEventProp;

public class AiEventMetaUtil {
    public static MainEntityType getEntityType(Object eventClassId) {
        DynamicObject eventClass = BusinessDataServiceHelper.loadSingle(eventClassId, "ai_eventclass");
        if (eventClass == null) {
            throw new IllegalArgumentException("no event class with id " + eventClassId);
        }
        MainEntityType type = new MainEntityType(eventClass.getString("number"));
        type.setDisplayName(new LocaleString(eventClass.getString("name")));
        LongProp pk = new LongProp();
        pk.setName("id");
        type.addProperty(pk);
        for (DynamicObject row : eventClass.getDynamicObjectCollection("entryentity")) {
            DynamicProperty p;
            String dataType = row.getString("fieldtype");
            if ("basedata".equals(dataType)) {
                AiEventProp ref = new AiEventProp();
                ref.setBaseEntityId(row.getString("refentity_id"));
                ref.setDisplayName(new LocaleString(row.getString("fieldname")));
                p = ref;
            } else {
                FieldProp field = "decimal".equals(dataType) ? new DecimalProp() : "date".equals(dataType) ? new DateProp() : new TextProp();
                field.setDisplayName(new LocaleString(row.getString("fieldname")));
                p = field;
            }
            p.setName(row.getString("fieldkey"));
            type.addProperty(p);
        }
        return type;
    }
}
