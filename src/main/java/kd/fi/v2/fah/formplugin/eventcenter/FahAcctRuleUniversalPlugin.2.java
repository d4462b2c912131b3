/*
 * Keeps an accounting rule form consistent as the user edits it, through one property change
 * handler that branches on the changed field's name. Most configuration fields come in pairs: a
 * display field and a field named with an "id" suffix. Clearing the display field zeroes the id
 * and hands the old id to cacheData. Setting an id refreshes the display text from
 * getDynFieldValById and getDisplayMsg. Amount, currency and business dimension edits load the
 * rule DTO, let a utility change it, and cache it again. An account or main cash flow item whose
 * first value set is of RELATION type locks the row's assistant group field.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Form plugin for the accounting rule page; besides the form plugin base class, it is also a tree
 * node click, row click, before F7 select and before quick add listener.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * Handles every field edit on the form, header and entry rows alike; cases that end in return
     * also skip the business dimension handling after the switch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first, so the plugin's own adjustments come after any inherited
        // behaviour.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read; the old value, new value and row index
        // all come from that one change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // For header fields the row index from the change set is still passed to setValue calls
        // below, so entry and header fields share one code path.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "srcbilltype":
                // A source bill type that is emptied while it had a value is restored, and the
                // handler returns before any page cache or page reset; for example, clearing a
                // filled value puts the old value back and redraws only that field.
                if (StringUtils.isBlank(newValue) && StringUtils.isNotBlank(oldValue)) {
                    model.initValue("srcbilltype", oldValue);
                    getView().updateView("srcbilltype");
                    return;
                }
                // The page cache is cleared before initPage(false) rebuilds the page, so the new
                // source bill type does not start from cached data of the previous one.
                clearPageCache();
                this.initPage(false);
                break;
            case "sourceentry":
                handleSourceEntryChanged(model, (String)oldValue, (String)newValue);
                break;
            case "enablecustomdataplugin":
                this.setVisibleOfCusPlugin();
                break;
            case "entry_linetype":
                // Changing the line type clears the row's relation and condition and zeroes the
                // condition id before propChangedLineType runs, so that call sees the row without
                // the old line type's settings.
                model.setValue("relation", null, rowIndex);
                model.setValue("entry_condition", null, rowIndex);
                model.setValue("entry_conditionid", 0L, rowIndex);
                this.propChangedLineType(newValue, oldValue, rowIndex);
                break;

            case "entry_amount":
                // Every amount and currency case follows the same cycle: read the DTO from the
                // view, let the amount utility change it for this row, then write it back to the
                // page cache. Dropping the last step would lose the change for later handlers that
                // read the cached DTO.
                FahAcctRuleUniversalDTO acctRuleDto1 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedAmt(this, acctRuleDto1, newValue, oldValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto1);
                break;

            case "entry_amount1":
                FahAcctRuleUniversalDTO acctRuleDto2 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                // The four extra amount fields map in order to PRESET_AMT_1 through PRESET_AMT_4.
                // Unlike the main amount, they pass no old value to the utility.
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto2, FahMultiAmountEnum.PRESET_AMT_1, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto2);
                break;

            case "entry_amount2":
                FahAcctRuleUniversalDTO acctRuleDto3 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto3, FahMultiAmountEnum.PRESET_AMT_2, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto3);
                break;

            case "entry_amount3":
                FahAcctRuleUniversalDTO acctRuleDto4 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto4, FahMultiAmountEnum.PRESET_AMT_3, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto4);
                break;

            case "entry_amount4":
                FahAcctRuleUniversalDTO acctRuleDto5 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto5, FahMultiAmountEnum.PRESET_AMT_4, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto5);
                break;

            case "entry_currency":
                FahAcctRuleUniversalDTO acctRuleDto6 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                // The main currency field is tied to ORIGINAL_AMT, while entry_currency1 to
                // entry_currency4 map to the preset amounts in the same order as the amount
                // fields.
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto6, FahMultiAmountEnum.ORIGINAL_AMT, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto6);
                break;

            case "entry_currency1":
                FahAcctRuleUniversalDTO acctRuleDto7 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto7, FahMultiAmountEnum.PRESET_AMT_1, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto7);
                break;

            case "entry_currency2":
                FahAcctRuleUniversalDTO acctRuleDto8 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto8, FahMultiAmountEnum.PRESET_AMT_2, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto8);
                break;

            case "entry_currency3":
                FahAcctRuleUniversalDTO acctRuleDto9 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto9, FahMultiAmountEnum.PRESET_AMT_3, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto9);
                break;

            case "entry_currency4":
                FahAcctRuleUniversalDTO acctRuleDto10 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto10, FahMultiAmountEnum.PRESET_AMT_4, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto10);
                break;

            case "relation":
                // Only clearing the relation needs a check. If the account id is non-zero and its
                // first field value set has RELATION as its get-value type, the clear is refused:
                // a tip is shown, the old relation is put back, and the handler returns.
                if(StringUtils.isBlank(newValue)){
                    Long account =  ObjectConverterFactory.getLong(this.getModel().getValue("accountid"));
                    if(null!= account&&0L!=account){
                        DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(account);
                        if(null!=accountData&&!accountData.getFieldValueSetList().isEmpty()&&ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)accountData.getFieldValueSetList().get(0)).getGetValueType()){
                            this.getView().showTipNotification(ResManager.loadKDString("科目已配置为关联关系携带，请先修改科目配置。", "FahAcctRuleUniversalPlugin_13", "fi-ai-formplugin"));
                            model.setValue("relation", oldValue);
                            return;
                        }
                    }
                    // Once a clear is allowed, relation_data is emptied too, so no relation data
                    // is left behind without its relation.
                    this.getModel().setValue("relation_data", null);
                }
                break;

            case "vouchertype":
            case "fcreator":
            case "attachment":
            case "referenceinformation":
            case "summary":
            case "entry_condition":
                // A non-empty value is a normal edit and needs no work; only clearing resets the
                // id field.
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // The old id is read through propName + "id" before that field is zeroed; for
                // example "summary" reads "summaryid". Swapping the two lines would pass the zero
                // default to cacheData instead of the previous id.
                cacheData(null, ObjectConverterFactory.getLong(model.getValue(propName + "id")));
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "account":
                // Clearing the account is never allowed here: a blank new value writes the old
                // value back.
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // 科目不可为空
                model.setValue(propName, oldValue);
                break;
            case "orgmapping":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                cacheData(null, ObjectConverterFactory.getLong(model.getValue("orgmappingid")));
                model.setValue("orgmappingid", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "orgruletype":
                // Only the value "1" shows the organisation mapping field; any other value, null
                // included, hides it and clears both the mapping text and its id.
                boolean showOrgMapping = "1".equals(ObjectConverterFactory.getString(newValue));
                this.getView().setVisible(showOrgMapping, "orgmapping");
                if (!showOrgMapping) {
                    cacheData(null, ObjectConverterFactory.getLong(model.getValue("orgmappingid")));
                    model.setValue("orgmapping", "");
                    model.setValue("orgmappingid", FahEventConstant.DEFAULT_LONG_ZERO);
                }
                break;
            case "extendfield":
            case "assgrp":
            case "lineextendfield":
            case "comassist":
            case "ebizdate":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Unlike the header cases above, this group reads the id without converting it to
                // Long, and writes both the id and the not-set display text on the changed row.
                cacheData(null, model.getValue(propName + "id"));
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue(propName, getIsNotSetMsg(), rowIndex);
                break;

            case "amountreverse":
                // The amount reversal and the debit/credit reversal flags exclude each other:
                // turning one on switches the other off. Since the other flag is set to false, its
                // own case does nothing more.
                if ((Boolean)newValue) {
                    model.setValue("entrydcreverse", false, rowIndex);
                }
                break;

            case "entrydcreverse":
                if ((Boolean)newValue) {
                    model.setValue("amountreverse", false, rowIndex);
                }
                break;

            case  "amount_base":
                // 金额体系
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // The three ids of the amount base are collected before any of them is zeroed,
                // because after the reset the old values can no longer be read.
                List<Long> oldIds = new ArrayList<>(4);
                oldIds.add(FahFormUtils.getLongValue(model, "amount_baseid"));
                oldIds.add(FahFormUtils.getLongValue(model, "currencyid"));
                oldIds.add(FahFormUtils.getLongValue(model, "exchangerateid"));

                // 修改是id值
                model.setValue("amount_baseid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("exchangerateid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("currencyid", FahEventConstant.DEFAULT_LONG_ZERO);
                // All collected old ids go to batchCacheData in one call, after the three id
                // fields have been zeroed.
                batchCacheData(null, oldIds);
                break;
            case "cashflowitem":  // 清空现金流量项目
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing the cash flow item resets the main item, supplementary item and
                // assistant group ids together, and shows the not-set text instead of leaving the
                // field blank.
                List<Long> oldCFIds = new ArrayList<>(4);
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
                // 修改是id值
                model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowitem", getIsNotSetMsg());
                batchCacheData(null, oldCFIds);
                break;
            case "cashflowmainitem":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing only the main item affects just cashflowitemid; the supplementary item
                // and assistant group keep their ids.
                Long oldMainItemId = FahFormUtils.getLongValue(model, "cashflowitemid");
                cacheData(null, oldMainItemId);
                // 修改是id值
                model.setValue("cashflowmainitem", getIsNotSetMsg());
                model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "cashflowitemid":
                // A null or zero main item id shows the not-set text. Any other id shows its
                // configured description, and is then checked for the RELATION type.
                Long newLongVal = ObjectConverterFactory.getLong(newValue);
                boolean mainItemIsRelation = false ;
                if(null==newLongVal||0L==newLongVal){
                    getModel().setValue("cashflowmainitem", getIsNotSetMsg(), rowIndex);

                }else{
                    getModel().setValue("cashflowmainitem", this.getDisplayMsg(this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                    DynamicExtractFieldValueSetData newMainItem = this.getDynFieldValById(newLongVal);
                    // When the main item's first value set is of RELATION type, the assistant
                    // group is disabled on this row. Its old id goes to cacheData, both display
                    // fields show the RELATION description, and the assistant group id is zeroed.
                    if(null!=newMainItem&&CollectionUtils.isNotEmpty(newMainItem.getFieldValueSetList())&&ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)newMainItem.getFieldValueSetList().get(0)).getGetValueType()){
                        mainItemIsRelation = true ;
                        getView().setEnable(false,rowIndex, "cashflowitemassgrp"); // 禁用辅助项
                        cacheData(null, model.getValue("cashflowitemassgrpid",rowIndex));
                        getModel().setValue("cashflowmainitem", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("cashflowitemassgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    }
                }
                // For a main item that is not of RELATION type, the assistant group is enabled
                // again. Its display is reset to not set only when the row has no assistant group
                // id, so an existing configuration stays.
                if(!mainItemIsRelation){
                    Long  oldMainItemAssGrpId  =  (Long)this.getView().getModel().getValue("cashflowitemassgrpid", rowIndex);
                    if(null==oldMainItemAssGrpId || 0L==oldMainItemAssGrpId){
                        getModel().setValue("cashflowitemassgrp", getIsNotSetMsg(), rowIndex);
                        getModel().setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    }
                    getView().setEnable(true,rowIndex, "cashflowitemassgrp");
                }
                break;
            case "cashflowitemassgrpid":
                // A null id counts as zero because of the default passed to getLong, so clearing
                // the id leaves the display field as it is; the text case handles that reset.
                if (0L == ObjectConverterFactory.getLong(newValue, FahEventConstant.DEFAULT_LONG_ZERO)) {
                    break;
                }
                // A non-zero assistant group id is turned into display text through its dynamic
                // field value set.
                model.setValue("cashflowitemassgrp", getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "cashflowsupitemid":
                if (0L == ObjectConverterFactory.getLong(newValue, FahEventConstant.DEFAULT_LONG_ZERO)) {
                    break;
                }
                model.setValue("cashflowsupitem", getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "cashflowitemassgrp":
                // Emptying the assistant group text zeroes its id and puts the not-set text back
                // after the old id is passed to cacheData.
                if (StringUtils.isEmpty(newValue)) {
                    // 清空一些数据
                    cacheData(null, FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
                    model.setValue("cashflowitemassgrp", getIsNotSetMsg(), rowIndex);
                    model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                }
                break;
            case "cashflowsupitem":
                if (StringUtils.isEmpty(newValue)) {
                    cacheData(null, FahFormUtils.getLongValue(model, "cashflowsupitemid"));
                    model.setValue("cashflowsupitem", getIsNotSetMsg(), rowIndex);
                    model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                }
                break;
            case "otherfield":  // 其他要素
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing the other field group collects the five ids of its quantity,
                // measurement, unit price, business number and expiry date settings, before any of
                // them is zeroed.
                List<Long> oldOtherFieldIds = new ArrayList<>(4);
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "quantityid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "measurementid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "expiredateid"));
                model.setValue("quantityid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("measurementid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("unitpriceid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("biznumberid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("expiredateid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                // After the reset the group field is filled with getIsSetMsg, and the old ids go
                // to batchCacheData last.
                model.setValue("otherfield", getIsSetMsg(), rowIndex);
                batchCacheData(null, oldOtherFieldIds);
                break;
            case "quantity":
            case "measurement":
            case "unitprice":
            case "biznumber":
            case "expiredate":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Each of the five sub-fields is reset on its own: its old id is read first, then
                // the not-set text and a zero id are written on the row.
                Long oldCfgId = FahFormUtils.getLongValue(model, propName + "id");
                cacheData(null, oldCfgId);
                model.setValue(propName, getIsNotSetMsg(), rowIndex);
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                break;
            case "quantityid":
            case "measurementid":
            case "unitpriceid":
            case "biznumberid":
            case "expiredateid":// 其他要素
                // Dropping the last two characters gives the display field for an id field, for
                // example "unitpriceid" becomes "unitprice".
                String propCfgId = propName.substring(0, propName.length() - 2);
                    // A null new id counts as 0 through the default and only resets the display
                    // text; a real id is shown through getDisplayMsg.
                    if (0L == ObjectConverterFactory.getLong(newValue, 0L)) {
                    Long oldCfgId1 = FahFormUtils.getLongValue(model, propName);
                    cacheData(null, oldCfgId1);
                    model.setValue(propCfgId, getIsNotSetMsg(), rowIndex);
                    break;
                }
                model.setValue(propCfgId, getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "accountid":
                // 切换带出核算维度
                Long newLongVal2 = ObjectConverterFactory.getLong(newValue);
                Long oldLongVal2 = ObjectConverterFactory.getLong(oldValue);
                // checkAccountConfig gives a message when switching from the old account to the
                // new one needs the user's agreement; null means the switch goes ahead at once.
                String errorMessage = this.checkAccountConfig(newLongVal2, oldLongVal2, rowIndex);
                if (errorMessage != null) {
                    // The new account id and the row index are stored as JSON in the page cache,
                    // under keys the "switchaccount" confirmation callback can read. The handler
                    // then returns without adjusting the assistant group for this change.
                    this.getPageCache().put("switchaccount_newdata", SerializationUtils.toJsonString(newLongVal2));
                    this.getPageCache().put("switchaccount_rowindex", SerializationUtils.toJsonString(rowIndex));
                    this.getView().showConfirm(errorMessage, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("switchaccount", this), this.getParamMap());
                    return;
                }
                if(null!= newLongVal2 &&0L!= newLongVal2){
                    DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(newLongVal2);
                    // An account whose first value set is of RELATION type disables the row's
                    // assistant group. The old group id goes to cacheData, the RELATION
                    // description is shown, and the id is zeroed.
                    if(null!=accountData&&!accountData.getFieldValueSetList().isEmpty()&& ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)accountData.getFieldValueSetList().get(0)).getGetValueType()){
                        getView().setEnable(false,rowIndex,new String[]{"assgrp"});
                        cacheData(null, model.getValue("assgrpid",rowIndex));
                        getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("assgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                        return;

                    }
                }
                // Any other account, or a null or zero account, enables the assistant group again;
                // its text is cleared only when the row has no assistant group id.
                getView().setEnable(true, rowIndex, new String[]{"assgrp"});
                Long assGrpId= FahFormUtils.getLongValue(model, "assgrpid",rowIndex);
                if(null==assGrpId||0L==assGrpId){
                    getModel().setValue("assgrp", null, rowIndex);
                }
                break;
                case "create_evt_flag":
                    // The check runs only when the flag is switched off. If
                    // setEnableOfCreateEvtFlag returns true, a tip says diversion rules exist;
                    // this branch does not put the flag back itself.
                    if (Boolean.FALSE == newValue) {
                    if (this.setEnableOfCreateEvtFlag()) {
                        this.getView().showTipNotification(ResManager.loadKDString("已配置分流规则，无法关闭“按条件创建事件”。",
                                "FahAcctRuleUniversalPlugin_12", "fi-ai-formplugin"));
                    }
                }
                break;
            case "evt_enable":  // 是否启用事件中心单据
                // Turning the event centre bill on or off is left entirely to the utility, which
                // gets this plugin and the new value.
                FahAcctRuleUniversalUtil.propChangeEvtEnable(this, newValue);
                break;
            default:
                break;
        }

        // 普通业务维度
        if (propName.startsWith("biz_desc_")) {
            FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
            FahAcctRuleUniversalUtil.propChangedBizDim(this.getModel(), acctRuleDto, propName, newValue, oldValue,
                rowIndex);
            this.cacheAcctRuleDto(acctRuleDto);
        }

    }

}
