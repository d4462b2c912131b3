/*
 * Checks and fills in one imported standard voucher event row before it is saved. The header names
 * either bill types or event classes through comma-separated numbers, with bill types taking
 * priority. For a "new" import, it rejects numbers that are already referenced by existing
 * records. Entry rows are then checked for membership, dimension coverage, field/expression
 * pairing and duplicates, and each row is enriched with the type name, id and bill-or-event
 * marker. Every failure sets a cancel message, sets cancel and returns at once, so any sourceData
 * changes made before that point stay in place.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.BillTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 标准凭证事件导入扩展事件
 */
public class StandardEventHandler {
    // 单据标识
    private static final String BILL = "bill";
    // 单据编号
    private static final String BILLNO = "billno";
    // 单据类型名称
    private static final String BILLTYPENAME = "billtypename";
    // 事件或单据
    private static final String ENTITYBILLTYPE = "billorevent";
    // 单据id
    private static final String BILLID = "billid";
    // 单据字段
    private static final String FIELD = "field";
    // 全限定字段
    private static final String FULLFIELD = "fullfield";
    // 取字段表达式
    private static final String EXP = "exp";
    // 取字段表达式描述
    private static final String EXPDESC = "expdesc";
    // 维度
    private static final String ASSTACTTYPE = "asstacttype";
    // 名称
    private static final String NAME = "name";
    // 编码
    private static final String NUMBER = "number";

    /**
     * Works on e.getSourceData() in place. The header fields "billtype" and "eventtype" are JSON
     * objects holding a comma-separated "number" and a "name".
     */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        // Only the value "new" triggers the already-referenced checks. Any other value skips them.
        String type = (String) e.getOption().get("importtype");
        Map<String, Object> sourceData = e.getSourceData();
        JSONObject billtypes = (JSONObject) sourceData.get("billtype");
        JSONObject eventtypes = (JSONObject) sourceData.get("eventtype");
        // 外部数据模型编码与id映射
        HashMap<String, Long> map = new HashMap<>(16);
        // Holds the bill type numbers when billtype is present, otherwise the event class numbers.
        // Entry billno values are later checked against this list.
        String numbers = "";
        if (StringUtils.isBlank(billtypes) && StringUtils.isBlank(eventtypes)) {
            e.setCancelMessage(ResManager.loadKDString("单据类型和外部数据模型不能同时为空。", "StandardEventHandler_0", "fi-ai-formplugin"));
            e.setCancel(true);
            return;
        } else {
            if (StringUtils.isNotBlank(billtypes)) {
                numbers = (String) billtypes.get(NUMBER);
            } else if (StringUtils.isNotBlank(eventtypes)) {
                numbers = (String) eventtypes.get(NUMBER);
            }
        }
        if (StringUtils.isNotBlank(billtypes)) {
            if ("new".equals(type)) {
                // 说明是新增
                StringBuilder sbSelectSql =
                    new StringBuilder("select count(1) NUM from t_ai_morebilltype where fbasedataid in (");
                List<Object> params = new ArrayList<>();
                // Adds one placeholder per number, so "A,B" gives "in (?,?)" with params [A, B].
                String[] split = numbers.split(",");
                if (split != null && split.length > 0) {
                    for (int i = 0; i < split.length; i++) {
                        if (i == split.length - 1) {
                            sbSelectSql.append("?)");
                        } else {
                            sbSelectSql.append("?,");
                        }
                        params.add(split[i]);
                    }
                }
                // Counts rows in t_ai_morebilltype that already point at any of these bill
                // numbers. Any count above zero cancels the import.
                try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
                    DBRoute.of("ai"), sbSelectSql.toString(), params.toArray())) {
                    Iterator<Row> iterRow = dsData.iterator();
                    if (iterRow.hasNext()) {
                        Row rowData = iterRow.next();
                        long num = rowData.getLong("NUM");
                        if (num > 0) {
                            e.setCancelMessage(ResManager.loadKDString(
                                "新增数据时，导入的单据已有对应的业务信息取值，不能重复引用。", "StandardEventHandler_1",
                                "fi-ai-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // Replaces the header's bill field with the bill type name before the entry checks
            // run.
            sourceData.put(BILL, billtypes.get(NAME));
        } else if (StringUtils.isNotBlank(eventtypes)) {
            String[] split = numbers.split(",");
            if (split != null && split.length > 0) {
                ArrayList<QFilter> qfList = new ArrayList<>();
                // Looks up the event classes by number. The resulting ids are used both for the
                // duplicate check and for the per-row id lookup held in map.
                QFilter qf = new QFilter(NUMBER, "in", split);
                qfList.add(qf);
                StringBuilder aieventClassSql = new StringBuilder();
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_eventclass",
                    "id,number", qfList.toArray(new QFilter[qfList.size()]), null)) {
                    // Cancels only when none of the numbers exist. If only some of them match, the
                    // run continues, and the missing ones have no entry in map.
                    if (!ds.hasNext()) {
                        e.setCancelMessage(
                            ResManager.loadKDString("外部数据模型“%s”不存在。", "StandardEventHandler_9", "fi-ai-formplugin", numbers));
                        e.setCancel(true);
                        return;
                    }
                    int i = 0;
                    // Fills map (number → id) and builds a comma-joined id list closed with ")".
                    // For example, ids 10 and 20 give "10,20)".
                    for (Row row : ds) {
                        map.put((String)row.get(NUMBER), (Long)row.get("id"));
                        if (i > 0) {
                            aieventClassSql.append(",");
                        }
                        aieventClassSql.append(row.get("id"));
                        i++;
                    }
                    aieventClassSql.append(")");
                }
                if ("new".equals(type)) {
                    // 说明是新增
                    StringBuilder sbSelectSql =
                        new StringBuilder("select count(1) NUM from t_ai_moreeventtype where fbasedataid in (");
                    // Completes the clause as "in (10,20)". Here the ids come straight from the
                    // query above rather than through parameters.
                    sbSelectSql.append(aieventClassSql);
                    try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
                        DBRoute.of("ai"), sbSelectSql.toString())) {
                        Iterator<Row> iterRow = dsData.iterator();
                        if (iterRow.hasNext()) {
                            Row rowData = iterRow.next();
                            long num = rowData.getLong("NUM");
                            if (num > 0) {
                                e.setCancelMessage(ResManager.loadKDString(
                                    "新增数据时，导入的外部数据模型已有对应的业务信息取值，不能重复引用。", "StandardEventHandler_2",
                                    "fi-ai-formplugin"));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                // Sets the bill field to the event class name, just as the bill-type branch sets
                // it to the bill type name.
                sourceData.put(BILL, eventtypes.get(NAME));
            }
        }
        JSONArray entrys = (JSONArray) sourceData.get("entryentity");
        // Header numbers as a set, so repeated numbers collapse and the lookup is by exact string
        // match.
        Set<String> listNums = this.strToArrayList(numbers);
        String asstacttypenos = "";
        Set<String> sets = new HashSet<>();
        Set<String> asstacttypeSet = new HashSet<>();
        Set<String> billSet = new HashSet<>();

        if (entrys != null) {
            // First pass: checks that every row's billno is a header number, and collects the
            // bills and dimensions used by rows that have a dimension.
            for (int i = 0; i < entrys.size(); i++) {
                JSONObject entry = (JSONObject) entrys.get(i);
                String billno = (String) entry.get(BILLNO);
                // Rows in the event branch also carry event class numbers in billno. These are
                // turned into ids later through map.
                if (!listNums.contains(billno)) {
                    e.setCancelMessage(ResManager.loadKDString("分录单据编号字段取值应来源于单据头的单据编码。",
                        "StandardEventHandler_3", "fi-ai-formplugin"));
                    e.setCancel(true);
                    return;
                }
                JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");
                if (asstacttype != null) {
                    String asstacttypeno = asstacttype.getString(NUMBER);
                    asstacttypeSet.add(asstacttypeno);
                    billSet.add(billno);
                }
            }
            // 维度关系不对应无需取值
            if (!billSet.isEmpty() && !asstacttypeSet.isEmpty()) {
                // Every bill needs a row for every dimension. For example, 2 bills × 3 dimensions
                // require at least 6 rows, so 5 rows cancel the import. Rows without a dimension
                // still count toward entrys.size().
                int size = billSet.size() * asstacttypeSet.size();
                if (entrys.size() < size) {
                    e.setCancelMessage(ResManager.loadKDString(
                        "存在业务维度不全的单据类型，无需取值的业务维度请保留行并将取值字段置空。", "StandardEventHandler_4",
                        "fi-ai-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
            // Second pass: checks each row that has a dimension, enriches it, and collects its
            // dimension number and its dimension+bill key.
            for (int i = 0; i < entrys.size(); i++) {
                JSONObject entry = (JSONObject) entrys.get(i);
                String billno = (String) entry.get(BILLNO);
                String field = entry.getString(FIELD);
                String fullfield = entry.getString(FULLFIELD);
                String exp = entry.getString(EXP);
                String expdesc = entry.getString(EXPDESC);
                JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");
                if (asstacttype != null) {
                    String asstacttypeno = asstacttype.getString(NUMBER);
                    // The bill field and the full field must be set together or left empty
                    // together. Exactly one of them being set cancels the import.
                    if (StringUtils.isNotBlank(field) && StringUtils.isBlank(fullfield)
                        || StringUtils.isBlank(field) && StringUtils.isNotBlank(fullfield)) {
                        e.setCancelMessage(ResManager.loadKDString("单据字段和取单据字段值必须同时存在或同时为空。",
                            "StandardEventHandler_5", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    // The expression and its description must likewise be both set or both empty.
                    if (StringUtils.isNotBlank(exp) && StringUtils.isBlank(expdesc)
                        || StringUtils.isBlank(exp) && StringUtils.isNotBlank(expdesc)) {
                        e.setCancelMessage(ResManager.loadKDString("取单据字段值与取字段表达式不能同时存在。",
                            "StandardEventHandler_6", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    // A row may not use both a field pair and an expression pair. Having neither
                    // is allowed.
                    if (StringUtils.isNotBlank(exp) && StringUtils.isNotBlank(expdesc)
                        && StringUtils.isNotBlank(field) && StringUtils.isNotBlank(fullfield)) {
                        e.setCancelMessage(ResManager.loadKDString("取单据字段值与取字段表达式不能同时存在。",
                            "StandardEventHandler_7", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    // 单据数据特征
                    if (StringUtils.isNotBlank(billtypes)) {
                        // In the bill branch, billno serves directly as the id of a
                        // bos_entityobject record, whose localized name becomes the row's type
                        // name.
                        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(billno, "bos_entityobject",
                            "name");
                        OrmLocaleValue value = (OrmLocaleValue) object.get(NAME);
                        entry.put(BILLTYPENAME, value.getLocaleValue());
                        entry.put(BILLID, billno);
                        entry.put(ENTITYBILLTYPE, BillTypeEnum.BILL.getValue());
                    } else if (StringUtils.isNotBlank(eventtypes)) {

                        // In the event branch, the class number is resolved through map to the id
                        // found in the earlier query.
                        Long eventClassId = map.get(billno);
                        if (eventClassId == null) {
                            e.setCancelMessage(ResManager.loadKDString("外部数据模型“%s”不存在。",
                                "StandardEventHandler_9", "fi-ai-formplugin", billno));
                            e.setCancel(true);
                            return;
                        }
                        DynamicObject object =
                            BusinessDataServiceHelper.loadSingleFromCache(eventClassId, "ai_eventclass", "name");
                        OrmLocaleValue value = (OrmLocaleValue) object.get(NAME);
                        entry.put(BILLTYPENAME, value.getLocaleValue());
                        entry.put(BILLID, eventClassId);
                        entry.put(ENTITYBILLTYPE, BillTypeEnum.EVENT.getValue());
                    }
                    // 拼接维度编码
                    if (i != entrys.size() - 1) {
                        asstacttypenos = asstacttypenos + asstacttypeno + ",";
                    } else {
                        asstacttypenos = asstacttypenos + asstacttypeno;
                    }
                    // 维度单据编号
                    sets.add(asstacttypeno + billno);

                }
            }
            // For example, 3 rows where two share a dimension and bill give 2 keys, 2 < 3, so the
            // import is cancelled. The check is skipped when no row has a dimension.
            if (!sets.isEmpty() && sets.size() < entrys.size()) {
                e.setCancelMessage(ResManager.loadKDString("同一个维度下不能有重复的单据配置，请检查分录的数据。",
                    "StandardEventHandler_8", "fi-ai-formplugin"));
                e.setCancel(true);
                return;
            }
            // 维度编码
            JSONObject asstacttype = new JSONObject();
            asstacttype.put(NUMBER, asstacttypenos);
            sourceData.put(ASSTACTTYPE, asstacttype);
        }
    }

    /**
     * Splits on commas into a set, without trimming, so "A, B" yields "A" and " B".
     */
    private HashSet<String> strToArrayList(String s) {
        String[] temp = s.split(",");
        List<String> result = Arrays.asList(temp);
        return new HashSet<>(result);
    }
}
