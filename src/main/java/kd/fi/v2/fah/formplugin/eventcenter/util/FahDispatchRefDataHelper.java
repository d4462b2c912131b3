/*
 * Resolves reference-data numbers found in dispatch rows to their ids. resolveFieldType first
 * marks a DispatchFieldInfo as assistant or basedata, using the source bill's metadata, and
 * records its base entity id. batchGetIdByNumber then scans a DataSet once, gathers the distinct
 * non-empty numbers for each ref-data db field, and runs one query per field: against the base
 * entity for basedata, otherwise against assistant data detail filtered by assistant type.
 * getNumberFromModel turns a model value into such a number.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class FahDispatchRefDataHelper {

    /**
     * Entity holding assistant data entries, queried for all non-basedata ref fields.
     */
    private static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    /**
     * Static helpers only; no instances.
     */
    private FahDispatchRefDataHelper() {
    }

    public static Map<String, Map<String, Long>> batchGetIdByNumber(List<DispatchFieldInfo> fieldSettings, DataSet dataSet) {
        Map<String, Set<String>> fieldNumbers = new HashMap<>();
        // First pass: settings sharing a dbfield share one number set, so each distinct number is
        // queried once per field.
        for (Row row : dataSet) {
            for (DispatchFieldInfo cfg : fieldSettings) {
                if (cfg.isRefData()) {
                    String number = row.getString(cfg.getDbfield());
                    if (StringUtils.isNotEmpty(number)) {
                        fieldNumbers.computeIfAbsent(cfg.getDbfield(), k -> new HashSet<>()).add(number);
                    }
                }
            }
        }

        Map<String, Map<String, Long>> result = new HashMap<>();
        for (DispatchFieldInfo cfg : fieldSettings) {
            if (!cfg.isRefData()) {
                continue;
            }
            // Fields whose rows had no non-empty number get no entry in the result, so callers
            // must expect a missing key.
            Set<String> numbers = fieldNumbers.get(cfg.getDbfield());
            if (numbers == null || numbers.isEmpty()) {
                continue;
            }
            Map<String, Long> numberToId;
            // Any ref-data field not flagged as basedata is treated as assistant data, using
            // getBaseEntityId as the assistant type id.
            if (cfg.isBaseData()) {
                numberToId = batchQueryBaseDataIds(cfg.getBaseEntityId(), numbers);
            } else {
                numberToId = batchQueryAssistantIds(cfg.getBaseEntityId(), numbers);
            }
            result.put(cfg.getDbfield(), numberToId);
        }
        return result;
    }

    /**
     * Returns "" for null, for unsupported types, and for a DynamicObject without a number; e.g. a
     * String "A01" comes back as is.
     */
    public static String getNumberFromModel(Object rawValue) {
        if (rawValue == null) {
            return "";
        }
        if (rawValue instanceof DynamicObject) {
            Object number = ((DynamicObject) rawValue).get("number");
            return number != null ? number.toString() : "";
        }
        if (rawValue instanceof String) {
            return (String) rawValue;
        }
        return "";
    }

    public static void resolveFieldType(DispatchFieldInfo fieldInfo, String srcBillNumber) {
        if (StringUtils.isEmpty(fieldInfo.getFieldsource()) || StringUtils.isEmpty(srcBillNumber)) {
            return;
        }
        // Any metadata or path lookup failure is swallowed, and so is a property that is neither
        // assistant nor basedata; in both cases the field type and base entity id stay as they
        // were.
        try {
            MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(srcBillNumber);
            IDataEntityProperty prop = FahEntityMetaHelper.findFieldByFullPath(srcMainET, fieldInfo.getFieldsource());
            if (prop instanceof AssistantProp) {
                fieldInfo.setFieldType("assistant");
                fieldInfo.setBaseEntityId(((AssistantProp) prop).getAsstTypeId());
            } else if (prop instanceof BasedataProp) {
                fieldInfo.setFieldType("basedata");
                fieldInfo.setBaseEntityId(((BasedataProp) prop).getBaseEntityId());
            }
        } catch (Exception ignored) {
            // field type stays unresolved
        }
    }

    private static Map<String, Long> batchQueryBaseDataIds(String entityName, Set<String> numbers) {
        Map<String, Long> result = new HashMap<>(numbers.size());
        // Numbers with no matching record are simply absent from the map rather than mapped to a
        // default.
        QFilter filter = new QFilter("number", "in", numbers);
        DynamicObjectCollection objs = SysBasePropDataDaoImpl.queryBaseData(entityName, null, "id,number", new QFilter[]{filter});
        for (DynamicObject obj : objs) {
            result.put(obj.getString("number"), obj.getLong("id"));
        }
        return result;
    }

    private static Map<String, Long> batchQueryAssistantIds(String asstTypeId, Set<String> numbers) {
        Map<String, Long> result = new HashMap<>(numbers.size());
        QFilter numberFilter = new QFilter("number", "in", numbers);
        // The assistant type id arrives as a string and is converted to a long so the group filter
        // restricts matches to that type's entries.
        QFilter groupFilter = new QFilter("group.id", "=", ObjectConverterFactory.getLong(asstTypeId));
        DynamicObjectCollection objs = SysBasePropDataDaoImpl.queryBaseData(BOS_ASSISTANTDATA_DETAIL, null, "id,number", new QFilter[]{numberFilter, groupFilter});
        for (DynamicObject obj : objs) {
            result.put(obj.getString("number"), obj.getLong("id"));
        }
        return result;
    }
}
