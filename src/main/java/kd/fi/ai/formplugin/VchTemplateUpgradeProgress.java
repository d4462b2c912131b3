/*
 * Shows a progress bar while a background job rewrites the condition and voucher status columns of
 * every voucher template. Each progress tick reads shared cache keys made from the page id plus a
 * suffix. The first tick finds no progress key, seeds the keys and starts the job on a thread
 * pool. The job updates templates in batches of ten, writes the percentage to the cache and
 * finally sets the finish flag, storing any error message with it. When a tick sees the flag, it
 * closes and writes the upgrade system parameter on success, or shows a failure text and leaves
 * the parameter so the upgrade runs again; closing removes the cache keys.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.util.VchTemplateMultiLangUtil;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <code>VchTemplateUpgradeProgress</code>
 * 凭证模板过滤条件数据升级进度
 *
 */
public class VchTemplateUpgradeProgress extends AbstractFormPlugin implements ProgresssListener {
    private static final Log log = LogFactory.getLog(VchTemplateUpgradeProgress.class);
    // 线程名称
    public static final String AI_VCHTEMPLATE_UPGRADE_PROGRESS = "ai_vchtemplate_upgrade_progress";
    // 进度条
    private static final String KEY_PROGRESSBAR = "progressbarap";
    // 任务完成标识
    public static final String IS_FINISH = "isFinish";
    // 任务进度
    public static final String PROGRESS = "progress";
    // 错误信息
    public static final String ERROR = "error";
    // 页面标识
    public static final String PARAM_PAGE_ID = "pageId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added before binding, so the bar's ticks reach onProgress once
        // afterBindData starts it.
        ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        // pageId prefixes every cache key, as in "p1progress", which keeps runs from different
        // pages apart; task selects the job asyncUpdateData performs.
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
        String task = (String) this.getView().getFormShowParameter().getCustomParam("task");
        String progressCache = distributeCache.get(pageId + PROGRESS);
        // 进度数据无缓存，表示还未开始，需要启动异步任务
        int curProgress;
        // A missing progress key means no job has started for this page, so only the first tick
        // launches one.
        if (progressCache == null) {
            curProgress = 0;
            // 启动任务
            this.startTask(distributeCache, pageId, task);
        } else {
            boolean isFinish = ObjectConverterFactory.getBoolean(distributeCache.get(pageId + IS_FINISH), false);
            if (isFinish) {
                String error = distributeCache.get(pageId + ERROR);
                // Progress is forced to 100 once the job is finished, whatever percentage was last
                // cached.
                curProgress = 100;
                if (StringUtils.isEmpty(error)) {
                    this.finishTask();
                } else {
                    evt.setText(ResManager.loadKDString("数据升级失败，请联系技术人员处理。", "VchTemplateUpgradeProgress_1",
                        "fi-ai-formplugin"));
                }
                // 更新配置项
                if (StringUtils.isEmpty(error)) {
                    try (TXHandle txHandle = TX.requiresNew("fi_ai_" + task)) {
                        DB.execute(FAHCommonConstant.AI, "update t_ai_sysparam set fvalue = ? where fkey= ?",
                            new Object[] {"2", "fi.ai.vchtemplate.upgrade.condition&voucherstatus"});
                        SysParamConfig.removeCache("fi.ai.vchtemplate.upgrade.condition&voucherstatus");
                    }
                }
            } else {
                curProgress = Integer.parseInt(progressCache);
            }
        }
        evt.setProgress(curProgress);
    }

    /**
     * 开始任务
     */
    private void startTask(DistributeCache distributeCache, String pageId, String task) {
        // The keys are seeded before the job is submitted, so the next tick sees a progress value
        // and does not start a second job.
        distributeCache.put(pageId + IS_FINISH, Boolean.FALSE.toString());
        distributeCache.put(pageId + PROGRESS, "0");
        // The pool thread touches only the cache, never the view; the page learns the outcome by
        // polling.
        ThreadPools.executeOnce(AI_VCHTEMPLATE_UPGRADE_PROGRESS, () -> this.asyncUpdateData(pageId, task));
    }

    /**
     * 结束任务
     */
    private void finishTask() {
        this.getView().close();
    }

    /**
     * 异步执行数据更新任务，每批处理10个模板，处理完成后更新缓存中的进度
     * 
     * @param pageId   页面标识
     * @param task     任务标识
     */
    private void asyncUpdateData(String pageId, String task) {
        // 缓存实例获取
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        // Only the refreshCondition task does any work; any other task goes straight to setting
        // the finish flag.
        if ("refreshCondition".equalsIgnoreCase(task)) {
            try (TXHandle txHandle = TX.required("fi_ai_" + task)) {
                try {
                    // update 操作
                    List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("ai_vchtemplate", null, null, -1);
                    if (pkIds.isEmpty()) {
                        cache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
                        return;
                    }
                    int totalSize = pkIds.size();
                    // Batches hold ten keys; with 25 templates, the percentage after each batch is
                    // 10*100/25=40, then 80, then 100.
                    List<List<Object>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(pkIds, 10);
                    int processSize = 0;
                    for (List<Object> pkId : splitBatch) {
                        List<Object[]> params = new LinkedList<>();
                        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(VchTemplateMultiLangUtil.class.getName(),
                            "ai_vchtemplate", "id,fxml", new QFilter("id", "in", pkId).toArray(), null, -1)) {
                            for (Row row : queryDataSet) {
                                String fxml = row.getString("fxml");
                                // Templates with blank XML are skipped and produce no update.
                                if (StringUtils.isEmptyEx(fxml)) {
                                    continue;
                                }
                                Object[] param = new Object[3];
                                VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(fxml, null);
                                VchTplExpression filter = vchTemplate.getFilterSet();
                                if (filter != null) {
                                    param[0] = SerializationUtils.toJsonString(filter);
                                } else {
                                    param[0] = "";
                                }
                                // The filter set becomes JSON, or an empty string when absent; the
                                // status is "2" for a submitted template and "1" otherwise, keyed
                                // by the row id.
                                param[1] = vchTemplate.isSubmit() ? "2" : "1";
                                param[2] = row.get("id");
                                params.add(param);
                            }
                        }
                        // Progress counts queried keys rather than updated rows, so skipped
                        // templates still advance it; a batch with nothing to update does not
                        // refresh the cached percentage.
                        processSize += pkId.size();
                        if (params.isEmpty()) {
                            continue;
                        }
                        String sql = "update t_ai_vchtemplate set fcondition = ?, fvoucherstatus = ? where fid = ?";
                        DB.executeBatch(FAHCommonConstant.AI, sql, params);
                        // 更新进度
                        cache.put(pageId + PROGRESS, String.valueOf(processSize * 100 / totalSize));
                    }
                } catch (Exception e) {
                    // On failure the transaction is marked for rollback, and the finish flag and
                    // error are stored before rethrowing, so the polling page stops and shows the
                    // failure text.
                    txHandle.markRollback();
                    cache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
                    cache.put(pageId + ERROR, StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                    log.error("VchTemplateUpgradeFailed", e);
                    throw e;
                }
            }
        }
        // 更新完成标识
        cache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
        // The keys are removed on close, so reopening with the same page id starts a fresh job.
        distributeCache.remove(pageId + IS_FINISH);
        distributeCache.remove(pageId + PROGRESS);
        distributeCache.remove(pageId + ERROR);
    }
}
