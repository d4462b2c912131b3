/*
 * Edits a list of dimension-to-value pairs in a popup and hands the result back to the form that
 * opened it. beforeBindData rebuilds the entry rows from a JSON map passed in as the
 * "vladimdatastr" custom parameter. Each row holds a dimension ("vladimdata"), a display text
 * ("dimvalue") and the selected ids as a JSON array ("dimvalue_real"). Clicking the value cell
 * opens a multi-select list, and closedCallBack writes its result into the current row. The OK
 * button serialises all rows into a (summary, JSON map) tuple for the parent, and the dimension
 * picker only offers the source dimensions of the structure given by "strucid".
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.CreateFormList;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.service.FahBaseRegDimDaoService;
import kd.fi.vla.fah.dao.vla.FahVLAStrucDao;
import kd.fi.vla.fah.dto.FahCkRegDimModel;

/**
 * Implements BeforeF7SelectListener so the plugin itself can filter the dimension picker.
 */
public class FahVlaDimSelectEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both the value cell and the OK button route through click().
        this.addClickListeners("dimvalue", "btn_ok");

        BasedataEdit vladata = (BasedataEdit) getControl("vladimdata");
        // Without this registration beforeF7Select would never run and the picker would list every
        // dimension.
        vladata.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Object vladimdatastr = getView().getFormShowParameter().getCustomParam("vladimdatastr");
        // With no or blank parameter the entry keeps whatever rows the form starts with.
        if (vladimdatastr == null || StringUtils.isBlank(vladimdatastr)) {
            return;
        }
        // Keys are dimension ids and values are JSON arrays of selected ids, the same shape
        // generateVlaDimSelectData returns; keys go through getLong because their runtime type is
        // not fixed.
        Map<Object, String> vlaDimDataMap = SerializationUtils.fromJsonString(vladimdatastr.toString(), Map.class);

        // Empty rows are dropped first so the rebuilt rows do not follow a blank one.
        this.getModel().clearNoDataRow();
        createEntryData(vlaDimDataMap);
    }

    private void createEntryData(Map<Object, String> vlaDimDataMap) {
        if (vlaDimDataMap.isEmpty()) {
            return;
        }

        // One row per map entry is created in a batch; the returned indexes are consumed in map
        // iteration order through index.
        int[] entryRow = this.getModel().batchCreateNewEntryRow("entryentity", vlaDimDataMap.size());

        int index = 0;
        for (Map.Entry<Object, String> entryData : vlaDimDataMap.entrySet()) {
            int currIndex = entryRow[index++];

            Long dimId = ObjectConverterFactory.getLong(entryData.getKey());
            String valueStr = entryData.getValue();
            this.getModel().setValue("vladimdata", dimId, currIndex);
            if (StringUtils.isNotBlank(valueStr)) {
                // The dimension is looked up against the default scheme to learn whether its
                // values are base data or assistant data.
                List<FahCkRegDimModel> dimModels = FahBaseRegDimDaoService.getInstance().getFahRegDimModelFromIds(Collections.singletonList(dimId), FAHCommonConstant.getDefault_Universal_Journal_SchemeId());
                if (dimModels.isEmpty()) {
                    // For an unknown dimension the row keeps its dimension but gets neither
                    // display text nor stored ids.
                    continue;
                }
                FahCkRegDimModel dimModel = dimModels.get(0);
                String baseDataEntityName = null;
                // Other data types leave the entity name null, so only the raw ids are stored
                // below.
                if (DataValueTypeEnum.BaseProp == dimModel.getDimDataType()) {
                    baseDataEntityName = dimModel.getRefBaseProp();
                } else if (DataValueTypeEnum.AssistProp == dimModel.getDimDataType()) {
                    baseDataEntityName = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(baseDataEntityName)) {
                    StringBuilder name = new StringBuilder();
                    Boolean isBigName = false;

                    List<Long> idCol = SerializationUtils.fromJsonString(valueStr, List.class);
                    DynamicObjectCollection queryDataCol = QueryServiceHelper.query(baseDataEntityName, "id,name", new QFilter[] {new QFilter("id", "in", idCol)});
                    for (DynamicObject data : queryDataCol) {
                        // Names are appended while the text is under 50 characters; with
                        // 20-character names the lengths go 21, 42, 63, then the fourth name is
                        // skipped and isBigName marks the text for an ellipsis.
                        if (name.length() < 50) {
                            name.append(data.getString("name")).append(",");
                        } else {
                            isBigName = true;
                        }
                    }

                    // Untruncated text has its trailing comma removed; an empty query result gives
                    // an empty string.
                    this.getModel().setValue("dimvalue", (isBigName ? (name + "...") : (name.length() > 0 ? name.delete(name.length() - 1, name.length()) + "" : "")), currIndex);
                }
                // The original JSON is kept as is so it can be returned unchanged on OK.
                this.getModel().setValue("dimvalue_real", valueStr, currIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData data = e.getChangeSet()[0];
        Object oldDim = data.getOldValue();
        Object newDim = data.getNewValue();
        // Values chosen for the previous dimension do not belong to the new one.
        if ("vladimdata".equalsIgnoreCase(e.getProperty().getName()) && oldDim instanceof DynamicObject
                && (!(newDim instanceof DynamicObject) || !((DynamicObject) oldDim).getPkValue().equals(((DynamicObject) newDim).getPkValue()))) {
            this.getModel().setValue("dimvalue", null, data.getRowIndex());
            this.getModel().setValue("dimvalue_real", null, data.getRowIndex());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key_cl = ((Control) evt.getSource()).getKey();
        switch (key_cl) {
            case "dimvalue":
                selectVlaDimDataValue();
                break;
            case "btn_ok":
                generateVlaDimSelectData();
                break;
            default:
                break;
        }
    }

    private void generateVlaDimSelectData() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        StringBuilder sbd = new StringBuilder();
        Boolean isBigName = false;

        // Keyed by the dimension's primary key; if two rows pick the same dimension, the later
        // row's ids win in the map while both still appear in the summary.
        Map<Long, String> entryMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            Object vladimdata = entry.get("vladimdata");
            if (vladimdata != null) {
                entryMap.put(ObjectConverterFactory.getLong(((DynamicObject) vladimdata).getPkValue()), entry.getString("dimvalue_real"));
                // Each row adds "dimension name:display text," under the same 50-character cap
                // used elsewhere.
                if (sbd.length() < 50) {
                    sbd.append(((DynamicObject) vladimdata).get("srcdimname"));
                    sbd.append(":");
                    sbd.append(entry.getString("dimvalue"));
                    sbd.append(",");
                } else {
                    isBigName = true;
                }
            }
        }
        String name = null;
        // Rows without a dimension are skipped, so with none the summary stays null.
        if (sbd.length() > 1) {
            name = sbd.subSequence(0, sbd.length() - 1).toString();
            name = isBigName ? (name + "...") : name;
        }
        // First element is the summary text, second the JSON map of dimension id to id array.
        Tuple<String, String> result = new Tuple(name, SerializationUtils.toJsonString(entryMap));

        getView().returnDataToParent(result);
        // Data is returned before closing so the parent's close callback receives it.
        this.getView().close();
    }

    /**
     * 数据选择弹框
     */
    public void selectVlaDimDataValue() {
        // The current entry row decides which dimension's values are offered and, in
        // closedCallBack, which row is updated.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object dimdata = this.getModel().getValue("vladimdata", rowIndex);
        if (StringUtils.isBlank(dimdata)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择维度信息。", "FahDimSelectEditPlugin_2", "fi-ai-formplugin", new Object[] {}));
            return;
        }

        DynamicObject vlaDimData = (DynamicObject) dimdata;
        DataValueTypeEnum dimDataType = DataValueTypeEnum.getEnum(vlaDimData.getString("dimdatatype"));

        // Only base data and assistant data dimensions have a list to choose from.
        if (DataValueTypeEnum.BaseProp != dimDataType && DataValueTypeEnum.AssistProp != dimDataType) {
            this.getView().showErrorNotification(ResManager.loadKDString("非基础资料、辅助资料维度，暂不支持录入。", "FahDimSelectEditPlugin_3", "fi-ai-formplugin", new Object[] {}));
            return;
        }

        ListShowParameter showListForm;
        if (DataValueTypeEnum.AssistProp == dimDataType) {
            showListForm = (ListShowParameter) CreateFormList.createShowListForm("bos_assistantdata_detail", this.getPageCache());
            ListFilterParameter filterParameter = new ListFilterParameter();
            // Assistant data is limited to the group referenced by the dimension's "refassitprop".
            filterParameter.getQFilters().add(new QFilter("group.id", "in", vlaDimData.getLong("refassitprop")));
            showListForm.setListFilterParameter(filterParameter);
        } else {
            // For base data the dimension's "refbaseprop_id" names the entity whose list is
            // opened.
            showListForm = (ListShowParameter) CreateFormList.createShowListForm(vlaDimData.getString("refbaseprop_id"), this.getPageCache());
        }

        showListForm.setMultiSelect(true);
        // The action id is what closedCallBack matches to recognise this list's result.
        showListForm.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_vladimvalue"));
        this.getView().showForm(showListForm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // The row is read again at close time, so it is the row current when the list returns.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        switch (actionId) {
            case "fah_ck_vladimvalue":
                // A null result or an empty selection leaves the row untouched.
                if (returnData != null) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                    if (rows.isEmpty()) {
                        return;
                    }
                    List<Long> valueCol = new ArrayList<>(rows.size());
                    StringBuilder sbd = new StringBuilder();
                    Boolean isBigName = false;
                    for (ListSelectedRow row : rows) {
                        valueCol.add(ObjectConverterFactory.getLong(row.getPrimaryKeyValue()));
                        // Same 50-character cap as createEntryData, with the same ellipsis marker.
                        if (sbd.length() < 50) {
                            sbd.append(row.getName());
                            sbd.append(",");
                        } else {
                            isBigName = true;
                        }
                    }
                    // The selection is non-empty, so the text ends with a comma that is cut here.
                    String name = sbd.subSequence(0, sbd.length() - 1).toString();
                    this.getModel().setValue("dimvalue", isBigName ? (name + "...") : name, rowIndex);
                    // Ids are stored as a JSON array, the form createEntryData reads and
                    // generateVlaDimSelectData returns.
                    this.getModel().setValue("dimvalue_real", SerializationUtils.toJsonString(valueCol), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key_beforeF7 = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (key_beforeF7.equalsIgnoreCase("vladimdata")) {
            Object strucId = this.getView().getFormShowParameter().getCustomParam("strucid");

            if (StringUtils.isNotBlank(strucId)) {
                // The picker is limited to the source dimensions of the structure passed by the
                // opener.
                List<Long> srcDimIds = FahVLAStrucDao.queryStrucSrcDimIds(ObjectConverterFactory.getLong(strucId));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", srcDimIds));
            } else {
                // This condition matches no row, so without a structure id the picker shows
                // nothing.
                beforeF7SelectEvent.addCustomQFilter(new QFilter("1", "=", "-1"));
            }
        }

    }
}
