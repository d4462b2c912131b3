/*
 * Dialog for configuring how the currency, exchange rate and amount of a rule are extracted from a
 * source bill. The opener passes a Base64-serialized map of value-set data keyed by "currency",
 * "exchangerate" and "amount"; afterCreateNewData shows that data and stores the map in the page
 * cache under "valueSetData". Clicking a field opens the dynamic extract field form, and
 * closedCallBack stores what it returns under that field's key, deriving currency and exchange
 * rate when the amount changes. OK returns the ids, the cached value sets and the amount text to
 * the parent, and it is blocked while the currency is empty.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcComType;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahAmountSet extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Currency starts editable only when the caller marks the source as an event bill; later
		// steps may lock or unlock it again.
		if (!isEventBill()) {
			getView().setEnable(false, "currency");
		}
        IDataModel dataModel = this.getModel();
        // Any of the three entries may be missing, and each is applied only when present; only the
        // first item of its field value set list is used.
        HashMap<String, DynamicExtractFieldValueSetData> valueSetMap = (HashMap<String, DynamicExtractFieldValueSetData>) SerializationUtils
            .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("amountValueSetDatas"));
        DynamicExtractFieldValueSetData currencyData = valueSetMap.get("currency");
        DynamicExtractFieldValueSetData exchangerateData = valueSetMap.get("exchangerate");
        DynamicExtractFieldValueSetData amountData = valueSetMap.get("amount");
        MainEntityType mainEntityType = FahQueryEntitySrcComType
            .getMainEntityType((String) this.getView().getFormShowParameter().getCustomParam("billType"));

        if (currencyData != null ) {
            // The hidden *id field keeps the value-set id while the visible field keeps the
            // display text; OK returns the ids.
            dataModel.setValue("currencyid", currencyData.getItemKey());
            dataModel.setValue("currency", FahAcctRuleUtils.getFieldLongName(
                currencyData.getFieldValueSetList().get(0).getTextValue(), mainEntityType));
        }
        if (exchangerateData != null) {
            dataModel.setValue("exchangerateid", exchangerateData.getItemKey());
            DynamicExtractFieldValueSet data = exchangerateData.getFieldValueSetList().get(0);
            // A source-field rate shows the field's long name and stays editable, while a constant
            // rate shows the constant and is locked.
            if (data.getGetValueType() == ExtractTypeEnum.SOURCE_FIELD) {
                dataModel.setValue("exchangerate", FahAcctRuleUtils.getFieldLongName(
                    exchangerateData.getFieldValueSetList().get(0).getTextValue(), mainEntityType));
            } else if (data.getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
                dataModel.setValue("exchangerate", data.getConstantValue());
                getView().setEnable(false, "exchangerate");
            }

        }

        if (amountData != null) {
            dataModel.setValue("amountid", amountData.getItemKey());
            String amountValue = amountData.getFieldValueSetList().get(0).getTextValue();
            dataModel.setValue("amount", FahAcctRuleUtils.getFieldLongName(amountValue, mainEntityType));
            String amountFieldOri = (String)this.getView().getFormShowParameter().getCustomParam("amountField");
            // When the configured amount is the bill's original amount field, currency is locked.
            if (null != amountFieldOri && amountFieldOri.equals(amountValue)) {
                this.getView().setEnable(false, "currency");
            }
        }
        // Marks the initial filling as unchanged so it does not count as a user edit.
        dataModel.setDataChanged(false);
        cacheValueSetDataMap(valueSetMap);

        // fa_change_dept 单据的币种默认可编辑
        String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourceBill");
        // Runs last so that fa_change_dept keeps an editable currency even after the locks above.
        if ("fa_change_dept".equals(sourceBill)){
            getView().setEnable(true, "currency");
        }
	}

	private Boolean isEventBill() {
		return (Boolean)this.getView().getFormShowParameter().getCustomParam("isEventBill");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("currency", "exchangerate", "amount", "btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Each of the three fields opens the same extract form with its own key, and
		// closedCallBack later treats the action id as that key.
		if ("currency".equals(key) || "exchangerate".equals(key) || "amount".equals(key)) {
			Long id = (Long)this.getView().getFormShowParameter().getCustomParam("sourcePageId");
            String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
            String entryNumber = (String) this.getView().getFormShowParameter().getCustomParam("entryNumber");
            DynamicExtractFieldValueSetData model = getValueSetDataMap().get(key);
            if (model != null) {
                // The text shown in the field is copied into the value set's show name so the
                // child form starts from it; this copy is not written back to the page cache.
                model.getFieldValueSetList().get(0).setShowName((String)getModel().getValue(key));
            }
            EventRuleUtils.showDynamicExtractFieldForm(this.getView(), id, this, "fah_amountset", key, sourceBill,
                entryNumber, model);
		} else if ("btnok".equals(key)){
			HashMap<String, Long> valueSetIdMap = new HashMap<String, Long>(3);
			valueSetIdMap.put("currency", (Long)this.getModel().getValue("currencyid"));
			valueSetIdMap.put("exchangerate", (Long)this.getModel().getValue("exchangerateid"));
            valueSetIdMap.put("amount", (Long)this.getModel().getValue("amountid"));
			// Only non-null cached value sets are returned, collected into a set.
			HashSet<DynamicExtractFieldValueSetData> datas = new HashSet<>(3);
            getValueSetDataMap()
                .forEach((k, v) -> {
                    if (v != null) {
                        datas.add(v);
                    }
                });
			// The parent receives one Base64 string of an Object[] in this order: the id map, the
			// value-set set, then the amount text.
			Object[] returnDate = new Object[]{valueSetIdMap, datas, this.getModel().getValue("amount")};
			this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnDate));
			this.getView().close();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String number = evt.getActionId();
		// Closing the child form without return data changes nothing.
		if (returnData == null) {
			return;
		}
        // The child returns a map with the serialized value set under "dynFldVal" and its display
        // text under "dynFldDesc". An empty value set clears the field and its id instead of
        // storing anything.
        DynamicExtractFieldValueSetData data = getReturnData((String) ((Map) returnData).get("dynFldVal"));
        String dynFldDesc = (String)((Map) returnData).get("dynFldDesc");
        if (data != null) {
            // The action id is the field key, so the value set is cached under it and written to
            // the matching *id and display fields.
            cacheValueSetDataMap(addValueSetDataMap(number, data));
            this.getModel().setValue(number + "id", data.getBranchId());
			this.getModel().setValue(number, dynFldDesc);
			// A newly chosen amount field also drives the currency: for an AmountProp, its control
			// property name is taken as the currency field.
			if ("amount".equals(number)){
				String amoutField = data.getFieldValueSetList().get(0).getTextValue();
				if (StringUtils.isNotEmpty(amoutField)){
					String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourceBill");
					MainEntityType mainEntityType = FahQueryEntitySrcComType.getMainEntityType(sourceBill);
					IDataEntityProperty property = mainEntityType.findProperty(amoutField);
					String currencyNumber = null;
					if (property instanceof AmountProp){
						AmountProp property1 = (AmountProp)property;
						currencyNumber = property1.getControlPropName();
					}
					// 金额字段，情况进行处理
					if (isEventBill()){
                        String amountFieldOri = (String)this.getView().getFormShowParameter().getCustomParam("amountField");
                        if (amoutField.equals(amountFieldOri)) {
							// 选择原始的金额字段
                            currencyNumber = (String)this.getView().getFormShowParameter().getCustomParam("currencyField");
                            this.getView().setEnable(false, "currency", "exchangerate");
                        } else {
                            this.getView().setEnable(true, "currency", "exchangerate");
                        }
                    }
					IDataModel model = this.getModel();
					// With a currency field, a source-field config is built for it and cached, and
					// then the exchange rate is derived. If no config can be built, the method
					// returns here and the fa_change_dept step below is skipped.
					if (!StringUtils.isEmpty(currencyNumber)){
						// 取上面的字段
                        Long id = (Long)this.getView().getFormShowParameter().getCustomParam("sourcePageId");
						DynamicExtractFieldValueSetData currencyCfg =
						    FahAcctRuleUtils.getFieldValueCfg(mainEntityType, currencyNumber, id, ExtractTypeEnum.SOURCE_FIELD, "", "fah_amountset", "currency");
						if (currencyCfg == null) {
						    return;
                        }
						model.setValue("currency", currencyCfg.getFieldValueSetList().get(0).getShowName());
						model.setValue("currencyid", currencyCfg.getBranchId());
						cacheValueSetDataMap(addValueSetDataMap("currency", currencyCfg));
						exChangerateField(data);
					}else{
						// 没有取到币种字段，清空币种和汇率
						model.setValue("currency", "");
                        model.setValue("currencyid", null);
						model.setValue("exchangerate", "");
						// Currency and exchange rate are cleared either way, but the error is
						// shown only outside event bills.
						if (!isEventBill()) {
							this.getView().showErrorNotification(ResManager.loadKDString("根据“金额字段”找不到“币种字段”，请联系管理员。", "FahEventRulePlugin_16", "fi-ai-formplugin"));
						}
					}
					// fa_change_dept 单据需要重新处理汇率字段
					if ("fa_change_dept".equals(sourceBill)) {
						exChangerateField(data);
					}
				}
			}
		} else {
            // An empty return clears the field: its id becomes 0 and its display text null.
            this.getModel().setValue(number + "id", 0L);
            this.getModel().setValue(number, null);
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, DynamicExtractFieldValueSetData> getValueSetDataMap() {
		HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap;
        // Each call deserializes a new copy from the page cache, so a change counts only after
        // cacheValueSetDataMap writes the map back. An empty cache starts and stores an empty map.
        if (!StringUtils.isEmpty(getPageCache().get("valueSetData"))) {
			valueSetDataMap = (HashMap<String, DynamicExtractFieldValueSetData>) SerializationUtils
                .deSerializeFromBase64(getPageCache().get("valueSetData"));
		}else{
			valueSetDataMap = new HashMap<>();
			cacheValueSetDataMap(valueSetDataMap);
		}
		return valueSetDataMap;
	}

	private HashMap<String, DynamicExtractFieldValueSetData> addValueSetDataMap(String number,
        DynamicExtractFieldValueSetData valueSetData) {
        HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap = getValueSetDataMap();
		// A null value set leaves the map unchanged. The map is returned without being cached, so
		// callers cache it themselves.
		if (valueSetData != null) {
            valueSetDataMap.put(number, valueSetData);
		}
		return valueSetDataMap;

	}

	private void cacheValueSetDataMap(HashMap<String, DynamicExtractFieldValueSetData> valueSetDataMap) {
        this.getPageCache().put("valueSetData", SerializationUtils.serializeToBase64(valueSetDataMap));
	}

	@SuppressWarnings("unchecked")
	private DynamicExtractFieldValueSetData getReturnData(String returnData) {
		// Empty or null text yields null, which closedCallBack treats as a cleared field.
		if (StringUtils.isEmpty(returnData)) {
			return null;
		}
		DynamicExtractFieldValueSetData data = (DynamicExtractFieldValueSetData)SerializationUtils
            .deSerializeFromBase64(returnData);
		return data;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the change set is examined.
		Object newValue = e.getChangeSet()[0].getNewValue();
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();
		// Clearing one of the three fields also clears its id and drops its cached value set.
		if (StringUtils.isBlank(newValue)
                && (("currency".equals(name) || "exchangerate".equals(name) || "amount".equals(name)))) {
			model.setValue(name + "id", "");
			HashMap<String, DynamicExtractFieldValueSetData> valueSetDataHashMap = getValueSetDataMap();
			valueSetDataHashMap.remove(name);
			cacheValueSetDataMap(valueSetDataHashMap);
			// Clearing the amount also drops a constant exchange rate, such as the fixed 1 set
			// when the original amount field was chosen, and unlocks the exchange rate field.
			if ("amount".equals(name)) {
				DynamicExtractFieldValueSetData exchangerate = valueSetDataHashMap.get("exchangerate");
				if (exchangerate != null && exchangerate.getFieldValueSetList().get(0)
                    .getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
					model.setValue("exchangerateid", "");
					model.setValue("exchangerate", "");
					valueSetDataHashMap.remove("exchangerate");
					cacheValueSetDataMap(valueSetDataHashMap);
				}
				this.getView().setEnable(true,"exchangerate");
			}
		}

	}

	private void exChangerateField(DynamicExtractFieldValueSetData amountModel){
		IDataModel model = this.getModel();
		String sourceBill = (String)this.getView().getFormShowParameter().getCustomParam("sourceBill");
		MainEntityType mainEntityType = FahQueryEntitySrcComType.getMainEntityType(sourceBill);
		Long id = (Long)this.getView().getFormShowParameter().getCustomParam("sourcePageId");
		String amountField = (String)this.getView().getFormShowParameter().getCustomParam("amountField");
		// When the amount is the caller's original amount field, the rate becomes a locked
		// constant "1" whose config is cached. Any other amount unlocks the rate and clears its
		// text, leaving its id and cached entry as they were.
		if (amountModel != null && !StringUtils.isEmpty(amountField) && amountField
            .equals(amountModel.getFieldValueSetList().get(0).getTextValue())) {
		    DynamicExtractFieldValueSetData exchangerateCfg = FahAcctRuleUtils.getFieldValueCfg(mainEntityType, "",
                id, ExtractTypeEnum.CONSTANT_VALUE, "1", "fah_amountset", "exchangerate");
			this.getView().setEnable(false, "exchangerate");
			model.setValue("exchangerate", "1");
			model.setValue("exchangerateid", exchangerateCfg.getBranchId());
			cacheValueSetDataMap(addValueSetDataMap("exchangerate", exchangerateCfg));
		}else{
            this.getView().setEnable(true, "exchangerate");
            this.getModel().setValue("exchangerate", null);
		}
	}

	/**
	 * 触发按钮前
	 *
	 * @param evt
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// This check runs before click, so OK never returns data while the currency text is empty;
		// cancelling keeps the dialog open.
		if ("btnok".equals(((Control)evt.getSource()).getKey())
            && StringUtils.isEmpty(this.getModel().getValue("currency"))) {

			this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“本位币币种”。", "FahAmountSet_1", "fi-ai-formplugin"));
			evt.setCancel(true);
		}
	}

}
