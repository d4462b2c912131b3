/*
 * Starts event requests of the accounting hub. createMergeRequest2 merges finished event-creating
 * requests into one new request that delivers their events to the general ledger, and submits it
 * to the event generation service. checkBillStatus finds source bills whose status the bill's
 * registration does not allow events for, and writeBackBillVchStatus writes the voucher state of a
 * request's source bills back into their registered event status field.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class BuildEvtDataUtil {
    private static final String REQUEST_TASK = "fah_request_task";

    private BuildEvtDataUtil() {
    }

    /**
     * Merges the requests into a new delivery request and submits it. Returns null when it was
     * submitted, else why not: a request already taken by a delivery request that did not fail,
     * or a submission the service refused.
     */
    public static BillDataProcessErrorCategoryEnum createMergeRequest2(Collection<Long> requestIds) {
        for (DynamicObject row : QueryServiceHelper.query(REQUEST_TASK, "status, mergeentry.srcrequestid srcid",
                new QFilter("tasktype", "=", FahEventGenOprEnum.DELIVER_GL.getCode()).toArray())) {
            if (requestIds.contains(row.getLong("srcid"))
                    && !TaskStatusEnum.FAILURE.getCodeStringValue().equals(row.getString("status"))) {
                return BillDataProcessErrorCategoryEnum.REQUEST_MERGED;
            }
        }
        long id = DB.genLongId("t_fah_request_task");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(REQUEST_TASK);
        task.set("id", id);
        task.set("taskno", "REQ" + id);
        task.set("tasktype", FahEventGenOprEnum.DELIVER_GL.getCode());
        task.set("status", TaskStatusEnum.NEW.getCodeStringValue());
        task.set("createtime", new Date());
        task.set("creator_id", RequestContext.get().getCurrUserId());
        int bills = 0;
        for (Long requestId : requestIds) {
            DynamicObject row = new DynamicObject(task.getDynamicObjectCollection("mergeentry").getDynamicObjectType());
            row.set("srcrequestid", requestId);
            task.getDynamicObjectCollection("mergeentry").add(row);
            bills += DB.query(DBRoute.of("fah"), "select count(*) from t_fah_request_bill where frequestid = ?",
                    new Object[]{requestId}, rs -> rs.next() ? rs.getInt(1) : 0);
        }
        task.set("requestbillcnt", bills);
        SaveServiceHelper.save(new DynamicObject[]{task});
        Object accepted = DispatchServiceHelper.invokeBizService("fi", "ai", "FahEventGenService", "submitRequestTask", id);
        if (!Boolean.TRUE.equals(accepted)) {
            task.set("status", TaskStatusEnum.FAILURE.getCodeStringValue());
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
        return Boolean.TRUE.equals(accepted) ? null : BillDataProcessErrorCategoryEnum.SUBMIT_FAILED;
    }

    /**
     * The bills whose status field (the registration's) holds a value the registration allows
     * (key), and the others (value); with no status rule every bill is allowed.
     */
    public static PairTuple<Collection<Long>, Collection<Long>> checkBillStatus(String billType, Set<Long> billIds) {
        List<Long> allowed = new ArrayList<>();
        List<Long> refused = new ArrayList<>();
        PairTuple<String, List<String>> rule = FahRegBillDao.queryAllowBillStatus(billType);
        if (rule.getKey() == null || rule.getKey().isEmpty() || rule.getValue().isEmpty()) {
            allowed.addAll(billIds);
            return new PairTuple<>(allowed, refused);
        }
        for (DynamicObject bill : QueryServiceHelper.query(billType, "id," + rule.getKey(), new QFilter("id", "in", billIds).toArray())) {
            (rule.getValue().contains(bill.getString(rule.getKey())) ? allowed : refused).add(bill.getLong("id"));
        }
        return new PairTuple<>(allowed, refused);
    }

    /**
     * Writes "1" into the registered event status field of each source bill of the request whose
     * vouchers went to the general ledger, and "0" into the others: all of them when the operation
     * does not deliver to the general ledger, the failed ones (failBills) when the request ended
     * with an exception. Bill types without such a field are left alone; each bill type written is
     * logged in the job's log while the job's write-back runs.
     */
    public static void writeBackBillVchStatus(long requestId, boolean isException, Map<String, Set<Long>> failBills,
                                              FahEventGenOprEnum opr, FahJobContext jobContext) {
        boolean delivers = opr == FahEventGenOprEnum.DELIVER_GL || opr == FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL;
        Map<String, List<Long>> bills = new LinkedHashMap<>();
        DB.query(DBRoute.of("fah"), "select fbilltype, fbillid from t_fah_request_bill where frequestid = ? order by fbillid",
                new Object[]{requestId}, rs -> {
                    while (rs.next()) {
                        bills.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getLong(2));
                    }
                    return bills;
                });
        for (Map.Entry<String, List<Long>> e : bills.entrySet()) {
            DynamicObject reg = QueryServiceHelper.queryOne("fah_regbill", "keyfieldentry.evtstatusfieldnum field",
                    new QFilter[]{new QFilter("srcbilltype", "=", e.getKey()), new QFilter("enable", "=", "1")});
            String field = reg == null ? null : reg.getString("field");
            if (field == null || field.isEmpty()) {
                continue;
            }
            Set<Long> failed = isException && failBills != null ? failBills.get(e.getKey()) : null;
            DynamicObject[] rows = BusinessDataServiceHelper.load(e.getKey(), field, new QFilter("id", "in", e.getValue()).toArray());
            for (DynamicObject row : rows) {
                row.set(field, delivers && (failed == null || !failed.contains(row.getLong("id"))) ? "1" : "0");
            }
            SaveServiceHelper.save(rows);
            if (jobContext.isWriteBackTaskUsing() && jobContext.getFahBgTaskLogger() != null) {
                jobContext.getFahBgTaskLogger().addDetailEntry("write back " + field + " of " + rows.length + " " + e.getKey());
            }
        }
    }
}
