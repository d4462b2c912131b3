/*
 * Backs the editing form for a universal accounting rule. The rule being edited is a
 * FahAcctRuleUniversalDTO kept Base64-serialized in the page cache under "acct_rule_universal";
 * the first time it is read, it is loaded by source bill type or created new. When a child dialog
 * closes, closedCallBack branches on the action id and decodes the returned dynamic field value
 * set. It writes a display text and a branch id into paired model fields (name and name+"id"), and
 * swaps the old value set for the new one in the DTO's dynFieldData map, keyed by branch id. Each
 * cache helper reads, mutates and writes back the whole DTO, so a DTO held in a local variable
 * does not see changes made through another helper.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahCpEvtRuleDTO;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.utils.DynFieldValueSetUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Among the listener interfaces, only the row-click handler has code here; a click on the
 * accounting purpose entry refreshes the detail rules shown for it.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

	/**
	 * 刷新规则中间的分录标题
	 */
	private void updateEntryFieldGroupAcctTitle(Long acctPurposeId) {
		// A null or zero id means no purpose is selected, and the header keeps its current text.
		// The id is used only for this check; the name itself comes from the focused entry row.
		if (acctPurposeId == null || acctPurposeId == 0) {
			return;
		}
		// The purpose is read from the row that currently has focus in accountpurpose_entry, not
		// looked up by acctPurposeId.
		int row = this.getModel().getEntryCurrentRowIndex("accountpurpose_entry");
		DynamicObject accountPurpose = (DynamicObject)this.getModel().getValue("accountpurpose", row);
		if (accountPurpose == null) {
			return;
		}
		String acctPurposeName = accountPurpose.getString("name");
		// The number is used when the name is empty, so the header still ends with something that
		// identifies the purpose.
		if (StringUtils.isEmpty(acctPurposeName)) {
			acctPurposeName = accountPurpose.getString("number");
		}
		String newTitle = ResManager.loadKDString("按核算目的配置详细规则：", "FahAcctRuleUniversalPlugin_32",
				"fi-ai-formplugin");
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		// The column header is the localized prefix with the purpose name or number appended.
		entryentity.setColumnProperty("entryfieldgroupacct", "header",
				new LocaleString(newTitle + acctPurposeName));
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		// The base handler runs before any dispatch on the action id.
		super.closedCallBack(evt);
		final String actionId = evt.getActionId();
        final Object returnData = evt.getReturnData();
        // When nothing is returned, no case runs, and neither does the biz_desc_ handling after
        // the switch.
        if (null == returnData) {
            return;
        }

        Long branchId = 0L;
        DynamicExtractFieldValueSetData data = null;
        String dynFldDesc = null;
        Map<String, String> returnDataMap;
        // Map returns carry "dynFldVal", a Base64-serialized value set, and "dynFldDesc", its
        // display text. If no value set decodes, branchId stays 0 and dynFldDesc stays null.
        if (returnData instanceof Map) {
            returnDataMap = (Map<String, String>) returnData;
            data = this.getReturnData(returnDataMap.get("dynFldVal"));
            if (data != null) {
                branchId = data.getBranchId();
                dynFldDesc = returnDataMap.get("dynFldDesc");
            }
        } else {
        	// Non-map returns (a JSON string, or Base64 of an Object[]) are decoded by their own
        	// cases. The empty map makes returnDataMap.get return null for them.
        	returnDataMap = Collections.emptyMap();
		}

        IDataModel model = this.getView().getModel();
        // Loaded once. Cases that change this instance must write it back with cacheAcctRuleDto,
        // or the change is lost.
        FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
        switch (actionId) {
			case "btn_copy":
				// Copy returns a JSON FahCpEvtRuleDTO string, so a map return is ignored here.
				if (returnData instanceof String && StringUtils.isNotBlank(returnData)) {
					FahCpEvtRuleDTO fahCpEvtRuleDTO = (FahCpEvtRuleDTO) FahSerializeHelper.fromJsonString((String)returnData,
							FahCpEvtRuleDTO.class);
					FahAcctRuleUniversalUtil.copyEvtRule(acctRuleDto, fahCpEvtRuleDTO);
					// The copied rule is written back before its tree node is added, so the cache
					// already holds it.
					this.cacheAcctRuleDto(acctRuleDto);
					// 添加事件规则树节点
					FahAcctRuleUniversalUtil.addEvtRuleNode(this, fahCpEvtRuleDTO.getNewRuleNumberName());
				}
				break;
			case "btn_add":
				// 新增规则回传处理
				this.closedCallBack_addNewRule(returnData);
				break;
			case "btn_edit":
				// 修改规则回传
				this.closedCallBack_editRule(returnData);
				break;
			case "btn_add_acct":
				// 新增核算目的
				closedCallBack_addNewAcctPurpose(returnData);
				break;
			case "btn_copy_acct": {
					// 复制核算目的
					this.closedCallBack_copyAcctPurpose(returnData, acctRuleDto);
				}
				break;
			case "vouchertype":
				this.closedCallBack_setVchType(data, branchId);
				break;
			case "fcreator":
			case "attachment":
			case "extendfield":
			case "summary":
				// The old id is read before "<actionId>id" is overwritten, so cacheData can drop
				// the old value set. For example, "summary" updates "summary" and "summaryid".
				// With no data, branchId is 0, and cacheData only removes the old entry, which
				// clears the binding.
				Long oldId = FahFormUtils.getLongValue(model, actionId + "id");
				this.cacheData(data, oldId);
				model.setValue(actionId, dynFldDesc);
				model.setValue(actionId + "id", branchId);
				break;
			case "acctorgmapping#": {
				// The old id comes from the data entity; the description is read straight from
				// returnDataMap, which is null for a non-map return.
				Long orgOldId = model.getDataEntity().getLong("orgmappingid");
				if (data != null) {
					this.cacheData(data, orgOldId);
				}
				model.setValue("orgmapping", returnDataMap.get("dynFldDesc"));
				model.setValue("orgmappingid", branchId);
			}
				break;
			case "entry_amount":
				// The utility mutates the passed DTO in place, so the DTO is cached again right
				// after. The plain key uses the original amount; keys 1 to 4 map to PRESET_AMT_1
				// to PRESET_AMT_4.
				FahAcctRuleUniversalAmtUtil.closeCallBackEntryOriAmt(this, acctRuleDto, data,
						returnDataMap.get("dynFldDesc"));
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount1":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_1, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount2":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_2, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount3":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_3, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount4":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_4, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency":
				// The plain currency key pairs with ORIGINAL_AMT, matching entry_amount.
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.ORIGINAL_AMT, returnDataMap.get("dynFldDesc"),
						data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency1":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_1, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency2":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_2, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency3":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_3, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency4":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_4, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "fah_amountset":
				// 金额取数设置
				this.closedCallBack_setAmountSet(returnData);
				break;
			case "relation": {
				List<EvtRuleRelationDetailsDto> detailsDtos = null;
				// An empty return passes null relations to setRelation for the current entry row.
				if (!StringUtils.isEmpty(returnData)) {
					detailsDtos = SerializationUtils.fromJsonStringToList((String)returnData,
							EvtRuleRelationDetailsDto.class);
				}
				this.setRelation(detailsDtos, this.getEntryCurrentIndex());
			}
				break;
			case "entry_condition":
				// 条件取数设置
				this.closedCallBack_setEntryCondition(data, returnData, dynFldDesc, branchId);
				break;
			case "account":
				// 科目规则设置
				this.closedCallBack_setAccount(data, dynFldDesc, branchId);
				break;
			case "assgrp":
				this.cacheData(data, model.getValue("assgrpid"));
				model.setValue("assgrp", dynFldDesc);
				model.setValue("assgrpid", branchId);
				break;
			case "cashflowitem":
				// 现金流量项目设置
				this.closedCallBack_setCashFlowItem(returnData);
				break;
			case "cashflowmainitem": {
					// Only the id field is set; no display text is written. Without data, the id
					// falls back to DEFAULT_LONG_ZERO and dynFieldData is left untouched.
					if (data != null) {
						Long oldMainItemId = FahFormUtils.getLongValue(model, "cashflowitemid");
						this.cacheData(data, oldMainItemId);
						// This main-item case writes cashflowitemid, the same id field the
						// cashflowitem dialog relates to.
						model.setValue("cashflowitemid", data.getBranchId());
					} else {
						model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "cashflowitemassgrp": {
					if (data != null) {
						Long oldMainItemAssGrpId = FahFormUtils.getLongValue(model,
								"cashflowitemassgrpid");
						this.cacheData(data, oldMainItemAssGrpId);
						model.setValue("cashflowitemassgrpid", data.getBranchId());
					} else {
						model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "cashflowsupitem": {
					if (data != null) {
						Long oldSupItemId = FahFormUtils.getLongValue(model, "cashflowsupitemid");
						this.cacheData(data, oldSupItemId);
						model.setValue("cashflowsupitemid", data.getBranchId());
					} else {
						model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "ebizdate":
				this.cacheData(data, model.getValue("ebizdateid"));
				model.setValue("ebizdate", dynFldDesc);
				model.setValue("ebizdateid", branchId);
				break;
            case "fah_otherfieldset": {
                // 其他字段设置，通过序列化/反序列化传值
                final Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                HashMap<String, Long> otherfieldValueSetId = (HashMap<String, Long>) returnDatas[0];
                List<Long> oldOtherFieldIds = new ArrayList<>(8);
                // All five old ids are collected before any id field is overwritten, so
                // batchCacheData can remove every old value set in one pass.
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "quantityid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "measurementid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "expiredateid"));

                this.batchCacheData((Collection<DynamicExtractFieldValueSetData>) returnDatas[1], oldOtherFieldIds);
                // A field name missing from the map yields null, which is written into that id
                // field.
                model.setValue("quantityid", otherfieldValueSetId.get("quantity"));
                model.setValue("measurementid", otherfieldValueSetId.get("measurement"));
                model.setValue("unitpriceid", otherfieldValueSetId.get("unitprice"));
                model.setValue("biznumberid", otherfieldValueSetId.get("biznumber"));
                model.setValue("expiredateid", otherfieldValueSetId.get("expiredate"));
                model.setValue("otherfield", getIsSetMsg());
            }
            break;
			case "quantity":
			case "measurement":
			case "unitprice":
			case "biznumber":
			case "expiredate":
				// 单个其他字段设置返回
				if (null != data) {
					cacheData(data, model.getValue(actionId + "id"));
					model.setValue(actionId + "id", data.getBranchId());
					model.setValue(actionId, dynFldDesc);
				}
				break;
			case "lineextendfield":
				this.cacheData(data, model.getValue("lineextendfieldid"));
				model.setValue("lineextendfield", dynFldDesc);
				model.setValue("lineextendfieldid", branchId);
				break;
			case "comassist":
				this.cacheData(data, model.getValue("comassistid"));
				model.setValue("comassist", dynFldDesc);
				model.setValue("comassistid", branchId);
				break;
			case "vouchertype#": {
				// Stripping the trailing '#' gives the model field name, so "vouchertype#" becomes
				// "vouchertype".
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfConstant(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
				if (null != data) {
					// When the map return also holds a value set, the reference id of its first
					// entry is used to look up the voucher type's name for display.
					Long id = ((DynamicExtractFieldValueSet) data.getFieldValueSetList().get(0))
						.getRefPropValue();
					if (id == null) {
						// This break leaves the switch, so a missing reference id skips only the
						// name lookup.
						break;
					}
					DynamicObject vouchertype =
							QueryServiceHelper.queryOne("gl_vouchertype",
								"name", new QFilter[] {
									new QFilter("id", "=", id) });
					model.setValue("vouchertype", vouchertype.get("name"));
				}
			}
			break;
			case "fcreator#":
			case "attachment#": {
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfBillField(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
			}
			break;
			case "referenceinformation#":
			case "summary#": {
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfExpression(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
			}
			break;
			default:
				break;
		}
		// Actions prefixed "biz_desc_" reach this point through the default case. They change the
		// DTO loaded at the start of the method, then write it back.
		if (actionId.startsWith("biz_desc_")) {
			FahAcctRuleUniversalUtil.callBackBizDimValForm(model, actionId, acctRuleDto,
				dynFldDesc, data);
			this.cacheAcctRuleDto(acctRuleDto);
		}
	}

	/**
	 * 通过dataTuple缓存dto，赋值到该字段中
	 */
	protected void handleDirectSet(
			PairTuple<DynamicExtractFieldValueSetData, String> dataTuple, String field,
			Long branchId) {
		// A null tuple means the conversion produced nothing, and the model is left unchanged.
		if (null == dataTuple) {
			return;
		}
		DynamicExtractFieldValueSetData data = dataTuple.getKey();
		IDataModel model = this.getView().getModel();
		// The old id must be read before the setValue below replaces it; otherwise cacheData would
		// remove the new entry instead of the old one.
		Long oldId = FahFormUtils.getLongValue(model, field + "id");
		model.setValue(field, dataTuple.getValue());
		model.setValue(field + "id", data.getBranchId());
		this.cacheData(data, oldId);
	}

	private DynamicExtractFieldValueSetData getReturnData(final String returnData) {
		// A null or empty string gives null, which callers treat as no value set returned.
		if (StringUtils.isEmpty(returnData)) {
			return null;
		}
		final DynamicExtractFieldValueSetData data
		    = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(returnData);
		return data;
	}

	protected FahAcctRuleUniversalDTO initAcctRuleDto() {
		FahAcctRuleUniversalDTO acctRuleDto = null;
		// 查询事件，表单对应编码关系，进行查询
		String srcBillType = this.getSrcBillType();
		if (StringUtils.isNotBlank(srcBillType)) {
			acctRuleDto = FahAcctRuleUniversalDao.queryRuleDto(srcBillType);
		}
		if (null == acctRuleDto) {
			acctRuleDto = new FahAcctRuleUniversalDTO();
		}
		// 如果是首次创建，生成主键
		Long id = FahFormUtils.getLongValue(this.getView().getModel(), "id");
		// A form that has never been saved has id 0 or null, so a new key is generated. The
		// model's id always overrides the id of a DTO loaded from the query.
		if ((null == id) || (0L == id)) {
			id = DB.genLongId("t_fah_acctrule_universal");
		}
		// Nothing is cached here. Until cacheAcctRuleDto runs, every getAcctRuleDto call queries
		// again, and while the model id is 0 each call generates a different id.
		acctRuleDto.setId(id);
		return acctRuleDto;
	}

	protected FahAcctRuleUniversalDTO getAcctRuleDto() {
		// Each call deserializes a separate copy, so mutations to one copy are invisible to others
		// until that copy is cached.
		String dtoCache = this.getPageCache().get("acct_rule_universal");
		FahAcctRuleUniversalDTO acctRuleDto = null;
		if (!StringUtils.isEmpty(dtoCache)) {
			final Object obj = SerializationUtils.deSerializeFromBase64(dtoCache);
			acctRuleDto = (FahAcctRuleUniversalDTO) obj;
		} else {
			acctRuleDto = this.initAcctRuleDto();
		}
		return acctRuleDto;
	}

	private void cacheAcctRuleDto(final FahAcctRuleUniversalDTO acctRuleDto) {
		this.getPageCache().put("acct_rule_universal",
				SerializationUtils.serializeToBase64(acctRuleDto));
	}

	private void batchCacheData(final Collection<DynamicExtractFieldValueSetData> datas, Collection<Long> oldIds) {
        // This is the batch form of cacheData: all old ids are removed first, then the new value
        // sets are added.
        final FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
        final Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
        // A DTO without a dynFieldData map is neither changed nor re-cached.
        if (null != dynFieldData) {
            if (null != oldIds && !oldIds.isEmpty()) {
                // Old ids are removed exactly as given, without the null or 0 filter that
                // cacheData applies.
                oldIds.forEach(dynFieldData::remove);
            }
            if (null != datas && !datas.isEmpty()) {
                for (final DynamicExtractFieldValueSetData data : datas) {
                    // Because removal runs first, a new value set that reuses an old branch id
                    // stays in the map. For example, old ids {5, 7} and a new set with branch 7
                    // leave only 7.
                    dynFieldData.put(data.getBranchId(), data);
                }
            }
            this.cacheAcctRuleDto(acctRuleDto);
        }
	}

	private void cacheData(final DynamicExtractFieldValueSetData data, final Object oldValId) {
		final FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
		final Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
		if (null != dynFieldData) {
			// Model values can come in as any object, so the id is converted to Long before use.
			final Long oldId = ObjectConverterFactory.getLong(oldValId);
			// An old id of 0 or null means the field had no value set, so nothing is removed.
			if ((null != oldId) && (0L != oldId)) {
				dynFieldData.remove(oldId);
			}
			if (null != data) {
				// Entries are keyed by branch id, so a value set with an existing branch id
				// replaces that entry.
				dynFieldData.put(data.getBranchId(), data);
			}
			this.cacheAcctRuleDto(acctRuleDto);
		}
	}

	@Override
	public void entryRowClick(final RowClickEvent evt) {
		final Control ce = (Control) evt.getSource();
		final String entryname = ce.getKey();
		// Clicks on any other entry grid are ignored.
		switch (entryname) {
			case "accountpurpose_entry":
				this.showDetailRuleData();
				break;
			default:
				break;
		}
	}

}
