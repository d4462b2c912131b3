/* Stand-in for the host platform: base data control. Base data with a creating organisation ("createorg") is visible to that organisation only; other base data is visible to all. */
package kd.bos.servicehelper.basedata;

import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Metadata.entityType(entity).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return QFilter.isNotNull("id");
    }
}
