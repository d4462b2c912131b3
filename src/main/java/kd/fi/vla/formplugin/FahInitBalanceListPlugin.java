/*
 * Runs the initial-balance list page: toolbar buttons and an upload control lead to dialogs, a
 * template download, a log list and background jobs. An uploaded Excel file goes to a modal
 * progress form, and when that form closes, its JSON result is saved as an import log and the list
 * is refreshed. The end-init and reverse-init buttons open the same modal selection form under
 * different callback ids. The callback parses an "orgId-bookTypeId" string, checks the book's
 * state and any running task, saves a pending log row, then runs the production-table work on a
 * ThreadService thread that updates that row by id.
 */
package kd.fi.vla.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.FahDB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.drivers.common.DatabaseDDLHelperFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.common.FahInitBalanceResult;
import kd.fi.vla.fah.constant.enums.cdc.CKCDCTaskGrpTypeEnum;
import kd.fi.vla.fah.dao.FahInitBalanceDao;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.schedule.FahUJInitASyncDataTask;
import kd.fi.vla.fah.services.FahInitBalanceService;
import kd.fi.vla.fah.services.regdim.FahCheckAndRegCKTabDimColumnService;

public class FahInitBalanceListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(FahInitBalanceListPlugin.class);
    private static final String IMPORTTABLE = "importtable";
    private static final String IMPORTDATA = "importdata";
    private static final String END_INIT = "endinit";
    private static final String REBACK_INIT = "rebackinit";
    private static final String SHOWINFO = "info";

    private static CKCDCTaskGrpTypeEnum[] enums = new CKCDCTaskGrpTypeEnum[]{CKCDCTaskGrpTypeEnum.UNIVERSAL_JOURNAL, CKCDCTaskGrpTypeEnum.DimGrps};

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addUploadListener(this);
        this.addClickListeners(new String[]{IMPORTTABLE, IMPORTDATA, END_INIT, REBACK_INIT, SHOWINFO, "synvoucher"});
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Only the first URL is checked and passed on, so any further uploaded files are ignored.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            //判断上传的文件是否为xls或者xlsx文件
            String url = (String) urls[0];
            // The extension runs from the last dot, so "a.b.xlsx" gives ".xlsx"; it is lower-cased
            // before the comparison, and a name without a dot gives an empty extension.
            int dotIndex = url.lastIndexOf(".");
            String extStr = dotIndex >= 0 ? url.substring(dotIndex).toLowerCase() : "";
            if (!".xls".equals(extStr) && !".xlsx".equals(extStr)) {
                throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "FahInitBalanceListPlugin_0", "fi-ai-formplugin", new Object[0]));
            }
            //打开进度条
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fah_initbalance_progress");
            param.setCustomParam("url", url);
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id equals the form id; closedCallBack matches on this string to save
            // the import log, so the two must stay the same.
            param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_initbalance_progress"));
            this.getView().showForm(param);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case IMPORTTABLE:
                String errorMessage = null;
                try {
                    // Dimension columns are checked and registered for the active UJ database ids
                    // before the template is offered; a non-null result is a message to show and
                    // skips the download.
                    errorMessage = FahCheckAndRegCKTabDimColumnService.getInstance().batchCheckAndRegCKTabDimColumns(System.currentTimeMillis(), DatabaseDDLHelperFactory.getActive_UJ_DatabaseSystem_IdList());
                } catch (Exception e) {
                    logger.error("--regField--exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
                    // The stack trace is logged, but the user sees only the exception message.
                    throw new KDBizException(e.getMessage());
                }
                if (errorMessage != null) {
                    this.getView().showErrorNotification(errorMessage);
                    break;
                }
                this.getView().openUrl(FahInitBalanceService.generateExcelUrl());
                break;
            case END_INIT:
                FormShowParameter param_end = new FormShowParameter();
                param_end.setFormId("fah_ck_endinit");
                param_end.getOpenStyle().setShowType(ShowType.Modal);
                // End and reverse both open fah_ck_endinit; only this callback id differs, and
                // closedCallBack uses it to route the selection to endInit rather than rebackInit.
                param_end.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_endinit"));
                this.getView().showForm(param_end);
                break;
            case REBACK_INIT:
                FormShowParameter param_reback = new FormShowParameter();
                param_reback.setFormId("fah_ck_endinit");
                param_reback.getOpenStyle().setShowType(ShowType.Modal);
                param_reback.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_endinit_reback"));
                this.getView().showForm(param_reback);
                break;
            case SHOWINFO:
                ListShowParameter param = new ListShowParameter();
                param.setBillFormId("fah_ck_initbalance_log");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(param);
                break;
            case "synvoucher":
                //手工触发调用UJ初始化数据同步业务
                String errorTaskMessage = new FahUJInitASyncDataTask(Boolean.FALSE).call();
                if (StringUtils.isNotBlank(errorTaskMessage)){
                    this.getView().showErrorNotification(errorTaskMessage);
                }else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("初始化数据同步开始执行，详细信息请查询数据同步任务看板。", "FahInitBalanceListPlugin_11", "fi-ai-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "fah_initbalance_progress":
                // Runs even when the progress form returns nothing, because createResultLog writes
                // a default record for null.
                createResultLog(returnData);
                this.getView().invokeOperation("refresh");
                break;
            case "fah_ck_endinit":
                if (returnData != null) {
                    // The dialog returns "orgId-bookTypeId", so "100-200" gives orgId 100 and
                    // bookTypeId 200; a null return, such as closing without a choice, does
                    // nothing.
                    String[] split = returnData.toString().split("-");
                    Long orgId = ObjectConverterFactory.getLong(split[0]);
                    Long bookTypeId = ObjectConverterFactory.getLong(split[1]);
                    endInit(orgId, bookTypeId);
                }
                break;
            case "fah_ck_endinit_reback":
                if (returnData != null) {
                    String[] split = returnData.toString().split("-");
                    Long orgId = ObjectConverterFactory.getLong(split[0]);
                    Long bookTypeId = ObjectConverterFactory.getLong(split[1]);
                    rebackInit(orgId, bookTypeId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes one fah_ck_initbalance record per import from the JSON FahInitBalanceResult, adding
     * one entry row with errorinfo for each detail message, then notifies the user. Only status
     * "1" counts as success. With null data, a record with bill number "000000" and status "1" is
     * saved and success is shown.
     */
    private void createResultLog(Object returnData) {
        DynamicObject initObject = new DynamicObject(EntityMetadataCache.getDataEntityType("fah_ck_initbalance"));
        Boolean isSuccess = true;
        if (returnData != null) {
            FahInitBalanceResult result = SerializationUtils.fromJsonString(returnData.toString(), FahInitBalanceResult.class);
            initObject.set("billno", result.getLogNo());
            initObject.set("creator", RequestContext.get().getUserId());
            initObject.set("createdate", new Date());
            initObject.set("status", result.getStatus());
            isSuccess = "1".equals(result.getStatus());
            initObject.set("isexception", result.getIsexception());
            initObject.set("error_tag", result.getExceptionMessage());
            initObject.set("error", result.getShortExceptionMessage());
            DynamicObjectCollection entryentity = initObject.getDynamicObjectCollection("entryentity");
            for (String message : result.getDetailMessageCol()) {
                DynamicObject entry = entryentity.addNew();
                entry.set("errorinfo", message);
            }
        } else {
            initObject.set("billno", "000000");
            initObject.set("creator", RequestContext.get().getUserId());
            initObject.set("createdate", new Date());
            initObject.set("status", "1");
        }
        try {
            // A save failure is logged and reported to the user, and the notice below is skipped.
            SaveServiceHelper.save(new DynamicObject[]{initObject});
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(e.getMessage());
        }
        if (isSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("数据导入成功。", "FahInitBalanceListPlugin_5", "fi-ai-formplugin", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据导入失败,请查看数据导入记录。", "FahInitBalanceListPlugin_6", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * Starts reverse initialization for one org and book type, but only when the book has already
     * ended initialization and no init or reverse task is still running for it.
     */
    private void rebackInit(Long orgId, Long bookTypeId) {
        Boolean hasEndInit = FahInitBalanceDao.hasEndInit(orgId, bookTypeId);
        //判断当前账簿是否已经结束了初始化
        if (!hasEndInit) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("当前账簿数据尚未结束初始化，无法反初始化。", "FahInitBalanceListPlugin_2", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //初始化、反初始化任务处理中，请待任务完成后再触发新任务
        boolean initTaskNotEnd = FahInitBalanceDao.checkInitTaskNotEnd(orgId, bookTypeId);
        if (initTaskNotEnd) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前账簿数据还在初始化或者反初始化任务中，请先完成上一个任务在执行。", "FahInitBalanceListPlugin_7", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //创建初始化记录
        DynamicObject initObject = new DynamicObject(EntityMetadataCache.getDataEntityType("fah_ck_initbalance_log"));
        initObject.set("org", orgId);
        initObject.set("booktype", bookTypeId);
        initObject.set("type", "1");
        initObject.set("creator", RequestContext.get().getUserId());
        initObject.set("createdate", new Date());
        initObject.set("status", "0");
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{initObject});
        Long logId = ((DynamicObject) saveResult[0]).getLong("id");
        // The work runs asynchronously, so the notice below reports only that the task was
        // triggered; the outcome appears later in the log row.
        ThreadService.execute(() -> executeTask_rebackInit(orgId, bookTypeId, logId), TaskType.FAH_MASTER_DATA_VALIDATE);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("反初始化任务触发成功，结果请稍后查看初始化记录。", "FahInitBalanceListPlugin_4", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * queryReBackInitAcctBookData fills the passed set with main table ids, and its size becomes
     * fexecutesize. With an empty set, the production step is skipped, but the log is still marked
     * '1' with size 0.
     */
    private void executeTask_rebackInit(Long orgId, Long bookTypeId, Long logId) {
        Set<Long> mainInitTableIds = new HashSet();
        try {
            FahInitBalanceDao.queryReBackInitAcctBookData(orgId, bookTypeId, mainInitTableIds);
            int size = mainInitTableIds.size();
            if (!mainInitTableIds.isEmpty()) {
                FahInitBalanceDao.rebackInitProductionTable(mainInitTableIds);
            }
            String updateSql = "update t_fah_uj_initbal_log set fenddate = ?," +
                    "fexecutesize = ?," +
                    "fstatus = ? where fid = " + logId;
            Object[] parma = {new Date(), size, '1'};
            FahDB.execute(FAHCommonConstant.AI, updateSql, parma);
        } catch (Exception e) {
            String updateSql = "update t_fah_uj_initbal_log set fenddate = ?," +
                    "fstatus = ? where fid = " + logId;
            Object[] parma = {new Date(), '9'};
            logger.error("--rebackInit--exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            // The status update runs under a TX.requiresNew handle that is always closed in
            // finally; if the update throws, a close error is attached as suppressed so the
            // update's own error is rethrown.
            TXHandle txHandle = TX.requiresNew();
            Throwable primaryError = null;
            try {
                FahDB.execute(FAHCommonConstant.AI, updateSql, parma);
            } catch (Throwable executeError) {
                primaryError = executeError;
                throw executeError;
            } finally {
                if (txHandle != null) {
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }
        }

    }

    /**
     * Mirrors rebackInit with the opposite precondition: it refuses when the book has already
     * ended initialization and writes the log row with type "0".
     */
    private void endInit(Long orgId, Long bookTypeId) {
        Boolean hasEndInit = FahInitBalanceDao.hasEndInit(orgId, bookTypeId);
        //判断当前账簿是否已经结束了初始化
        if (hasEndInit) {
            this.getView()
                    .showErrorNotification(
                            ResManager.loadKDString("当前账簿数据已经结束初始化。", "FahInitBalanceListPlugin_1", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //初始化、反初始化任务处理中，请待任务完成后再触发新任务
        boolean initTaskNotEnd = FahInitBalanceDao.checkInitTaskNotEnd(orgId, bookTypeId);
        if (initTaskNotEnd) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前账簿数据还在初始化或者反初始化任务中，请先完成上一个任务在执行。", "FahInitBalanceListPlugin_7", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //创建初始化记录
        DynamicObject initObject = new DynamicObject(EntityMetadataCache.getDataEntityType("fah_ck_initbalance_log"));
        initObject.set("org", orgId);
        initObject.set("booktype", bookTypeId);
        initObject.set("type", "0");
        initObject.set("creator", RequestContext.get().getUserId());
        initObject.set("createdate", new Date());
        initObject.set("status", "0");
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{initObject});
        Long logId = ((DynamicObject) saveResult[0]).getLong("id");
        ThreadService.execute(() -> executeTask_endInit(orgId, bookTypeId, logId), TaskType.FAH_MASTER_DATA_VALIDATE);
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("结束初始化任务触发成功，结果请稍后查看初始化记录。", "FahInitBalanceListPlugin_3", "fi-ai-formplugin", new Object[0]));
    }


    /**
     * 初始化-执行生产表回写 任务
     */
    private void executeTask_endInit(Long orgId, Long bookTypeId, Long logId) {
        // queryInitAcctBookData fills all three sets through the dimension DAO service; only the
        // main set decides whether the production write runs and what size is recorded, and the
        // flex and biz sets travel with it.
        Set<Long> mainInitTableIds = new HashSet();
        Set<Long> flexInitTableIds = new HashSet();
        Set<Long> bizInitTableIds = new HashSet();
        try {
            //获取维度表数据查询服务类
            AbstractDimVlaDataQueryDaoService daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService();
            FahInitBalanceDao.queryInitAcctBookData(orgId, bookTypeId, mainInitTableIds, flexInitTableIds, bizInitTableIds, daoService);
            int size = mainInitTableIds.size();
            if (!mainInitTableIds.isEmpty()) {
                FahInitBalanceDao.initTableToProductionTable(mainInitTableIds, flexInitTableIds, bizInitTableIds, daoService);
            }
            String updateSql = "update t_fah_uj_initbal_log set fenddate = ?," +
                    "fexecutesize = ?," +
                    "fstatus = ? where fid = " + logId;
            Object[] parma = {new Date(), size, '1'};
            FahDB.execute(FAHCommonConstant.AI, updateSql, parma);
        } catch (Exception e) {
            String updateSql = "update t_fah_uj_initbal_log set fenddate = ?," +
                    "fstatus = ? where fid = " + logId;
            Object[] parma = {new Date(), '9'};
            logger.error("--endInit--exception:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            TXHandle txHandle = TX.requiresNew();
            Throwable primaryError = null;
            try {
                FahDB.execute(FAHCommonConstant.AI, updateSql, parma);
            } catch (Throwable executeError) {
                primaryError = executeError;
                throw executeError;
            } finally {
                if (txHandle != null) {
                    if (primaryError != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }
        }


    }

}
