/*
 * Starts event requests of the accounting hub. createMergeRequest2 merges finished event-creating
 * requests into one new request that delivers their events to the general ledger, and submits it
 * to the event generation service.
 */
package kd.fi.v2.fah.util;

import java.util.Collection;
import java.util.Date;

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
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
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
        return Boolean.TRUE.equals(accepted) ? null : BillDataProcessErrorCategoryEnum.SUBMIT_FAILED;
    }
}
