/*
 * Helpers of the accounting rule forms: the readable long name of a source field path (the
 * captions of its entities and fields joined by dots), a new single-value-set setting for a
 * field or constant, the account ids an account setting fixes, and the accounting rules built on
 * an event rule.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahAcctRuleUtils {

    /**
     * The caption path of a field path: "entryentity.amount" gives "Entry.Amount", and a base data
     * field followed by its property ("customer.name") gives "Customer.Name". A path that the
     * entity type does not know is returned as it is.
     */
    public static String getFieldLongName(String fieldPath, MainEntityType mainEntityType) {
        if (StringUtils.isEmpty(fieldPath) || mainEntityType == null) {
            return fieldPath;
        }
        String[] parts = fieldPath.split("\\.");
        int next = 1;
        IDataEntityProperty prop = mainEntityType.findProperty(parts[0]);
        if (prop == null && parts.length > 1 && mainEntityType.getAllEntities().containsKey(parts[0])) {
            prop = mainEntityType.getAllEntities().get(parts[0]).getProperty(parts[1]);
            next = 2;
        }
        if (prop == null) {
            return fieldPath;
        }
        StringBuilder name = new StringBuilder();
        EventRuleUtils.generateParentCaption(name, prop.getParent());
        name.append(prop.getDisplayName().getLocaleValue());
        for (int i = next; i < parts.length; i++) {
            IDataEntityProperty sub = null;
            if (prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null) {
                EntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                sub = ref.getProperty(parts[i]);
            }
            name.append('.').append(sub == null ? parts[i] : sub.getDisplayName().getLocaleValue());
            prop = sub;
        }
        return name.toString();
    }

    /**
     * A new setting with one value set of the given type for a rule: a source field (null when the
     * entity type has no such field) or a constant. Its branch id is the new value set's id.
     */
    public static DynamicExtractFieldValueSetData getFieldValueCfg(MainEntityType mainEntityType, String field, Long ruleId,
                                                                   ExtractTypeEnum extractType, String constant,
                                                                   String sourcePage, String sourceField) {
        DynamicExtractFieldValueSet valueSet = new DynamicExtractFieldValueSet();
        valueSet.setGetValueType(extractType);
        valueSet.setRuleId(ruleId);
        if (ExtractTypeEnum.SOURCE_FIELD == extractType) {
            if (mainEntityType == null || StringUtils.isEmpty(field) || mainEntityType.findProperty(field.split("\\.")[0]) == null) {
                return null;
            }
            valueSet.setTextValue(field);
            valueSet.setShowName(getFieldLongName(field, mainEntityType));
        } else {
            valueSet.setConstantValue(constant);
            valueSet.setShowName(constant);
        }
        valueSet.setId(DB.genLongId("fah_dyn_extfld_val"));
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        data.setBranchId(valueSet.getId());
        data.getFieldValueSetList().add(valueSet);
        return data;
    }

    /** The account ids an account setting fixes as constants; a field or mapping fixes none. */
    public static Set<Long> queryAcctIdsByAccount(DynamicExtractFieldValueSetData accountData) {
        Set<Long> ids = new LinkedHashSet<>();
        if (accountData == null || accountData.getFieldValueSetList() == null) {
            return ids;
        }
        for (DynamicExtractFieldValueSet valueSet : accountData.getFieldValueSetList()) {
            if (ExtractTypeEnum.CONSTANT_VALUE == valueSet.getGetValueType() && valueSet.getRefPropValue() != null) {
                ids.add(valueSet.getRefPropValue());
            }
        }
        return ids;
    }

    /** The ids of the accounting rules built on the event rule. */
    public static List<Long> queryAcctRuleIdByEventRuleId(Long eventRuleId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_acctrule", "id", new QFilter("eventrule", "=", eventRuleId).toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
