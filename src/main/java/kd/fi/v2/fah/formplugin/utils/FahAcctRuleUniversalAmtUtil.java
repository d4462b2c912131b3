/*
 * Works the amount and currency columns of the "entryentity" rule grid and keeps the dynamic field
 * map in FahAcctRuleUniversalDTO in step with the id columns on the model. It finds which bill
 * entity an amount field belongs to, applies amount and currency choices from selection callbacks,
 * and clears a row's related settings when an amount is removed. Changing a row's
 * original-currency amount to a different entry is a two-step flow: the choice is serialized into
 * the page cache and a confirm box is shown. mulAmtUpdateConfirmCallBack then reads the cache,
 * applies the change, resets the row and always drops the cache key. Model writes are batched
 * between beginInit and endInit, and the touched entries are redrawn with updateView afterwards.
 */
package kd.fi.v2.fah.formplugin.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleAmtChangeDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetCommon;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 功能描述: 通用会计规则-金额字段的工具类
 */
public class FahAcctRuleUniversalAmtUtil {

    /**
     * Takes the DTO held for the view, resolves the owning entity of the focused row's amount, and
     * shows a prompt when that row has no amount configuration.
     */
    public static String getCurAmountEntryNumber(AbstractFormPlugin plugin) {
        FahAcctRuleUniversalDTO acctRuleDto = FahAcctRuleUniversalDataUtil.getAcctRuleDto(plugin.getView());
        return getCurAmountEntryNumber(plugin, acctRuleDto, true);
    }

    public static String getCurAmountEntryNumber(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto) {
        return getCurAmountEntryNumber(plugin, acctRuleDto, true);
    }

    /**
     * Uses the focused row of entryentity as the row index and passes it on unchanged.
     */
    public static String getCurAmountEntryNumber(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, boolean showTips) {
        IDataModel model = plugin.getView().getModel();
        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        return getAmountEntryNUmber(plugin, acctRuleDto, rowIndex, showTips);
    }

    /**
     * Looks up the row's entry_amountid in the DTO's dynamic field map. A missing configuration
     * gives null, with a prompt only when showTips is set. Otherwise the owning entity is resolved
     * against the row's source bill type.
     */
    public static String getAmountEntryNUmber(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int rowIndex,
                                               boolean showTips) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        Long amtId = FahFormUtils.getLongValue(model, "entry_amountid", rowIndex);
        DynamicExtractFieldValueSetData dynFieldVal = acctRuleDto.getDynFieldVal(amtId);
        if (dynFieldVal == null) {
            if (showTips) {
                view.showMessage(ResManager.loadKDString("请选择“金额（原币）”取值。", "FahAcctRuleUniversalAmtUtil_2",
                        "fi-ai-formplugin", new Object[]{}));
                return null;
            }
            return null;
        }
        return getCurAmountEntryNumber(dynFieldVal, srcBillType);
    }

    /**
     * Returns the entity that owns the configured field, taken from the text value of the first
     * element of the field value set list. Only the part before the first dot is looked up on the
     * bill. For "qty" that is "qty"; for "org.amount" it is "org". If that property's parent is an
     * entry, the entry's name is returned. A property on the header, or a segment the bill does
     * not have, gives the bill's own name.
     */
    public static String getCurAmountEntryNumber(DynamicExtractFieldValueSetData amtDyn, String srcBillType) {
        if (amtDyn == null) {
            return null;
        }
        String amountField = Optional.of(amtDyn).map(DynamicExtractFieldValueSetData::getFieldValueSetList).map(l -> l.get(0))
                .map(DynamicExtractFieldValueSetCommon::getTextValue).orElse(null);
        if (StringUtils.isEmpty(amountField)) {
            return null;
        }
        // 根据amountField的首段查找所属单据体
        MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(srcBillType);
        IDataEntityProperty prop = mainEntityType.findProperty(amountField.split("\\.")[0]);
        if (prop != null) {
            IDataEntityType parentProp = prop.getParent();
            // A parent that is the MainEntityType itself means a header field, so it falls through
            // to the bill name.
            if (parentProp != null && !(parentProp instanceof MainEntityType)) {
                return parentProp.getName();
            }
            return mainEntityType.getName();

        } else {
            return mainEntityType.getName();
        }
    }

    /**
     * 功能描述: 获取当前金额字段的单据体短名称
     *
     * @param amtDyn
     * @param srcBillType
     * @return java.lang.String
     */
    public static String getCurShortAmountEntryName(DynamicExtractFieldValueSetData amtDyn, String srcBillType) {
        if (amtDyn == null) {
            return null;
        }
        // The resolved entity name, not the field path, is what getEntryFullName converts into the
        // short form that updateAmtEntry writes to bizsrcentry.
        String amountField = getCurAmountEntryNumber(amtDyn, srcBillType);
        if (StringUtils.isEmpty(amountField)) {
            return null;
        }
        MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(srcBillType);
        return FahEntityMetaHelper.getEntryFullName(mainEntityType, amountField, false);
    }

    /**
     * Builds a row index to entity name map with one key per grid row. Rows without an amount
     * configuration map to null, so callers can tell each row apart by index.
     */
    public static Map<Integer, String> getAllAmtEntryNumber(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto) {
        IDataModel model = plugin.getView().getModel();
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        Map<Integer, String> allEntryNumber = new HashMap<>(8);
        int entryRowCount = FahFormUtils.getEntryRowCount(model, "entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            Long amtId = FahFormUtils.getLongValue(model, "entry_amountid", i);
            DynamicExtractFieldValueSetData dynFieldVal = acctRuleDto.getDynFieldVal(amtId);
            String curAmountEntryNumber = getCurAmountEntryNumber(dynFieldVal, srcBillType);
            allEntryNumber.put(i, curAmountEntryNumber);
        }
        return allEntryNumber;
    }

    /**
     * Keeps the pending amount change as JSON under one fixed cache key. A page holds only one
     * pending change, and a second call overwrites the first before it is confirmed.
     */
    public static void cacheChangeAmtDto(IPageCache pageCache, Long amtDynId, String amtDesc, DynamicExtractFieldValueSetData amtDynData,
                                          int rowIdx) {
        FahAcctRuleAmtChangeDTO dto = new FahAcctRuleAmtChangeDTO(amtDynId, amtDesc, amtDynData, rowIdx);
        pageCache.put("MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD", FahSerializeHelper.toJsonString(dto));
    }

    public static void removeChangeAmtDto(IPageCache pageCache) {
        pageCache.remove("MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD");
    }

    /**
     * Returns null when nothing is cached or the cached text is empty, which is how the confirm
     * callback detects that there is no pending change.
     */
    public static FahAcctRuleAmtChangeDTO getChangeAmtDto(IPageCache pageCache) {
        String s = pageCache.get("MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD");
        return StringUtils.isEmpty(s) ? null : FahSerializeHelper.fromJsonString(s, FahAcctRuleAmtChangeDTO.class);
    }

    /**
     * 功能描述: 判断金额字段是否发生改变
     * 1.都不带点，不变 2.都带点，点前内容相同则不变，否则改变 3.其他情况视为改变
     *
     * @param newValue
     * @param oldValue
     * @return boolean
     */
    public static boolean isAmtEntryChanged(String newValue, String oldValue) {
        // Starts as changed, so a blank or null value on either side always counts as a change.
        boolean changed = true;
        if (StringUtils.isNotBlank(oldValue) && StringUtils.isNotBlank(newValue)) {
            // Worked cases: "amt" against "qty" has no dots on either side, so it is unchanged.
            // "a.b" against "amt" has a dot on one side only, so it is changed.
            if (!oldValue.contains(".") && !newValue.contains(".")) {
                changed = false;
            } else if (oldValue.contains(".") && newValue.contains(".")) {
                // The prefix is cut at the last dot, so "x.y.z" compares as "x.y". "ent.a" against
                // "ent.b" share the prefix "ent" and count as unchanged.
                String oldEntry = oldValue.substring(0, oldValue.lastIndexOf("."));
                String newEntry = newValue.substring(0, newValue.lastIndexOf("."));
                changed = !oldEntry.equals(newEntry);
            }
        }
        return changed;
    }

    /**
     * Writes the short name of the owning entity to bizsrcentry. With null data the name resolves
     * to null, so clearEntryAmt uses this call to blank the column.
     */
    public static void updateAmtEntry(AbstractFormPlugin plugin, DynamicExtractFieldValueSetData data, int rowIndex) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        // 更新单据体
        String amtEntryName = getCurShortAmountEntryName(data, srcBillType);
        model.setValue("bizsrcentry", amtEntryName, rowIndex);
    }

    /**
     * Runs when the confirm box from closeCallBackEntryOriAmt closes. Only Yes applies the cached
     * change. Any answer removes the cache key, so Cancel discards the pending selection and the
     * row keeps its old values.
     */
    public static void mulAmtUpdateConfirmCallBack(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, MessageBoxClosedEvent event) {
        IPageCache pageCache = plugin.getPageCache();
        if (event.getResult() == MessageBoxResult.Yes) {
            FahAcctRuleAmtChangeDTO changeAmtDto = getChangeAmtDto(pageCache);
            if (changeAmtDto != null) {
                IFormView view = plugin.getView();
                IDataModel model = view.getModel();
                // 更新 金额取值信息
                // 更新辅助属性
                int rowIndex = changeAmtDto.getRowIdx();
                model.beginInit();
                DynamicExtractFieldValueSetData amtDynData = changeAmtDto.getAmtDynData();
                // The new amount is written first, then the row's dependent settings are cleared
                // and bizsrcentry is recomputed. The auxiliary-property entry is rebuilt last, so
                // it reflects the new amount and the cleared row.
                updateAmtVal(plugin, acctRuleDto, FahMultiAmountEnum.ORIGINAL_AMT.getIdx(), changeAmtDto.getAmtDesc(), amtDynData, rowIndex);
                clearAmtRelationColumn(plugin, acctRuleDto, rowIndex);//关联数据置空
                updateAmtEntry(plugin, amtDynData, rowIndex);//更新单据体
                FahAcctRuleUniversalUtil.buildBizDimEntry(plugin, acctRuleDto);//生成辅助属性分录
                model.endInit();
                view.updateView("entryentity");
                view.updateView("bizdimentry");
            }
        }
        removeChangeAmtDto(pageCache);
    }

    /**
     * 功能描述: 金额（原币）取值回调
     *
     * @return void
     */
    public static void closeCallBackEntryOriAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, DynamicExtractFieldValueSetData data, String newAmtDesc) {
        // Applies a selection for the original-currency amount on the focused row. A null
        // selection or no focused row (-1) leaves everything untouched.
        if (data == null) {
            return;
        }
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        IPageCache pageCache = plugin.getPageCache();
        int rowIndex = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        if (rowIndex == -1) {
            // 无单击行， 不处理
            return;
        }
        model.beginInit();
        // An empty description is treated as removing the amount, so the whole row's
        // amount-related state is cleared.
        if (StringUtils.isEmpty(newAmtDesc)) {
            // 为空是,清除关联合计字段，防止残留数据
            clearEntryAmt(plugin, acctRuleDto, rowIndex);
        } else {
            String oldAmtDesc = (String) model.getValue("entry_amount");
            Long newAmtId = data.getBranchId();
            // The first assignment on a row needs no confirmation, so amount, currency and
            // bizsrcentry are set straight away.
            if (StringUtils.isEmpty(oldAmtDesc)) {
                // 更新金额字段
                updateAmtVal(plugin, acctRuleDto, FahMultiAmountEnum.ORIGINAL_AMT.getIdx(), newAmtDesc, data, rowIndex);
                updateAmtEntry(plugin, data, rowIndex);
            } else {
                // 对比存在更新内容，新旧值不相等时处理
                boolean changed = isAmtEntryChanged(newAmtDesc, oldAmtDesc);
                // Moving to another entry would invalidate the row's other settings. The row is
                // left as it is here and the change is only cached, so mulAmtUpdateConfirmCallBack
                // can apply it after the user confirms.
                if (changed) {
                    // 将newAmtDesc 缓存起来
                    cacheChangeAmtDto(pageCache, newAmtId, newAmtDesc, data, rowIndex);
                    view.showConfirm(ResManager.loadKDString("修改“金额（原币）”字段取值，将会重置当前行的其他字段配置，确认修改？", "FahAcctRuleUniversalAmtUtil_0",
                            "fi-ai-formplugin", new Object[]{}), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("MULTI_AMT_UPDATE_CONFIRM_CALL_BACK", plugin));
                } else {
                    // Same owning entry: only the amount and its currency are replaced, and the
                    // row's other settings are kept.
                    updateAmtVal(plugin, acctRuleDto, FahMultiAmountEnum.ORIGINAL_AMT.getIdx(), newAmtDesc, data, rowIndex);
                }
            }
        }
        // Runs even when a confirm box was just shown, so the init bracket opened above is always
        // closed.
        model.endInit();
        view.updateView("entryentity");
        view.updateView("bizdimentry");
    }

    /**
     * Writes one amount slot of a row and refreshes its currency from the amount field's metadata.
     */
    private static void updateAmtVal(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int idx, String fldDesc, DynamicExtractFieldValueSetData data, int rowIdx) {
        if (data == null) {
            return;
        }
        // 更新金额
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 存在旧值，需要移除旧值
        String suffix = idx == 0 ? "" : idx + "";
        String amtKey = "entry_amount" + suffix;
        String amtIdKey = "entry_amountid" + suffix;
        String currencyKey = "entry_currency" + suffix;
        String currencyIdKey = "entry_currencyid" + suffix;
        Long oldId = FahFormUtils.getLongValue(model, amtIdKey, rowIdx);
        // The new configuration is registered in the DTO together with the id the column held
        // before, read before the id column is overwritten below.
        acctRuleDto.addDynFieldData(data, oldId);
        Long newId = data.getBranchId();
        model.setValue(amtKey, fldDesc, rowIdx);
        model.setValue(amtIdKey, newId, rowIdx);
        // 根据新金额修改币种信息
        String amountField = data.getFieldValueSetList().get(0).getTextValue();
        if (StringUtils.isNotEmpty(amountField)) {
            String srcBillType = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
            // A plain field is looked up on the source bill. A dotted path "base.field" resolves
            // its first segment as a base data property and looks up the second segment on the
            // referenced base data entity. Only two segments are used.
            if (!amountField.contains(".")) {
                IDataEntityProperty property = mainEntityType.findProperty(amountField);
                updateCurrencyByAmt(plugin, acctRuleDto, property, mainEntityType, currencyKey, currencyIdKey, rowIdx);
            } else {
                String[] number = amountField.split("\\.");
                MainEntityType baseData = EntityMetadataCache.getDataEntityType(((BasedataProp) mainEntityType.findProperty(number[0])).getBaseEntityId());
                IDataEntityProperty property = baseData.findProperty(number[1]);
                updateCurrencyByAmt(plugin, acctRuleDto, property, baseData, currencyKey, currencyIdKey, rowIdx);
            }
        }
    }

    /**
     * Only an AmountProp changes the currency columns; any other property leaves them as they are.
     * The amount's control property names its currency field, and that field is turned into a
     * source-field value configuration for the current event rule.
     */
    private static void updateCurrencyByAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, IDataEntityProperty property,
                                             MainEntityType mainEntityType, String currencyKey, String currencyIdKey, int rowIdx) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (property instanceof AmountProp) {
            String currencyNumber = ((AmountProp) property).getControlPropName();
            if (!StringUtils.isEmpty(currencyNumber)) {
                // 获取对应字段取值
                // 调用工具类进行获取配置
                Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
                DynamicExtractFieldValueSetData currencyCfg = FahAcctRuleUtils.getFieldValueCfg(mainEntityType, currencyNumber, evtRuleId, ExtractTypeEnum.SOURCE_FIELD, "", "fah_evt_gen_rule", currencyKey);
                // When no configuration can be built, the existing currency columns are kept
                // unchanged.
                if (currencyCfg == null) {
                    return;
                }
                // 存在旧值，需要移除旧值
                Long oldId = FahFormUtils.getLongValue(model, currencyIdKey, rowIdx);
                acctRuleDto.addDynFieldData(currencyCfg, oldId);
                // 币种信息
                model.setValue(currencyKey, currencyCfg.getFieldValueSetList().get(0).getShowName(), rowIdx);
                model.setValue(currencyIdKey, currencyCfg.getBranchId(), rowIdx);
            } else {
                // An amount without a linked currency field leaves both currency columns blank and
                // raises an error notification.
                model.setValue(currencyKey, null, rowIdx);
                model.setValue(currencyIdKey, null, rowIdx);
                view.showErrorNotification(ResManager.loadKDString("根据“金额字段”找不到“币种字段”，请联系管理员。", "FahAcctRuleUniversalAmtUtil_1",
                        "fi-ai-formplugin", new Object[]{}));
            }
        }
    }

    /**
     * Fully resets a row's amount. It drops the original amount and currency from the model and
     * the DTO, clears everything that depends on them, and blanks bizsrcentry. It then rebuilds
     * the auxiliary-property entry from the updated DTO. Callers wrap it in beginInit/endInit.
     */
    public static void clearEntryAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        clearAmtAndCurrency(model, acctRuleDto, rowIdx);
        // 清空后关联数据
        clearAmtRelationColumn(plugin, acctRuleDto, rowIdx);
        updateAmtEntry(plugin, null, rowIdx);
        // 更新数据
        FahAcctRuleUniversalUtil.buildBizDimEntry(plugin, acctRuleDto);
    }

    /**
     * Clears, in order, the extra amount and currency slots, the local-currency relation and
     * condition, the auxiliary properties, and the accounting settings of the row.
     */
    public static void clearAmtRelationColumn(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 清空 带出原币 -币种字段
        clearMulAmtAndCurrency(model, acctRuleDto, rowIdx);
        // 清空金额关联本币、条件
        clearAmtEvtRelation(model, acctRuleDto, rowIdx);
        // 清空辅助属性
        clearBizDim(model, acctRuleDto, rowIdx);
        // 清空财务相关属性
        clearAmtAcctRelation(view, acctRuleDto, rowIdx);
    }

    /**
     * The id of each column is removed from the DTO before the column is blanked, because the id
     * can no longer be read once it is null.
     */
    private static void clearAmtAndCurrency(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        // 金额字段(原币）
        Long entryAmountId = ObjectConverterFactory.getLong(model.getValue("entry_amountid", rowIdx));
        acctRuleDto.removeDynFieldVal(entryAmountId);
        model.setValue("entry_amount", null, rowIdx);
        model.setValue("entry_amountid", null, rowIdx);
        // 币种字段
        Long entryCurrencyId = ObjectConverterFactory.getLong(model.getValue("entry_currencyid", rowIdx));
        acctRuleDto.removeDynFieldVal(entryCurrencyId);
        model.setValue("entry_currency", null, rowIdx);
        model.setValue("entry_currencyid", null, rowIdx);
    }

    /**
     * Walks the extra amount slots that ParamUtils reports. Each slot's amount and currency ids
     * are removed from the DTO and their columns blanked, but only where an id is present.
     */
    private static void clearMulAmtAndCurrency(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        int[] multiAmount = ParamUtils.getMultiAmountPos();
        for (int idx : multiAmount) {
            // 金额字段i
            String amtKey = "entry_amountid" + idx;
            Long amtIdKey = FahFormUtils.getLongValue(model, amtKey, rowIdx);
            if (null != amtIdKey) {
                acctRuleDto.removeDynFieldVal(amtIdKey);
                String amtDescKey = "entry_amount" + idx;
                model.setValue(amtDescKey, null, rowIdx);
                model.setValue(amtKey, null, rowIdx);
            }
            // 币种字段i
            String curIdKey = "entry_currencyid" + idx;
            Long curId = FahFormUtils.getLongValue(model, curIdKey, rowIdx);
            if (null != curId) {
                acctRuleDto.removeDynFieldVal(curId);
                String amtDescKey = "entry_currency" + idx;
                model.setValue(amtDescKey, null, rowIdx);
                model.setValue(curIdKey, null, rowIdx);
            }
        }
    }

    /**
     * The condition id column is reset to 0 rather than null, after its configuration has been
     * removed from the DTO.
     */
    private static void clearAmtEvtRelation(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        // 金额关联本币
        model.setValue("bizdim", null, rowIdx);
        model.setValue("relation", null, rowIdx);
        // 条件
        model.setValue("entry_condition", null, rowIdx);
        String conditionIdKey = "entry_conditionid";
        Long conditionId = FahFormUtils.getLongValue(model, conditionIdKey, rowIdx);
        acctRuleDto.removeDynFieldVal(conditionId);
        model.setValue(conditionIdKey, 0L, rowIdx);

    }

    /**
     * Finds the event rule line at the same index as the grid row. Each auxiliary property's
     * custom value id is removed from the map returned by getDynFieldData and set to
     * DEFAULT_LONG_ZERO. A row beyond the rule's line count, or no rule info, leaves both the DTO
     * and the columns alone.
     */
    public static void clearBizDim(IDataModel model, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(evtRuleId));
        Collection<FahEvtLineBizDim> bizDimGrp = null;
        if (acctRuleInfo != null) {
            List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
            if (rowIdx < evtRuleLines.size()) {
                FahEvtRuleLine evtRuleLine = evtRuleLines.get(rowIdx);
                if (!CollectionUtils.isEmpty(evtRuleLine.getBizDimGrp())) {
                    bizDimGrp = evtRuleLine.getBizDimGrp().values();
                    for (FahEvtLineBizDim bizDim : bizDimGrp) {
                        dynFieldData.remove(bizDim.getCustomValId());
                        bizDim.setCustomValId(FahEventConstant.DEFAULT_LONG_ZERO);
                    }
                }
            }
        }
        // 清空辅助属性呈现
        if (!CollectionUtils.isEmpty(bizDimGrp)) {
            for (FahEvtLineBizDim bizDim : bizDimGrp) {
                model.setValue("biz_val_" + bizDim.getFlexFiled(), null, rowIdx);
                model.setValue("biz_desc_" + bizDim.getFlexFiled(), null, rowIdx);
            }
        }
    }

    /**
     * Resets the row's accounting columns on the model, then handles the rule info of the focused
     * event node. In every detail, the rule line at the same index has its field ids collected and
     * its fields reset. Details with fewer lines than the row index are skipped.
     */
    private static void clearAmtAcctRelation(IFormView view, FahAcctRuleUniversalDTO acctRuleDto, int rowIdx) {
        // 清空每行数据
        IDataModel model = view.getModel();
        // 清除关联数据
        FahAcctRuleUniversalUtil.resetAcctFieldOfModel(model, rowIdx);
        // 清除关联DTO 信息
        String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(view);
        FahAcctRuleInfo ruleInfo = acctRuleDto.getEvtRuleInfos().get(focusNodeId);
        Set<Long> clearIds = new HashSet<>(64);
        for (FahAcctRuleDetailInfo detailInfo : ruleInfo.getAcctRuleDetailInfos().values()) {
            List<FahAcctRuleLine> lines = detailInfo.getRuleLines();
            if (null != lines && lines.size() > rowIdx) {
                FahAcctRuleLine line = lines.get(rowIdx);
                // 收集辅助属性字段Id
                FahAcctRuleUniversalUtil.collectLineField(clearIds, line);
                // 重置多选
                FahAcctRuleUniversalUtil.resetLineField(line);
            }
        }
        // The collected ids go to the DTO in one batch call with null data.
        acctRuleDto.batchAddDynData(null, clearIds);
    }

    /**
     * Reacts to an edit of the original amount only when the new value is empty, clearing the row
     * as a batch and redrawing both entries. Non-empty edits are left to the selection callback.
     */
    public static void propChangedAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, Object newValue,
                                       Object oldValue, int rowIndex) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 数据修改事件
        if (StringUtils.isEmpty(newValue)) {
            model.beginInit();
            clearEntryAmt(plugin, acctRuleDto, rowIndex);
            model.endInit();
            view.updateView("entryentity");
            view.updateView("bizdimentry");
        }
    }

    /**
     * 功能描述: 多原币
     *
     * @return void
     */
    public static void closeCallBackMultiAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, FahMultiAmountEnum amtEnum, String fldDesc, DynamicExtractFieldValueSetData data) {
        // Applies a selection to one of the extra amount slots named by amtEnum on the focused
        // row. Unlike the original amount, no confirmation or reset of the row is involved.
        if (data == null) {
            return;
        }
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        int rowIdx = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        int idx = amtEnum.getIdx();
        model.beginInit();
        updateAmtVal(plugin, acctRuleDto, idx, fldDesc, data, rowIdx);
        model.endInit();
        view.updateView("entryentity");
        view.updateView("entryentity");
    }

    /**
     * Applies a currency selection to the slot named by amtEnum. Keys are taken from the constant
     * arrays by slot index. The previous id is read and passed to the DTO before the columns are
     * overwritten.
     */
    public static void closeCallBackCurrency(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, FahMultiAmountEnum amtEnum, String fldDesc, DynamicExtractFieldValueSetData data) {
        if (data == null) {
            return;
        }
        // 更新币种
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        int idx = amtEnum.getIdx();
        // 存在旧值，需要移除旧值
        String currencyKey = FahEventConstant.KEY_ENTRY_CURRENCY_S[idx];
        String currencyIdKey = FahEventConstant.KEY_ENTRY_CURRENCY_ID_S[idx];
        int rowIdx = FahFormUtils.getEntryCurrentRow(model, "entryentity");
        Long oldId = FahFormUtils.getLongValue(model, currencyIdKey, rowIdx);
        acctRuleDto.addDynFieldData(data, oldId);
        model.beginInit();
        model.setValue(currencyKey, fldDesc, rowIdx);
        model.setValue(currencyIdKey, data.getBranchId(), rowIdx);
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * Clears an extra amount slot when its text is emptied. The slot's configuration is removed
     * from the DTO only when its id differs from entry_amountid, so an id also used by the
     * original amount stays registered.
     */
    public static void propChangedMultiAmt(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, FahMultiAmountEnum amtEnum, Object newValue, int rowIdx) {
        if (StringUtils.isEmpty(newValue)) {
            IFormView view = plugin.getView();
            IDataModel model = view.getModel();
            int idx = amtEnum.getIdx();
            String amtIdKey = FahEventConstant.KEY_ENTRY_AMOUNT_ID_S[idx];
            String currencyKey = FahEventConstant.KEY_ENTRY_CURRENCY_S[idx];
            String currencyIdKey = FahEventConstant.KEY_ENTRY_CURRENCY_ID_S[idx];
            Long entryCfgId = FahFormUtils.getLongValue(model, amtIdKey, rowIdx);
            if (entryCfgId != null && !entryCfgId.equals(model.getValue("entry_amountid"))) {
                acctRuleDto.removeDynFieldVal(entryCfgId);
            }
            model.beginInit();
            model.setValue(amtIdKey, null, rowIdx);
            model.setValue(currencyKey, null, rowIdx);
            model.setValue(currencyIdKey, null, rowIdx);
            model.endInit();
            view.updateView("entryentity");
        }
    }

    /**
     * Clears a slot's currency id when its text is emptied. The configuration is removed from the
     * DTO only when the id differs from entry_currencyid, which keeps an id shared with the
     * original currency.
     */
    public static void propChangedCurrency(AbstractFormPlugin plugin, FahAcctRuleUniversalDTO acctRuleDto, FahMultiAmountEnum amtEnum, Object newValue, int rowIdx) {
        if (StringUtils.isEmpty(newValue)) {
            IFormView view = plugin.getView();
            IDataModel model = view.getModel();
            int idx = amtEnum.getIdx();
            String currencyIdKey = FahEventConstant.KEY_ENTRY_CURRENCY_ID_S[idx];
            Long entryCfgId = FahFormUtils.getLongValue(model, currencyIdKey, rowIdx);
            if (entryCfgId != null && !entryCfgId.equals(model.getValue("entry_currencyid"))) {
                acctRuleDto.removeDynFieldVal(entryCfgId);
            }
            model.setValue(currencyIdKey, null, rowIdx);
        }
    }
}
