/*
 * Drives the accounting rule list: it exports one selected rule to a downloadable file, imports
 * rules from an uploaded file, opens the migration log, and turns hyperlink clicks on the event
 * rule, event class and event type columns into read-only forms. Export is checked in
 * beforeDoOperation and carried out in afterDoOperation. Import arrives through upload, because
 * registerListener adds this plugin as the toolbar's upload listener. Every export attempt,
 * successful or not, is written as a background task log, which the migration log button lists
 * together with import entries. The migration button bar is shown only when the optimize control
 * panel allows it.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.mservice.migrate.helper.FahAcctRuleMigrateHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.FahMigrateUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description 核算规则表单列表插件
 *
 */
public class FahAcctRuleList extends AbstractListPlugin implements UploadListener {
    /**
     * Operation key of the export button, checked both before and after the operation.
     */
    private static final String EXPORT = "export";
    /**
     * Toolbar item key that opens the migration log list.
     */
    private static final String VIEW_MIGRATE_LOG = "viewmigratelog";
    private static final Log logger = LogFactory.getLog(FahAcctRuleList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarAp = this.getControl("toolbarap");
        // Without this registration, upload would never be called for files sent from the toolbar.
        toolbarAp.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // Export accepts exactly one selected row; zero rows or several rows cancel the operation
        // with a tip before it runs.
        if(EXPORT.equals(keyName) && this.getSelectedRows().size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("仅支持单选迁出。", "FahAcctRuleList_0", "fi-ai-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // The actual export happens here, after the operation has passed the single-row check.
        if(EXPORT.equals(keyName)){
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            List<Long> acctRuleIds;
            // Selected primary keys are cast to Long; an empty or null selection yields an empty
            // list rather than null.
            if(null == primaryKeyValues || primaryKeyValues.length == 0){
                acctRuleIds = Collections.emptyList();
            }else{
                acctRuleIds = Arrays.stream(primaryKeyValues).map(id -> (Long) id).collect(Collectors.toList());
            }
            // On success, the selected rules' numbers are joined with a comma and space into the
            // export message and a completed task log is saved. Only after the log is saved is the
            // file offered for download.
            try{
                // 执行迁出
                String tempFileUrl = new FahAcctRuleMigrateHelper().exportData(acctRuleIds);
                // 记录成功日志
                String msg = String.format(FahMigrateUtils.getExportSuccessMsg("fah_acctrule"), StringUtils.join(getSelectedRows().stream().map(ListSelectedRow::getNumber).toArray() , ", "));
                BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.ACCT_RULE_Migration_Export, TaskStatusEnum.COMPLETED, Collections.singletonList(new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, msg}));
                // 提供下载
                this.getView().download(tempFileUrl);
            }catch(Exception e){
                // A business exception's message is shown as it is, while any other failure is
                // formatted with the export error prefix. The same text goes to the failure task
                // log and to the error notification, and the exception is not rethrown.
                String errorMsg = e instanceof KDBizException ? e.getMessage() : String.format(FahMigrateUtils.getExportExceptionMsgPrefix("fah_acctrule"), e.getMessage());
                // 记录失败日志
                BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.ACCT_RULE_Migration_Export, TaskStatusEnum.FAILURE, Collections.singletonList(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, errorMsg}));
                // 前端报错
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        try{
            Object[] urls = evt.getUrls();
            // Only the first uploaded file is imported; an empty upload does nothing.
            if(urls.length > 0){
                String importUrl = (String) urls[0];
                // 执行导入方法
                PairTuple<TaskStatusEnum, String> importResult = new FahAcctRuleMigrateHelper().importData(importUrl);
                // COMPLETED shows a success message and WAIN shows a tip, and both refresh the
                // list. Any other status shows the returned message as an error without
                // refreshing.
                switch(importResult.getKey()){
                    case COMPLETED:
                        this.getView().showSuccessNotification(importResult.getValue());
                        this.getView().invokeOperation("refresh");
                        break;
                    case WAIN:
                        this.getView().showTipNotification(importResult.getValue());
                        // 导入成功后刷新列表
                        this.getView().invokeOperation("refresh");
                        break;
                    default:
                        this.getView().showErrorNotification(importResult.getValue());
                        break;
                }
            }
        }catch (Exception e){
            // Unlike export, import failures are logged with their stack trace and rethrown as a
            // business exception. Non-business errors are first formatted with the import error
            // prefix.
            String errorMsg = e instanceof KDBizException ? e.getMessage() : String.format(FahMigrateUtils.getImportExceptionMsgPrefix("fah_acctrule"), e.getMessage());
            logger.error(errorMsg, e);
            throw new KDBizException(errorMsg);
        }

    }

    /**
     * 检查许可并控制迁入迁出按钮显示
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 检查license
        LicenseUtil.checkFahLicenseWithTips(this.getView());
        showImportAndExport();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 查看迁移日志
        if(VIEW_MIGRATE_LOG.equals(itemKey)){
            // The log list opens in a new main tab; which rows it shows depends on the tasktype
            // parameter set below, which holds both the export and import task type values.
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("fah_bgtask_log");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置只显示相应的数据
            param.setCustomParam("tasktype", Arrays.asList(BackgroundTaskTypeEnum.ACCT_RULE_Migration_Export.getStringValue(), BackgroundTaskTypeEnum.ACCT_RULE_Migration_Import.getStringValue()));
            this.getView().showForm(param);
        }
    }

    /**
     * 设置核算列表点击查看跳转事件对象
     * @param args HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // The focused rule is loaded before the field is checked, so it is loaded even for clicks
        // on other columns, which keep their default behavior.
        DynamicObject acctRule = BusinessDataServiceHelper.loadSingle(getFocusRowPkId(), "fah_acctrule");
        if("eventrule_name".equals(hyperClick.getFieldName())) {
            // The default link action is cancelled before the null check, so a rule that cannot be
            // loaded makes the click do nothing.
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_gen_rule");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (acctRule == null) {
                return;
            }
            // The event rule opens read-only in a new main tab with setHasRight(true); the event
            // class and event type branches below open the same way, but as modal dialogs.
            showParameter.setPkId(acctRule.getLong("eventrule.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }else if("eventrule_eventclass_name".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_class");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (acctRule == null) {
                return;
            }
            showParameter.setPkId(acctRule.getLong("eventrule.eventclass.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }else if("eventrule_eventtype_name".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_type");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (acctRule == null) {
                return;
            }
            showParameter.setPkId(acctRule.getLong("eventrule.eventtype.id"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 按优化控制面板的设置显示迁入迁出按钮
     */
    void showImportAndExport() {
        // Called from afterCreateNewData; the flag from the control panel shows or hides the whole
        // bar_migrate group.
        boolean isShow = FahOptimizeControlPanel.getShowAcctRuleImportAndExport();
        this.getView().setVisible(isShow, "bar_migrate");
    }
}
