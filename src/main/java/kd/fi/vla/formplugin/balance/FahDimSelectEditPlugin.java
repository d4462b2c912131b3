/*
 * Backs a form where the user builds a list of balance-report dimensions as rows of "entryentity".
 * Each row holds a dimtype, a dimension (dimdata is the shown name and dimdata_real is its id), a
 * sourceentity telling where that dimension's values live, and chosen values (dimvalue is the
 * shown names and dimvalue_real is a JSON list of ids). When the form opens, a serialized
 * FahBalanceDimRptModel is turned back into rows. Clicks on dimdata or dimvalue open pickers, and
 * their close callbacks fill the current row or add rows. btn_ok folds the rows into a new model,
 * returns it to the parent and closes the form.
 */
package kd.fi.vla.formplugin.balance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.CreateFormList;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.FahBalanceDimDao;
import kd.fi.vla.fah.dto.FahBalanceDimRptModel;

public class FahDimSelectEditPlugin extends AbstractFormPlugin {
    /**
     * Separator inside sourceentity, which is either a plain entity number or
     * bos_assistantdata_detail + this separator + a group id; selectDimRealValue splits on it and
     * queryDimValueName checks for it.
     */
    private static final String interlude = "-dimse-";
    private static final String bos_assistantdata_detail = "bos_assistantdata_detail";
    /**
     * Shown names for the three entity numbers offered under dimtype "5"; rows of that type store
     * the entity number itself as their id, so rebuilding those rows needs this map to restore a
     * readable dimdata.
     */
    private static final Map<String, String> numberAndNameMap = new HashMap<>(3);
    static {
        numberAndNameMap.put("fah_evt_class", ResManager.loadKDString("业务大类", "FahDimBalanceRptUtils_4", "fi-ai-business"));
        numberAndNameMap.put("fah_evt_type", ResManager.loadKDString("业务小类", "FahDimBalanceRptUtils_5", "fi-ai-business"));
        numberAndNameMap.put("fah_evt_linetype", ResManager.loadKDString("事件行类型", "FahDimBalanceRptUtils_6", "fi-ai-business"));
    }
    /**
     * Limits the dimtype dropdown to the values listed in the "dimTypes" custom parameter and
     * keeps each item's caption from the field definition; without the parameter the full list
     * stays, while an empty list leaves no options.
     */
    private void resetDimTypeCombo() {
        List<String> dimTypes = (List<String>) this.getView().getFormShowParameter().getCustomParam("dimTypes");
        if (null != dimTypes) {
            List<ComboItem> comboItems = new ArrayList<>(8);
            ComboEdit comboEdit = (ComboEdit) this.getControl("dimtype");
            ComboProp comboProp = (ComboProp) comboEdit.getDesenPropByEntry();
            comboProp.getComboItems().stream().filter(t -> dimTypes.contains(t.getValue())).forEach(t -> {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(t.getValue());
                comboItem.setCaption(t.getName());
                comboItems.add(comboItem);
            });
            comboEdit.setComboItems(comboItems);
        }
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // dimdata and dimvalue are handled as clicks because both are filled from pickers rather
        // than typed in.
        this.addClickListeners(new String[]{"dimdata", "dimvalue", "btn_ok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dropdown is narrowed once, when the form's data is first created, before any row is
        // rebuilt or edited.
        this.resetDimTypeCombo();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object balancedimStr = this.getView().getFormShowParameter().getCustomParam("balancedim_str");
        // Without a model from the parent the form starts with no rebuilt rows.
        if (balancedimStr == null || StringUtils.isBlank(balancedimStr)) {
            return;
        }
        FahBalanceDimRptModel dimModel = (FahBalanceDimRptModel) SerializationUtils.fromJsonString(balancedimStr.toString(), FahBalanceDimRptModel.class);
        // Rows holding no data are cleared before createEntryData appends one row per dimension in
        // the model.
        this.getModel().clearNoDataRow();
        this.createEntryData(dimModel);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key_cl = ((Control) evt.getSource()).getKey();
        switch (key_cl) {
            case "dimdata":
                this.selectDimData();
                break;
            case "dimvalue":
                this.selectDimRealValue();
                break;
            case "btn_ok":
                this.generateDimData();
                break;
            default:
                break;
        }
    }

    /**
     * Walks every row, skipping rows with no dimtype or no dimdata_real, and puts each kept row
     * into the model map for its type. The key is dimdata_real, as a Long for types "0" to "4" and
     * as a String for "5"; the value is dimvalue_real parsed from JSON, or an empty list. Two rows
     * with the same type and key leave only the later row's values. A model is returned even when
     * no row qualifies, and in that case it carries no show message.
     */
    private void generateDimData() {
        FahBalanceDimRptModel result = new FahBalanceDimRptModel();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        StringBuilder sbd = new StringBuilder();
        Boolean isBigName = false;
        for (DynamicObject entry : entryentity) {
            Object dimtype = entry.get("dimtype");
            Object dimdata = entry.get("dimdata_real");
            Object dimvalue = entry.get("dimvalue_real");
            if (StringUtils.isBlank(dimtype) || StringUtils.isBlank(dimdata)) {
                continue;
            }
            switch (dimtype.toString()) {
                case "0":
                    // An empty value list still records the dimension, so a dimension chosen
                    // without values stays in the model.
                    result.getDimValueMap_common().put(ObjectConverterFactory.getLong(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                case "1":
                    result.getDimValueMap_acctAsst().put(ObjectConverterFactory.getLong(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                case "2":
                    result.getDimValueMap_biz().put(ObjectConverterFactory.getLong(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                case "3":
                    result.getDimValueMap_desc().put(ObjectConverterFactory.getLong(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                case "4":
                    result.getDimValueMap_mcflowAsst().put(ObjectConverterFactory.getLong(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                case "5":
                    result.getBizSimpleValueMap().put(ObjectConverterFactory.getString(dimdata), StringUtils.isNotBlank(dimvalue) ? (List<Long>) SerializationUtils.fromJsonString(dimvalue.toString(), List.class) : new ArrayList<>(0));
                    break;
                default:
                    break;
            }
            // The length check happens before appending, so the last piece can push the text past
            // 50. For example, with pieces of 20 characters the buffer grows to 20, 40 and then
            // 60, and only a fourth row sets isBigName.
            if (sbd.length() < 50) {
                Object data = entry.get("dimdata");
                Object value = entry.get("dimvalue");
                sbd.append(data).append(":").append(value).append(",");
            } else {
                isBigName = true;
            }
        }
        // A length above 1 means at least one "data:value," piece exists; subSequence drops the
        // trailing comma and "..." marks that later rows were left out.
        if (sbd.length() > 1) {
            String name = sbd.subSequence(0, sbd.length() - 1).toString();
            result.setShowMessage(isBigName ? name + "..." : name);
        }
        // The data is handed back before close so the parent's close callback receives it.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Keeps each row's hidden fields in step with its shown ones by clearing the dependent fields
     * whenever a field above them changes or is emptied. Only the first entry of the change set is
     * read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        // Emptying the shown value names also drops the stored id list, so generateDimData then
        // records the dimension with an empty list.
        if (propName.equalsIgnoreCase("dimvalue")) {
            Object newValue = data.getNewValue();
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("dimvalue_real", null);
            }
        } else if (propName.equalsIgnoreCase("dimtype")) {
            Object oldValue = data.getOldValue();
            Object newValue = data.getNewValue();
            // Dimension ids picked under one type are not valid under another, so a type change
            // empties the whole row below dimtype.
            if (!newValue.equals(oldValue)) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("dimdata", null, rowIndex);
                this.getModel().setValue("dimdata_real", null, rowIndex);
                this.getModel().setValue("sourceentity", null, rowIndex);
                this.getModel().setValue("dimvalue", null, rowIndex);
                this.getModel().setValue("dimvalue_real", null, rowIndex);
            }
        } else if (propName.equalsIgnoreCase("dimdata")) {
            Object newValue = data.getNewValue();
            // Emptying the dimension clears its source and values, which belong to the dimension
            // that was removed.
            if (StringUtils.isBlank(newValue)) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("dimdata_real", null, rowIndex);
                this.getModel().setValue("sourceentity", null, rowIndex);
                this.getModel().setValue("dimvalue", null, rowIndex);
                this.getModel().setValue("dimvalue_real", null, rowIndex);
            } else if (!newValue.equals(data.getOldValue())) {
                // Values chosen for the previous dimension do not belong to the new one.
                int changedRow = data.getRowIndex();
                this.getModel().setValue("dimvalue", null, changedRow);
                this.getModel().setValue("dimvalue_real", null, changedRow);
            }
        }
    }

    /**
     * Opens a multi-select list of the values for the current row's dimension. It first checks
     * dimtype, then dimdata, then sourceentity; an empty sourceentity means getDimSource found
     * neither value type "1" nor "2".
     */
    private void selectDimRealValue() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object dimtype = this.getModel().getValue("dimtype", rowIndex);
        if (StringUtils.isBlank(dimtype)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择维度类型。", "FahDimSelectEditPlugin_0", "fi-ai-formplugin"));
            return;
        }
        Object dimdata = this.getModel().getValue("dimdata", rowIndex);
        if (StringUtils.isBlank(dimdata)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择维度信息。", "FahDimSelectEditPlugin_2", "fi-ai-formplugin"));
            return;
        }
        Object sourceentity = this.getModel().getValue("sourceentity", rowIndex);
        if (StringUtils.isBlank(sourceentity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("非基础资料、辅助资料维度，暂不支持录入。", "FahDimSelectEditPlugin_3", "fi-ai-formplugin"));
            return;
        }

        ListShowParameter showListForm;
        // For example, "bos_assistantdata_detail-dimse-123" opens the bos_assistantdata_detail
        // list filtered to group.id 123.
        if (sourceentity.toString().contains(interlude)) {
            String[] split = sourceentity.toString().split(interlude);
            showListForm = (ListShowParameter) CreateFormList.createShowListForm(split[0], this.getPageCache());
            ListFilterParameter filterParameter = new ListFilterParameter();
            filterParameter.getQFilters().add(new QFilter("group.id", "in", ObjectConverterFactory.getLong(split[1])));
            showListForm.setListFilterParameter(filterParameter);
        } else {
            showListForm = (ListShowParameter) CreateFormList.createShowListForm(sourceentity.toString(), this.getPageCache());
        }
        showListForm.setMultiSelect(true);
        // The picked rows come back through closedCallBack under "fah_ck_dimvalue".
        showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimvalue"));
        this.getView().showForm(showListForm);
    }

    /**
     * Collects dimdata_real from every row of the given type, including the current row. Values
     * are Strings for "5" and Longs otherwise, matching how each type stores its ids, so they can
     * be used in an id filter.
     */
    private List<Object> getDimDatas(String dimtype) {
        List<Object> result = new ArrayList<>();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject data : entryentity) {
            if (!dimtype.equalsIgnoreCase(data.getString("dimtype"))) {
                continue;
            }
            Object dimdataReal = data.get("dimdata_real");
            if (StringUtils.isNotBlank(dimdataReal)) {
                result.add(dimtype.equalsIgnoreCase("5") ? dimdataReal.toString() : ObjectConverterFactory.getLong(dimdataReal));
            }
        }
        return result;
    }

    /**
     * Opens the dimension picker that matches the current row's dimtype. Each picker has its own
     * callback action, and dimensions already used by rows of the same type are excluded.
     */
    private void selectDimData() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object dimtype = this.getModel().getValue("dimtype", rowIndex);
        if (StringUtils.isBlank(dimtype)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择维度类型。", "FahDimSelectEditPlugin_0", "fi-ai-formplugin"));
            return;
        }
        // The result is read before the switch because type "0" passes it to the custom form and
        // the other types turn it into a "not in" filter.
        List<Object> datas = this.getDimDatas(ObjectConverterFactory.getString(dimtype));//已存在的维度信息
        ListShowParameter showListForm;
        switch (dimtype.toString()) {
            case "0":
                //定制化界面
                FormShowParameter param = new FormShowParameter();
                param.setFormId("fah_commonselect");
                param.getOpenStyle().setShowType(ShowType.Modal);
                // The parent's ASSISTANT_ITEMS and accounttable are passed on unchanged;
                // closedCallBack reads accounttable again to resolve the returned numbers.
                param.setCustomParam("ASSISTANT_ITEMS", this.getView().getFormShowParameter().getCustomParam("ASSISTANT_ITEMS"));
                param.setCustomParam("accounttable", this.getView().getFormShowParameter().getCustomParam("accounttable"));
                // Type "0" sends the used ids to the custom form as JSON and returns before the
                // common "not in" filter below.
                param.setCustomParam("hasselectvalue", SerializationUtils.toJsonString(datas));
                param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_commonselect"));
                this.getView().showForm(param);
                return;
            case "1":
            // Types "1" and "4" both pick from bd_asstacttype and share one callback action, which
            // copies the row's own dimtype onto any added rows.
            case "4":
                showListForm = (ListShowParameter) CreateFormList.createShowListForm("bd_asstacttype", this.getPageCache());
                showListForm.setMultiSelect(true);
                showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimdataselect_bd_asstacttype"));
                break;
            case "2":
                showListForm = (ListShowParameter) CreateFormList.createShowListForm("ai_asstacttype", this.getPageCache());
                showListForm.setMultiSelect(true);
                showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimdataselect_ai_asstacttype"));
                break;
            case "3":
                showListForm = (ListShowParameter) CreateFormList.createShowListForm("bd_desc_asstacttype", this.getPageCache());
                // Type "3" does not set multi-select, and its callback reads only the first
                // selected row.
                showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimdataselect_bd_desc_asstacttype"));
                break;
            case "5":
                showListForm = (ListShowParameter) CreateFormList.createShowListForm("bos_entityobject", this.getPageCache());
                List<String> numberCol = new ArrayList<>(3);
                numberCol.add("fah_evt_class");
                numberCol.add("fah_evt_type");
                numberCol.add("fah_evt_linetype");
                ListFilterParameter filterParameter = new ListFilterParameter();
                // Only the three entity objects named in numberAndNameMap can be picked.
                filterParameter.getQFilters().add(new QFilter("id", "in", numberCol));
                showListForm.setListFilterParameter(filterParameter);
                showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimdataselect_bos_entityobject"));
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("维度类型错误，暂不支持。", "FahDimSelectEditPlugin_1", "fi-ai-formplugin"));
                return;
        }

        if (!datas.isEmpty()) {
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            // For type "5" this combines with the "in" filter, so already used entity numbers drop
            // out of the three choices.
            qFilters.add(new QFilter("id", "not in", datas));
        }
        this.getView().showForm(showListForm);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The current row when the picker closes is the row that opened it, and any added rows are
        // placed after it.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (actionId) {
            // The custom form returns common-assist numbers, which are matched by number against
            // the items of the account table; numbers with no match are skipped.
            case "fah_commonselect":
                if (returnData == null) {
                    return;
                }
                List<String> commonAssistNumbers = (List<String>) returnData;
                Object accounttable = this.getView().getFormShowParameter().getCustomParam("accounttable");
                List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(ObjectConverterFactory.getLong(accounttable));
                if (null == comAssist || comAssist.isEmpty()) {
                    return;
                }
                Map<String, CommonAssistItem> commonAssistMap = new HashMap<>(comAssist.size());
                for (CommonAssistItem assistItem : comAssist) {
                    commonAssistMap.put(assistItem.getComassistnumber(), assistItem);
                }
                for (int i = 0; i < commonAssistNumbers.size(); i++) {
                    String number = commonAssistNumbers.get(i);
                    CommonAssistItem commonAssistItem = commonAssistMap.get(number);
                    if (null == commonAssistItem) {
                        continue;
                    }
                    int index;
                    // The item at position 0 fills the current row. Every later item gets a new
                    // row that becomes current and copies the original row's dimtype, so the
                    // dimension pickers open for that row use the right type.
                    if (i == 0) {
                        index = rowIndex;
                    } else {
                        index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setEntryCurrentRowIndex("entryentity", index);
                        Object dimType = this.getModel().getValue("dimtype", rowIndex);
                        this.getModel().setValue("dimtype", dimType, index);
                    }
                    this.getModel().setValue("dimdata", commonAssistItem.getComassistname(), index);
                    this.getModel().setValue("dimdata_real", commonAssistItem.getId(), index);
                    // Value source type "1" names the entity directly; any other type goes through
                    // the grouped assistant-data form, the same rule createEntryData applies.
                    this.getModel().setValue("sourceentity", commonAssistItem.getValuesourcetype().equals("1") ? commonAssistItem.getValuesource() : bos_assistantdata_detail + interlude + commonAssistItem.getValuesource(), index);
                }
                break;
            case "fah_ck_dimdataselect_bd_asstacttype":
                this.callBackOfMulSelect(returnData, rowIndex, "bd_asstacttype");
                break;
            case "fah_ck_dimdataselect_ai_asstacttype":
                this.callBackOfMulSelect(returnData, rowIndex, "ai_asstacttype");
                break;
            case "fah_ck_dimdataselect_bd_desc_asstacttype":
                if (returnData == null) {
                    return;
                }
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if (rows.isEmpty()) {
                    return;
                }
                // This picker is single-select, so only the first returned row is used.
                ListSelectedRow row = rows.get(0);
                this.getModel().setValue("dimdata", row.getName(), rowIndex);
                this.getModel().setValue("dimdata_real", row.getPrimaryKeyValue(), rowIndex);
                this.getModel().setValue("sourceentity", this.getDimSource("bd_desc_asstacttype", ObjectConverterFactory.getLong(row.getPrimaryKeyValue())), rowIndex);
                break;
            case "fah_ck_dimdataselect_bos_entityobject":
                if (returnData == null) {
                    return;
                }
                ListSelectedRowCollection rows1 = (ListSelectedRowCollection) returnData;
                if (rows1.isEmpty()) {
                    return;
                }
                ListSelectedRow row1 = rows1.get(0);
                this.getModel().setValue("dimdata", row1.getName(), rowIndex);
                this.getModel().setValue("dimdata_real", row1.getPrimaryKeyValue(), rowIndex);
                // For type "5" the primary key is the entity number, so it serves as both the id
                // and the sourceentity, and queryDimValueName then queries that entity directly.
                this.getModel().setValue("sourceentity", row1.getPrimaryKeyValue(), rowIndex);
                break;
            // Stores the picked ids as a JSON list in dimvalue_real and their names, cut off with
            // "..." under the same 50-character rule as generateDimData, in dimvalue.
            case "fah_ck_dimvalue":
                if (returnData == null) {
                    return;
                }
                ListSelectedRowCollection rows2 = (ListSelectedRowCollection) returnData;
                if (rows2.isEmpty()) {
                    return;
                }
                List<Long> valueCol = new ArrayList<>(rows2.size());
                StringBuilder sbd = new StringBuilder();
                Boolean isBigName = false;
                for (ListSelectedRow row2 : rows2) {
                    valueCol.add(ObjectConverterFactory.getLong(row2.getPrimaryKeyValue()));
                    if (sbd.length() < 50) {
                        sbd.append(row2.getName()).append(",");
                    } else {
                        isBigName = true;
                    }
                }
                // rows2 is not empty here, so the buffer holds at least one name and a trailing
                // comma.
                String name = sbd.subSequence(0, sbd.length() - 1).toString();
                this.getModel().setValue("dimvalue", isBigName ? name + "..." : name, rowIndex);
                this.getModel().setValue("dimvalue_real", SerializationUtils.toJsonString(valueCol), rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Spreads a multi-selection over rows. The first picked item fills the current row, and each
     * further item fills a batch-created row that copies the current row's dimtype. For example,
     * three picks at row 2 fill rows 2, a and b, where a and b are the new indexes. Each row's
     * sourceentity comes from getDimSource on the picked asstacttype id.
     */
    private void callBackOfMulSelect(Object returnData, int rowIndex, String asstType) {
        if (returnData == null) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows.isEmpty()) {
            return;
        }
        List<Integer> rowIndexList = new ArrayList<>(rows.size());
        rowIndexList.add(rowIndex);
        if (rows.size() > 1) {
            Object dimType = this.getModel().getValue("dimtype", rowIndex);
            int[] newIndexArr = this.getModel().batchCreateNewEntryRow("entryentity", rows.size() - 1);
            for (int index : newIndexArr) {
                rowIndexList.add(index);
                this.getModel().setValue("dimtype", dimType, index);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            Integer newIndex = rowIndexList.get(i);
            this.getModel().setValue("dimdata", row.getName(), newIndex);
            this.getModel().setValue("dimdata_real", row.getPrimaryKeyValue(), newIndex);
            this.getModel().setValue("sourceentity", this.getDimSource(asstType, ObjectConverterFactory.getLong(row.getPrimaryKeyValue())), newIndex);
        }
    }

    /**
     * Rebuilds rows from a model. It creates dimModel.size() rows up front, then fills them in a
     * fixed order: common "0", then types "1" to "4" through createDimEntryData, then "5". The
     * cursor i moves across all groups, and each call returns the advanced index.
     */
    private void createEntryData(FahBalanceDimRptModel dimModel) {
        if (dimModel.isEmpty()) {
            return;
        }
        //新增相同的维度，需要填充名称、来源表单标识、维度值名称
        int[] entryentities = this.getModel().batchCreateNewEntryRow("entryentity", dimModel.size());
        int i = 0;
        Long[] commonAsstSeq = new Long[2];
        // Maps each dimension id to a tuple whose item1 holds the localized name;
        // createDimEntryData reads names from it.
        Map<Long, Tuple<LocaleString, String>> baseDataIdAndName = FahBalanceDimDao.queryBaseDataIdAndName(dimModel, commonAsstSeq);
        Object accounttable = this.getView().getFormShowParameter().getCustomParam("accounttable");
        // Common dimensions are resolved against the common-assist items of the parent's account
        // table. A key with no matching item takes no row, so the cursor only moves on a match.
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(ObjectConverterFactory.getLong(accounttable));
        for (Map.Entry<Long, List<Long>> entry : dimModel.getDimValueMap_common().entrySet()) {
            Long key_dim = entry.getKey();
            List<Long> value_dim = entry.getValue();
            for (CommonAssistItem commonAssistItem : comAssist) {
                if (commonAssistItem.getId().equals(key_dim)) {//维度类型、维度名称、维度来源、维度值集合
                    int currIndex = entryentities[i++];
                    this.getModel().setValue("dimtype", "0", currIndex);
                    this.getModel().setValue("dimdata", commonAssistItem.getComassistname(), currIndex);
                    this.getModel().setValue("dimdata_real", commonAssistItem.getId(), currIndex);
                    Object sourceEntity = commonAssistItem.getValuesourcetype().equals("1") ? commonAssistItem.getValuesource() : bos_assistantdata_detail + interlude + commonAssistItem.getValuesource();
                    this.getModel().setValue("sourceentity", sourceEntity, currIndex);
                    // A dimension without values keeps the row, and dimvalue and dimvalue_real
                    // stay empty.
                    if (value_dim.isEmpty()) {
                        this.getModel().setValue("dimvalue", null, currIndex);
                        this.getModel().setValue("dimvalue_real", null, currIndex);
                        continue;
                    }
                    this.getModel().setValue("dimvalue", this.queryDimValueName(sourceEntity, value_dim), currIndex);
                    // dimvalue_real uses the same JSON list form that generateDimData parses back.
                    this.getModel().setValue("dimvalue_real", SerializationUtils.toJsonString(value_dim), currIndex);
                }
            }
        }
        i = this.createDimEntryData(dimModel.getDimValueMap_acctAsst(), "bd_asstacttype", "1", entryentities, i, baseDataIdAndName);
        i = this.createDimEntryData(dimModel.getDimValueMap_biz(), "ai_asstacttype", "2", entryentities, i, baseDataIdAndName);
        i = this.createDimEntryData(dimModel.getDimValueMap_desc(), "bd_desc_asstacttype", "3", entryentities, i, baseDataIdAndName);
        i = this.createDimEntryData(dimModel.getDimValueMap_mcflowAsst(), "bd_asstacttype", "4", entryentities, i, baseDataIdAndName);
        for (Map.Entry<String, List<Long>> entry : dimModel.getBizSimpleValueMap().entrySet()) {
            String key_dim = entry.getKey();
            List<Long> value_dim = entry.getValue();
            int currIndex = entryentities[i++];
            this.getModel().setValue("dimtype", "5", currIndex);
            // Type "5" rows store the entity number as both id and source, and only the shown name
            // comes from numberAndNameMap.
            this.getModel().setValue("dimdata", numberAndNameMap.get(key_dim), currIndex);
            this.getModel().setValue("dimdata_real", key_dim, currIndex);
            this.getModel().setValue("sourceentity", key_dim, currIndex);
            if (value_dim.isEmpty()) {
                this.getModel().setValue("dimvalue", null, currIndex);
                this.getModel().setValue("dimvalue_real", null, currIndex);
                continue;
            }
            this.getModel().setValue("dimvalue", this.queryDimValueName(key_dim, value_dim), currIndex);
            this.getModel().setValue("dimvalue_real", SerializationUtils.toJsonString(value_dim), currIndex);
        }
    }

    /**
     * Builds the shown names for a list of value ids. For a grouped source it queries
     * bos_assistantdata_detail by id; otherwise it queries the entity named by the source. Names
     * follow the query order and the 50-character "..." rule. It returns null for a null source or
     * when no id matches.
     */
    private String queryDimValueName(Object sourceEntity, List<Long> ids) {
        if (sourceEntity == null) {
            return null;
        }
        // Only the part before the separator matters here, because value ids already identify rows
        // inside the group.
        String baseDataNumber = sourceEntity.toString().contains(interlude) ? bos_assistantdata_detail : sourceEntity.toString();
        StringBuilder sbd = new StringBuilder();
        Boolean isBigName = false;
        DynamicObjectCollection dataCol = QueryServiceHelper.query(baseDataNumber, "id,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject data : dataCol) {
            String name = data.getString("name");
            if (sbd.length() < 50) {
                sbd.append(name).append(",");
            } else {
                isBigName = true;
            }
        }
        // none of the ids were found
        if (sbd.length() == 0) {
            return null;
        }
        String name = sbd.subSequence(0, sbd.length() - 1).toString();
        return isBigName ? name + "..." : name;
    }

    /**
     * Fills one row per dimension of one type from the shared index onward, taking the shown name
     * from baseDataIdAndName and the source from getDimSource. It returns the index after the last
     * row it used, so the caller can pass it to the next type.
     */
    private int createDimEntryData(Map<Long, List<Long>> dimValueMap, String baseDataNumber, String type, int[] entryentities, int index, Map<Long, Tuple<LocaleString, String>> baseDataIdAndName) {
        for (Map.Entry<Long, List<Long>> entry : dimValueMap.entrySet()) {
            Long key_dim = entry.getKey();
            List<Long> value_dim = entry.getValue();
            Tuple<LocaleString, String> value_name_id = baseDataIdAndName.get(key_dim);
            int currIndex = entryentities[index++];
            this.getModel().setValue("dimtype", type, currIndex);
            this.getModel().setValue("dimdata", value_name_id.item1.getLocaleValue(), currIndex);
            this.getModel().setValue("dimdata_real", key_dim, currIndex);
            String dimSource = this.getDimSource(baseDataNumber, key_dim);
            this.getModel().setValue("sourceentity", dimSource, currIndex);
            if (value_dim.isEmpty()) {
                this.getModel().setValue("dimvalue", null, currIndex);
                this.getModel().setValue("dimvalue_real", null, currIndex);
                continue;
            }
            this.getModel().setValue("dimvalue", this.queryDimValueName(dimSource, value_dim), currIndex);
            this.getModel().setValue("dimvalue_real", SerializationUtils.toJsonString(value_dim), currIndex);
        }
        return index;
    }

    /**
     * Finds where a dimension's values live. ai_asstacttype keeps its value type in "datatype",
     * while the other asstacttype entities use "valuetype". Type "1" returns valuesource as an
     * entity number, type "2" returns the grouped form built from assistanttype, and anything else
     * returns null. For example, valuetype "2" with assistanttype 88 gives
     * "bos_assistantdata_detail-dimse-88".
     */
    private String getDimSource(String billEntityName, Long pkId) {
        String type = "ai_asstacttype".equals(billEntityName) ? "datatype" : "valuetype";
        DynamicObject one = QueryServiceHelper.queryOne(billEntityName, type + ",valuesource,assistanttype", new QFilter[]{new QFilter("id", "=", pkId)});
        // A missing record or an unknown type gives null, which selectDimRealValue treats as a
        // dimension whose values cannot be entered.
        if (one == null) {
            return null;
        }
        String valueType = one.getString(type);
        if ("1".equalsIgnoreCase(valueType)) {
            return one.getString("valuesource");
        } else if ("2".equalsIgnoreCase(valueType)) {
            return bos_assistantdata_detail + interlude + one.getString("assistanttype");
        }
        return null;
    }
}
