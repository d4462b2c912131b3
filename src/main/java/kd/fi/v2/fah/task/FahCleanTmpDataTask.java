/*
 * Cleans the accounting hub's temporary data: for each enabled registered task it deletes the
 * target table's rows whose fcreatetime lies further back than the task's expiry interval (and
 * that meet its extra condition), at most the task's batch size per delete, and writes one
 * fah_cleantask_log row per task with the count deleted, the times and the outcome.
 */
package kd.fi.v2.fah.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.utils.StringUtils;

public class FahCleanTmpDataTask {
    public static void taskExecute(List<FahCleanTaskRegInfo> tasks) {
        for (FahCleanTaskRegInfo task : tasks) {
            if (task.isEnable()) {
                clean(task);
            }
        }
    }

    private static void clean(FahCleanTaskRegInfo task) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fah_cleantask_log");
        log.set("reftaskid", task.getId());
        log.set("tablename", task.getTargetTableName());
        log.set("starttime", new Date());
        int deleted = 0;
        try {
            Date expiry = new Date(System.currentTimeMillis() - task.getDataExpireInterval() * 1000L);
            String condition = " where fcreatetime < ?" + (StringUtils.isNotBlank(task.getDataFilter()) ? " and (" + task.getDataFilter() + ")" : "");
            List<Object> ids = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet(FahCleanTmpDataTask.class.getName(), FAHCommonConstant.AI,
                    "select fid from " + task.getTargetTableName() + condition + " order by fid", new Object[]{expiry})) {
                for (Row row : ds) {
                    ids.add(row.get("fid"));
                }
            }
            int batch = Math.max(1, task.getMaxDataCntPerBatch());
            for (int from = 0; from < ids.size(); from += batch) {
                List<Object> part = ids.subList(from, Math.min(ids.size(), from + batch));
                DB.execute(FAHCommonConstant.AI, new SqlBuilder().appendIn("delete from " + task.getTargetTableName() + " where fid", part));
                deleted += part.size();
            }
            log.set("status", "1");
        } catch (RuntimeException e) {
            log.set("status", "2");
            log.set("message", e.getMessage());
        }
        log.set("deletecount", deleted);
        log.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
