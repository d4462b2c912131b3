/*
 * Drives the dialog that collects options for creating accounting events. On open, it hides
 * creation options according to the optimize control panel mode and shows or hides the range,
 * bill-range and tips panels from the caller's show parameters. It also fills the bill status
 * combo from the target entity's billstatus property. Radio changes then toggle the date-range and
 * GL panels. On OK it validates the chosen range and gathers range, action and pass-through show
 * parameters into a string map, which it returns to the parent view before closing; any other
 * click just closes the view.
 */
package kd.fi.v2.fah.formplugin.eventcenter.opparam;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

public class FahEvtCreateParamEdit extends AbstractFormPlugin {
    private static final String KEY_CREATE_EVT_FINAL = "createevtfinal";
    /**
     * Keys of option controls that showCreateOption hides depending on the create mode.
     */
    private static final String KEY_CREATE_EVT = "createevt";
    private static final String KEY_CREATE_EVT_TEMP = "createevttemp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, so click sees that key apart from any listeners a
        // superclass adds.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Each failed check below returns early, which keeps the dialog open for correction;
        // reaching the end always closes it, and only btnok sends data back.
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // When the caller opened the dialog with no selected rows, radiogroup_bill "1" cannot
            // run; afterCreateNewData already switches to "2" in that case, so this catches a user
            // who switches back.
            if ("true".equals(getView().getFormShowParameter().getCustomParam("isSelectNoData")) && "1".equals(getModel().getValue("radiogroup_bill").toString())) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的单据。", "FahEvtCreateParamEdit_0", "fi-ai-formplugin"));
                return;
            }
            // All values are strings, so the parent receives a flat String-to-String map.
            HashMap<String,String> paramMap = new HashMap<>(12);
            // Range fields are checked and sent only for radiogroup_bill "2"; in any other mode
            // the map carries no orgs, date or billstatus keys.
            if ("2".equals(getModel().getValue("radiogroup_bill").toString())) {
                // bills range
                DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("org");
                if (orgs == null || orgs.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请填写“来源组织”。", "FahEventNewTaskPlugin_3", "fi-ai-formplugin"));
                    return;
                }
                Date startDate = (Date)getModel().getValue("startdate");
                Date endDate = (Date)getModel().getValue("enddate");
                if (startDate == null || endDate == null) {
                    getView().showTipNotification(ResManager.loadKDString("请填写“日期范围”。", "FahEvtCreateParamEdit_2", "fi-ai-formplugin"));
                    return;
                }
                if (endDate.before(startDate)) {
                    getView().showTipNotification(ResManager.loadKDString("结束日期不能早于开始日期。", "FahEvtCreateParamEdit_4", "fi-ai-formplugin"));
                    return;
                }
                // Whole days come from integer division of the millisecond gap, e.g. Jan 1 to Feb
                // 1 gives 31 and passes, while Jan 1 to Feb 2 gives 32 and is rejected.
                int days = (int)((endDate.getTime() - startDate.getTime()) / 86400000);
                if (days > 31) {
                    getView().showTipNotification(ResManager.loadKDString("日期范围间隔不得超过一个月。", "FahEvtCreateParamEdit_1", "fi-ai-formplugin"));
                    return;
                }
                String billstatus = (String)getModel().getValue("billstatus");
                if (StringUtils.isEmpty(billstatus)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择“单据状态”。", "FahEvtCreateParamEdit_3", "fi-ai-formplugin"));
                    return;
                }

                // Each entry of the multi-select org field holds the org under fbasedataid;
                // collecting into a set collapses duplicates before the ids are serialised as a
                // JSON array.
                Set<Long> orgPkSet = orgs.stream().map(org -> (Long) org.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                paramMap.put("orgs", JSON.toJSONString(orgPkSet));
                // Dates travel as epoch-millisecond strings.
                paramMap.put("startDate", Long.toString(startDate.getTime()));
                paramMap.put("endDate", Long.toString(endDate.getTime()));
                paramMap.put("billstatus", billstatus);
            }
            paramMap.put("radiogroup_bill", getModel().getValue("radiogroup_bill").toString());
            paramMap.put("radiogroup_op", getModel().getValue("radiogroup_op").toString());

            //动作类型
            String radioGroupOp = (String)getModel().getValue("radiogroup_op");
            // Action "1" creates final events for the XLA task group, "3" creates events and
            // delivers to GL, and "4" creates temporary events for XLA; any other value leaves
            // includeTaskGrp, isTemp and eventGenOpr out of the map.
            if ("1".equals(radioGroupOp)) {
                paramMap.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_XLA);
                paramMap.put("isTemp", "false");
                paramMap.put("eventGenOpr", FahEventGenOprEnum.CREATE_EVENT.getCode());
            }
            if ("3".equals(radioGroupOp)) {
                paramMap.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_GL);
                paramMap.put("isTemp", "false");
                paramMap.put("eventGenOpr", FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL.getCode());
            }
            if ("4".equals(radioGroupOp)) {
                paramMap.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_XLA);
                paramMap.put("isTemp", "true");
                paramMap.put("eventGenOpr", FahEventGenOprEnum.CREATE_TMP_EVENT.getCode());
            }

            // form param
            paramMap.put("pageId", getView().getFormShowParameter().getCustomParam("pageId"));
            // These caller show parameters are passed through unchanged; note that operatorName is
            // filled from the custom param named operateName.
            paramMap.put("operateKey", getView().getFormShowParameter().getCustomParam("operateKey"));
            paramMap.put("operatorName", getView().getFormShowParameter().getCustomParam("operateName"));
            paramMap.put("entityId", getView().getFormShowParameter().getCustomParam("entityId"));
            paramMap.put("create_mode", getView().getFormShowParameter().getCustomParam("create_mode"));

            getView().returnDataToParent(paramMap);
        }

        // Reached for any clicked control, including right after a successful return of data.
        getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Option visibility is settled before the range defaults below are applied.
        showCreateOption();

        // With no selected rows, only the range mode makes sense, so it is forced and the range
        // panel stays visible; otherwise the range panel starts hidden.
        if ("true".equals(getView().getFormShowParameter().getCustomParam("isSelectNoData"))) {
            getModel().setValue("radiogroup_bill", "2");
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"rangeflexpanel"});        // hide date range if isSelectNoData=false
        }

        if ("true".equals(getView().getFormShowParameter().getCustomParam("hide_bill_range"))) {
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap"});
        }

        if ("true".equals(getView().getFormShowParameter().getCustomParam("hide_tips"))) {
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap_tips"});
        }

        // An empty or unknown entityId leaves the billstatus combo with whatever items it already
        // had.
        buildComboEditValue((String)getView().getFormShowParameter().getCustomParam("entityId"));
    }

    private void showCreateOption() {
        // Mode "1" hides both createevt and createevttemp, "3" hides nothing, and "2" or any
        // unrecognised value hides only createevt.
        String createXlaMode = FahOptimizeControlPanel.getCreateXlaMode();
        switch (createXlaMode) {
            case "1": {
                getView().setVisible(Boolean.FALSE, new String[]{KEY_CREATE_EVT, KEY_CREATE_EVT_TEMP});
                break;
            }
            case "2":
            default: {
                getView().setVisible(Boolean.FALSE, new String[]{KEY_CREATE_EVT});
                break;
            }
            case "3": {     // all options stay visible
                break;
            }
        }
    }

    private void buildComboEditValue(String billNumber) {
        if (billNumber == null || billNumber.isEmpty()) {
            return;
        }
        // Each guard below returns without touching the combo.
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
        if( billMainType == null){
            return;
        }
        // The billstatus property of the target entity is expected to be a BillStatusProp, which
        // the cast requires.
        BillStatusProp statusProp = (BillStatusProp)billMainType.getProperty("billstatus");
        if(statusProp == null){
            return;
        }
        List<BillStatusProp.StatusItemPro> statusItems = statusProp.getStatusItems();
        LinkedList<ComboItem> items = new LinkedList<>();
        // Items keep the entity's status order; the value is the status key, which click later
        // sends as billstatus, and the caption is the status name.
        for(BillStatusProp.StatusItemPro statusItem:statusItems){
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(statusItem.getStatusKey());
            comboItem.setCaption(statusItem.getStatusName());
            items.add(comboItem);
        }
        ComboEdit combo = (ComboEdit)getControl("billstatus");
        combo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (propName.equals("radiogroup_bill")) {
            // Only the first change-set entry is read.
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            if("2".equals(newValue)){
                getView().setVisible(Boolean.TRUE, new String[]{"rangeflexpanel"});            // show date range
            }else {
                getView().setVisible(Boolean.FALSE, new String[]{"rangeflexpanel"});            // hide date range
            }
        } else if (propName.equals("radiogroup_op")) {
            String newValue = (String)e.getChangeSet()[0].getNewValue();
            // The GL panel is hidden only for temporary-event creation ("4").
            if("4".equals(newValue)){
                getView().setVisible(Boolean.FALSE, new String[]{"glflexpanel"});            // hide gl options
            }else {
                getView().setVisible(Boolean.TRUE, new String[]{"glflexpanel"});            // show gl options
            }
        }
    }
}
