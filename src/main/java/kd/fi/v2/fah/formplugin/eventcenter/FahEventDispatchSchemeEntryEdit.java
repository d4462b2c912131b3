/*
 * Edits one group of event generation rules that a parent page passes in as JSON, and returns the
 * edited group to that page as JSON. On load it reads custom parameters to set the
 * not-create-event flag and whether it is shown. It also fills number, valuezone and dispatchid,
 * keeps the valuezone in the page cache, and builds one entry row per rule id. The add-row button
 * opens a multi-select lookup of rules, filtered by the cached valuezone and the sourceBill
 * parameter, and its callback replaces every row with the selection. Save is cancelled when the
 * flag is off and no rows exist; after a successful save the group is rebuilt, returned to the
 * parent and the view is closed.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * @Description: 事件分录维护页面<br/>
 */

public class FahEventDispatchSchemeEntryEdit extends AbstractFormPlugin {


    /**
     * Key of the rule entry grid, used by loading, the lookup callback, validation and saving
     * alike.
     */
    private final static String ENTRYENTITY = "entryentity";

    /**
     * 不生成事件分录值。
     */
    private final static String KEY_NOT_CREATE_EVT = "not_create_evt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_addrow gets a click listener; click() dispatches on the control key.
        this.addClickListeners("btn_addrow");
    }

    /**
     *
     * 界面加载完成后，初始化数据
     *
     * @param e    事件对象
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        // A nonzero bound id locks the number field so it cannot be edited after the record has
        // one.
        Object id = this.getModel().getValue("id");
        if ((id != null) && (((long) this.getModel().getValue("id")) != 0)) {
            this.getView().setEnable(Boolean.FALSE, "number");
        }

        // Fills the form from the parent's custom parameters after the framework has bound its own
        // data.
        this.showDispatchEn();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged so closing does not treat the form as modified.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 保存前校验。
     * @param args 事件属性
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = (((AbstractOperate) args.getSource()).getOperateKey());

        // Only btnsave is validated; cancelling here also stops afterDoOperation from sending data
        // to the parent.
        if ("btnsave".equals(key) && !validateCanSave()) {
            args.setCancel(true);
        }
    }

    /**
     * 执行操作后触发事件。
     * @param args 事件属性
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = (((AbstractOperate) args.getSource()).getOperateKey());

        if ("btnsave".equals(key)) {
            // Reached only when the save operation was not cancelled in beforeDoOperation.
            saveDataToParent();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_addrow": // 选择事件生成规则，新增分录
                // With the flag on no rows may exist, matching propertyChanged, which clears the
                // grid when the flag turns on.
                if (Boolean.TRUE.equals(this.getView().getModel().getValue(KEY_NOT_CREATE_EVT))) {
                    this.getView().showTipNotification(ResManager.loadKDString("开启不生成事件时，不能增行。",
                            "FahEventDispatchSchemeEntryEdit_2", "fi-ai-formplugin"));
                    return;
                }
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bos_templatetreelistf7");
                parameter.setLookUp(true);
                parameter.setBillFormId("fah_evt_gen_rule");
                parameter.setMultiSelect(true);
                // Preselects the rules already in the grid; because the callback replaces all
                // rows, unticking one in the lookup removes its row.
                parameter.setSelectedRows(getSelectRowPks());

                // 设置过滤条件
                QFilter qFilter = new QFilter("sourceentry", "=", getValueZone());
                // Restricts the lookup to rules whose sourceentry is the cached valuezone and
                // whose group is the sourceBill parameter.
                qFilter.and("group", "=", getSourceBill());

                parameter.getListFilterParameter().setFilter(qFilter);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");

                parameter.getOpenStyle().setInlineStyleCss(css);
                parameter.getOpenStyle().setShowType(ShowType.Modal);

                // The action id "event_rule" is what closedCallBack matches on.
                parameter.setCloseCallBack(new CloseCallBack(this, "event_rule"));
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * 处理选择事件生成规则后的回调
     * @param event 回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);

        Object returnData = event.getReturnData();
        // An empty return, such as a closed lookup with no selection, leaves the grid untouched.
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        switch (event.getActionId()) {
            case "event_rule":
                // Rows are rebuilt rather than merged: with 3 rows and 2 rules selected, the grid
                // ends with exactly 2 rows.
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, ((ListSelectedRowCollection) returnData).size());

                // The index follows the selection order, so row 0 gets the first selected rule,
                // row 1 the second, and so on.
                int index = 0;
                for (ListSelectedRow data : (ListSelectedRowCollection) returnData) {
                    // 设置字段值
                    this.getModel().setValue("evtgenrule", data.getPrimaryKeyValue(), index++);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, both for the new value and for the row
        // index.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propertyName) {
            case "evtgenrule":
                if (null != newValue) {
                    // Copies the chosen rule's name into rule_name on the same row the change came
                    // from.
                    this.getView().getModel().setValue("rule_name", ((DynamicObject) newValue).getString("name"),
                            e.getChangeSet()[0].getRowIndex());
                } else {
                    this.getView().getModel().setValue("rule_name", null, e.getChangeSet()[0].getRowIndex());
                }
                break;
            case KEY_NOT_CREATE_EVT: // '不生成事件分录值' 字段为 true，清除所有分录数据。
                boolean notCreateEvt = Boolean.TRUE.equals(newValue);
                if (notCreateEvt) {
                    // Turning the flag on deletes every row; turning it off again does not bring
                    // them back.
                    this.getView().getModel().deleteEntryData(ENTRYENTITY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 返回 true，则允许保存。
     * <p>情况一：开启 '不生成事件分录值'，跳过校验，允许保存。</p>
     * <p>情况二：不开启时，检测分录数据行。不为空：允许保存。为空：禁止保存。</p>
     * @return boolean
     */
    private boolean validateCanSave() {
        if (Boolean.TRUE.equals(this.getView().getModel().getValue(KEY_NOT_CREATE_EVT))) {
            // 情况一
            return true;
        }
        // 情况二
        DynamicObjectCollection objs = this.getView().getModel().getEntryEntity(ENTRYENTITY);
        // A null grid and an empty grid are treated the same and block the save.
        if (objs == null || objs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请新增事件规则分录。", "FahEventDispatchSchemeEntryEdit_1", "fi-ai-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取来源单据
     * @return 来源单据
     */
    private String getSourceBill() {
        // Custom parameter set by the opener; used as the group filter of the rule lookup.
        return (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
    }

    /**
     * 保存价值带id
     * @param valueZone 价值带id
     */
    private void cacheValueZone(String valueZone) {
        // Kept in the page cache so later requests, such as the btn_addrow click, can still read
        // it.
        this.getPageCache().put("valuezone", valueZone);
    }

    /**
     * 获取价值带id
     * @return 价值带id
     */
    private String getValueZone() {
        return this.getPageCache().get("valuezone");
    }

    /**
     * 获取已选数据pkey
     * @return 已选数据集合
     */
    private Object[] getSelectRowPks() {
        DynamicObjectCollection objs = getModel().getEntryEntity(ENTRYENTITY);
        // Rows without a rule are skipped, so only real rule ids are preselected.
        List<Long> list = objs
                .stream()
                .filter(o -> o.getDynamicObject("evtgenrule") != null)
                .map(o -> o.getDynamicObject("evtgenrule").getLong("id"))
                .collect(Collectors.toList());
        return list.toArray();
    }

    /**
     * 获取父页面传入的事件生成规则组
     * @return 事件生成规则组
     */
    public EventGenRuleGrp getFahEvtDispatchEntry() {
        // Reads the group JSON passed under PARAM_DISP_EN_DATA; both loading and saving call this,
        // so a save starts from the parent's original group.
        String dataStr = (String) this.getView().getFormShowParameter().getCustomParam("PARAM_DISP_EN_DATA");
        return (EventGenRuleGrp) FahSerializeHelper.fromJsonString(dataStr, EventGenRuleGrp.class);
    }


    /**
     * 界面加载时，显示数据
     */
    protected void showDispatchEn() {
        // The flag and its visibility are set before any rows are created from the group.
        setNotCreateEvt();

        EventGenRuleGrp dispEn = getFahEvtDispatchEntry();
        if (dispEn != null) {
            String number = dispEn.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                this.getView().getModel().setValue("number", number);
            }
            this.getView().getModel().setValue("valuezone", dispEn.getValueZone());
            this.getView().getModel().setValue("dispatchid", dispEn.getDispatchId());
            // Cached for the lookup filter built in click().
            this.cacheValueZone(dispEn.getValueZone());

            List<Long> evtGenRuleIds = dispEn.getTargetEvtGenRules();
            if (evtGenRuleIds != null && !evtGenRuleIds.isEmpty()) {
                // Loads the rules in one query and keys them by id, while rows follow the order of
                // the id list.
                Map<Object, DynamicObject> evtRules = BusinessDataServiceHelper
                        .loadFromCache("fah_evt_gen_rule", "id,number,name",
                                new QFilter[]{new QFilter("id", "in", evtGenRuleIds)});
                // One row is created per id even if a rule is missing: ids [5, 7] with only 5
                // found give a filled row 0 and an empty row 1.
                this.getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, evtGenRuleIds.size());
                for (int idx = 0; idx < evtGenRuleIds.size(); idx++) {
                    DynamicObject d = evtRules.get(evtGenRuleIds.get(idx));
                    if (d != null) {
                        this.getView().getModel().setValue("evtgenrule", d, idx);
                        // rule_name is set explicitly here as well, together with the rule itself.
                        this.getView().getModel().setValue("rule_name", d.getString("name"), idx);
                    }
                }
            }
        }
    }


    /**
     * 保存时，把表单数据返回父页面
     */
    protected void saveDataToParent() {

        EventGenRuleGrp dispEn;// 实体信息

        // 情况一：'不生成事件分录值'=true，返回不生成事件的规则组。
        if (Boolean.TRUE.equals(this.getView().getModel().getValue(KEY_NOT_CREATE_EVT))) {
            // With the flag on, a fresh group carrying only the flag is returned; number, dispatch
            // id and rules are not kept.
            dispEn = new EventGenRuleGrp();
            dispEn.setNotCreateEvt(true);
        } else {
            // 情况二：'不生成事件分录值'=false
            dispEn = getFahEvtDispatchEntry();
            // Collects the rule ids of non-empty rows in grid order.
            List<Long> evtGenRuleIds = new ArrayList<Long>(10);// 分录信息

            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ENTRYENTITY);
            if (entryEntity != null && !entryEntity.isEmpty()) {
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject o = dynamicObject.getDynamicObject("evtgenrule");
                    if (o != null) {
                        evtGenRuleIds.add(o.getLong("id"));
                    }

                }
            }

            // If the parent passed no group, dispEn stays null and is serialized and returned as
            // it is.
            if (null != dispEn) {
                // A positive id marks a group that already exists: its other fields are kept and
                // only the rule list is replaced.
                if (null != dispEn.getId() && dispEn.getId() > 0L) {
                    dispEn.setTargetEvtGenRules(evtGenRuleIds);
                } else {
                    // Otherwise a new group gets a generated id, the current time in milliseconds
                    // as its number, the passed dispatch id, null as the fourth argument and a
                    // copy of the rule ids.
                    Long newId = DB.genLongId("fah_evt_disp_en");
                    dispEn = new EventGenRuleGrp(newId,
                            ObjectConverterFactory.getString(new Date().getTime()),
                            dispEn.getDispatchId(), null, new ArrayList(evtGenRuleIds));
                }
                dispEn.setNotCreateEvt(false);
            }
        }


        // The JSON is handed to the parent before the view closes, so the parent's close callback
        // can receive it.
        String dispEnJson = FahSerializeHelper.toJsonString(dispEn);
        this.getView().returnDataToParent(dispEnJson); //返回数据给父页面
        this.getView().close();

    }


    /**
     * 设置控件是否显示。
     */
    protected void setNotCreateEvt() {
        // 依据参数 show_not_create_evt 控制 '不生成事件分录值' 字段是否显示
        // 判断：是否不生成分录值
        boolean eventDispatchScheme = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("show_not_create_evt"));
        // Only a Boolean TRUE parameter shows the field; a missing parameter or the string "true"
        // hides it.
        this.getView().setVisible(eventDispatchScheme, KEY_NOT_CREATE_EVT);

        boolean notCreateEvt = Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("not_create_evt"));
        // The flag's starting value comes from the not_create_evt parameter and defaults to false
        // when it is absent.
        this.getView().getModel().setValue(KEY_NOT_CREATE_EVT, notCreateEvt);
    }
}
