/*
 * Drives the import log bill form. After data binding it copies the bill's key into logid, enables
 * the tbopenextdata button only when dataid looks usable, and embeds the linked record in the
 * extdata panel; the button opens the same record in a new main tab. Both paths use
 * queryEventByDataId, which validates dataid and finds the ai_event row, and
 * buildExtDataShowParameter, which opens it read-only.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class ExtDataImportLogFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(ExtDataImportLogFormPlugin.class);

    public static final String TB_OPEN_EXT_DATA = "tbopenextdata";

    private static final String SUB_PANEL_EXTDATA = "extdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick is not raised for toolbarap items, so the
        // open button would do nothing.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // logid is written only when a key exists, so a null key leaves the field as it was.
        Object id = getModel().getDataEntity().getPkValue();
        if (id != null) {
            getModel().setValue("logid", id);
        }

        refreshButtonState();
        // This runs on every bind, so a log whose dataid is missing, 0 or not a number shows the
        // matching tip each time the bill is displayed.
        embedExtDataDetail();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if (TB_OPEN_EXT_DATA.equals(evt.getItemKey())) {
            handleOpenExtData();
        }
    }

    /**
     * 根据dataid是否有效刷新按钮状态
     *
     */
    private void refreshButtonState() {
        try {
            Object dataIdObj = getModel().getValue("dataid");
            // Same test as queryEventByDataId except for number format: "0", "" and null disable
            // the button, while a non-numeric value still enables it and is only rejected on
            // click.
            boolean canOpen = dataIdObj != null && !"0".equals(dataIdObj.toString()) && !dataIdObj.toString().isEmpty();
            getView().setEnable(canOpen, TB_OPEN_EXT_DATA);
        } catch (Exception e) {
            logger.warn("刷新打开外部数据按钮状态失败", e);
        }
    }

    /**
     * 在新页签中打开外部数据
     */
    void handleOpenExtData() {
        DynamicObject event = queryEventByDataId();
        if (event == null) {
            return;
        }

        // Reaching here means queryEventByDataId already parsed this value, so Long.valueOf does
        // not throw.
        Long dataId = Long.valueOf(getModel().getValue("dataid").toString());
        BillShowParameter showParameter = buildExtDataShowParameter(event, dataId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 在内嵌容器中展示外部数据详情
     */
    void embedExtDataDetail() {
        DynamicObject event = queryEventByDataId();
        if (event == null) {
            return;
        }

        Long dataId = Long.valueOf(getModel().getValue("dataid").toString());
        BillShowParameter showParameter = buildExtDataShowParameter(event, dataId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SUB_PANEL_EXTDATA);
        getView().showForm(showParameter);
    }

    /**
     * 根据外部数据id查询对应外部事件
     */
    private DynamicObject queryEventByDataId() {
        Object dataIdObj = getModel().getValue("dataid");
        // Example: dataid 0 reads as "0" and stops here with the no-data tip, while "12a" passes
        // this check but fails parsing below.
        if (dataIdObj == null || "0".equals(dataIdObj.toString()) || dataIdObj.toString().isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前日志没有关联的外部数据，可能导入失败或中断。",
                            "ExtDataImportLogFormPlugin_1", "fi-ai-formplugin"));
            return null;
        }

        Long dataId;
        try {
            dataId = Long.valueOf(dataIdObj.toString());
        } catch (NumberFormatException e) {
            getView().showTipNotification(
                    ResManager.loadKDString("数据id格式异常，无法跳转。",
                            "ExtDataImportLogFormPlugin_2", "fi-ai-formplugin"));
            return null;
        }

        DynamicObject event = QueryServiceHelper.queryOne("ai_event",
                "eventclass.id,eventclass.number",
                new QFilter("id", "=", dataId).toArray());
        // A missing record only shows a tip; the null is still returned, and both callers stop on
        // it.
        if (event == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("未找到关联的外部数据记录。",
                            "ExtDataImportLogFormPlugin_3", "fi-ai-formplugin"));
        }
        return event;
    }

    /**
     * 构建外部数据详情展示参数
     */
    BillShowParameter buildExtDataShowParameter(DynamicObject event, Long dataId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(dataId);
        // The target form id comes from DataModelDaoImpl.getMetaEntityNumber applied to the event
        // class number, so the form opened depends on the event's class.
        showParameter.setFormId(DataModelDaoImpl
                .getMetaEntityNumber(event.getString("eventclass.number")));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("modelId", event.getLong("eventclass.id"));
        showParameter.setCustomParam("showError", "true");
        return showParameter;
    }
}
