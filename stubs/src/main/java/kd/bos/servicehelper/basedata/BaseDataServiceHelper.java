/* Stand-in for the host platform: the filter that limits base data to what the given organisations may use. Base data here
 * carries its creating organisation in "createorg"; data without that field is shared by all organisations. */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        MainEntityType type = Metadata.entityType(entity);
        QFilter filter = type.getProperty("createorg") == null ? QFilter.isNotNull("id")
                : new QFilter("createorg", "in", orgIds);
        if (!includeDisabled && type.getProperty("enable") != null) {
            filter = filter.and(new QFilter("enable", "=", "1"));
        }
        return filter;
    }
}
