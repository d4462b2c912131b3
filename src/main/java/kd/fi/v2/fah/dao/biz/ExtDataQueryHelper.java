/*
 * Reads external data records (ai_event). Records of an old-application model are bills of type
 * "ai_event"; records of a new-application model are bills of the model's own form
 * ("fah_e_<model number>"), which is the bill type the voucher tracker knows them by.
 */
package kd.fi.v2.fah.dao.biz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class ExtDataQueryHelper {
    private static final String AI_EVENT = "ai_event";

    private ExtDataQueryHelper() {
    }

    /** The record ids grouped by bill type, in id order; unknown ids are left out. */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> eventIds) {
        Map<String, List<Long>> groups = new LinkedHashMap<>();
        if (eventIds == null || eventIds.isEmpty()) {
            return groups;
        }
        for (DynamicObject e : QueryServiceHelper.query(AI_EVENT, "id,eventclass.number,eventclass.appversion",
                new QFilter("id", "in", eventIds).toArray(), "id")) {
            String billType = String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(e.getString("eventclass.appversion"))
                    ? DataModelDaoImpl.getMetaEntityNumber(e.getString("eventclass.number")) : AI_EVENT;
            groups.computeIfAbsent(billType, k -> new ArrayList<>()).add(e.getLong("id"));
        }
        return groups;
    }
}
