/*
 * Reads the outcome of an event request for its result page: the request's statistics, the
 * reasons its bills made no event grouped with their counts, the bills behind one reason, and
 * the events it created. The bill records are t_fah_request_bill, where fmsg_code holds the
 * BillDataProcessErrorCategoryEnum code of a bill that made no event.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;

public class GenResultDao {
    private static final String EVENT_ACTIVE = "4";

    private GenResultDao() {
    }

    /**
     * The request's creator, times, status, task number and the counts of its bills: all, those
     * that made events, those that failed and those that made none (filtered out or skipped).
     * Empty when there is no such request.
     */
    public static Map<String, Object> getStatistic(Long requestId) {
        Map<String, Object> info = new LinkedHashMap<>();
        DynamicObject task = QueryServiceHelper.queryOne("fah_request_task",
                "creator.id creater, starttime, endtime, exception, status, bizdimgrptaskstatus, taskno",
                new QFilter("id", "=", requestId).toArray());
        if (task == null) {
            return info;
        }
        int count = 0;
        int fail = 0;
        int noEvent = 0;
        for (Map<String, Object> row : rows("select fmsg_code from t_fah_request_bill where frequestid = ?", requestId)) {
            count++;
            String code = (String) row.get("fmsg_code");
            if (code == null || code.isEmpty()) {
                continue;
            }
            if (BillDataProcessErrorCategoryEnum.isSkip(code)) {
                noEvent++;
            } else {
                fail++;
            }
        }
        info.put("creater", task.get("creater"));
        info.put("starttime", task.get("starttime"));
        info.put("endtime", task.get("endtime"));
        info.put("count", count);
        info.put("successcount", count - fail - noEvent);
        info.put("failcount", fail);
        info.put("nogenevtcnt", noEvent);
        info.put("exception", task.get("exception"));
        info.put("status", task.get("status"));
        info.put("buildBizDimGrpTaskStatus", task.get("bizdimgrptaskstatus"));
        info.put("taskno", task.get("taskno"));
        return info;
    }

    /** Each reason code of the request's bills (or of one bill, when billId is given) with its bill count, by code. */
    public static List<Map<String, Object>> getFailureReason(Long requestId, Long billId) {
        List<Object> params = new ArrayList<>();
        params.add(requestId);
        String sql = "select fmsg_code, cast(count(*) as int) errorcount from t_fah_request_bill where frequestid = ?"
                + " and fmsg_code is not null and fmsg_code <> ''";
        if (billId != null) {
            sql += " and fbillid = ?";
            params.add(billId);
        }
        return rows(sql + " group by fmsg_code order by fmsg_code", params.toArray());
    }

    /** The bills of the request that were filtered out or skipped for the reason. */
    public static List<Map<String, Object>> getSkipMsg(String code, Long requestId, Long billId) {
        return bills("select fbillno billno, fbilltype billtype, fmsg msg, fbillid billid from t_fah_request_bill",
                code, requestId, billId);
    }

    /** The bills of the request that failed for the reason, with the dispatch scheme they went through. */
    public static List<Map<String, Object>> getFailMsg(String code, Long requestId, Long billId) {
        return bills("select fbillno billno, fbilltype billtype, fdispatchruleid dispatchrule, fmsg msg, fbillid billid from t_fah_request_bill",
                code, requestId, billId);
    }

    private static List<Map<String, Object>> bills(String select, String code, Long requestId, Long billId) {
        List<Object> params = new ArrayList<>();
        params.add(requestId);
        params.add(code);
        String sql = select + " where frequestid = ? and fmsg_code = ?";
        if (billId != null) {
            sql += " and fbillid = ?";
            params.add(billId);
        }
        return rows(sql + " order by fid", params.toArray());
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.of("fah"), sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The active events the request created for the bill. */
    public static Set<Long> getEventByRequestId(Long billId, String billType, Long requestId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_event", "id", new QFilter[]{new QFilter("requestid", "=", requestId),
                new QFilter("src_billid", "=", billId), new QFilter("src_billtype", "=", billType), new QFilter("status", "=", EVENT_ACTIVE)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The active events (id, org) of the requests a delivery request merged. */
    public static DynamicObjectCollection getMultiRequestEvent(Long requestId) {
        List<Long> sources = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_request_task", "mergeentry.srcrequestid srcid",
                new QFilter("id", "=", requestId).toArray())) {
            if (row.getLong("srcid") != 0L) {
                sources.add(row.getLong("srcid"));
            }
        }
        return QueryServiceHelper.query("fah_event", "id,org", new QFilter[]{new QFilter("requestid", "in", sources),
                new QFilter("status", "=", EVENT_ACTIVE)}, "id");
    }
}
