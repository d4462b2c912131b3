/*
 * Edits a dynamic extract-field configuration: a source page, a source field chosen from that
 * page's fields, enabled extract modes, input-argument rows and custom-rule rows. Choosing a
 * source page builds the field drop-down list and a field-to-data-type map, and caches both in the
 * page cache as Base64. Later handlers (argument fields, source-field name and data type,
 * edit-mode reload) read them back from there, so a source page must have been chosen first. The
 * enabled modes are stored as a "|"-separated string of mode codes, and each code is also the row
 * index of that mode in funcentry.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahDynamicExtractFieldConfig extends AbstractFormPlugin {

    /**
     * Page-cache key for the serialized map from field value to DataValueTypeEnum, filled by
     * initComboList.
     */
    private static final String FIELD_DATATYPE_MAP = "FIELD_DATATYPE_MAP";
    /**
     * Page-cache key for the serialized drop-down item list, also filled by initComboList.
     */
    private static final String COMBO_ITEMS = "COMBO_ITEMS";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar items are handled in itemClick. The argument constant and expression cells are
        // handled as clicks in click.
        this.addItemClickListeners("tbmain", "tb_cust", "tb_arg");
        this.addClickListeners("arg_constant", "arg_expression");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // With an empty enablefunction the flag stays false and the custom panel stays hidden.
        String enablefunction = (String) this.getModel().getValue("enablefunction");
        Boolean flag = Boolean.FALSE;
        if (StringUtils.isNotEmpty(enablefunction)) {
            String[] split = enablefunction.split("\\|");
            // 元素去重
            Set<String> functionSet = Arrays.stream(split).collect(Collectors.toSet());
            // 启用选项中含自定义规则时，显示自定义面板
            if (functionSet.contains(ObjectConverterFactory.getString(ExtractModeEnum.CUST_RULE.getCode()))) {
                flag = Boolean.TRUE;
            }
        }
        this.getView().setVisible(flag, "custpanel");
        // Both property panels start hidden; a later datatype change shows one of them.
        this.getView().setVisible(Boolean.FALSE, "baseprop", "assistprop");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The mode entry is rebuilt on every bind, before the edit-mode values are applied to its
        // rows.
        this.initFunctionEntry();

        if (isEdit()) {
            // In edit mode the source page and field are locked, and the page reference is
            // restored from the stored page number.
            this.getView().setEnable(Boolean.FALSE, "sourcepageid", "sourcefield");
            getModel().setValue("sourcepageid", getModel().getValue("sourcepage"));

            DynamicObjectCollection argentry = this.getModel().getEntryEntity("argentry");
            if (!argentry.isEmpty()) {
                for (int i = 0; i < argentry.size(); i++) {
                    ComboEdit comboEdit = (ComboEdit) this.getView().getFlexControl("arg_field", i);
                    // Every argument row gets the same cached field list from initComboList. This
                    // relies on a source-page change having cached it earlier on this page.
                    List<ComboItem> items = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(COMBO_ITEMS));
                    comboEdit.setComboItems(items);
                }
            }
            // 启用选项
            String enablefunction = (String) this.getModel().getValue("enablefunction");
            if (!StringUtils.isEmpty(enablefunction)) {
                // Each code is used as a row index. For example, "0|2" ticks func_enable on rows 0
                // and 2.
                String[] split = enablefunction.split("\\|");
                for (String indexStr : split) {
                    this.getModel().setValue("func_enable", Boolean.valueOf(true), ObjectConverterFactory.getInteger(indexStr));
                }
            }

            // 名称

            this.getModel().setValue("name", findNameByNumber((String) this.getModel().getValue("sourcefield")));
        }
    }

    private boolean isEdit() {
        // A record counts as existing only when its id is set and not zero.
        return getModelID() != null && getModelID() != 0L;
    }

    private Long getModelID() {
        return (Long) this.getModel().getValue("id");
    }

    private void initFunctionEntry() {
        // Creates one row per ExtractModeEnum value and writes each description at the row index
        // equal to its code. This only lines up if the codes run 0 to n-1.
        this.getModel().batchCreateNewEntryRow("funcentry", ExtractModeEnum.values().length);
        for (ExtractModeEnum extractModeEnum : ExtractModeEnum.values()) {
            this.getModel().setValue("func_desc", extractModeEnum.getName().loadKDString(), extractModeEnum.getCode());
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "arg_add": {
                // Arguments need a source page first, because their field list comes from that
                // page.
                if (StringUtils.isEmpty(this.getModel().getValue("sourcepage"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择所属页面。", "FahDynamicExtractFieldConfig_1",
                            "fi-ai-formplugin", new Object[0]));
                    return;
                }
                int index = this.getModel().createNewEntryRow("argentry");
                // A new argument row starts with all value inputs locked; choosing arg_source in
                // propertyChanged unlocks exactly one of them.
                this.getView().setEnable(Boolean.FALSE, index, "arg_field", "arg_constant", "arg_expression", "arg_datatype");
            }
            break;
            case "arg_delete": {
                EntryGrid argentry = this.getControl("argentry");
                // Deletes whichever argument rows are selected in the grid; with none selected no
                // rows are removed.
                this.getModel().deleteEntryRows("argentry", argentry.getSelectRows());
            }
            break;

            case "cust_add": {
                int custIndex = this.getModel().createNewEntryRow("custentry");
                // A new custom-rule row starts with its number, name and description cells
                // disabled.
                this.getView().setEnable(Boolean.FALSE, custIndex, "cust_number", "cust_name", "cust_desc");
            }
            break;
            case "cust_delete": {
                EntryGrid custentry = this.getControl("custentry");
                this.getModel().deleteEntryRows("custentry", custentry.getSelectRows());
            }
            break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "arg_constant":
                // Opens the constant-value form as a modal. The callback id "arg_constant" sends
                // the result to closedCallBack.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fah_constant_value");
                showParameter.setCloseCallBack(new CloseCallBack(this, "arg_constant"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                int index = this.getModel().getEntryCurrentRowIndex("argentry");
                //获取，设置常量值
                String argConstant = (String) this.getModel().getValue("arg_constant", index);
                // Passes the row's existing constant, if any, so the dialog can start from it.
                if (StringUtils.isNotEmpty(argConstant)){
                    showParameter.setCustomParam("value",argConstant);
                }
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        if ("arg_constant".equals(e.getActionId())) {
            // Writes to the row that is current when the dialog closes. A null return, such as a
            // cancel, leaves the value unchanged.
            int index = getModel().getEntryCurrentRowIndex("argentry");
            if (e.getReturnData() != null) {
                getModel().setValue("arg_constant", e.getReturnData(), index);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is used, so only one row is updated for each
        // change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propertyName) {
            case "arg_source":
                // Each source mode unlocks its own input and clears and locks the other two, so a
                // row holds at most one kind of value. Field mode also loads the cached field list
                // into this row's drop-down.
                if (ObjectConverterFactory.getString(ExtractTypeEnum.SOURCE_FIELD.getCode()).equals(newValue)) {
                    fillCheckBoxList(rowIndex);
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "arg_field");
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "arg_constant", "arg_expression");
                    this.getModel().setValue("arg_constant", null, rowIndex);
                    this.getModel().setValue("arg_expression", null, rowIndex);
                } else if (ObjectConverterFactory.getString(ExtractTypeEnum.CONSTANT_VALUE.getCode()).equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "arg_constant");
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "arg_field", "arg_expression");
                    this.getModel().setValue("arg_field", null, rowIndex);
                    this.getModel().setValue("arg_expression", null, rowIndex);
                } else if (ObjectConverterFactory.getString(ExtractTypeEnum.EXPRESSION.getCode()).equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "arg_expression");
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "arg_field", "arg_constant");
                    this.getModel().setValue("arg_constant", null, rowIndex);
                    this.getModel().setValue("arg_field", null, rowIndex);
                }

                break;

            case "sourcepageid":
                // Keeps the stored page number in step with the chosen page (null when cleared),
                // then rebuilds and caches the field list for that page.
                DynamicObject sourcePageDyn = (DynamicObject) newValue;
                if (sourcePageDyn == null) {
                    this.getModel().setValue("sourcepage", null);
                } else {
                    this.getModel().setValue("sourcepage", sourcePageDyn.getString("number"));
                }
                List<ComboItem> comboItems = this.initComboList();
                // 来源字段
                ComboEdit comboEdit = this.getControl("sourcefield");
                comboEdit.setComboItems(comboItems);
                break;
            // 入参字段
            case "arg_field":
                Map<String, DataValueTypeEnum> fieldDataTypeMap = (Map<String, DataValueTypeEnum>) SerializationUtils.deSerializeFromBase64(getPageCache().get(FIELD_DATATYPE_MAP));
                // 入参字段被清空时没有对应的数据类型
                DataValueTypeEnum argDataType = fieldDataTypeMap.get(newValue);
                if (argDataType != null) {
                    this.getModel().setValue("arg_datatype", argDataType.getCode(), rowIndex);
                }
                break;
            // 来源字段
            case "sourcefield":
                // The name is looked up with the full path before the value is cut down to the
                // last segment. For example, "entry.amount" becomes "amount".
                String fieldNumber = (String) newValue;
                if (StringUtils.isEmpty(fieldNumber)) {
                    this.getModel().setValue("name", null);
                    this.getModel().setValue("number", null);
                    break;
                }
                // 设置名称
                this.getModel().setValue("name", findNameByNumber(fieldNumber));
                if (fieldNumber.contains(".")) {
                    // 从全路径字段中截取字段编码
                    fieldNumber = fieldNumber.substring(fieldNumber.lastIndexOf(".") + 1, fieldNumber.length());
                }

                // Passing the current id is meant to keep the record being edited from being
                // reported as its own duplicate. A match only shows a warning; it does not block
                // the change.
                if (FahEventRuleCfgDAO.isExistsSameDynExtFldCfg((Long) this.getModel().getValue("id"),
                        this.getModel().getValue("sourcepage"), fieldNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在相同“来源界面-来源字段”的配置，保存将覆盖旧记录。", "FahDynamicExtractFieldConfig_2",
                            "fi-ai-formplugin", new Object[0]));
                }

                // 设置真实的字段编码
                this.getModel().setValue("number", fieldNumber);


                fieldDataTypeMap = (Map<String, DataValueTypeEnum>) SerializationUtils.deSerializeFromBase64(getPageCache().get(FIELD_DATATYPE_MAP));
                // The data type is read with the full, uncut field value, because that is the key
                // the cached map uses.
                this.getModel().setValue("datatype", fieldDataTypeMap.get(newValue).getCode(), rowIndex);
                break;

            // 启用选项
            case "func_enable":
                // The row index is the mode code. Unticking the custom-rule mode hides the panel
                // and deletes all custom-rule rows.
                if (ExtractModeEnum.CUST_RULE == ExtractModeEnum.getEnumByCode(rowIndex)) {
                    this.getView().setVisible((Boolean) newValue, "custpanel");
                    if (!(Boolean) newValue) {
                        this.getModel().deleteEntryData("custentry");
                    }
                }
                break;
            case "datatype":
                // Base and assist types each show their own panel and hide the other; any other
                // type leaves both panels as they were.
                if (DataValueTypeEnum.BaseProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, "baseprop");
                    this.getView().setVisible(Boolean.FALSE, "assistprop");
                } else if (DataValueTypeEnum.AssistProp.getCode() == ObjectConverterFactory.getByte(newValue)) {
                    this.getView().setVisible(Boolean.FALSE, "baseprop");
                    this.getView().setVisible(Boolean.TRUE, "assistprop");
                }
            default:
                break;
        }
    }

    private String findNameByNumber(String number) {
        // Matches on the drop-down value and returns the part of the caption after its last ".".
        // For example, "Entry.Amount" gives "Amount". Returns null when nothing matches.
        List<ComboItem> items = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(COMBO_ITEMS));
        for (ComboItem item : items) {
            if (number.equals(item.getValue())) {
                String name = item.getCaption().getLocaleValue();
                if (name.contains(".")) {
                    name = name.substring(name.lastIndexOf(".") + 1, name.length());
                }
                return name;
            }
        }
        return null;
    }

    private List<ComboItem> initComboList() {
        // The metadata comes from the current sourcepage number, which the sourcepageid branch
        // sets just before calling this.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType((String) this.getModel().getValue("sourcepage"));
        Map<String, DataValueTypeEnum> fieldDataTypeMap = new HashMap<>(16);
        // createComboItems also fills the passed-in map with each field's data type, and both
        // results are cached for later events.
        List<ComboItem> items = EventRuleUtils.createComboItems(mainEntityType, fieldDataTypeMap);
        // 缓存字段数据类型及下拉项
        getPageCache().put(FIELD_DATATYPE_MAP, SerializationUtils.serializeToBase64(fieldDataTypeMap));
        getPageCache().put(COMBO_ITEMS, SerializationUtils.serializeToBase64(items));

        return items;
    }

    private void fillCheckBoxList(int rowIndex) {
        // Fills the field drop-down on a single argument row, since each row has its own flex
        // control.
        ComboEdit comboEdit = (ComboEdit) this.getView().getFlexControl("arg_field", rowIndex);
        List<ComboItem> items = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(getPageCache().get(COMBO_ITEMS));
        comboEdit.setComboItems(items);
    }
}
