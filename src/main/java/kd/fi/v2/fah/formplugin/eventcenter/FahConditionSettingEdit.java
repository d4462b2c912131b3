/*
 * Edits the dispatch condition rows of one dispatch zone in the "entryentity" grid. On new data it
 * fills the grid from a JSON DispatchZoneInfo passed in the custom parameters. On OK it validates
 * the rows, builds a new DispatchZoneInfo, writes it to the parent page cache, returns it as JSON
 * and closes. Clicking "fieldsourceshow" opens a modal field tree, and its close callback writes
 * the chosen field back into the current row. Rows that have no stored db column are given a free
 * one from CUST_CONDITION_DB_FIELDS when saving.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.dvf.enums.DVFFilterModeEnum;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahDispatchRefDataHelper;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeDataUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

// 分派条件设置
public class FahConditionSettingEdit extends AbstractFormPlugin {

    /**
     * Row limit, checked only by the "newentry" operation in beforeDoOperation; rows loaded in
     * initDispatchZoneInfo are not checked against it.
     */
    private final static int ENTRY_MAX_SIZE = 5;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the cases handled in click; a control not registered here never
        // reaches it.
        this.addClickListeners("btnok", "btncancel", "fieldsourceshow");

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once when the form data is created, so existing settings are in the grid before the
        // user edits.
        initDispatchZoneInfo();


    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                // Nothing is written unless validation passes; on failure the form stays open
                // showing the tips.
                if(validateSavable()) {
                    DispatchZoneInfo currentDispatchZoneInfo = getCurrentDispatchZoneInfo();
                    // 更新父界面 cache
                    FahEventDispatchSchemeDataUtil.updateParentElementCache(this.getView().getParentViewNoPlugin().getPageCache(),
                            currentDispatchZoneInfo);
                    // The parent gets the same zone info twice: through its page cache above, and
                    // as JSON return data for its close callback.
                    this.getView().returnDataToParent(FahSerializeHelper.toJsonString(currentDispatchZoneInfo));
                    this.getView().close();
                }
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "fieldsourceshow":
                showFieldSourceForm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "fieldsourceshow":
                // Expects a two-element array: [0] is the field key for "fieldsource", and [1] is
                // the display name used for both "fieldsourceshow" and the alias "fieldname". Null
                // or any other length leaves the row unchanged.
                String[] fieldKey = (String[]) closedCallBackEvent.getReturnData();
                if (fieldKey != null && fieldKey.length == 2) {
                    // The focused row, which is the row whose "fieldsourceshow" was clicked.
                    int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");

                    this.getView().getModel().setValue("fieldsource", fieldKey[0], rowIndex);
                    this.getView().getModel().setValue("fieldsourceshow", fieldKey[1], rowIndex);
                    // Replaces any alias the user typed earlier with the picked field's display
                    // name.
                    this.getView().getModel().setValue("fieldname", fieldKey[1], rowIndex);
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (operateKey) {
            case "newentry":
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                // Checked before the row is added, so with 5 existing rows the sixth is cancelled
                // (5 >= 5).
                if(entries.size() >= ENTRY_MAX_SIZE) {
                    this.getView().showTipNotification(ResManager.loadKDString("分流条件最多维护5条数据。", "FahConditionSettingEdit_0", "fi-ai-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }

    private String getSrcBillNumber() {
        // The "group" parameter carries the source bill number, used for display text, the field
        // tree and type resolution.
        return (String) this.getView().getFormShowParameter().getCustomParam("group");
    }

    private String getBillArea()  {
        return (String) this.getView().getFormShowParameter().getCustomParam("billarea");
    }

    private String getIndex() {
        // The "INDEX" parameter must be supplied, since toString is called on it directly.
        return this.getView().getFormShowParameter().getCustomParam("INDEX").toString();
    }

    private DispatchZoneInfo getDispatchZoneInfo() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("conditionfldval");
        // Empty or missing means no saved settings, and initDispatchZoneInfo then leaves the grid
        // empty.
        if(StringUtils.isEmpty(customParam)) return null;

        return FahSerializeHelper.fromJsonString(customParam, DispatchZoneInfo.class);
    }

    private void initDispatchZoneInfo() {
        DispatchZoneInfo dispatchZoneInfo = getDispatchZoneInfo();
        if(dispatchZoneInfo != null)  {
            List<DispatchFieldInfo> fieldSettings = dispatchZoneInfo.getFieldSettings();
            if(fieldSettings != null && !fieldSettings.isEmpty()) {
                String srcBillNumber = getSrcBillNumber();
                // All rows are created first and then filled by position, so row subindex holds
                // the subindex-th setting.
                this.getModel().batchCreateNewEntryRow("entryentity", fieldSettings.size());
                int subindex = 0;
                for(DispatchFieldInfo fieldSetting : fieldSettings) {
                    this.getModel().setValue("fieldname", fieldSetting.getFieldname(), subindex);
                    this.getModel().setValue("fieldsource", fieldSetting.getFieldsource(), subindex);
                    this.getModel().setValue("fieldsourceshow",
                            fieldSetting.getFieldSourceShow(srcBillNumber), subindex);
                    // The hidden db column is reloaded so that saving keeps each existing
                    // condition on the column it already had.
                    this.getModel().setValue("dbfield", fieldSetting.getDbfield(), subindex);
                    subindex++;
                }
            }
        }
    }

    private boolean validateSavable() {
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        if(entries != null) {
            // One-based row number, used only in the messages.
            int i =1;
            StringBuilder sb = new StringBuilder();
            for (DynamicObject entry : entries) {
                // Either empty value-source field flags the row. One row can add two messages,
                // e.g. row 2 with no source and no alias adds two lines.
                if(StringUtils.isEmpty(entry.getString("fieldsource"))
                        || StringUtils.isEmpty(entry.getString("fieldsourceshow"))) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(String.format(ResManager.loadKDString("第%1$d行“值来源”为空。", "FahConditionSettingEdit_1", "fi-ai-formplugin", new Object[0]), i));
                }
                if(StringUtils.isEmpty(entry.getString("fieldname"))) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(String.format(ResManager.loadKDString("第%1$d行“字段别名”为空。", "FahConditionSettingEdit_2", "fi-ai-formplugin", new Object[0]), i));
                }
                i ++;
            }
            // All rows are checked before anything is reported, so every problem is shown in one
            // tip.
            if(sb.length() > 0) {
                this.getView().showTipNotification(sb.toString());
                return false;
            }
        }
        return true;
    }

    private DispatchZoneInfo getCurrentDispatchZoneInfo(){
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
        DispatchZoneInfo newZoneInfo = new DispatchZoneInfo();
        newZoneInfo.setIndex(getIndex());
        newZoneInfo.setZone(getBillArea());

        List<DispatchFieldInfo> list = new LinkedList<>();
        // Computed before the loop from the db columns that rows already hold. Rows with an empty
        // dbfield take free columns in order. Example: with constants [A,B,C] and row 1 holding B,
        // the free list is [A,C], and rows 2 and 3 get A then C. There must be at least as many
        // free columns as rows lacking one, or get(i) throws.
        List<String> noUsedDBField = getNoUsedDBField(entries);
        String srcBillNumber = getSrcBillNumber();
        int i = 0;
        for (DynamicObject entry : entries) {
            DispatchFieldInfo fieldInfo = new DispatchFieldInfo();
            fieldInfo.setFieldname(entry.getString("fieldname"));
            fieldInfo.setFieldsource(entry.getString("fieldsource"));
            String dbfield = entry.getString("dbfield");
            if (StringUtils.isEmpty(dbfield)) { // 动态获取新的数据库字段
                dbfield = noUsedDBField.get(i);
                i++;
            }
            fieldInfo.setDbfield(dbfield);
            // Called once name, source and db column are set, with the source bill number.
            FahDispatchRefDataHelper.resolveFieldType(fieldInfo, srcBillNumber);
            list.add(fieldInfo);
        }
        // A grid with no rows yields a disabled zone with an empty field list.
        newZoneInfo.setEnable(!list.isEmpty());
        newZoneInfo.setFieldSettings(list);
        return newZoneInfo;
    }

    private List<String> getNoUsedDBField(DynamicObjectCollection fields) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and removeAll
        // would fail on it.
        List<String> list = new ArrayList<>(Arrays.asList(FahEventDispatchSchemeConstant.CUST_CONDITION_DB_FIELDS));
        List<String> collect = fields.stream().filter(o -> StringUtils.isNotEmpty(o.getString("dbfield"))).map(o -> o.getString("dbfield")).collect(Collectors.toList());
        // Removes every used column and keeps the constant array's order, so free columns are
        // always handed out in the same order.
        list.removeAll(collect);
        return list;
    }

    private void showFieldSourceForm() {
        DVFEntityFilterInfo mainEntityInfo = new DVFEntityFilterInfo();
        DVFFieldFilterInfo defaultFieldFilter = new DVFFieldFilterInfo();
        defaultFieldFilter.setExcludedBasePropWithOrg(false);// 查询条件包含组织信息
        // The level limit and the entity list below bound what the field tree offers.
        mainEntityInfo.setMaxLevel(2);
        String bill = getSrcBillNumber();
        mainEntityInfo.setEntityType(bill);
        // The entry entities come from both the bill area and the source bill.
        mainEntityInfo.setEntryNumbers(TreeBuildUtils.getAllEntities(getBillArea(), bill));

        // No field filter mode, so the tree lists fields unfiltered apart from the settings above.
        defaultFieldFilter.setFilterMode(DVFFilterModeEnum.No_Filter);

        DVFPropWinInputParam dvfPropWinInputParam = new DVFPropWinInputParam(mainEntityInfo, defaultFieldFilter);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        // The tree form reads its input from the "param" custom parameter as fastjson text.
        showParameter.setCustomParam("param", JSON.toJSONString(dvfPropWinInputParam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the "fieldsourceshow" case in closedCallBack for the pick to
        // reach the row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "fieldsourceshow"));
        this.getView().showForm(showParameter);
    }

}
