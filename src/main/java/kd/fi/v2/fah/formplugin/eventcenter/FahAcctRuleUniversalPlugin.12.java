/*
 * Routes button and field clicks on an accounting-rule form to the dialogs that edit each part of
 * the rule. Three handlers split the keys by scope: dynamic event-rule tree nodes and the
 * account-purpose card entry, fields shared by the whole rule and read against the "sourceentry"
 * entry, and fields of the current amount entry. Each handler first drops "function_ext" from this
 * view's own show parameter, then sets "dyn_param", "condition_usage" and target-field codes there
 * before opening a dynamic extract dialog, so those values always describe the latest click. Every
 * popup gets a CloseCallBack whose action id equals the clicked key, and rule state moves through
 * the page cache and the cached rule DTO.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalCheckRefUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Form plugin that also listens for tree-node clicks, row clicks, F7 selection and quick add; the
 * click handlers below are plain switch dispatchers, and any key they do not list is ignored.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * 处理不带分录的按钮点击事件
     *
     * @param key 按钮的唯一标识符
     */
    protected void clickWithOutEntry(String key) {
        IDataModel model = getModel();
        // Built before the switch but only used by "btn_add" and "btn_edit"; the list-based cases
        // build their own ListShowParameter.
        FormShowParameter showParameter = new FormShowParameter();
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        switch (key) {
            case "btn_add":
                showParameter.setFormId("fah_evt_rule_dyn"); // 指定显示的表单
                showParameter.getOpenStyle().setShowType(ShowType.Modal); // 指定表单的显示方式（模态）
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setHasRight(true);
                // The dialog gets the whole serialized map of dynamic event-rule DTOs kept in the
                // page cache, not a single node, so it can see every existing node.
                showParameter.setCustomParam("eventRuleDynDTOMap",getPageCache().get("eventRuleDynDTOMap"));
                // The action id "btn_add" is how the close callback tells a newly added node apart
                // from an edited one.
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_add"));
                getView().showForm(showParameter);
                break;
            case "btn_edit":
                showParameter.setFormId("fah_evt_rule_dyn"); // 指定显示的表单
                showParameter.getOpenStyle().setShowType(ShowType.Modal); // 指定表单的显示方式（模态）
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setHasRight(true);
                TreeView treeview = this.getView().getControl("treeviewap");
                // The node being edited is always the tree's focused node; getTreeNodeInfo turns
                // that node id into the DTO that is sent as JSON under "data".
                FahEvtRuleDynDTO treeNodeInfo = getTreeNodeInfo(treeview.getTreeState().getFocusNodeId());
                showParameter.setCustomParam("data", FahSerializeHelper.toJsonString(treeNodeInfo));
                showParameter.setCustomParam("eventRuleDynDTOMap",getPageCache().get("eventRuleDynDTOMap"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_edit"));
                getView().showForm(showParameter);
                break;
            case "btn_add_acct":
                ListShowParameter para = new ListShowParameter();
                para.setHasRight(true);
                // Look-up mode with multi-select makes the list F7 return the chosen account
                // purposes to the "btn_add_acct" close callback instead of opening them.
                para.setLookUp(true);
                para.setShowTitle(false);
                para.setBillFormId("fah_evt_accountpurpose");
                para.setFormId("bos_listf7");
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                para.getOpenStyle().setInlineStyleCss(css);
                para.getOpenStyle().setShowType(ShowType.Modal);
                //允许多选
                para.setMultiSelect(true);
                ListFilterParameter filterParam = new ListFilterParameter();
                // Only enabled account purposes are offered.
                QFilter filter = new QFilter("enable", "=", "1");
                DynamicObjectCollection accountpurposeEntry = model.getEntryEntity("accountpurpose_entry");
                // Purposes already in the card entry are excluded so none is added twice; for
                // example, rows holding ids 101 and 102 give "enable = 1 and id not in (101,
                // 102)". With an empty or null entry only the enable filter is used, so no empty
                // "not in" list is built.
                if (!(null == accountpurposeEntry || accountpurposeEntry.isEmpty())) {
                    List<Long> accountpurposeIds = new ArrayList<>(accountpurposeEntry.size());
                    for (DynamicObject acct : accountpurposeEntry ) {
                        accountpurposeIds.add(acct.getLong("accountpurpose.id"));
                    }
                    filter.and(new QFilter("id", "not in", accountpurposeIds));
                }
                filterParam.setFilter(filter);
                para.setListFilterParameter(filterParam);
                para.setCloseCallBack(new CloseCallBack(this, "btn_add_acct"));
                getView().showForm(para);

                break;
            case "btn_copy_acct":
                // 复制核算目的
                // 1、对于当前事件规则节点，获取当前已选中的核算目的
                CardEntry copySourceEntry = getControl("accountpurpose_entry");
                // The purpose to copy from is the focused card row; its id is read through the
                // entry's "accountpurpose_id" field.
                int sourceFocusRow = copySourceEntry.getEntryState().getFocusRow();
                Long sourceAcctPurposeId = FahFormUtils.getLongValue(getModel(), "accountpurpose_id", sourceFocusRow);
                // With no focused purpose the user gets a tip and nothing is opened or cached.
                if (null == sourceAcctPurposeId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择要复制的核算目的。", "FahAcctRuleUniversalPlugin_30", "fi-ai-formplugin", new Object[]{}));
                    return;
                }
                // The source purpose id is kept in the page cache as text, since the list dialog
                // only hands back the target purposes and the "btn_copy_acct" callback needs both.
                getPageCache().put("currentAcctPurpose", String.valueOf(sourceAcctPurposeId));
                ListShowParameter copyPara = new ListShowParameter();
                copyPara.setHasRight(true);
                copyPara.setLookUp(true);
                copyPara.setShowTitle(false);
                copyPara.setBillFormId("fah_evt_accountpurpose");
                copyPara.setFormId("bos_listf7");
                StyleCss copyCss = new StyleCss();
                copyCss.setWidth("960");
                copyCss.setHeight("580");
                copyPara.getOpenStyle().setInlineStyleCss(copyCss);
                copyPara.getOpenStyle().setShowType(ShowType.Modal);
                //允许多选
                copyPara.setMultiSelect(true);
                ListFilterParameter copyFilterParam = new ListFilterParameter();
                QFilter copyFilter = new QFilter("enable", "=", "1");
                // Same filter as for adding: enabled purposes that are not already in the entry,
                // which also leaves out the source purpose itself.
                DynamicObjectCollection existAccountpurposeEntry = model.getEntryEntity("accountpurpose_entry");
                if (!(null == existAccountpurposeEntry || existAccountpurposeEntry.isEmpty())) {
                    List<Long> existAccountpurposeIds = new ArrayList<>(existAccountpurposeEntry.size());
                    for (DynamicObject acct : existAccountpurposeEntry ) {
                        existAccountpurposeIds.add(acct.getLong("accountpurpose.id"));
                    }
                    copyFilter.and(new QFilter("id", "not in", existAccountpurposeIds));
                }
                copyFilterParam.setFilter(copyFilter);
                copyPara.setListFilterParameter(copyFilterParam);
                copyPara.setCloseCallBack(new CloseCallBack(this, "btn_copy_acct"));
                getView().showForm(copyPara);
                break;
            case "btn_del_acct":
                // 	1. 对于当前事件规则节点，删除当前选中的核算目的
                CardEntry operEntry = getControl("accountpurpose_entry");
                // Deletion also works on the focused card row; a row with no purpose id is left
                // alone and nothing is cleared.
                int focusRow = operEntry.getEntryState().getFocusRow();
                Long accountPurposeId = FahFormUtils.getLongValue(getModel(), "accountpurpose_id", focusRow);
                if(null == accountPurposeId){
                    return;
                }
                // The purpose id has already been read, because once this row is gone the same
                // index points to another row or to none.
                model.deleteEntryRow("accountpurpose_entry", focusRow);
                // 2. 取消缓存，重新加载数据
                clearAcctRuleData();
                FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(getView());
                // Drops the dynamic values stored for this purpose under the focused event node
                // only; other nodes keep their settings for the same purpose.
                FahAcctRuleUniversalUtil.removeDynVals(focusNodeId, accountPurposeId, acctRuleDto);
                // A source purpose remembered by an earlier copy click is forgotten, since it may
                // be the purpose just deleted.
                getPageCache().remove("currentAcctPurpose");
                cacheAcctRuleDto(acctRuleDto);
                break;
            case "labelap_create_disp":
                // Opens the list of dispatch schemes for the current source bill type.
                FahAcctRuleUniversalUtil.showDispSchemeList(getView(),getSrcBillType());
                break;
        }
    }

    /**
     * 处理点击公共变量信息按钮时的逻辑
     *
     * @param key 表示特定操作或事件的键值
     */
    protected void clickWithPublicEntry(String key) {
        IDataModel model = getModel();
        // The event rule id, source bill type and "sourceentry" value form the context of every
        // public field; "sourceentry" serves as the entry number for reference lookups here.
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        String publicNumber = (String) model.getValue("sourceentry");

        // The field being edited is recorded on the view with its bill, rule and entry before any
        // dialog opens, for every key including those the switch ignores.
        FahAcctRuleUniversalCheckRefUtil.addCurrentEditFieldInfo(key, this.getView(), sourceBill, evtRuleId, publicNumber);
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        String refParam;
        String refParamCondition;
        switch (key) {
            case "vouchertype":
                // The reference-field parameters for this bill and entry are serialized to JSON
                // and set on this view's show parameter, together with the ACCOUNT_RULE usage and
                // the target-field code, before the dialog is opened.
                refParam = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParam);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.VOUCHERTYPE.getCode());
                // The current setting is looked up by the field key plus "id", here
                // "vouchertypeid", and handed to the dialog that edits the "vouchertype" field of
                // "fah_acctrule".
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "vouchertype", sourceBill, publicNumber, getDynFieldValByField("vouchertypeid"), true);
                break;
            case "fcreator":
                refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.FCREATOR.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "fcreator", sourceBill, publicNumber, getDynFieldValByField("fcreatorid"), true);
                break;
            case "attachment":
                refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.ATTACHMENT.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "attachment", sourceBill, publicNumber, getDynFieldValByField("attachmentid"), true);
                break;
            case "referenceinformation":
                // Unlike the three cases above, this one and "orgmapping" set no "dyn_param",
                // usage or target-field code before opening the dialog.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "referenceinformation", sourceBill, publicNumber, getDynFieldValByField("referenceinformationid"), true);
                break;
            case "orgmapping":
                // The click key is "orgmapping", but the dialog edits the "acctorgmapping" field
                // while the stored setting is read from "orgmappingid".
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "acctorgmapping", sourceBill, publicNumber, getDynFieldValByField("orgmappingid"), true);
                break;
            case "extendfield":
                // Rule-level extension fields share showExtendField with the line-level
                // "lineextendfield" case, told apart only by the field name passed in.
                showExtendField(sourceBill, publicNumber, "extendfield");
                break;
            case "entry_amount":
                // With no break this case falls into default, which only breaks, so the amount
                // dialog is the sole action.
                clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, publicNumber);
            default:
                break;
        }
    }

    /**
     * 处理金额分录按钮被点击的事件
     *
     * @param key 被点击的按钮标识符
     */
    protected void clickWithAmtEntry(String key) {
        IDataModel model = getModel();
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        FahAcctRuleUniversalDTO acctRuleDto =  getAcctRuleDto();
        // The entry number is worked out from the plugin and the cached rule DTO instead of a form
        // field, so every amount-entry dialog refers to the amount entry currently shown.
        String entryNumber = FahAcctRuleUniversalAmtUtil.getCurAmountEntryNumber(this, acctRuleDto);
        // Same bookkeeping as for public fields, but keyed by the amount entry number.
        FahAcctRuleUniversalCheckRefUtil.addCurrentEditFieldInfo(key, this.getView(), sourceBill, evtRuleId, entryNumber);
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        DynamicExtractFieldValueSetData condition_fieldCfg;
        Map<String, String> param;
        String refParamCondition;
        switch (key) {
            case "entry_currency":
                // Each amount field and its currency field share one amount slot: "entry_currency"
                // goes with the original amount, "entry_amount1" and "entry_currency1" with preset
                // amount 1, and so on up to 4.
                clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, entryNumber);
                break;
            case "entry_amount1":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_currency1":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_amount2":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_currency2":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_amount3":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_currency3":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_amount4":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case "entry_currency4":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case "amount_base":
                // The model is passed as well, so the base amount dialog can read values from the
                // current form.
                showAmountBase(sourceBill, entryNumber, model);
                break;
            case "relation":
                showRelationForm(sourceBill);
                break;
            case "entry_condition":
                condition_fieldCfg = getDynFieldValByField("entry_conditionid");
                // Which condition editor opens depends on a global setting read from
                // FahOptimizeControlPanel, not on data of this rule.
                FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
                switch (eventConditionType){
                    case FAH_CONDITION_SETTING:
                    case FAH_MAPPING:
                        //映射和条件都视为：条件；然后过滤条件提取和映射提取
                        ExtractModeEnum extractModeEnum = FahEventLineConditionTypeEnum.FAH_MAPPING == eventConditionType ? ExtractModeEnum.MAPPING : ExtractModeEnum.CONDITION_EXTRACT;
                        String function_ext = JSON.toJSONString(Collections.singletonList(extractModeEnum));
                        getView().getFormShowParameter().setCustomParam("function_ext", function_ext);
                        refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
                        getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.EVT_LINE_CONDITION.getCode());
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.EVT_LINE_CONDITION.getCode());
                        Long evtLineTypeId = FahFormUtils.getLongValue(this.getModel(), "entry_linetype_id");
                        // The event line type id is set under two keys, "asstactId" and
                        // "dyn_param_target_field_asst_id", so it is present under both names.
                        getView().getFormShowParameter().setCustomParam("asstactId", evtLineTypeId);
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field_asst_id", evtLineTypeId);

                        getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                        // This is the only dialog tied to the event rule: it uses getEvtRuleId and
                        // the "fah_evt_gen_rule" form, while other fields use the accounting rule
                        // id and "fah_acctrule".
                        EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getEvtRuleId(), this, "fah_evt_gen_rule", "entry_condition", sourceBill, entryNumber, condition_fieldCfg);
                        break;
                    case FAH_EXP:
                        // Expression mode opens its own condition form with none of the custom
                        // parameters; any other condition type opens nothing.
                        showConditionForm();
                        break;

                }
                break;
            case "account":
                // A filled "relation" field locks the account, so the dialog may only offer the
                // RELATION extract mode; with no relation all modes stay open, since
                // "function_ext" was removed above.
                if (StringUtils.isNotEmpty((String) getModel().getValue("relation"))){
                    //关系锁定的值，只允许使用关系直接获取
                    getView().getFormShowParameter().setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
                }
                param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.ACCOUNT.getCode());
                // Called without the trailing flag that the "summary" (true) and "ebizdate"
                // (false) calls pass.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "account", sourceBill, entryNumber, getDynFieldValByField("accountid"));
                break;
            case "assgrp":
                showAssgrp(sourceBill, entryNumber);
                break;
            case "summary":
                param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.SUMMARY.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "summary", sourceBill, entryNumber, getDynFieldValByField("summaryid"), true);
                break;
            case "cashflowitem":
                showCashFlowItem(sourceBill, entryNumber, model);
                break;
            case "cashflowmainitem":
            case "cashflowsupitem":
                // Main and supplementary cash flow items share one handler, which gets the clicked
                // key to tell them apart.
                showCashFlowMainItemOrSupItem(key,sourceBill, entryNumber);
                break;
            case "cashflowitemassgrp":
                showCashFlowItemAssGrp(sourceBill, entryNumber);
                break;
            case "ebizdate":
                // Only the stored "ebizdateid" setting is passed; no reference parameters, usage
                // or target-field code are set first.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "ebizdate", sourceBill, entryNumber, getDynFieldValByField("ebizdateid"), false);
                break;
            case "otherfield":
                showOtherField(sourceBill, entryNumber, model);
                break;
            case "quantity":
            case "measurement":
            case "unitprice":
            case "biznumber":
            case "expiredate":
                // Quantity, measurement, unit price, business number and expiry date share one
                // dialog, which receives the clicked key as the field to edit.
                showOtherField2(sourceBill, entryNumber, key);
                break;
            case "lineextendfield":
                showExtendField(sourceBill, entryNumber, "lineextendfield");
                break;
            case "comassist":
                showComAssist(sourceBill, entryNumber);
                break;
            // Unlisted keys do nothing, though the edit-field info recorded above stays on the
            // view.
            default:
                break;
        }
    }
}
