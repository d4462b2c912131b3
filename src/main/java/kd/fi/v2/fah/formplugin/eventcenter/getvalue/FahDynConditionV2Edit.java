/*
 * Runs a dialog that shows one condition setting as a list of node descriptions and returns the
 * chosen condition id to the form that opened it. initEntryData copies the opener's custom
 * parameters into the page cache and builds a parameter map. It resolves the target field from the
 * dynamic extract field config, loads the condition name and refills entryentity from
 * FahConditionSettingUtil.buildConditionDesc. Toolbar items open the fah_condition_setting list or
 * bill as a modal form. closedCallBack takes back the chosen or saved id, stores it in both the
 * show parameter and the cache, and then rebuilds the entries. The page cache is the state that
 * every handler reads, and OK returns its cacheKey_conditionId value.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.utils.ExtractFieldUtils;

public class FahDynConditionV2Edit extends AbstractFormPlugin implements IFahDynSetting {

    private static final String KEY_BTNOK = "btnok";

    private static final String KEY_BTNCANCEL = "btncancel";

    private static final String toolbarap = "toolbarap";

    /**
     * The three toolbar keys are also the close-callback action ids, so closedCallBack can tell
     * which child form has closed.
     */
    private static final String toolbar_reforcopy = "reforcopy";

    private static final String toolbar_new = "new";

    private static final String toolbar_edit = "edit";

    /**
     * Label control that shows the loaded condition's name.
     */
    private static final String conditionname = "conditionname";

    /**
     * Entry grid that gets one row per condition node, with its number in nodenum and its text in
     * nodedesc.
     */
    private static final String entryentity = "entryentity";

    private static final String nodenum = "nodenum";

    private static final String nodedesc = "nodedesc";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initView(getView(), "operatepanel");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The entries are rebuilt on every bind from the show parameters, so the grid always
        // matches the current condition id.
        initEntryData();
    }

    protected void initEntryData() {
        // The id is read from the show parameter and not from the cache. That is why
        // closedCallBack updates the show parameter before it calls this method again.
        String conditionIdStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_conditionId");
        // Cached because returnData, the edit action and the list filter all read the condition id
        // from the page cache.
        getView().getPageCache().put("cacheKey_conditionId", conditionIdStr);
        // 来源页面源字段 sourcePageField
        // 来源页面 sourcePage
        // 源单域对象标识符 sourceBill
        // 分录编码 entryNumber
        // 目标字段 targetFieldCode
        // 核算项id，适用于核算项字段.
        getView().getPageCache().put("sourcePage", (String) this.getView().getFormShowParameter().getCustomParam("sourcePage"));
        getView().getPageCache().put("sourcePageField", (String) this.getView().getFormShowParameter().getCustomParam("sourcePageField"));
        getView().getPageCache().put("sourceBill", (String) this.getView().getFormShowParameter().getCustomParam("sourceBill"));
        getView().getPageCache().put("entryNumber", (String) this.getView().getFormShowParameter().getCustomParam("entryNumber"));
        // dyn_param, condition_usage and the target-field values are cached so that
        // openConditionSettingForm_addNew can forward them to the new bill.
        getView().getPageCache().put("dyn_param", (String) this.getView().getFormShowParameter().getCustomParam("dyn_param"));

        // 条件的用法
        getView().getPageCache().put("condition_usage", (String) this.getView()
                .getFormShowParameter().getCustomParam("condition_usage"));
        Object targetFieldCode = this.getView().getFormShowParameter().getCustomParam("dyn_param_target_field");
        // getString turns the parameter, whatever its type, into the cached string form.
        getView().getPageCache().put("dyn_param_target_field", ObjectConverterFactory.getString(targetFieldCode));
        // 目标字段对应的来源源单的核算项ID.
        String asstIdStr = ObjectConverterFactory.getString(this.getView().getFormShowParameter()
                .getCustomParam("dyn_param_target_field_asst_id"));
        getView().getPageCache().put("dyn_param_target_field_asst_id", asstIdStr);
        // The usage code decides the event-line branch below and is passed to buildConditionDesc.
        String usageCode = (String) this.getView().getFormShowParameter().getCustomParam("condition_usage");
        FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
        // A missing or unparsable id becomes 0, which means no condition is selected.
        long conditionId = ObjectConverterFactory.getLong(conditionIdStr, 0L);
        Map<String, String> paramMap = new HashMap<>(8);
        String sourcePage = getView().getPageCache().get("sourcePage");
        String sourcePageField = getView().getPageCache().get("sourcePageField");
        paramMap.put("sourcePage", sourcePage);
        paramMap.put("sourcePageField", sourcePageField);
        paramMap.put("sourceBill", getView().getPageCache().get("sourceBill"));
        paramMap.put("entryNumber", getView().getPageCache().get("entryNumber"));
        // asstactId is read only from the page cache, with a default of "" when the cache has no
        // such entry.
        paramMap.put("asstactId", ObjectConverterFactory.getString(getView().getPageCache().get("asstactId"), ""));
        // The cash-flow flag defaults to false. It is passed on in the map and also chooses the
        // target-field enum below.
        Boolean isCashFlow = ObjectConverterFactory
                .getBoolean(getView().getPageCache().get("cacheKey_isCashFlow"), false);
        paramMap.put("cacheKey_isCashFlow", String.valueOf(isCashFlow));
        // 事件分录类型条件，带上对应的事件分录类型ID
        if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
            paramMap.put("cacheKey_evtLineTypeId", asstIdStr);
        }
        DynamicExtractFieldCfg dynExtFieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg(sourcePage, sourcePageField);
        // Without a config for the source page and field, the target field cannot be resolved, so
        // the bind stops with a business exception that names both.
        if (dynExtFieldCfg == null) {
            throw new KDBizException("not found DynamicExtractFieldCfg, sourcePage: " + sourcePage
                    + ", sourcePageField: " + sourcePageField);
        }
        // The target field is derived from the config's page and field together with the cash-flow
        // flag, and its number goes into the map.
        FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.fromPageAndField(dynExtFieldCfg.getSourcePage(),
                dynExtFieldCfg.getSourceField(), isCashFlow);
        // 目标字段编码 cacheKey_targetField
        paramMap.put("cacheKey_targetField", targetFieldEnum.getNumber());
        // 条件标题
        String cdtName = "";
        // A condition is loaded only for a non-zero id. Otherwise, or if no record is found, the
        // title is left blank.
        if (0L != conditionId) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(conditionId,
                    "fah_condition_setting", "id, name");
            if (null != obj) {
                cdtName = obj.getString("name");
            }
        }
        Label cdtNameLabel = this.getView().getControl(conditionname);
        cdtNameLabel.setText(cdtName);

        // The LinkedHashMap keeps the node order from buildConditionDesc, and the grid rows follow
        // that order.
        LinkedHashMap<String, String> nodeDescMap = FahConditionSettingUtil
                .buildConditionDesc(conditionId, usageEnum, paramMap);
        // 处理 entryentity 描述，需要先清了吧.
        this.getView().getModel().deleteEntryData(entryentity);
        // One new row per node. Because the old rows were deleted first, a reload after a callback
        // does not append duplicates.
        for (Map.Entry<String, String> nodeDescEntry: nodeDescMap.entrySet()) {
            int entryRow = this.getView().getModel().createNewEntryRow(entryentity);
            this.getView().getModel().setValue(nodenum, nodeDescEntry.getKey(), entryRow);
            this.getView().getModel().setValue(nodedesc, nodeDescEntry.getValue(), entryRow);
        }
        // Refreshes the grid so the rebuilt rows are shown.
        this.getView().updateView(entryentity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Buttons use click listeners, and the toolbar needs an item-click listener for itemClick
        // to receive reforcopy, new and edit.
        this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
        this.addItemClickListeners(toolbarap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            // Cancel closes without returning any data to the parent.
            case KEY_BTNCANCEL:
                getView().close();
                break;
            case KEY_BTNOK:
                // 点击确定,直接将 condition Id 带回去即可.
                returnData();
                // The view closes only after returnData, so the parent gets the id in its own
                // close callback.
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the key given to the CloseCallBack when the child form was opened.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case toolbar_reforcopy:
            case toolbar_new:
            case toolbar_edit:
                // 选择完 f7 , 回来后,刷新界面
                Object returnData = closedCallBackEvent.getReturnData();
                // A null or 0 return, as when the child closes without a result, keeps the current
                // condition. For example, a return of 1001 stores "1001" and rebuilds the entries
                // for condition 1001.
                Long conditionId = ObjectConverterFactory.getLong(returnData);
                if (conditionId != null && conditionId != 0L) {
                    // Both places are updated: initEntryData reads the show parameter and writes
                    // it back to the cache, and the other handlers read the cache.
                    getView().getFormShowParameter().setCustomParam("cacheKey_conditionId", String.valueOf(conditionId));
                    getView().getPageCache().put("cacheKey_conditionId", String.valueOf(conditionId));
                    initEntryData();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Sends the cached id string to the parent, which is null if no condition was ever set.
     */
    protected void returnData() {
        getView().returnDataToParent(getView().getPageCache().get("cacheKey_conditionId"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Routes each toolbar item to the form it opens, and unknown items are ignored.
        switch (itemKey) {
            case toolbar_reforcopy:
                openConditionSettingF7List_refOrCopy();
                break;
            case toolbar_new:
                openConditionSettingForm_addNew();
                break;
            case toolbar_edit:
                openConditionSettingForm_edit();
                break;
            default:
                break;
        }
    }

    /**
     * 打开条件设置F7列表,参考或复制
     */
    protected void openConditionSettingF7List_refOrCopy() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setResizable(true);
        // The current id, which may be null, is passed to the shared filter helper together with
        // the reforcopy key.
        Long conditionId = ObjectConverterFactory.getLong(getView().getPageCache().get("cacheKey_conditionId"));
        showParameter.setBillFormId("fah_condition_setting");
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        FahDynGetValueN4Util.filterCondition(this, toolbar_reforcopy, getPageCache(), conditionId,
                getView().getFormShowParameter(), showParameter);
        // Opens as a fixed 960 by 580 pixel modal lookup list of condition settings.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        getView().showForm(showParameter);
    }

    /**
     * 打开新增条件设置界面
     */
    protected void openConditionSettingForm_addNew() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_condition_setting");
        showParameter.setResizable(true);
        // Marks the bill as opened from here and forwards the cached usage, dynamic parameter and
        // target-field values, so the new condition starts with the same context.
        showParameter.setCustomParam("is_f7_click_new", "true");
        showParameter.setCustomParam("dyn_param", getView().getPageCache().get("dyn_param"));
        showParameter.setCustomParam("condition_usage", getView().getPageCache().get("condition_usage"));
        showParameter.setCustomParam("dyn_param_target_field", getView()
                .getPageCache().get("dyn_param_target_field"));
        showParameter.setCustomParam("dyn_param_target_field_asst_id", getView()
                .getPageCache().get("dyn_param_target_field_asst_id"));
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The new action id makes closedCallBack load the saved condition's id once the bill
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, toolbar_new));
        getView().showForm(showParameter);
    }

    /**
     * 打开编辑界面
     */
    protected void openConditionSettingForm_edit() {
        String conditionIdStr = getView().getPageCache().get("cacheKey_conditionId");
        // Edit does nothing when no condition id is cached or the id parses to 0.
        long conditionId = ObjectConverterFactory.getLong(conditionIdStr, 0L);
        if (0L != conditionId) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_condition_setting");
            showParameter.setResizable(true);
            showParameter.setPkId(conditionId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The edit action id makes closedCallBack reload the entries after the bill closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, toolbar_edit));
            getView().showForm(showParameter);
        }
    }

    @Override
    public String checkSetting() {
        // This form always returns null from checkSetting.
        return null;
    }

}
