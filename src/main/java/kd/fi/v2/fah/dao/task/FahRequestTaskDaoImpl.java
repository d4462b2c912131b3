/*
 * Reads the event requests (fah_request_task) and the source bills each one processed
 * (t_fah_request_bill): the bills by type, their display rows, the requests of a bill number,
 * the type and status of requests, and the finished event-creating requests that still wait
 * for delivery to the general ledger.
 */
package kd.fi.v2.fah.dao.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dto.RequestTaskBillDto;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class FahRequestTaskDaoImpl {
    private static final DBRoute FAH = DBRoute.of("fah");

    private FahRequestTaskDaoImpl() {
    }

    /** Bill type to the ids of the bills the request processed. */
    public static Map<String, Set<Long>> queryBillInfoByRequestId(Long requestId) {
        return billsOf(Collections.singletonList(requestId));
    }

    /** Bill type to the ids of the bills whose events a delivery request took to the general ledger: those of the requests it merged. */
    public static Map<String, Set<Long>> queryBillInfoByRequestIdFromXla(Long requestId) {
        List<Long> sources = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_request_task", "mergeentry.srcrequestid srcid",
                new QFilter("id", "=", requestId).toArray())) {
            if (row.getLong("srcid") != 0L) {
                sources.add(row.getLong("srcid"));
            }
        }
        return billsOf(sources);
    }

    private static Map<String, Set<Long>> billsOf(List<Long> requestIds) {
        Map<String, Set<Long>> result = new LinkedHashMap<>();
        if (requestIds.isEmpty()) {
            return result;
        }
        String sql = "select fbilltype, fbillid from t_fah_request_bill where frequestid in (" + marks(requestIds.size())
                + ") order by fbilltype, fbillid";
        try (kd.bos.algo.DataSet ds = DB.queryDataSet("fah", FAH, sql, requestIds.toArray())) {
            for (kd.bos.algo.Row row : ds) {
                result.computeIfAbsent(row.getString("fbilltype"), k -> new LinkedHashSet<>()).add(row.getLong("fbillid"));
            }
        }
        return result;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * The display rows of the bills: per bill type, its number, its status ("billstatus") and
     * the organisation and date fields its registration names (key and value of regInfo).
     */
    public static List<RequestTaskBillDto> getBillListDisplayInfo(Map<String, PairTuple<String, String>> regInfo,
                                                                  Map<String, List<Long>> billIds) {
        List<RequestTaskBillDto> result = new ArrayList<>();
        for (Map.Entry<String, List<Long>> e : billIds.entrySet()) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(e.getKey());
            if (type == null) {
                continue;
            }
            PairTuple<String, String> fields = regInfo.get(e.getKey());
            String orgField = fields == null ? null : fields.getKey();
            String dateField = fields == null ? null : fields.getValue();
            String numberField = type.getBillNo() != null ? type.getBillNo() : "billno";
            StringBuilder select = new StringBuilder("id, ").append(numberField).append(" number");
            if (orgField != null && !orgField.isEmpty()) {
                select.append(", ").append(orgField).append(" org");
            }
            if (dateField != null && !dateField.isEmpty()) {
                select.append(", ").append(dateField).append(" srcdate");
            }
            if (type.getProperty("billstatus") != null) {
                select.append(", billstatus");
            }
            for (DynamicObject row : QueryServiceHelper.query(e.getKey(), select.toString(),
                    new QFilter("id", "in", e.getValue()).toArray(), "id")) {
                result.add(new RequestTaskBillDto(row.getLong("id"),
                        row.containsProperty("org") ? row.getLong("org") : null, e.getKey(),
                        row.containsProperty("billstatus") ? row.getString("billstatus") : null,
                        row.getString("number"), row.containsProperty("srcdate") ? (Date) row.get("srcdate") : null));
            }
        }
        return result;
    }

    /** The requests that processed a bill whose number contains the text. */
    public static List<Long> queryTaskByBillNo(String billNo) {
        List<Long> ids = new ArrayList<>();
        try (kd.bos.algo.DataSet ds = DB.queryDataSet("fah", FAH,
                "select distinct frequestid from t_fah_request_bill where fbillno like ? order by frequestid",
                new Object[]{"%" + billNo + "%"})) {
            for (kd.bos.algo.Row row : ds) {
                ids.add(row.getLong("frequestid"));
            }
        }
        return ids;
    }

    /** (id, task number, task type, status) of each of the requests. */
    public static Set<FourTuple<Long, String, String, String>> queryTaskTypeByRequestIds(Collection<Long> requestIds) {
        Set<FourTuple<Long, String, String, String>> result = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_request_task", "id,taskno,tasktype,status",
                new QFilter("id", "in", requestIds).toArray(), "id")) {
            result.add(new FourTuple<>(row.getLong("id"), row.getString("taskno"), row.getString("tasktype"), row.getString("status")));
        }
        return result;
    }

    /**
     * The completed requests that only created events for bills of these types, and that no
     * delivery request has taken to the general ledger yet.
     */
    public static Collection<Long> queryOnlyPushGLTaskId(Collection<String> billTypes) {
        Set<Long> result = new LinkedHashSet<>();
        if (billTypes == null || billTypes.isEmpty()) {
            return result;
        }
        Set<Long> merged = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_request_task", "status, mergeentry.srcrequestid srcid",
                new QFilter("tasktype", "=", FahEventGenOprEnum.DELIVER_GL.getCode()).toArray())) {
            if (!TaskStatusEnum.FAILURE.getCodeStringValue().equals(row.getString("status"))) {
                merged.add(row.getLong("srcid"));
            }
        }
        List<Object> params = new ArrayList<>(billTypes);
        params.add(FahEventGenOprEnum.CREATE_EVENT.getCode());
        params.add(TaskStatusEnum.COMPLETED.getCodeStringValue());
        String sql = "select distinct b.frequestid from t_fah_request_bill b inner join t_fah_request_task t on t.fid = b.frequestid"
                + " where b.fbilltype in (" + marks(billTypes.size()) + ") and t.ftasktype = ? and t.fstatus = ? order by b.frequestid";
        try (kd.bos.algo.DataSet ds = DB.queryDataSet("fah", FAH, sql, params.toArray())) {
            for (kd.bos.algo.Row row : ds) {
                if (!merged.contains(row.getLong("frequestid"))) {
                    result.add(row.getLong("frequestid"));
                }
            }
        }
        return result;
    }
}
