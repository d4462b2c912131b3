/*
 * Turns what a single value editor hands back into a one-value-set setting with its display
 * text, and describes a value set for display. The bill field tree returns {expression, caption},
 * the constant editor a ConstantValue as JSON ({value, name, baseProp ...}), and the expression
 * editor a VchReturnData as JSON whose dataStr is the VchTplExpression.
 */
package kd.fi.v2.fah.utils;

import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.util.FahConditionSettingUtil;

/**
 * The three converters share newValueSet and toData, so each setting they return holds exactly one
 * value set, with a freshly generated id that also serves as the setting's branch id.
 */
public class DynFieldValueSetUtil {

    /** The bill field tree's {expression, caption}; null when nothing was picked. */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfBillField(Object returnData, Long ruleId,
                                                                                             String sourcePage, String sourceField) {
        // The tree may return an array or a List; a List is copied into an array, and any other
        // type becomes null, which is treated as nothing picked.
        Object[] pair = returnData instanceof Object[] ? (Object[]) returnData
                : returnData instanceof List ? ((List<?>) returnData).toArray() : null;
        // Without an expression in the first element there is nothing to store, so null is
        // returned rather than an empty setting.
        if (pair == null || pair.length == 0 || StringUtils.isEmpty(pair[0])) {
            return null;
        }
        // The caption falls back to the expression itself: for example ["billno"] or ["billno",
        // null] both give the text "billno".
        String desc = pair.length > 1 && pair[1] != null ? pair[1].toString() : pair[0].toString();
        DynamicExtractFieldValueSet valueSet = newValueSet(ExtractTypeEnum.SOURCE_FIELD, ruleId, desc);
        // The expression is kept as the text value; buildDynFldDesc later resolves it to the
        // field's long name for a SOURCE_FIELD set.
        valueSet.setTextValue(pair[0].toString());
        return new PairTuple<>(toData(valueSet), desc);
    }

    /** The constant editor's ConstantValue JSON; a base data constant keeps its id as reference. */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfConstant(Object returnData, Long ruleId,
                                                                                            String sourcePage, String sourceField) {
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        // Keys missing from the JSON give null from getString and getLong, so an absent name,
        // baseProp or assistProp is stored as null.
        JSONObject constant = JSON.parseObject(returnData.toString());
        String value = constant.getString("value");
        String desc = StringUtils.isNotEmpty(constant.getString("name")) ? constant.getString("name") : value;
        DynamicExtractFieldValueSet valueSet = newValueSet(ExtractTypeEnum.CONSTANT_VALUE, ruleId, desc);
        valueSet.setConstantValue(value);
        valueSet.setBaseProp(constant.getString("baseProp"));
        valueSet.setAssistProp(constant.getLong("assistProp"));
        // Only a base data constant gets a reference value: its value is converted to a Long, so
        // "1234" with a baseProp gives 1234, while without a baseProp no reference is set.
        if (StringUtils.isNotEmpty(constant.getString("baseProp"))) {
            valueSet.setRefPropValue(ObjectConverterFactory.getLong(value));
        }
        return new PairTuple<>(toData(valueSet), desc);
    }

    /** The expression editor's VchReturnData JSON; null when it holds no expression. */
    public static PairTuple<DynamicExtractFieldValueSetData, String> convertToDataOfExpression(Object returnData, Long ruleId,
                                                                                              String sourcePage, String sourceField) {
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        VchReturnData ret = JSON.parseObject(returnData.toString(), VchReturnData.class);
        // Covers a JSON that parses to null as well as one whose dataStr is empty; in both cases
        // there is no expression to keep.
        if (ret == null || StringUtils.isEmpty(ret.getDataStr())) {
            return null;
        }
        VchTplExpression expression = JSON.parseObject(ret.getDataStr(), VchTplExpression.class);
        String desc = expression.getExprTran();
        DynamicExtractFieldValueSet valueSet = newValueSet(ExtractTypeEnum.EXPRESSION, ruleId, desc);
        valueSet.setExpressionValue(ret.getDataStr());
        return new PairTuple<>(toData(valueSet), desc);
    }

    /**
     * The text of one value set: a source field's long name, a constant's name or value, an
     * expression's translation, the relation caption, a reference field's or condition setting's
     * name, a preset field's description, else its show name.
     */
    public static String buildDynFldDesc(DynamicExtractFieldValueSet valueSet, String billType, String dynParamStr,
                                         Function<Long, EvtReferenceFieldDto> referenceFieldQuery) {
        // A missing value set or one without an extraction type has no text.
        if (valueSet == null || valueSet.getGetValueType() == null) {
            return null;
        }
        switch (valueSet.getGetValueType()) {
            case SOURCE_FIELD:
                // The text value is looked up as a field of the main entity of the given bill
                // type.
                return FahAcctRuleUtils.getFieldLongName(valueSet.getTextValue(), FahQueryEntitySrcType.getMainEntityType(billType));
            case CONSTANT_VALUE:
                return StringUtils.isNotEmpty(valueSet.getShowName()) ? valueSet.getShowName() : valueSet.getConstantValue();
            case EXPRESSION:
                // An empty expression falls back to the stored show name instead of being parsed.
                return StringUtils.isEmpty(valueSet.getExpressionValue()) ? valueSet.getShowName()
                        : JSON.parseObject(valueSet.getExpressionValue(), VchTplExpression.class).getExprTran();
            case RELATION:
                return ExtractTypeEnum.RELATION.getDesc().loadKDString();
            case REFERENCE_FIELD: {
                // The text value holds the reference field's id as a string; the caller's function
                // resolves it, and an unknown id falls back to the show name.
                EvtReferenceFieldDto dto = referenceFieldQuery.apply(ObjectConverterFactory.getLong(valueSet.getTextValue()));
                return dto == null ? valueSet.getShowName() : dto.getFieldName();
            }
            case PRESET_SYS_FIELD: {
                // The text value is taken as the preset field's code; an unknown code falls back
                // to the show name.
                PresetSysFieldEnum field = PresetSysFieldEnum.parseByCode(valueSet.getTextValue());
                return field == null ? valueSet.getShowName() : field.getDesc();
            }
            case CONDITION_EXTRACT:
                // The condition setting's name is fetched by the id kept in the text value.
                return FahConditionSettingUtil.queryConditionSettingName(valueSet.getTextValue());
            default:
                return valueSet.getShowName();
        }
    }

    private static DynamicExtractFieldValueSet newValueSet(ExtractTypeEnum type, Long ruleId, String showName) {
        DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
        // Each call draws a new id for "fah_dyn_extfld_val", so converting the same input twice
        // yields two distinct value sets.
        valueSet.setId(DB.genLongId("fah_dyn_extfld_val"));
        valueSet.setRuleId(ruleId);
        valueSet.setGetValueType(type);
        valueSet.setShowName(showName);
        return valueSet;
    }

    private static DynamicExtractFieldValueSetData toData(DynamicExtractFieldValueSet valueSet) {
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        // Branch id and value set id are the same number, which ties the setting to its single
        // value set.
        data.setBranchId(valueSet.getId());
        data.getFieldValueSetList().add(valueSet);
        return data;
    }
}
