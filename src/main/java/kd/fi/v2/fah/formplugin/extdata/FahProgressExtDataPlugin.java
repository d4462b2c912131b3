/*
 * Runs an Excel import of external data on a background thread while this progress form polls its
 * status, then hands a summary back to the parent form when it closes. afterBindData starts the
 * bar and submits executeTask; executeTask pushes a status of 10 and later 100, each with a JSON
 * message, through a status service built from the task name and the form's taskId. onProgress
 * reads that status on every bar tick and closes the form once completion has been seen on two
 * ticks. The page cache carries the display counter, the finish flag and the success and failure
 * counts between these methods.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.task.FahTaskStatus;
import kd.fi.v2.fah.task.FahTaskStatusPushService;
import kd.fi.v2.fah.util.FahAiEventDataMigrateUtil;
import kd.fi.v2.fah.util.FileImportResult;
import kd.fi.v2.fah.utils.StringUtils;

public class FahProgressExtDataPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(FahProgressExtDataPlugin.class);
    private static final String TASK_NAME = "FahExtDataImportTask";
    private static final String MSG = "msg";
    private static final String ERR_MSG = "errMsg";
    /**
     * Step added to the displayed percentage on each tick, and also the percentage pushed when the
     * import starts.
     */
    private static final int PROGRESS_VAL = 10;

    /**
     * Registers this plugin so that onProgress is called on every tick of the progress bar.
     */
    @Override
    public void initialize() {
        super.initialize();
        ProgressBar bar = getProgressBar();
        bar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        FahTaskStatusPushService service = getTaskStatusPushService(taskId);
        FahTaskStatus taskStatus = service.getStatus();
        int pct = null == taskStatus ? 0 : taskStatus.getPercent();
        Label progress = (Label) this.getControl("progress");
        Label status = (Label) this.getControl("taskstatus");
        // While the task has a message, the display advances by PROGRESS_VAL per tick from the
        // cached counter, since the real percent only jumps from 10 to 100. Example: cache 30 with
        // task percent 10 gives newProgress 40, so 40% is shown and cached; from cache 90 the step
        // would reach 100 and is skipped, so the simulated value stops at 90.
        if (taskStatus != null && StringUtils.isNotEmpty(taskStatus.getMsg())) {
            status.setText(JSON.parseObject(taskStatus.getMsg()).getString(MSG));
            String percent = this.getPageCache().get("percent");
            if (StringUtils.isEmpty(percent)) {
                this.getPageCache().put("percent", String.valueOf(PROGRESS_VAL));
            } else if (Integer.parseInt(percent) < 100) {
                int newProgress = Integer.parseInt(percent) + PROGRESS_VAL;
                // Never show less than the cached counter, even when the task reports a lower
                // percent.
                if (pct < Integer.parseInt(percent)) {
                    pct = Integer.parseInt(percent);
                }
                // Once the task reports 100 the counter is left alone, so the real completion
                // value passes through to the check below.
                if (pct < 100 && newProgress < 100) {
                    pct = newProgress;
                    this.getPageCache().put("percent", Integer.toString(newProgress));
                }
            }
        }
        // The first tick that sees completion shows 99% and sets the finish flag; the view closes
        // only on the next tick, so beforeClosed always runs at least one tick after completion is
        // seen.
        if (pct >= 100) {
            String finish = this.getPageCache().get("finish");
            if (Boolean.TRUE.toString().equals(finish)) {
                this.getView().close();
            } else {
                pct = 99;
                this.getPageCache().put("finish", Boolean.TRUE.toString());
            }
        }
        progress.setText(pct + "%");
        progressEvent.setProgress(pct);
    }

    /**
     * The bar starts before the import is submitted, so ticks poll while the task runs; the form
     * does not wait for the task to finish.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getProgressBar();
        bar.start();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        ThreadService.execute(() -> {
            executeTask(taskId);
        }, TaskType.FAH_MASTER_DATA_VALIDATE);
    }

    /**
     * Runs on a pool thread, and taskId must be non-null because it is turned into a string for
     * the message. Pushes 10% with the importing message, imports the files, counts per-file
     * results and always pushes 100% with the end message at the end, adding errMsg when any file
     * failed or the import threw; that final push is what lets onProgress finish and close the
     * form.
     */
    private void executeTask(Long taskId) {
        FahTaskStatusPushService pushService = getTaskStatusPushService(taskId);
        Map<String, String> msgMap = new HashMap<>(8);
        msgMap.put("taskId", taskId.toString());
        msgMap.put(MSG, ResManager.loadKDString("导入中。", "FahProgressExtDataPlugin_0", "fi-ai-formplugin", new Object[0]));
        pushService.updateStatus(PROGRESS_VAL, JSON.toJSONString(msgMap));
        String fileUrlsJson = (String) getView().getFormShowParameter().getCustomParam("fileUrls");
        String fileNamesJson = (String) getView().getFormShowParameter().getCustomParam("fileNames");
        // fileUrls and fileNames arrive as JSON string arrays from the opener and are handed to
        // the import together.
        String[] fileUrls = SerializationUtils.fromJsonString(fileUrlsJson, String[].class);
        String[] fileNames = SerializationUtils.fromJsonString(fileNamesJson, String[].class);
        try {
            List<FileImportResult> results = FahAiEventDataMigrateUtil.importExcelFiles(fileUrls, fileNames);
            int successCount = 0;
            int failCount = 0;
            for (FileImportResult result : results) {
                if (result.isSuccess()) {
                    successCount++;
                } else {
                    failCount++;
                }
            }
            if (failCount > 0) {
                msgMap.put(ERR_MSG, ResManager.loadKDString("导入失败：请通过日志或外部数据查看错误信息。", "FahProgressExtDataPlugin_1", "fi-ai-formplugin", new Object[0]));
            }
            // The counts are written only when the import returns; after an exception they stay
            // unset and beforeClosed reads them as 0.
            this.getPageCache().put("successCount", String.valueOf(successCount));
            this.getPageCache().put("failCount", String.valueOf(failCount));
        } catch (Exception e) {
            msgMap.put(ERR_MSG, String.format(ResManager.loadKDString("导入失败：%1$s。", "FahProgressExtDataPlugin_2", "fi-ai-formplugin", new Object[0]), e.getMessage()));
            logger.error("Excel导入外部数据异常", e);
        }
        String endMsg = ResManager.loadKDString("任务执行结束。", "FahProgressExtDataPlugin_3", "fi-ai-formplugin", new Object[0]);
        msgMap.put(MSG, endMsg);
        pushService.updateStatus(100, JSON.toJSONString(msgMap));
    }

    /**
     * success is true only with no failures and at least one successful file, so an empty result
     * or an exception gives false; count is the number of successful files. msg and errMsg come
     * from the last pushed status JSON, and errMsg is null when no error was recorded.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String, Object> returnData = new HashMap<>(4);
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        FahTaskStatus taskStatus = getTaskStatusPushService(taskId).getStatus();
        String successCountStr = this.getPageCache().get("successCount");
        String failCountStr = this.getPageCache().get("failCount");
        int successCount = StringUtils.isNotEmpty(successCountStr) ? Integer.parseInt(successCountStr) : 0;
        int failCount = StringUtils.isNotEmpty(failCountStr) ? Integer.parseInt(failCountStr) : 0;
        returnData.put("success", failCount == 0 && successCount > 0);
        returnData.put("count", successCount);
        if (null != taskStatus && StringUtils.isNotEmpty(taskStatus.getMsg())) {
            returnData.put(MSG, JSON.parseObject(taskStatus.getMsg()).getString(MSG));
            returnData.put(ERR_MSG, JSON.parseObject(taskStatus.getMsg()).getString(ERR_MSG));
        }
        this.getView().returnDataToParent(returnData);
        ProgressBar bar = getProgressBar();
        bar.stop();
    }

    /**
     * A new service is built on every call; the writer in executeTask and the readers in
     * onProgress and beforeClosed share only the constant task name and the form's taskId.
     */
    private static FahTaskStatusPushService getTaskStatusPushService(Long taskId) {
        return new FahTaskStatusPushService(TASK_NAME, taskId);
    }

    private ProgressBar getProgressBar() {
        return (ProgressBar) getControl("progressbarap");
    }
}
