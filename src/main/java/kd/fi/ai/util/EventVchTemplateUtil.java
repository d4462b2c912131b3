/*
 * Voucher templates by organisation: the templates an accounting organisation created itself,
 * which it may always use.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EventVchTemplateUtil {
    private EventVchTemplateUtil() {
    }

    /** Ids of the templates (of the given template entity) created by the organisation, in id order. */
    public static List<Long> getTemplate(Long orgId, String templateEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : QueryServiceHelper.query(templateEntity, "id", new QFilter[]{new QFilter("createorg", "=", orgId)}, "id")) {
            ids.add(t.getLong("id"));
        }
        return ids;
    }
}
