/*
 * Compares GL voucher statistics with fah statistics, shows the totals in labels and the
 * differences per org and month in a grid, and lets the user resubmit the vouchers behind selected
 * grid rows. The label totals come from a distributed cache entry, which is rebuilt by the board
 * service when it is missing or expired. A resubmit runs in two steps: itemClick checks the
 * selection and the gl_voucher bill parameter, sets a "resync" page-cache flag and starts the
 * progress bar. The next onProgress tick does the work, redraws the labels and grid, and sets
 * "isFinish" so the bar stops and the loading mask closes.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.v2.fah.dao.query.voucher.SyncGLVchStatisticBoardDaoImpl;
import kd.fi.v2.fah.extdata.impr.service.SyncGLVchStatisticBoardServiceImpl;
import kd.fi.v2.fah.extdata.impr.service.gl.ISyncGLVchStatisticBoardService;
import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahExtDataCheckProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the gl_voucher bill parameter that must be Boolean true before a resubmit is allowed.
     */
    public static final String MANUALVOUCHERSYNCFAH = "manualvouchersyncfah";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");
        // "resync" is handled in itemClick along with the toolbar items.
        addItemClickListeners("resync");
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        // Without this listener onProgress never runs, and the resubmit work started by itemClick
        // would never happen.
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // 刷新实时看板数据
        refreshFahSyncGLVchStatisticBoard();
    }

    /**
     * Reads the board as JSON from the "fahSyncGLVchStatisticBoard" cache key. It rebuilds the
     * board through the service when the key is empty, the JSON gives null, or the current time is
     * past getExpiredTime(). It then writes the counts and amounts to the labels.
     */
    private void refreshFahSyncGLVchStatisticBoard() {
        DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GlManualVoucherFahSyncNoticeBoard);
        String distributeCacheParam = distributeCache.get("fahSyncGLVchStatisticBoard");
        FahSyncGLVchStatisticBoard cache = null;

        this.getView().setVisible(false, "existrequesttasklab", "existrequesttasklab2");
        if (StringUtils.isNotEmpty(distributeCacheParam)) {
            cache = FahSerializeHelper.fromJsonString(distributeCacheParam, FahSyncGLVchStatisticBoard.class);
        }
        // 不存在时或已过期时，重新造数据
        if (StringUtils.isEmpty(distributeCacheParam) || cache == null || System.currentTimeMillis() > cache.getExpiredTime()) {
            ISyncGLVchStatisticBoardService service = new SyncGLVchStatisticBoardServiceImpl();
            cache = service.syncNoticeBoardData();
        }
        if (cache != null) {
            ((Label) this.getView().getControl("gldatacount")).setText(cache.getGlDatAcount() + "");
            BigDecimal glDebitLocAmount = cache.getGlDebitLocAmount();
            // A zero of any scale is shown as "0"; other amounts drop trailing zeros and print
            // without an exponent, e.g. 1200.50 becomes "1200.5" and 1.2E+3 becomes "1200".
            String glDebitLocAmountStr = glDebitLocAmount.compareTo(BigDecimal.ZERO) == 0 ? "0" :
                    glDebitLocAmount.stripTrailingZeros().toPlainString();

            ((Label) this.getView().getControl("gldebitlocamount")).setText(glDebitLocAmountStr);

            ((Label) this.getView().getControl("fahdatacount")).setText(cache.getFahDatAcount() + "");
            BigDecimal fahdebitlocamount = cache.getFahdebitlocamount();
            String fahdebitlocamountStr = fahdebitlocamount.compareTo(BigDecimal.ZERO) == 0 ? "0" :
                    fahdebitlocamount.stripTrailingZeros().toPlainString();

            ((Label) this.getView().getControl("fahdebitlocamount")).setText(fahdebitlocamountStr);

            ((Label) this.getView().getControl("glsubtractfahcount")).setText(cache.getGlSubtractFahCount() + "");
            BigDecimal glSubtractFahDebitLocAmount = cache.getGlSubtractFahDebitLocAmount();
            String glSubtractFahDebitLocAmountStr = glSubtractFahDebitLocAmount.compareTo(BigDecimal.ZERO) == 0 ? "0" :
                    glSubtractFahDebitLocAmount.stripTrailingZeros().toPlainString();

            ((Label) this.getView().getControl("glsubtractfahdebitlocamou")).setText(glSubtractFahDebitLocAmountStr);


            this.getView().setVisible(cache.getExistrequesttask(), "existrequesttasklab", "existrequesttasklab2");
        }
    }

    /**
     * Rebuilds the discrepancy grid from the per-org query. A non-empty result clears the grid
     * and refills it; an empty result clears the grid.
     */
    private void refreshEntryEntity() {
        DataSet dataSet = SyncGLVchStatisticBoardDaoImpl.getVoucherFahDiscrepancyByOrg();
        // try-with-resources closes the DataSet on every exit; a null resource is allowed and
        // simply not closed.
        try (DataSet closing = dataSet) {
            if (dataSet != null && dataSet.hasNext()) {
                //先把界面数据清空
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // Old rows are deleted before the batch insert, so repeated refreshes replace rows
                // rather than add them.
                model.deleteEntryData("entryentity");
                model.beginInit();
                //新数据
                TableValueSetter vs = new TableValueSetter();
                vs.addField("bookeddateym");
                vs.addField("org");
                vs.addField("datacount");
                vs.addField("debitlocamount");
                vs.addField("fah_datacount");
                vs.addField("floc_debitamt");
                vs.addField("subtractfahcount");
                vs.addField("subtractfahdebitlocamou");
                // Values must follow the addField order above; the query column "fahdatacount"
                // fills field "fah_datacount".
                for (Row row : dataSet) {
                    vs.addRow(new Object[]{row.getDate("bookeddateym"), row.getLong("org"),
                            row.getLong("datacount"), row.getBigDecimal("debitlocamount"),
                            row.getLong("fahdatacount"), row.getBigDecimal("floc_debitamt"),
                            row.getLong("subtractfahcount"), row.getBigDecimal("subtractfahdebitlocamou")
                    });
                }
                //更新实体字段值
                model.batchCreateNewEntryRow("entryentity", vs);
                //结束初始化
                model.endInit();
                // Sends the rebuilt entry to the client; the model changes alone are not shown.
                this.getView().updateView("entryentity");
            } else {
                ((AbstractFormDataModel) this.getModel()).deleteEntryData("entryentity");
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Rebuilds the board data even if the cached copy is still valid, so the labels redrawn
        // next show fresh totals.
        if ("refresh_0".equalsIgnoreCase(itemKey)) {
            new SyncGLVchStatisticBoardServiceImpl().syncNoticeBoardData();
            refreshFahSyncGLVchStatisticBoard();

            refreshEntryEntity();
        } else if ("discrepancy".equalsIgnoreCase(itemKey)) {
            refreshEntryEntity();
        } else if ("resync".equalsIgnoreCase(itemKey)) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            // Selected row indexes are read again in onProgress; an empty selection stops the
            // resubmit here.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                        "FahExtDataCheckProgressPlugin_1", "fi-ai-formplugin"));
                return;
            }
            Map<String, Object> billParameter = SystemParamServiceHelper.loadBillParameterObjectFromCache("gl_voucher");
            // 过账后接入会计事件库参数
            Object manualVoucherSyncFah = billParameter.getOrDefault(MANUALVOUCHERSYNCFAH, false);
            // Only a Boolean true passes; a missing key or a value of any other type counts as
            // false.
            boolean glVoucherInsertFah = manualVoucherSyncFah instanceof Boolean ? (boolean) manualVoucherSyncFah : false;
            if (!glVoucherInsertFah) {
                this.getView().showTipNotification(ResManager.loadKDString("凭证未开启单据参数“过账后接入会计事件库”，无需重新执行。",
                        "FahExtDataCheckProgressPlugin_0", "fi-ai-formplugin"));
                return;
            }

            // The work is deferred to the next progress tick so the bar and loading mask appear
            // before the remote calls begin.
            this.getPageCache().put("resync", "true");

            ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
            bar.start();

            this.getView().showLoading(new LocaleString(String.format(ResManager
                    .loadKDString("正在执行中。。。", "FahExtDataCheckProgressPlugin_3", "fi-bd-formplugin"))));

        }
    }


    /**
     * Runs on every progress tick. The "resync" flag is removed before the work, so one click
     * resubmits once. "isFinish" then makes this tick and later ones show the done tip, stop the
     * bar and hide the loading mask.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String isResyncStr = this.getPageCache().get("resync");
        if (isResyncStr != null && StringUtils.isNotEmpty(isResyncStr)) {
            boolean isResync = Boolean.parseBoolean(isResyncStr);
            if (isResync) {
                this.getPageCache().remove("resync");

                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

                if (selectRows != null && selectRows.length > 0) {
                    try {
                        for (int selectRow : selectRows) {
                            // Selected grid indexes map one-to-one to positions in the entry
                            // collection; each row's org id and month are resubmitted.
                            DynamicObject dynamicRow = (DynamicObject) entity.get(selectRow);
                            this.syncFahRegExtDataImportLog(dynamicRow.getLong("org.id"), dynamicRow.getDate("bookeddateym"));
                        }
                    } catch (RuntimeException ex) {
                        ((ProgressBar) this.getView().getControl("progressbarap")).stop();
                        this.getView().hideLoading();
                        throw ex;
                    }
                }

                // Refreshes both the board and the grid so the display reflects the resubmitted
                // data.
                new SyncGLVchStatisticBoardServiceImpl().syncNoticeBoardData();
                refreshFahSyncGLVchStatisticBoard();

                refreshEntryEntity();
                this.getPageCache().remove("resync");
                this.getPageCache().put("isFinish", "true");
            }
        }

        String isFinishStr = this.getPageCache().get("isFinish");
        if (isFinishStr != null && StringUtils.isNotEmpty(isFinishStr)) {
            boolean isFinish = Boolean.parseBoolean(isFinishStr);
            if (isFinish) {
                this.getView().showTipNotification(ResManager.loadKDString("执行完成。需等待宽表数据同步结束后再次比对结果。",
                        "FahExtDataCheckProgressPlugin_2", "fi-ai-formplugin"));

                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                bar.stop();
                this.getView().hideLoading();
            }
        }

    }

    /**
     * 手动触发过账后接入会计事件库
     */
    private void syncFahRegExtDataImportLog(Long orgId, Date bookeddateym) {
        // The DAO result is read by position: list 0 is registered with operation "I" and list 1
        // with "D". A null result or one with fewer than two lists resubmits nothing.
        List<List<Long>> allVchIds = SyncGLVchStatisticBoardDaoImpl.getNeedSyncVoucherIds(orgId, bookeddateym);
        if (allVchIds == null || allVchIds.size() < 2) {
            return;
        }
        FahBaseServiceResult resultAdd = null;
        FahBaseServiceResult resultDel = null;
        List<Long> vchIds = allVchIds.get(0);
        // An empty or null list skips the remote call for that operation, leaving its result null.
        if (vchIds != null && vchIds.size() > 0) {
            FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam("0",
                    "gl_voucher", "I",
                    true, vchIds);
            resultAdd = (FahBaseServiceResult) DispatchServiceHelper.invokeBizService("fi", "ai",
                    "IFahExtDataImportSyncService", "regExtDataImportLog", new Object[]{param});
        }

        vchIds = allVchIds.get(1);
        if (vchIds != null && vchIds.size() > 0) {
            FahExtDataImportMServiceParam param = new FahExtDataImportMServiceParam("0", "gl_voucher",
                    "D", true, vchIds);
            resultDel = (FahBaseServiceResult) DispatchServiceHelper.invokeBizService("fi", "ai",
                    "IFahExtDataImportSyncService", "regExtDataImportLog", new Object[]{param});
        }
        // When both calls ran, either failure throws with both messages joined by a newline, e.g.
        // add "ok" and delete "fail" gives "ok\nfail". When only one ran, only its failure throws.
        if (resultAdd != null && resultDel != null) {
            if (FahServiceResultStatusEnum.Failed.equals(resultAdd.resultStatus)
                    || FahServiceResultStatusEnum.Failed.equals(resultDel.resultStatus)) {
                throw new KDBizException(resultAdd.getMsg() + "\n" + resultDel.getMsg());
            }
        } else {
            FahBaseServiceResult result = resultAdd == null ? resultDel : resultAdd;
            if (result != null && FahServiceResultStatusEnum.Failed.equals(result.resultStatus)) {
                throw new KDBizException(result.getMsg());
            }
        }
    }
}
