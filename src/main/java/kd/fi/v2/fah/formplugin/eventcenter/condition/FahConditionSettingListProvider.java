/*
 * Adds a text column to each page of condition-setting list rows that names every output target
 * field of the condition. getData fetches the page from the base provider and adds the string
 * property to the row type. It then collects the primary keys and runs one joined query over the
 * condition and output tables for those keys. populateTargetFieldDesc writes a comma-joined
 * description into each row. Each name in a description comes from findTargetFieldName, which
 * chooses a lookup by the condition's usage code. The property has to be added before
 * populateTargetFieldDesc runs, because that method sets it on every row.
 */
package kd.fi.v2.fah.formplugin.eventcenter.condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.event.FahTargetFieldEnum;

public class FahConditionSettingListProvider extends ListDataProvider {

    /**
     * Key of the added string property; each row in the page carries its joined target-field
     * description under this key.
     */
    private static final String targetFieldListDesc = "targetfieldlistdesc";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The base provider returns only the requested page, so the description query below covers
        // just these rows and not the whole list.
        DynamicObjectCollection rows = super.getData(start, limit);
        // 取目标字段 描述 列表
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(targetFieldListDesc, String.class, ""));
        // Keys are collected after the type is extended, so every row already has the new property
        // with its empty-string default.
        List<Long> ids = extractIdsFromRows(rows);
        Map<String, List<String>> idAndDescMap = gettargetFieldListDescMap(ids);
        populateTargetFieldDesc(rows, idAndDescMap);
        return rows;
    }

    /**
     * Each primary key is cast to Long, so this provider expects an entity with long keys; the ids
     * keep the row order.
     */
    protected List<Long> extractIdsFromRows(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add((Long) row.getPkValue());
        }
        return ids;
    }

    /**
     * An empty map, which comes from an empty page or from no output rows, leaves every row at the
     * default empty string. A row without an entry joins an empty list, which also gives "". For
     * example, a list ["A","B-C"] is written as "A,B-C".
     */
    protected void populateTargetFieldDesc(DynamicObjectCollection rows, Map<String, List<String>> idAndDescMap) {
        if (idAndDescMap.size() > 0) {
            for (DynamicObject row : rows) {
                // Map keys are id strings, so the primary key's toString must match the
                // Long.toString used when the map was filled.
                List<String> targetFieldList = idAndDescMap.getOrDefault(row.getPkValue().toString(), new ArrayList<>(0));
                String targetFieldDesc = String.join(",", targetFieldList);
                row.set(targetFieldListDesc, targetFieldDesc);
            }
        }
    }

    /**
     * Returns an empty map for an empty id list without touching the database. Otherwise it keys
     * each condition id as a string to the list of its output target-field names.
     */
    private Map<String, List<String>> gettargetFieldListDescMap(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> targetFieldListDescMap = new HashMap<>(8);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The inner join on fid means a condition with no output rows gets no map entry, and its
        // description stays empty.
        sqlBuilder.append("select a.fid, a.fusage , a.fsrcbilltype , a.fsrcbillentry ,b.foutputtargetentity , ");
        sqlBuilder.append(" b.foutputtargetfield ,b.fasstacttypeid  from t_fah_mulconditions a, t_fah_mulcondition_out b ");
        sqlBuilder.append(" where a.fid = b.fid ");
        // appendIn adds the page's ids as an IN clause on the condition id.
        sqlBuilder.appendIn(" and a.fid ", ids.toArray());
        // Ordering by fid and then fseq keeps each condition's names in output-row sequence order,
        // which is the order they are joined in.
        sqlBuilder.append(" order by a.fid , b.fseq ");
        // try-with-resources closes the DataSet even if a name lookup below throws.
        try (DataSet dataSet = DB.queryDataSet("gettargetFieldListDescMap", FAHCommonConstant.FAH, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("fid");
                String usageCode = row.getString("fusage");
                String srcBillType = row.getString("fsrcbilltype");
                String outputTargetField = row.getString("foutputtargetfield");
                Long asstActId = row.getLong("fasstacttypeid");
                // One list per condition, created the first time its id is seen and appended to
                // for each later output row.
                List<String> targetFieldList = targetFieldListDescMap
                        .computeIfAbsent(id.toString(), k -> new ArrayList<>(4));
                String targetFieldName = findTargetFieldName(usageCode, srcBillType, outputTargetField, asstActId);
                targetFieldList.add(targetFieldName);
            }
        }
        return targetFieldListDescMap;
    }

    /**
     * Resolves one display name from the usage code. BILL_FIELD uses the display name of the
     * property on the source bill's entity metadata. The three rule-style usages use the
     * target-field enum name, with a suffix of the assist-type or event-line-type name. For
     * example, enum name "X" and a loaded record named "Y" give "X-Y", and a missing record gives
     * "X-".
     */
    private String findTargetFieldName(String usageCode, String srcBillType, String outputTargetField, Long asstActId) {
        FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
        String targetFieldName;
        // An unknown usage code, or a null bill type or output field, gives an empty name before
        // any metadata or cache lookup runs.
        if (null == usageEnum || null == srcBillType || null == outputTargetField) {
            return "";
        }
        FahTargetFieldEnum targetFieldEnum = FahTargetFieldEnum.findByNumber(outputTargetField);
        switch (usageEnum) {
            case BILL_FIELD:
                // For bill-field usage, the output field is the property key looked up on the
                // source bill's entity type, and a missing property gives "".
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcBillType);
                IDataEntityProperty property = dataEntityType.findProperty(outputTargetField);
                targetFieldName = (property == null) ? "" : property.getDisplayName().toString();
                break;
            case ACCOUNT_RULE:
            case REVERSE_ADD_ASST:
            case EVT_LINE_CONDITION:
                // A field code that does not match any FahTargetFieldEnum number is shown raw, as
                // stored.
                if (targetFieldEnum == null) {
                    targetFieldName = outputTargetField;
                    break;
                }
                switch (targetFieldEnum) {
                    // Falls through into the cash-flow case, so both assist-account target fields
                    // load the name from bd_asstacttype through the cache by asstActId.
                    case ASSTACCTTYPE:
                        // 科目核算项的，需要把核算项名称拼上，普通的字段用目标字段名称即可
                    case CASHITEM_ASSTACCTTYPE:
                        // 现金流量明细 的，需要把核算项名称拼上，普通的字段用目标字段名称即可
                        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(asstActId, "bd_asstacttype", "id, name");
                        String assActTypeName = (obj != null) ? obj.getString("name") : "";
                        targetFieldName = targetFieldEnum.getName() + "-" + assActTypeName;
                        break;
                    // This is the target-field enum constant, not the usage one. Here asstActId is
                    // read as an event line type id and looked up in fah_evt_linetype.
                    case EVT_LINE_CONDITION:
                        DynamicObject obj1 = BusinessDataServiceHelper.loadSingleFromCache(asstActId, "fah_evt_linetype", "id, name");
                        String evtLineTypeName = (obj1 != null) ? obj1.getString("name") : "";
                        targetFieldName = targetFieldEnum.getName() + "-" + evtLineTypeName;
                        break;
                    // Other target fields need no suffix and show the enum name alone.
                    default:
                        targetFieldName = targetFieldEnum.getName();
                        break;
                }
                break;
            // Other usage codes have no target-field description and give an empty name.
            default:
                targetFieldName = "";
                break;
        }
        return targetFieldName;
    }

}
