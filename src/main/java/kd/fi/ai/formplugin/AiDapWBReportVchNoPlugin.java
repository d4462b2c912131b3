/*
 * Copies the current voucher numbers from general-ledger vouchers into the voucher numbers stored
 * on voucher-generation reports, without blocking the form. A click on the run button checks the
 * chosen source bill type and date range, clears this page's cache keys and starts writeBack on a
 * pool thread. The form then polls every 500 ms through a client callback and shows the progress
 * text in a label. The worker and the form share only three distributed-cache keys per page id:
 * progress, finished and stop. The stop button sets the stop key, and the worker checks it after
 * each batch.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.v2.fah.utils.StringUtils;

public class AiDapWBReportVchNoPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AiDapWBReportVchNoPlugin.class);

    /**
     * Used both as the run button key and as the client callback name, so click starts the run and
     * clientCallBack keeps polling under the same name.
     */
    static final String KEY_BTN_RUN_WB = "btnrunwb";

    static final String KEY_BTN_STOP = "btnstop";

    static final String KEY_BTN_REGISTER_OP_BIZ_RULE = "btnregisteropbizrule";

    static final String KEY_SRC_BILL = "srcbill";

    static final String KEY_LABEL_AP = "labelap";

    static final String KEY_DATE_RANGE_START = "dateStart";

    static final String KEY_DATE_RANGE_END = "dateEnd";

    /**
     * Each suffix is joined to the page id with a dot, so every open form has its own progress,
     * finished and stop keys in the shared SYS_PARAM cache.
     */
    public static final String CACHE_SUFFIX_PROGRESS = "WRITE_BACK_VCH_NO_PROGRESS";

    public static final String CACHE_SUFFIX_FINISHED = "WRITE_BACK_VCH_NO_FINISHED";

    public static final String CACHE_SUFFIX_STOP = "WRITE_BACK_VCH_NO_STOP";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnRunWB = (Button) this.getControl(KEY_BTN_RUN_WB);
        btnRunWB.addClickListener(this);
        Button btnStop = (Button) this.getControl(KEY_BTN_STOP);
        btnStop.addClickListener(this);
        Button btnOpBizRule = (Button) this.getControl(KEY_BTN_REGISTER_OP_BIZ_RULE);
        btnOpBizRule.addClickListener(this);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String callBackName = e.getName();
        // Only the run-button callback is handled; it drives the progress polling loop.
        if (StringUtils.isNotEmpty(callBackName)) {
            switch (callBackName) {
                case KEY_BTN_RUN_WB:
                    doClientRunWBVchNo();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case KEY_BTN_RUN_WB:
                writeBackReportVchNo();
                break;
            case KEY_BTN_STOP:
                stopUpdate();
                break;
            case KEY_BTN_REGISTER_OP_BIZ_RULE:
                registerOpBizRule();
                break;
            default:
                break;
        }
    }

    /**
     * All three keys are removed so that a new run, or a poll after completion, never sees a
     * finished or stop flag left by an earlier run on this page.
     */
    private static void clearCache(DistributeCache cache, String pageId) {
        cache.remove(pageId + "." + CACHE_SUFFIX_PROGRESS);
        cache.remove(pageId + "." + CACHE_SUFFIX_FINISHED);
        cache.remove(pageId + "." + CACHE_SUFFIX_STOP);
    }

    /**
     * One polling tick: it copies the latest progress text into the label, then either ends the
     * loop or schedules itself again after 500 ms.
     */
    private void doClientRunWBVchNo() {
        String pageId = this.getView().getPageId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.SYS_PARAM);
        String keyFinish = cache.get(pageId + "." + CACHE_SUFFIX_FINISHED);
        Label tipLabel = (Label) this.getView().getControl(KEY_LABEL_AP);
        tipLabel.setText(cache.get(pageId + "." + CACHE_SUFFIX_PROGRESS));
        // The finished key is the only exit from polling, so the keys are cleared only after the
        // final progress text has been shown.
        if (StringUtils.isNotEmpty(keyFinish)) {
            this.getView().showSuccessNotification("update success!");
            clearCache(cache, pageId);
        } else {
            this.getView().addClientCallBack(KEY_BTN_RUN_WB, 500);
        }
    }

    /**
     * Only raises a flag; the worker stops at its next checkpoint, so work already submitted in
     * the current batch still completes.
     */
    private void stopUpdate() {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.SYS_PARAM);
        cache.put(this.getView().getPageId() + "." + CACHE_SUFFIX_STOP, "stop");
    }

    private void registerOpBizRule() {
        List<String> submitRule = OpBizRuleSetReader.getOpBizRuleSet("gl_voucher", "submit");
        // Registers the write-back rule on voucher submit at most once; if it is already in the
        // submit rule set, only a notice is shown.
        if (submitRule.isEmpty() || !submitRule.contains("DapBusinessWriteBackVoucherNo")) {
            OpBizRuleSetWriter.saveOpBizRuleSet("gl_voucher",
                    "DapBusinessWriteBackVoucherNo", Collections.singletonList("submit"));
        } else {
            this.getView().showTipNotification("already registered!");
        }
    }

    /**
     * Called at the worker's checkpoints. When the stop flag is set, it writes the last progress
     * text and the finished marker so the form's polling ends, and returns true so the caller
     * unwinds.
     */
    static boolean isStop(DistributeCache cache, String pageId, String stopInfo) {
        String stopFlag = cache.get(pageId + "." + CACHE_SUFFIX_STOP);
        if (StringUtils.isNotEmpty(stopFlag)) {
            cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS,
                    "stop task: " + stopInfo);
            cache.put(pageId + "." + CACHE_SUFFIX_FINISHED, "success");
            return true;
        }
        return false;
    }

    private void writeBackReportVchNo() {
        DynamicObject srcBillObj = (DynamicObject) this.getModel().getValue(KEY_SRC_BILL);
        if (srcBillObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择更新的凭证生成报告单据类型。",
                    "AiDapWBReportVchNoPlugin_0", "fi-ai-formplugin"));
            return;
        }

        Date dateStart = (Date) this.getModel().getValue(KEY_DATE_RANGE_START);
        Date dateEnd = (Date) this.getModel().getValue(KEY_DATE_RANGE_END);
        if (dateStart == null || dateEnd == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择更新的凭证生成报告日期范围。",
                    "AiDapWBReportVchNoPlugin_1", "fi-ai-formplugin"));
            return;
        }

        String pageId = this.getView().getPageId();
        String traceId = RequestContext.get().getTraceId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.SYS_PARAM);
        // The keys must be cleared before the worker starts; otherwise the first poll could read a
        // finished flag from an earlier run and stop at once.
        clearCache(cache, pageId);

        // The form values are read on the request thread and captured by the lambda, because the
        // worker only receives the cache, page id, dates and source bill id.
        ThreadPools.executeOnce("AiDapWBReportVchNoPlugin#writeBackReportVchNo", () -> {
            // Gives the worker the caller's trace id, so its logs and the error text shown in the
            // label can be matched to this request.
            RequestContext.get().setTraceId(traceId);
            try {
                writeBack(cache, pageId, dateStart, dateEnd,
                        srcBillObj.getString("id"));
            } catch (Exception e) {
                cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS,
                        "update error, traceid: " + traceId + ", error msg: " + e.getMessage());
                log.error(e);
            } finally {
                // The finished marker is always set, even after an error or a stop, so the form's
                // polling loop always ends.
                cache.put(pageId + "." + CACHE_SUFFIX_FINISHED, "success");
            }
        });
        // Starts polling right away; the first tick may run before the worker has written any
        // progress.
        this.getView().addClientCallBack(KEY_BTN_RUN_WB, 500);
    }

    /**
     * Runs in four stages: collect each report's voucher id and stored number, keep the vouchers
     * whose current number differs, update the old report table, then update the new report log
     * entities. Any stage that sees the stop flag returns at once, and the later stages are
     * skipped.
     */
    static void writeBack(DistributeCache cache, String pageId, Date start, Date end,
                          String sourceBill) {
        Map<Long, String> reportVchId2VchNo = new HashMap<>(1024);
        boolean isStop = queryUpdateReport(cache, pageId, start, end, sourceBill, reportVchId2VchNo);
        if (isStop) {
            return;
        }
        cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, "report voucher count " + reportVchId2VchNo.size());
        // No report rows in the range means there is nothing to compare, so the run is marked
        // finished here.
        if (reportVchId2VchNo.isEmpty()) {
            cache.put(pageId + "." + CACHE_SUFFIX_FINISHED, "success");
            return;
        }
        List<Object[]> updateParams = new ArrayList<>(reportVchId2VchNo.size());
        Map<Long, String> vchId2VchNo = new HashMap<>(reportVchId2VchNo.size());
        isStop = queryVchIdAndNo(cache, pageId, reportVchId2VchNo, vchId2VchNo, updateParams);
        if (isStop) {
            return;
        }
        // The two report tables are updated only when at least one voucher number has changed.
        if (!updateParams.isEmpty()) {
            isStop = updateOldReportVoucherNo(cache, pageId, start, end, updateParams);
            if (isStop) {
                return;
            }
            isStop = updateNewReportVoucherNo(cache, pageId, vchId2VchNo);
            if (isStop) {
                return;
            }
        }
        cache.put(pageId + "." + CACHE_SUFFIX_FINISHED, "success");
    }

    /**
     * Fills the map with report voucher id to stored number. Reports with a null or zero voucher
     * are excluded, and if several reports share a voucher, the last row read wins.
     */
    private static boolean queryUpdateReport(DistributeCache cache, String pageId, Date start,
                                             Date end, String sourceBill, Map<Long, String> reportVchId2VchNo) {
        // 先获取所有生成报告单的凭证id
        QFilter filter = new QFilter("createtime", ">=", start);
        filter.and("createtime", "<=", end);
        filter.and("sourcebill", "=", sourceBill);
        filter.and("glvoucher", "is not null", null);
        filter.and("glvoucher", "!=", 0L);
        int count = 0;
        try (DataSet rows = QueryServiceHelper.queryDataSet("AiDapWBReportVchNoPlugin#queryUpdateReport",
                "ai_buildreport", "id,glvoucher,glvoucherno", filter.toArray(), null, -1)) {
            for (Row row : rows) {
                count++;
                String glVchNo = row.getString("glvoucherno");
                Long glVchId = row.getLong("glvoucher");
                reportVchId2VchNo.put(glVchId, glVchNo);
                // Progress and the stop check happen only every 1000 rows, so a stop request takes
                // effect only at those points.
                if (count % 1000 == 0) {
                    String content = "report voucher count " + count;
                    cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, content);
                    if (isStop(cache, pageId, content)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the vouchers in chunks of 1000 ids. Each voucher whose billno differs from the
     * number its report stored is added both as an SQL parameter pair (new number, id) and to
     * the id-to-number map.
     */
    private static boolean queryVchIdAndNo(DistributeCache cache, String pageId,
                                           Map<Long, String> reportVchId2VchNos, Map<Long, String> vchId2VchNo, List<Object[]> updateParams) {
        int count = 0;
        int batchSize = 1000;
        List<Long> vchIds = new ArrayList<>(batchSize);
        for (Map.Entry<Long, String> entry : reportVchId2VchNos.entrySet()) {
            vchIds.add(entry.getKey());
            count += 1;
            // A query runs when the chunk reaches 1000 entries or on the last entry. For example,
            // 2500 entries give queries after entries 1000, 2000 and 2500.
            if (count % batchSize != 0 && count != reportVchId2VchNos.size()) {
                continue;
            }
            QFilter vchFilter = new QFilter("id", "in", vchIds);
            try (DataSet rows = QueryServiceHelper.queryDataSet("AiDapWBReportVchNoPlugin#queryVchIdAndNo",
                    "gl_voucher", "id,billno", vchFilter.toArray(), null, -1)) {
                for (Row row : rows) {
                    if (Objects.equals(row.getString("billno"), reportVchId2VchNos.get(row.getLong("id")))) {
                        continue;
                    }
                    updateParams.add(new Object[]{
                            row.getString("billno"),
                            row.getLong("id")
                    });
                    vchId2VchNo.put(row.getLong("id"), row.getString("billno"));
                }
            }
            String content = "real need update voucher count " + vchId2VchNo.size();
            cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, content);
            if (isStop(cache, pageId, content)) {
                return true;
            }
            // The id list is reused for the next chunk, so it must be cleared only after the
            // query has used it.
            vchIds.clear();
        }
        return false;
    }

    /**
     * Runs the batched SQL update on the ai route. The parameter order (number, then voucher id)
     * must match the placeholders.
     */
    private static boolean updateOldReportVoucherNo(DistributeCache cache, String pageId, Date start,
                                                    Date end, List<Object[]> updateParams) {
        DBRoute dbRoute = DBRoute.of("ai");
        final String updateReportSql = "update t_ai_buildreport set fglvoucherno=? where fglvoucherid=?";
        // The sharding hint limits the update to the t_ai_buildreport shards for the same
        // createtime range that was queried.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_buildreport",
                new HintCondition[]{
                        new HintCondition("fcreatetime", FilterType.ge, start),
                        new HintCondition("fcreatetime", FilterType.le, end)
                }).prepareShardingIndex()) {
            // Each batch of 1000 parameter sets is sent in one executeBatch call, and progress is
            // reported after each batch.
            List<List<Object[]>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(updateParams, 1000);
            int count = 0;
            for (List<Object[]> batch : splitBatch) {
                DB.executeBatch(dbRoute, updateReportSql, batch);
                count += batch.size();
                String content = "old report updating，voucher count " + count;
                cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, content);
                if (isStop(cache, pageId, content)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean updateNewReportVoucherNo(DistributeCache cache, String pageId,
                                                    Map<Long, String> vchId2VchNo) {
        LogORM logORM = LogORM.create();
        // Selects the new-style report heads for every changed voucher in one query capped at
        // 10000000 rows, then sets each head's number from the same map used for the old table.
        QFilter[] newFilter = new QFilter("glvoucher", "in", vchId2VchNo.keySet()).toArray();
        List<DynamicObject> newReports = logORM.query("ai_newbuildreporthead", "id,glvoucher,glvoucherno",
                newFilter, 10000000, 0);
        if (!newReports.isEmpty()) {
            cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, "new report need update count " + newReports.size());
            for (DynamicObject newReport : newReports) {
                long vchId = newReport.getLong("glvoucher");
                newReport.set("glvoucherno", vchId2VchNo.get(vchId));
            }
            int count = 0;
            // Saves the changed heads in batches of 1000 so that stop checks and progress updates
            // can happen between batches.
            List<List<DynamicObject>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(newReports, 1000);
            for (List<DynamicObject> batch : splitBatch) {
                logORM.update(batch);
                count += batch.size();
                String content = "new report updating, report count " + count;
                cache.put(pageId + "." + CACHE_SUFFIX_PROGRESS, content);
                if (isStop(cache, pageId, content)) {
                    return true;
                }
            }
        }
        return false;
    }

}
