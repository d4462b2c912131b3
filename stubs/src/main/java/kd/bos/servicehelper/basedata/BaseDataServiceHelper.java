/* Stand-in for the host platform: base data control. Base data with a creating organisation ("createorg") is visible to that organisation only; other base data is visible to all. */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Metadata.entityType(entity).getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return QFilter.isNotNull("id");
    }

    /** "id in (...)": the ids of the base data the organisation may use. */
    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        java.util.List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(entity,
                new QFilter[]{getBaseDataFilter(entity, orgId)}, "id", -1);
        java.util.List<Long> longs = new java.util.ArrayList<>();
        for (Object id : ids) {
            longs.add(((Number) id).longValue());
        }
        return new QFilter("id", "in", longs);
    }

    /** Base data any of the organisations may use; disabled data ("enable" not "1") only when asked for. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeDisabled) {
        QFilter filter = Metadata.entityType(entity).getProperty("createorg") != null
                ? new QFilter("createorg", "in", orgIds) : QFilter.isNotNull("id");
        if (!includeDisabled && Metadata.entityType(entity).getProperty("enable") != null) {
            filter = filter.and(new QFilter("enable", "=", "1"));
        }
        return filter;
    }
}
