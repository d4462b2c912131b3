/*
 * Runs the accounting-rule editing form, dispatching confirm-dialog results by callback id and
 * routing control clicks by key to handler groups. Its other methods build modal FormShowParameter
 * objects for child setting forms (other fields, cash flow items, cash-flow assist group, extend
 * fields). They pass each child the matching DynamicExtractFieldValueSetData, looked up from the
 * rule DTO by the id stored in a "...id" model field and serialized to Base64. Shared state lives
 * in the page cache and the rule DTO. Code that changes the DTO reads it with getAcctRuleDto,
 * mutates it, then writes it back with cacheAcctRuleDto.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FahAcctRuleUniversalConstant;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;

/**
 * Acts as the form plugin and registers as tree-node-click, row-click, before-F7-select and
 * before-quick-add listener.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * Only a Yes answer triggers the action in most branches. "switchaccount" also handles No, and
     * the multi-amount branch forwards the event whatever the result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		TreeView tree = getView().getControl("treeviewap");
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "fillbyrow":
                if (evt.getResult() == MessageBoxResult.Yes) {
                    // The current bizdimentry row is read before the DTO is fetched, because
                    // fillBizDimByRow is given that row.
                    int entryCurrentRow =
                            FahFormUtils.getEntryCurrentRow(getModel(), "bizdimentry");
                    FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                    FahAcctRuleUniversalUtil.fillBizDimByRow(this, acctRuleDto,
                            entryCurrentRow);
                    this.cacheAcctRuleDto(acctRuleDto);
                }
                break;
            case "delentry":
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// The row index is captured first and the grid row is deleted last. The DTO
					// line is removed and the business-dimension entry rebuilt from the DTO before
					// the entryentity row disappears.
					int index = FahFormUtils.getEntryCurrentRow(getModel(), "entryentity");
					FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
					FahAcctRuleUniversalUtil.deleteEntryRuleLine(getModel(), acctRuleDto);
					FahAcctRuleUniversalUtil.buildBizDimEntry(this, acctRuleDto);
					cacheAcctRuleDto(acctRuleDto);
					getModel().deleteEntryRow("entryentity", index);
				}
				break;
			case "switchaccount":
				// The row index and new account id were put in the page cache before the dialog
				// opened. Both are read before the result check because both the Yes and No paths
				// use rowIndex.
				int rowIndex = ObjectConverterFactory.getInteger(getPageCache().get("switchaccount_rowindex"));
				Object newValue = getPageCache().get("switchaccount_newdata");
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					if (null != newValue) {
						DynamicExtractFieldValueSetData accountData = getDynFieldValById(ObjectConverterFactory.getLong(newValue));
						// An account counts as relation-type when the first entry of its value-set
						// list has get-value type RELATION. The assist-group cell is then locked,
						// shows the RELATION description text, and loses its id. The early return
						// skips clearRelationData.
						if (null != accountData && !accountData.getFieldValueSetList().isEmpty()
								&& ExtractTypeEnum.RELATION == accountData.getFieldValueSetList().get(0).getGetValueType()) {
							getView().setEnable(Boolean.FALSE, rowIndex, "assgrp");
							getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
							getModel().setValue("assgrpid", null, rowIndex);
							return;
						}
					}
					// 非关联核算账户
					getView().setEnable(Boolean.TRUE, rowIndex, "assgrp");
					Long assGrpId = FahFormUtils.getLongValue(getModel(), "assgrpid", rowIndex);
					if (null == assGrpId || 0L == assGrpId) {
						getModel().setValue("assgrp", null, rowIndex);
					}
					clearRelationData(rowIndex);
				} else if (evt.getResult().equals(MessageBoxResult.No)) {
					// On No the account cell is restored to the description and id saved in the
					// page cache. Any pending new value is passed to cacheData with a null first
					// argument.
					String desc = (String)getPageCache().get("changerelationaccountdesc");
					String id = (String)getPageCache().get("changerelationaccountid");
					getModel().setValue("account", desc, rowIndex);
					getModel().setValue("accountid", id, rowIndex);
					if (newValue != null) {
						cacheData(null, newValue);
					}
				}
				break;
            case "btn_delete":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    // The focused node is removed from the tree before its rule data is dropped.
                    // Focus then moves to root_node_id and switchShow(false) is called.
                    String focusNodeId = tree.getTreeState().getFocusNodeId();
                    tree.deleteNode(focusNodeId);
                    this.deleteEvtRule(focusNodeId);
                    TreeNode node = new TreeNode();
                    node.setId("root_node_id");
                    tree.focusNode(node);
                    this.switchShow(false);
                }
            break;
            case "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK":
                // There is no Yes/No check here; mulAmtUpdateConfirmCallBack gets the whole event
                // and decides. The DTO is written back either way.
                FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                FahAcctRuleUniversalAmtUtil.mulAmtUpdateConfirmCallBack(this, acctRuleDto, evt);
                this.cacheAcctRuleDto(acctRuleDto);
            break;
            default:
            break;
        }
	}

    /**
     * Removes the node's dynamic entries from the page cache, then its values from the DTO (null
     * second argument), and re-caches the DTO. It then resets the right-hand data and drops the
     * CurrentNodeId and currentAcctPurpose cache keys, so no stale node or purpose stays selected.
     */
    private void deleteEvtRule(String focusNodeId) {
        // 删除缓存中的分录内容
        FahAcctRuleUniversalDataUtil.removeEvtRuleDynCache(getPageCache(), focusNodeId);
        // 删除分录下的所有行
        FahAcctRuleUniversalDTO ruleDto = getAcctRuleDto();
        FahAcctRuleUniversalUtil.removeDynVals(focusNodeId, null, ruleDto);
        cacheAcctRuleDto(ruleDto);
        // 清盘分录
        resetDataOfRight();
        getPageCache().remove("CurrentNodeId");
        getPageCache().remove("currentAcctPurpose");
    }

    /**
     * Keys are checked against the three constant key sets in order, and the first match handles
     * the click and returns. Only after that are the business-dimension field keys from the page
     * cache tried. Keys found nowhere are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (FahAcctRuleUniversalConstant.CLICK_WITHOUT_ENTRY_KEY.contains(key)) {
            clickWithOutEntry(key);
            return;
        }
        if (FahAcctRuleUniversalConstant.CLICK_WITH_PUBLIC_ENTRY_KEY.contains(key)) {
            clickWithPublicEntry(key);
            return;
        }
        if (FahAcctRuleUniversalConstant.CLICK_WITH_AMT_ENTRY_KEY.contains(key)) {
            clickWithAmtEntry(key);
            return;
        }
        Set<String> allBizDimFld = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(getPageCache());
        // 点击了业务维度字段
        if (allBizDimFld.contains(key)) {
            // The source bill type comes from the model and is passed with the DTO to the
            // business-dimension value form.
            String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(getModel());
            FahAcctRuleUniversalUtil.showClickBizDimValForm(this, key, sourceBill,
                    getAcctRuleDto());
            return;
        }
    }

    /**
     * Each of the five keys maps to the value-set data whose id sits in the matching "...id" field
     * of the given model. An id with no match puts a null value under its key. The close callback
     * action id is "fah_otherfieldset".
     */
    protected void showOtherField(String sourceBill, String entryNumber, IDataModel dataModel) {
        FormShowParameter parameter = createFormShowParameter("fah_otherfieldset",
            "fah_otherfieldset", sourceBill, entryNumber);

        Map<Long, DynamicExtractFieldValueSetData> valueSetDatas = getAcctRuleDto().getDynFieldData();
        Map<String, DynamicExtractFieldValueSetData> otherFieldvalueSetMap = new HashMap<>(5);
        otherFieldvalueSetMap.put("quantity",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "quantityid")));
        otherFieldvalueSetMap.put("measurement",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "measurementid")));
        otherFieldvalueSetMap.put("unitprice",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "unitpriceid")));
        otherFieldvalueSetMap.put("biznumber",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "biznumberid")));
        otherFieldvalueSetMap.put("expiredate",
                valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "expiredateid")));
        parameter.setCustomParam("otherFieldvalueSetMap",
            SerializationUtils.serializeToBase64(otherFieldvalueSetMap));
        parameter.setCustomParam("billType", sourceBill);
		// The child receives this page's id, and the current edit field info is forwarded
		// unchanged from this form's own show parameter.
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
		getView().showForm(parameter);
    }

		/**
		 * Looks up one field's data by appending "id", so "quantity" reads "quantityid".
		 * EventRuleUtils then opens the form "fah_otherfieldset" for it.
		 */
		protected void showOtherField2(String sourceBill, String entryNumber, String fieldNum) {
			DynamicExtractFieldValueSetData model = this.getDynFieldValByField(fieldNum + "id");
			EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_otherfieldset",
					fieldNum, sourceBill, entryNumber, model);
		}

    protected void showCashFlowItem(String sourceBill, String entryNumber, IDataModel dataModel) {
        // Uses "cashflowitem" as the close callback action id for all three cash-flow fields.
        FormShowParameter parameter =
                createFormShowParameter("fah_cashflowitem_set",
                    "cashflowitem", sourceBill, entryNumber);

        Map<Long, DynamicExtractFieldValueSetData> cashFlowSetData =
            getAcctRuleDto().getDynFieldData();
        Map<String, DynamicExtractFieldValueSetData> cashFlowMap = new HashMap<>(3);
        cashFlowMap.put("cashflowitem",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowitemid")));
        cashFlowMap.put("cashflowsupitem",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowsupitemid")));
        cashFlowMap.put("cashflowitemassgrp",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowitemassgrpid")));
        // The map of three entries (main item, supplementary item, assist group) goes to the child
        // as one Base64 string. Missing ids give null values, as in showOtherField.
        parameter.setCustomParam("cashFlowValueSetDatas", SerializationUtils.serializeToBase64(cashFlowMap));
		parameter.setCustomParam("billType", sourceBill);
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
		parameter.setCustomParam("sourcePageId", getAcctRuleId());
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
        getView().showForm(parameter);
    }

	protected void showCashFlowMainItemOrSupItem(String key, String sourceBill, String entryNumber) {
		// The parameters below go onto this view's own show parameter, not a new one, before
		// EventRuleUtils opens "fah_acctrule_universal".
		FormShowParameter parameter =    getView().getFormShowParameter();
        parameter.setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
        String keyId;
		// Only "cashflowmainitem" selects the main item. Any other key is treated as the
		// supplementary item, using cashflowsupitemid and CASHITEM_SUP.
		if ("cashflowmainitem".equals(key)) {
			keyId = "cashflowitemid";
			parameter.setCustomParam("dyn_param_target_field", FahTargetFieldEnum.CASHITEM_MAIN.getCode());
		} else {
			keyId = "cashflowsupitemid";
			parameter.setCustomParam("dyn_param_target_field", FahTargetFieldEnum.CASHITEM_SUP.getCode());
		}
		// 传递动态策略需要的参数
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));

		DynamicExtractFieldValueSetData valueSetData = this.getDynFieldValByField(keyId);
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
		EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this,
				"fah_acctrule_universal", key,
				sourceBill, entryNumber, valueSetData);
	}

    /**
     * Built by hand rather than through createFormShowParameter, so no "sourcePage" parameter is
     * set. The close callback action id is "cashflowitemassgrp".
     */
    protected void showCashFlowItemAssGrp(String sourceBill, String entryNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_asstact_set");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cashflowitemassgrp"));
		showParameter.setCustomParam("sourceBill", sourceBill);
		showParameter.setCustomParam("sourcePageField", "cashflowitemassgrp");
        showParameter.setCustomParam("sourcePageId", getAcctRuleId());
        showParameter.setCustomParam("entryNumber", entryNumber);
        // 动态策略
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        showParameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        // 表示是现金流量项
        showParameter.setCustomParam("cacheKey_isCashFlow", Boolean.TRUE);

        DynamicExtractFieldValueSetData valueSetData =
            getDynFieldValByField("cashflowitemassgrpid");
        // SOURCE_MODEL is only sent when an assist-group value already exists, so a first-time
        // setup opens the child without a model.
        if (null != valueSetData) {
            showParameter.setCustomParam("SOURCE_MODEL",
                SerializationUtils.serializeToBase64(valueSetData));
        }
        // The bill type here comes from getSrcBillType, not from the sourceBill argument.
        showParameter.setCustomParam("billType", this.getSrcBillType());
        showParameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
        showParameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        getView().showForm(showParameter);
    }

    protected void showExtendField(String sourceBill, String entryNumber, String extendFieldNumber) {
		FormShowParameter parameter = createFormShowParameter("fah_extendfield_set",
				extendFieldNumber, sourceBill, entryNumber);
        // "extendfield" is the header region. When sourceBill equals entryNumber the entry is the
        // bill header itself, so entryNumber is sent as null. An example is sourceBill and
        // entryNumber both being the same bill key.
        if ("extendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData extendField =
                this.getDynFieldValByField("extendfieldid");
            if (extendField != null) {
                parameter.setCustomParam("SOURCE_MODEL",
                    SerializationUtils.serializeToBase64(extendField));
            }
            parameter.setCustomParam("region", "head");
            // 表头，entryNumber 为null
            if (null != sourceBill && sourceBill.equals(entryNumber)) {
                parameter.setCustomParam("entryNumber", null);
            }
        } else if ("lineextendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData lineExtendField =
                this.getDynFieldValByField("lineextendfieldid");
            if (lineExtendField != null) {
                parameter.setCustomParam("SOURCE_MODEL",
                    SerializationUtils.serializeToBase64(lineExtendField));
            }
            parameter.setCustomParam("region", "line");
			// 拓展关系
			this.setRealtionSetPlugin(parameter);
        }
		// 传递动态策略需要的参数
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
		parameter.setCustomParam("billType", sourceBill);
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));

		getView().showForm(parameter);
	}

	// 拓展关系
	private void setRealtionSetPlugin(FormShowParameter fsp) {
		// Reads the account id on the current entry row. Only when that account's first value-set
		// entry is RELATION is function_ext set, to a JSON list holding ExtractModeEnum.RELATION;
		// otherwise the parameter is left unchanged.
		int subindex = this.getEntryCurrentIndex();
		Object account = this.getModel().getValue("accountid", subindex);
		if (account != null) {
			DynamicExtractFieldValueSetData valueSetData = this.getDynFieldValById(ObjectConverterFactory.getLong(account));
			if (valueSetData != null && valueSetData.getFieldValueSetList().get(0).getGetValueType() == ExtractTypeEnum.RELATION) {
				fsp.setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
			}
		}
	}
    private FormShowParameter createFormShowParameter(String formId, String actionId,
        String sourceBill, String entryNumber) {
        // Common modal setup for the child forms. actionId becomes the close callback's action id,
        // for example "cashflowitem". The source page is fixed to "fah_acctrule" and the source
        // page id comes from getAcctRuleId.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setCustomParam("sourcePage",
            "fah_acctrule");
        parameter.setCustomParam("sourcePageId", this.getAcctRuleId());
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        return parameter;
    }

    /**
     * 获取动态字段对应的DynamicExtractFieldValueSetData
     *
     * @param field 字段名
     * @return DynamicExtractFieldValueSetData对象
     */
    protected DynamicExtractFieldValueSetData getDynFieldValByField(String field) {
        // The id is read from the given "...id" field of the view's model. On a hit, the first
        // value-set entry's show name is set from the field with the suffix removed. For example,
        // "cashflowitemassgrpid" takes its name from the "cashflowitemassgrp" value.
        DynamicExtractFieldValueSetData data = getDynFieldValById(FahFormUtils.getLongValue(getView().getModel(), field));
        if (null != data) {
            // 还要设置数据实体的名称
            // field 移除后缀id后和字段名相同
            data.getFieldValueSetList().get(0).setShowName((String) getModel().getValue(FahAcctRuleUniversalUtil.removeSuffixId(field)));
        }
        return data;
    }

	private DynamicExtractFieldValueSetData getDynFieldValByField(String field, int rowIndex) {
		// Same lookup as the one-argument version, but both the id and the show name are read from
		// the given row.
		DynamicExtractFieldValueSetData data = getDynFieldValById(FahFormUtils.getLongValue(getModel(), field, rowIndex));
		if (null != data) {
			// 还要设置数据实体的名称
			// field 移除后缀id后和字段名相同
			data.getFieldValueSetList().get(0).setShowName((String) getModel().getValue(FahAcctRuleUniversalUtil.removeSuffixId(field), rowIndex));
		}
		return data;
	}

    /**
     * 根据id获取DynamicExtractFieldValueSetData
     *
     * @param fieldValId DynamicExtractFieldValueSetData的id
     * @return 对应的DynamicExtractFieldValueSetData
     */
    protected DynamicExtractFieldValueSetData getDynFieldValById(Long fieldValId) {
        // All lookups go through the DTO. An unknown or null id yields whatever getDynFieldVal
        // returns, which the callers above treat as possibly null.
        return getAcctRuleDto().getDynFieldVal(fieldValId);
    }

    protected Long getEvtRuleId() {
        return FahFormUtils.getLongValue(getModel(), "evtrule");
    }

    protected Long getAcctRuleId() {
        // A null or 0 acctrule gets a new id generated for table t_fah_evt_acctrule. The new id is
        // stored in the model, so later calls return the same one. Opening any child form through
        // these builders therefore assigns the id on first use.
        Long acctRuleId = FahFormUtils.getLongValue(getView().getModel(), "acctrule");
        if (null == acctRuleId || 0L == acctRuleId) {
            acctRuleId = DB.genLongId("t_fah_evt_acctrule");
            getView().getModel().setValue("acctrule", acctRuleId);
        }
        return acctRuleId;
    }

    private boolean checkAccountPurpose() {
        // Returns true when the check fails, meaning no purpose is selected (id 0), after showing
        // a tip. Callers should stop on true.
        Long accountPurpose = getSelectedAcctPurpose();
        if (0L == accountPurpose) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先选择核算目的。", "FahAcctRuleUniversalPlugin_6", "fi-ai-formplugin"));
            return true;
        }
        return false;
    }

    private Long getSelectedAcctPurpose() {
        // Reads the purpose on the current row of accountpurpose_entry. An empty cell gives 0L
        // rather than null, so callers compare with 0.
        int row = getModel().getEntryCurrentRowIndex("accountpurpose_entry");
        DynamicObject accountPurpose =
                (DynamicObject) getModel().getValue("accountpurpose", row);
        return 
            null == accountPurpose ? 0L : accountPurpose.getLong("id");
    }
}
