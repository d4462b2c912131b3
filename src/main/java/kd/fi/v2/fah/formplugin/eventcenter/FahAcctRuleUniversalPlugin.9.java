/*
 * Opens the child dialogs that an accounting-rule form uses to configure an entry row, and writes
 * their results back into the model. Each show method reads the current row, checks that its
 * prerequisites are filled in, and packs the source bill type, saved dynamic extract-field value
 * sets and page ids into custom parameters. It then opens the form with a close callback or the
 * parent page id so the result can be matched to its caller. Saved value sets are looked up by the
 * long ids that the model stores in its *id fields. setRelation and receiveConditionData turn
 * returned data into row values or a newly cached value set, and they cut display text to fixed
 * lengths.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Base of the accounting-rule form plugins. It implements the tree-node, row-click, before-F7 and
 * before-quick-add listener interfaces, and its protected helpers expect the page model to hold
 * the entry fields they read by key.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * 条件
     */
    protected void showConditionForm() {
        // 获取单据
        String srcBillType = this.getSrcBillType();
        // The source bill type is passed below as the entity number of the condition editor, so a
        // blank one stops here with a tip instead of opening the form.
        if (StringUtils.isBlank(srcBillType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        // The same row index is used to read this row's condition id and to build the page-cache
        // key, so both refer to the same entry row.
        int row = this.getEntryCurrentIndex();
        Long conditionId = FahFormUtils.getLongValue(this.getModel(), "entry_conditionid", row);
        // The default formula is an empty expression serialized to JSON, used when the row has no
        // saved condition.
        String conditionJson = FahSerializeHelper.toJsonString(new VchTplExpression());

        // If a saved value set exists for the row's condition id, its first branch's expression
        // replaces the default; only index 0 is read, so a condition is handled as single-branch
        // here.
        conditionJson = Optional.ofNullable(this.getDynFieldValById(conditionId)).map(v -> v.getFieldValueSetList().get(0).getExpressionValue()).orElse(conditionJson);

        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.setCustomParam("isevent", false);
        showParameter.getCustomParams().put("billEntityNumber", srcBillType);
        showParameter.getCustomParams().put("entitynumber", srcBillType);
        showParameter.getCustomParams().put("sourcebill", srcBillType);
        showParameter.setCustomParam("srcMainEntityType", null);
        showParameter.setCustomParam("build", srcBillType);
        // The cache key combines the template cache key prefix with the row index, so each row
        // hands its own cached template to the editor.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-entry_condition");
        // The callback id entry_condition identifies the returned formula as the condition field's
        // result when the modal closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "entry_condition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开关联关系设置页面
     */
    protected void showRelationForm(String sourceBill) {
        // Three checks run before the relation dialog opens: a line type is chosen, it allows
        // carrying accounts forward, and no event rule already claims it.
        DynamicObject lineType = (DynamicObject) this.getModel().getValue("entry_linetype");
        if (null == lineType) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择事件行类型。", "FahEventRulePlugin_15", "fi-ai-formplugin"));
            return;
        }
        if (!lineType.getBoolean("allow_forwardacct")) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许开启【关联携带科目】参数的事件行类型设置关联关系。", "FahEventRulePlugin_17", "fi-ai-formplugin"));
            return;
        }

        // Matches any event generation rule that has a line of this same line type whose relation
        // sub-entry points back to the current event rule; one hit is enough to refuse, and that
        // rule's number and name appear in the tip.
        QFilter qFilter = new QFilter("evtrule_line.relationentity.evtrule_rel", "=", getEvtRuleId()).and(new QFilter("evtrule_line.entry_linetype", "=", lineType.getLong("id")));
        DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,name", qFilter.toArray());
        if (null != rule) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该事件行类型已被事件规则（%1$s，%2$s）设置为关联关系携带，不允许再关联其它事件规则。", "FahEventRulePlugin_25", "fi-ai-formplugin"), rule.getString("number"), rule.getString("name")));
            return;
        }

        // An id of null or 0 both mean the original-currency amount is not configured, which leads
        // to the error notification in the else branch.
        Long amountId = FahFormUtils.getLongValue(this.getModel(), "entry_amountid");

        if (null != amountId && 0 != amountId) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fah_evt_relationset");
            parameter.setCustomParam("sourcebill", sourceBill);
            parameter.setCustomParam("linetype", lineType.getLong("id"));
            parameter.setCustomParam("evtruleId", this.getEvtRuleId());
            DynamicExtractFieldValueSetData amount = this.getDynFieldValById(amountId);
            // Any exception while reading the first value set's text, such as one from an empty
            // value-set list, is rethrown as a business exception with a fixed message; a null
            // amount just leaves sourcefield unset.
            try {
                if (null != amount) {
                    parameter.setCustomParam("sourcefield", amount.getFieldValueSetList().get(0).getTextValue());
                }

            } catch (Exception e) {
                throw new KDBizException("entry_amountid is null");
            }
            // Saved relation details are re-stamped with the current line type id before being
            // sent, so the dialog sees the row's present line type even if it changed after the
            // data was saved.
            String relationData = (String) this.getModel().getValue("relation_data");
            if (StringUtils.isNotBlank(relationData)) {
                List<EvtRuleRelationDetailsDto> detailsDtos = SerializationUtils.fromJsonStringToList(relationData, EvtRuleRelationDetailsDto.class);
                for (EvtRuleRelationDetailsDto dto : detailsDtos) {
                    dto.setLineType(lineType.getLong("id"));
                }
                parameter.setCustomParam("data", JSON.toJSONString(detailsDtos));
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id relation identifies this dialog's result when it closes.
            parameter.setCloseCallBack(new CloseCallBack(this, "relation"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“金额（原币）”取值。", "FahEventRulePlugin_6", "fi-ai-formplugin"));
        }
    }

    /**
     * 金额（本位币）
     */
    protected void showAmountBase(String sourceBill, String entryNumber, IDataModel dataModel) {

        // The three lookups below read ids from the passed data model, not from this.getModel(),
        // so the caller decides which model supplies currencyid, exchangerateid and amount_baseid.
        FormShowParameter parameter = createFormShowParameter("fah_amountset", "fah_amountset", sourceBill,entryNumber);


        Map<Long, DynamicExtractFieldValueSetData> amountValueSetDatas = this.getAcctRuleDto().getDynFieldData();

        // Keys the three value sets by role; an id missing from the rule's dynamic field map
        // yields a null value, which is serialized along with the rest.
        Map<String, DynamicExtractFieldValueSetData> amountValueSetMap = new HashMap<>(3);
        amountValueSetMap.put("currency", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "currencyid")));
        amountValueSetMap.put("exchangerate", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "exchangerateid")));
        amountValueSetMap.put("amount", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "amount_baseid")));

        parameter.setCustomParam("amountValueSetDatas", SerializationUtils.serializeToBase64(amountValueSetMap));
        parameter.setCustomParam("billType", sourceBill);
        parameter.setCustomParam("isEventBill", DataModelUtils.isEventBill(sourceBill));
        boolean isProfitCenter = FahAcctRuleDaoImpl.isProfitCenterAcct(this.getSelectedAcctPurpose());
        // For a profit-center accounting purpose the suffixed fields entry_amountid1 and
        // entry_currencyid1 are read instead of the original-currency ones, and the tip text below
        // switches the same way.
        String amountIdKey = isProfitCenter ? "entry_amountid1" : "entry_amountid";
        String currencyIdKey = isProfitCenter ? "entry_currencyid1" : "entry_currencyid";
        DynamicExtractFieldValueSetData amountField = getDynFieldValByField(amountIdKey);
        DynamicExtractFieldValueSetData currency = getDynFieldValByField(currencyIdKey);
        // Both the amount and the currency value set must exist, and only their first branch's
        // text value is passed; if either is missing the form is not shown.
        if (null != amountField && null != currency) {
            parameter.setCustomParam("amountField", amountField.getFieldValueSetList().get(0).getTextValue());
            parameter.setCustomParam("currencyField", currency.getFieldValueSetList().get(0).getTextValue());
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(isProfitCenter ?
                    ResManager.loadKDString("请先配置利润中心金额及其币别字段。", "FahAcctRuleUniversalPlugin_34", "fi-ai-formplugin")
                    : ResManager.loadKDString("请先配置原币金额及其币别字段。", "FahAcctRuleUniversalPlugin_35", "fi-ai-formplugin"));
        }
    }

    /**
     * 核算维度组合.
     */
    protected void showAssgrp(String sourceBill, String entryNumber) {
        FormShowParameter parameter = createFormShowParameter("fah_asstact_set", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "assgrp");
        // 获取来源台账字段集合
        List<ComboItem> assgrpComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(assgrpComboItems));
        // A saved assgrp configuration is passed as it stands; only when none exists are account
        // ids derived from the row's account setting and passed instead.
        DynamicExtractFieldValueSetData assgrpid = this.getDynFieldValByField("assgrpid");
        if (assgrpid != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(assgrpid));
        } else {
            // 科目参数
            Long accountId = FahFormUtils.getLongValue(this.getView().getModel(), "accountid");
            // Null and 0 both mean no account is configured, in which case neither SOURCE_MODEL
            // nor dyn_param_acct is set.
            if (null != accountId && 0 != accountId) {
                DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(accountId);
                Set<Long> acctIds = FahAcctRuleUtils.queryAcctIdsByAccount(accountData);
                if (!acctIds.isEmpty()) {
                    // Sorting makes the list ascending whatever order the set iterates in, e.g.
                    // ids {30, 10, 20} are sent as [10, 20, 30]; an empty set sends nothing.
                    List<Long> newAccIds = new ArrayList<>(acctIds).stream().sorted().collect(Collectors.toList());
                    parameter.setCustomParam("dyn_param_acct", SerializationUtils.serializeToBase64(newAccIds));
                }
            }
        }
        
        // Reference-field parameters are built from the same bill type and entry as the combo
        // items, so both describe one source entity.
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.setCustomParam("sourcePageId", getAcctRuleId());
        parameter.setCustomParam("billType", sourceBill);
        // The rule page's id and its current edit-field info are forwarded so the child form can
        // refer back to this page.
        parameter.setCustomParam("DYN_PARAM_acctRulePageId", this.getView().getFormShowParameter().getPageId());
        parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        this.getView().showForm(parameter);
    }

    /**
     * 核算辅助项组合.
     */
    protected void showComAssist(String sourceBill, String entryNumber) {
        // Follows the same steps as showAssgrp, but it has no account-based fallback when
        // comassistid is unset, and it sends the selected accounting purpose instead of the rule
        // id.
        FormShowParameter parameter = createFormShowParameter("fah_comassist_set", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "comassist");
        // 获取来源台账字段集合
        List<ComboItem> comAssistComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(comAssistComboItems));
        DynamicExtractFieldValueSetData comAssistCfg = this.getDynFieldValByField("comassistid");
        if (comAssistCfg != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(comAssistCfg));
        }


        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));

        
        parameter.setCustomParam("billType", sourceBill);
        parameter.setCustomParam("acctpurposeid", this.getSelectedAcctPurpose());
        parameter.setCustomParam("DYN_PARAM_acctRulePageId", this.getView().getFormShowParameter().getPageId());
        parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        // Runs just before showForm so that whatever setRealtionSetPlugin adds to the parameter is
        // present when the form opens.
        setRealtionSetPlugin(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * 设置事件规则关联关系
     *
     * @param dataList 关联关系明细
     * @param rowIndex 所在行
     */
    protected void setRelation(List<EvtRuleRelationDetailsDto> dataList, int rowIndex) {
        // 规则详情
        if (null != dataList && !dataList.isEmpty()) {
            // 事件规则
            Set<Long> evtRuleIds = dataList.stream().map(EvtRuleRelationDetailsDto::getEventRule).collect(Collectors.toSet());
            // The ids come from a set, so a rule referenced by several details is loaded and
            // listed once.
            DynamicObject[] rules = BusinessDataServiceHelper.load("fah_evt_gen_rule", "number,name", new QFilter("id", "in", evtRuleIds).toArray());

            // Entries are joined as number, full-width comma, name, full-width semicolon, in the
            // order of the loaded array, and the trailing semicolon is then dropped; e.g. rules
            // R1/Alpha and R2/Beta give R1，Alpha；R2，Beta.
            StringBuilder desc = new StringBuilder();
            for (DynamicObject evtRule : rules) {
                desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name"))
                        .append("；");
            }
            String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
            // Text over 255 characters is cut to 252 plus an ellipsis, so a 300-character list is
            // stored as exactly 255 characters.
            if (description.length() > 255) {
                description = description.substring(0, 252) + "...";
            }
            this.getModel().setValue("relation", description, rowIndex);
            // The full detail list is stored as JSON even when the display text was shortened;
            // showRelationForm reads it back from relation_data.
            this.getModel().setValue("relation_data", JSON.toJSONString(dataList), rowIndex);
        } else {
            // A null or empty list clears both the display text and the stored JSON for the row.
            this.getModel().setValue("relation", null, rowIndex);
            this.getModel().setValue("relation_data", null, rowIndex);
        }
    }

    /**
     * Uses the same format and 255-character limit as setRelation but builds from relation
     * sub-entries, skipping those with no linked rule; it returns null for an empty collection and
     * an empty string when no sub-entry has a rule.
     */
    private String buildRelationDisplay(DynamicObjectCollection relationSubEntries) {
        if (CollectionUtils.isEmpty(relationSubEntries)) {
            return null;
        }
        StringBuilder desc = new StringBuilder();
        for (DynamicObject relationSubEntry : relationSubEntries) {
            // 关联规则
            DynamicObject evtRule = relationSubEntry.getDynamicObject("evtrule_rel");
            if (null != evtRule) {
                desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name"))
                        .append("；");
            }
        }
        String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
        if (description.length() > 255) {
            description = description.substring(0, 252) + "...";
        }
        return description;
    }

    /**
     * 接收返回条件值
     *
     * @param vchReturnData 返回条件值
     * @return 分支ID，转换后表达式
     */
    private PairTuple<Long, String> receiveConditionData(String vchReturnData) {
        // These defaults are returned when the dialog sends back no expression: branch id 0 and an
        // empty description, with nothing cached.
        Long branchId = 0L;
        String filterDesc = "";

        VchReturnData retData = SerializationUtils.fromJsonString(String.valueOf(vchReturnData), VchReturnData.class);
        // 表达式
        String filterExpr = retData.getDataStr();

        if (StringUtils.isNotEmpty(filterExpr)) {
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterExpr, VchTplExpression.class);
            if (filterObj != null) {
                // The description is limited to 1000 characters by getLimitString before it is
                // returned.
                filterDesc = StringUtils.getLimitString(filterObj.getExprDesc(), 1000);

                DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();
                // A new id is generated on every call, so each returned condition becomes a new
                // value set instead of reusing the old id; the same id serves as both the set's id
                // and the branch id.
                branchId = DB.genLongId("fah_dyn_extfld_val");
                fieldValue.setId(branchId);
                fieldValue.setRuleId(this.getEvtRuleId());
                // The set holds one branch at sequence 0 of expression type, which matches
                // showConditionForm reading only the first entry's expression.
                fieldValue.setGetValueType(ExtractTypeEnum.EXPRESSION);
                fieldValue.setExpressionValue(filterExpr);
                fieldValue.setBranchSeq(0);

                DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
                fieldValueData.setBranchId(branchId);
                fieldValueData.setMultiBranch(false);
                fieldValueData.setFieldValueSetList(Collections.singletonList(fieldValue));

                // The built data is cached together with the row's current entry_conditionid
                // value, and the returned pair gives the caller the new branch id and the
                // description.
                this.cacheData(fieldValueData, this.getModel().getValue("entry_conditionid"));
            }
        }
        return new PairTuple<>(branchId, filterDesc);
    }


}
