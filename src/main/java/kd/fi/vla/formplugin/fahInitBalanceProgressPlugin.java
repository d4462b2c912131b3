/*
 * Runs an initial-balance import from an uploaded Excel file in the background and shows its
 * progress in a dialog. A tag made of a generated long id and a random UUID is kept in the page
 * cache and keys a JSON map in a distributed cache. The progress bar polls onProgress, which reads
 * that map. The first poll finds nothing, so it seeds the map and starts executeTask on a worker
 * thread. That task parses the workbook and calls the import service, then writes progress 100
 * with a message and the serialized result. The poll that reads 100 removes the entry, returns the
 * result to the parent form and closes the dialog.
 */
package kd.fi.vla.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.vla.fah.common.FahInitBalanceResult;
import kd.fi.vla.fah.services.FahInitBalanceService;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 描述:FAH_初始余额进度条动态表单插件<br>
 */
public class fahInitBalanceProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(fahInitBalanceProgressPlugin.class);
    /**
     * Page-cache key for the task tag; the tag itself is the key of the distributed-cache entry.
     */
    public static final String PROGRESS_TAG = "initbalance_progress_tag_cache";// 键:进度条
    /**
     * Key of the progress value; the message and result keys are this key plus "_info" and
     * "_result".
     */
    private static final String currTaskKey = "currprogress";

    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, onProgress is never called while the bar runs.
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        // A tag is generated only once per page, so later calls keep pointing at the same cache
        // entry.
        if (progress_tag == null) {
            String curr_task_tag = DB.genLongId("t_fah_uj_initbalance") + "-" + UUID.randomUUID();
            this.getPageCache().put(PROGRESS_TAG, curr_task_tag);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Starting the bar begins the polling that drives onProgress and, through it, the import.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String progress_tag = this.getPageCache().get(PROGRESS_TAG);
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.INIT_BALANCE_IMPORT);
        String currProgress = distributeCache.get(progress_tag);
        // No entry means the task for this tag has not started. Seeding it in start makes every
        // later poll take the reading branch, so the task is launched once.
        if (currProgress == null) {
            progressEvent.setProgress(0);
            setProgressTip(0);
            start(progress_tag);
            setProgressMessageTip(ResManager.loadKDString("数据加载中。",
                    "fahInitBalanceProgressPlugin_0", "fi-ai-formplugin"));
            return;
        }
        Map<String, Object> cacheDataMap = SerializationUtils.fromJsonString(currProgress, Map.class);
        int currprogress = 0;
        String message = "";
        Object progress = cacheDataMap.get(currTaskKey);
        Object info = cacheDataMap.get(currTaskKey + "_info");
        Object result = cacheDataMap.get(currTaskKey + "_result");
        if (progress != null) {
            currprogress = (Integer) progress;
        }
        if (info != null) {
            message = (String) info;
        }
        // The worker writes 100 only after the import has finished or failed, so closing here
        // never cuts the task short.
        if (currprogress >= 100) {
            distributeCache.remove(progress_tag);
            // The parent receives the result as the JSON string written by executeTask, not as a
            // FahInitBalanceResult object.
            getView().returnDataToParent(result);
            getView().close();
        }
        progressEvent.setProgress(currprogress);
        setProgressTip(currprogress);
        setProgressMessageTip(message);
    }

    /**
     * 初始化缓存
     */
    private void start(String progress_tag) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.INIT_BALANCE_IMPORT);
        Map<String, Object> cacheDataMap = new HashMap<>();
        // The entry is written before the thread is submitted, so a poll that arrives before the
        // thread runs still sees a non-null value.
        cacheDataMap.put(currTaskKey, 0);
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(cacheDataMap));
        // Runs executeTask asynchronously; start returns at once and the current poll reports 0%.
        ThreadService.execute(() -> this.executeTask(progress_tag), TaskType.FAH_MASTER_DATA_VALIDATE);
    }

    public void executeTask(String progress_tag) {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.INIT_BALANCE_IMPORT);
        Map<String, Object> cacheDataMap = new HashMap<>();
        // Progress 1 marks that the worker has begun. It replaces the whole map, so no message or
        // result is present yet.
        cacheDataMap.put(currTaskKey, 1);
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(cacheDataMap));

        // The attachment URL is supplied by the caller as the custom parameter "url".
        String url = (String) this.getView().getFormShowParameter().getCustomParam("url");

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream is = null;
        Workbook workbook = null;
        FahInitBalanceResult result = new FahInitBalanceResult(progress_tag);
        try {
            is = service.getInputStream(url);
            // The extension is taken from the last dot; for example, "x/data.xlsx" gives ".xlsx"
            // and an XSSFWorkbook. A URL with no dot throws here, and the catch below records it.
            String extStr = url.substring(url.lastIndexOf("."));
            if (".xls".equalsIgnoreCase(extStr)) {
                workbook = new HSSFWorkbook(is);
            } else if (".xlsx".equalsIgnoreCase(extStr)) {
                workbook = new XSSFWorkbook(is);
            }
            FahInitBalanceService.importInitBalanceData(workbook, progress_tag, result);
        } catch (Exception e) {
            result.setExceptionMessage(String.format(ResManager.loadKDString("导入失败，%1$s。",
                    "fahInitBalanceProgressPlugin_1", "fi-ai-formplugin"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                if (workbook != null) {
                    workbook.close();
                }
            } catch (IOException e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        String endMsg = ResManager.loadKDString("任务执行结束,请查看导入记录。",
                "fahInitBalanceProgressPlugin_2", "fi-ai-formplugin");
        // Reuses the map from the start of the method and overwrites progress with 100. The
        // message and the serialized result are added beside it.
        cacheDataMap.put(currTaskKey, 100);
        cacheDataMap.put(currTaskKey + "_info", endMsg);
        cacheDataMap.put(currTaskKey + "_result", SerializationUtils.toJsonString(result));
        distributeCache.put(progress_tag, SerializationUtils.toJsonString(cacheDataMap));
    }

    private void setProgressMessageTip(String tip) {
        Label lblTip = getControl("taskstatus");
        lblTip.setText(tip);
    }

    private void setProgressTip(int number) {
        Label lblTip = getControl("progress");
        lblTip.setText(number + "%");
    }
}
