/*
 * Fields that the event library carries by name: a bill built by the library keeps its booked
 * date in a date field named "bookeddate", which an event rule can take as its booked date.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;

public class FahEvtSameNameTransferUtils {
    private static final String BOOKED_DATE_FIELD = "bookeddate";

    private FahEvtSameNameTransferUtils() {
    }

    /** "bookeddate" when the bill's entry has a date field of that name, else null. */
    public static String getSameNameTransfer_bookedDateField(String billType, String entryNumber) {
        if (StringUtils.isEmpty(billType) || StringUtils.isEmpty(entryNumber)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        EntityType entry = type.getAllEntities().get(entryNumber);
        IDataEntityProperty field = entry == null ? null : entry.getProperty(BOOKED_DATE_FIELD);
        return field instanceof DateTimeProp ? BOOKED_DATE_FIELD : null;
    }
}
