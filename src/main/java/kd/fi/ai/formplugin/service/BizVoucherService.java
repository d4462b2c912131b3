/*
 * Reads business voucher assist-type settings and sub-entry flex values, and turns stored values
 * into display text. getBizAsstacttypeList loads ai_asstacttype rows for the given flex fields.
 * The getBizVouSubEntry overloads read t_ai_bizvouchersubentry by one or many entry ids,
 * optionally under a sharding hint on t_ai_bizvoucher built from bill type and booked date.
 * setFieldValue then resolves each flex field's raw value through setNameByDisplay. The batch read
 * also adds every flex field and value to instance state read through getFlexSet and
 * getValueKeyMap, so one instance keeps adding to it across calls.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @description: 业务凭证相关操作类，设置核算项目、查询核算项目相关
 *
 */
public class BizVoucherService {

    private static final String FENTRYID = "fentryid";
    private static final String FFLEXFIELD = "fflexfield";
    private static final String AI_ASSTACTTYPE = "ai_asstacttype";
    /**
     * Every fflexfield seen by the batch getBizVouSubEntry. It is never cleared, so it grows
     * across calls on the same instance.
     */
    private Set<String> flexSet = new HashSet<>();
    /**
     * For each flex field, its fvalue strings in row order, duplicates kept.
     */
    private Map<String,List<String>> valueKeyMap = new HashMap<>();

    public List<BizAsstacttype> getBizAsstacttypeList(Set<String> fieldSet) {
        List<BizAsstacttype> list = new ArrayList<>();
        // Rows are sorted by flexfiled, so the returned list follows that order.
        try (DataSet ds = QueryServiceHelper.queryDataSet(BizVoucherService.class.getName(), AI_ASSTACTTYPE,
                "datatype,valuesource,assistanttype,displayproperty,flexfiled,number,name", new QFilter("flexfiled", "in", fieldSet).toArray(), "flexfiled");) {
            Iterator<Row> iterator = ds.iterator();
            BizAsstacttype bizAsstact = null;
            while (iterator.hasNext()) {
                final Row row = iterator.next();
                // A new object per row keeps list elements distinct even though the variable is
                // reused.
                bizAsstact = new BizAsstacttype();
                bizAsstact.setAssistanttype(row.getLong("assistanttype"));
                bizAsstact.setDatatype(row.getString("datatype"));
                bizAsstact.setDisplayproperty(row.getString("displayproperty"));
                bizAsstact.setFlexfiled(row.getString("flexfiled"));
                bizAsstact.setHeadName(row.getString("name"));
                bizAsstact.setNumber(row.getString("number"));
                bizAsstact.setValuesource(row.getString("valuesource"));
                list.add(bizAsstact);
            }
        }
        return list;
    }

    public Map<Long,List<BizVouSubEntry>> getBizVouSubEntry(List<Object> entryIds) {
        // Null date and bill type make the query run without a sharding hint.
        return getBizVouSubEntry(entryIds, null,null);
    }
    public Map<Long,List<BizVouSubEntry>> getBizVouSubEntry(List<Object> entryIds, Date bookDate,String billType) {
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(sql);
        // Appends the fentryid IN condition for all entryIds after the open where clause.
        sqlBuilder.appendIn("fentryid",entryIds);
        Map<Long,List<BizVouSubEntry>> bizSubEntryMap = new HashMap<>();
        BizVouSubEntry bizVouSubEntry = null;
        // The hint is used only when both values are given. If either is null, the plain query
        // runs.
        if (bookDate != null && billType != null) {
            HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);
            HintCondition hintBookDate = new HintCondition("Fbookeddate", FilterType.eq, bookDate);
            // The hint lives only for this try block, and execute must run inside it so the query
            // is routed by bill type and booked date.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",new HintCondition[]{hintBillType,hintBookDate}).prepareShardingIndex()) {
                execute(sqlBuilder, bizSubEntryMap);
            }
        }else {
            execute(sqlBuilder, bizSubEntryMap);
        }
        return bizSubEntryMap;
    }

    /**
     * Builds one sub-entry per row and groups them by fentryid, also recording flex fields and
     * values in instance state. For example, rows (entry 1, flex A), (1, B), (2, A) give {1: [A,
     * B], 2: [A]}, flexSet {A, B}, and two values under A.
     */
    private void execute(SqlBuilder sqlBuilder, Map<Long, List<BizVouSubEntry>> bizSubEntryMap) {
        BizVouSubEntry bizVouSubEntry;
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(), DBRoute.of("ai"), sqlBuilder);) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                setBizVoucherEntry(bizVouSubEntry, row);
                String flex = row.getString("fflexfield");
                flexSet.add(flex);
                valueKeyMap.computeIfAbsent(flex,key->new ArrayList<>()).add(row.getString("fvalue"));
                bizSubEntryMap.computeIfAbsent(row.getLong("fentryid"),key->new ArrayList<>()).add(bizVouSubEntry);
            }
        }
    }


    public Set<String> getFlexSet() {
        // Returns the field itself, so changes made by the caller show in later reads.
        return flexSet;
    }

    public Map<String, List<String>> getValueKeyMap() {
        return valueKeyMap;
    }

    public List<BizVouSubEntry> getBizVouSubEntry(Object entryId) {
        return getBizVouSubEntry(entryId, null,null);
    }

    /**
     * Unlike execute, leaves flexSet and valueKeyMap untouched.
     */
    private void querySubEntry(String sql, List<BizVouSubEntry> bizSubEntrys, Object[] obj) {
        BizVouSubEntry bizVouSubEntry;
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(), DBRoute.of("ai"), sql, obj);) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                setBizVoucherEntry(bizVouSubEntry, row);
                bizSubEntrys.add(bizVouSubEntry);
            }
        }
    }

    public List<BizVouSubEntry> getBizVouSubEntry(Object entryId, Date bookDate,String billType) {
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where fentryid = ?";
        List<BizVouSubEntry> bizSubEntrys = new ArrayList<>();
        BizVouSubEntry bizVouSubEntry = null;
        Object[] obj = new Object[1];
        // The single entry id fills the only ? placeholder.
        obj[0] = entryId;
        if (bookDate != null && billType != null) {
            HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);
            HintCondition hintBookDate = new HintCondition("Fbookeddate", FilterType.eq, bookDate);
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher",new HintCondition[]{hintBillType,hintBookDate}).prepareShardingIndex()) {
                 querySubEntry(sql, bizSubEntrys,obj);
            }
        }else {
            querySubEntry(sql, bizSubEntrys,obj);
        }
        return bizSubEntrys;
    }

    /**
     * For each assist type, puts its header name into nameMap and a display value into valueMap,
     * both keyed by flexfiled. Datatype "1" treats the value as an id of the entity named by
     * valuesource. Datatype "2" treats it as an id in bos_assistantdata_detail. Any other datatype
     * copies the raw value, even null. For types 1 and 2, a blank value or a missing record adds
     * nothing to valueMap, and a non-numeric value throws NumberFormatException.
     */
    public void setFieldValue(Map<String, String> fieldMap, List<BizAsstacttype> asstacttypeList, Map<String, String> nameMap, Map<String, String> valueMap) {
        for (BizAsstacttype asstact : asstacttypeList) {
            String flexfiled = asstact.getFlexfiled();
            nameMap.put(flexfiled, asstact.getHeadName());
            String datatype = asstact.getDatatype();
            String property = asstact.getDisplayproperty();
            String value = fieldMap.get(flexfiled);
            switch (datatype) {
                case "1":
                    if (StringUtils.isNotBlank(value)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value), asstact.getValuesource());
                        if (dynamicObject != null) {
                            valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
                        }
                    }
                    break;
                case "2":
                    // 辅助资料
                    if (StringUtils.isNotBlank(value)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value), "bos_assistantdata_detail");
                        if (dynamicObject != null) {
                            valueMap.put(flexfiled, setNameByDisplay(dynamicObject, property));
                        }
                    }
                    break;
                default:
                    // Raw value copied unchanged for datatypes other than "1" and "2".
                    valueMap.put(flexfiled, fieldMap.get(flexfiled));
            }
        }
    }

    /**
     * Property "1" shows the number, "3" shows number:name, and anything else shows the name. Each
     * falls back to the primary key when the entity type lacks the needed property. For example,
     * number 1001 and name Cash with property "3" give "1001:Cash". The cast fails with
     * ClassCastException if the object's type is not BasedataEntityType.
     */
    public String setNameByDisplay(DynamicObject dynamic, String property) {
        String display = "";
        BasedataEntityType bnt = (BasedataEntityType)dynamic.getDynamicObjectType();
        String numberProperty = bnt.getNumberProperty();
        String nameProperty = bnt.getNameProperty();
        switch (property) {
            case "1":
                if (StringUtils.isEmptyEx(numberProperty)) {
                    display =  String.valueOf(dynamic.getPkValue());
                } else {
                    display =  dynamic.getString(numberProperty);
                }
                break;
            case "3":
                if (StringUtils.isNotEmptyEx(numberProperty) && StringUtils.isNotEmptyEx(nameProperty)) {
                    display = dynamic.getString(numberProperty) + ":" + dynamic.getString(nameProperty);
                } else if (StringUtils.isNotEmptyEx(numberProperty)) {
                    display = dynamic.getString(numberProperty);
                } else if (StringUtils.isNotEmptyEx(nameProperty)) {
                    display = dynamic.getString(nameProperty);
                } else {
                    display = String.valueOf(dynamic.getPkValue());
                }
                break;
            default:
                if (StringUtils.isEmptyEx(nameProperty)) {
                    display = String.valueOf(dynamic.getPkValue());
                } else {
                    display = dynamic.getString(nameProperty);
                }
                break;
        }
        return display;
    }

    /**
     * Both query paths select these same five columns, so this mapping serves both.
     */
    private void setBizVoucherEntry(BizVouSubEntry bizVouSubEntry, Row row) {
        bizVouSubEntry.setDetailid(row.getLong("fdetailid"));
        bizVouSubEntry.setEntryId(row.getLong("fentryid"));
        bizVouSubEntry.setSeq(row.getInteger("fseq"));
        bizVouSubEntry.setFlexField(row.getString("fflexfield"));
        bizVouSubEntry.setValue(row.getString("fvalue"));
    }

}
