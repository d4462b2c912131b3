/*
 * Reads and writes the registrations of source bills in the event center (fah_regbill): which
 * bills are registered and enabled, their organisation, date and status fields, the tree of
 * registered bills by cloud and application, and the event library's own bills by event class.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FormBuilderConstant;

public class FahRegBillDao {
    private static final String REG_BILL = "fah_regbill";
    private static final String ENABLED = "1";
    /** Prefix of the ids of event class group nodes, which keeps them apart from other node ids. */
    private static final String EVENT_GROUP_PREFIX = "evtclass_";

    private FahRegBillDao() {
    }

    private static QFilter enabled() {
        return new QFilter("enable", "=", ENABLED);
    }

    /**
     * Fills the tree of enabled registered bills outside the event library: cloud id to (app id
     * to app name), app id to (bill number to bill name), and for every cloud and app node the
     * numbers of the bills under it.
     */
    public static void getNormalBillTreeNode(Map<String, Map<String, String>> cloudAndAppMap,
                                             Map<String, Map<String, String>> bizAppAndEntityMap,
                                             Map<String, List<String>> baseDataInfo) {
        DynamicObjectCollection rows = QueryServiceHelper.query(REG_BILL,
                "srcbilltype.id billid, srcbilltype.name billname, srcbilltype.bizappid.id appid,"
                        + " srcbilltype.bizappid.name appname, srcbilltype.bizappid.bizcloud.id cloudid",
                new QFilter[]{enabled(), new QFilter("srcbilltype.bizappid.id", "!=", FormBuilderConstant.BIZ_APP_ID)},
                "srcbilltype.number");
        for (DynamicObject row : rows) {
            String bill = row.getString("billid");
            String app = row.getString("appid");
            String cloud = row.getString("cloudid");
            if (bill == null || app == null || cloud == null) {
                continue;
            }
            cloudAndAppMap.computeIfAbsent(cloud, k -> new LinkedHashMap<>()).put(app, row.getString("appname"));
            bizAppAndEntityMap.computeIfAbsent(app, k -> new LinkedHashMap<>()).put(bill, row.getString("billname"));
            addBill(baseDataInfo, cloud, bill);
            addBill(baseDataInfo, app, bill);
        }
    }

    /**
     * Fills one group node per event class ("evtclass_" and its id) with a leaf per enabled
     * registered bill of the event library in it, and the numbers of those bills under the group,
     * the library and the finance cloud nodes.
     */
    public static void getEvtBillTreeNode(Map<String, TreeNode> eventGroupMap, Map<String, List<String>> baseDataInfo) {
        DynamicObjectCollection rows = QueryServiceHelper.query(REG_BILL,
                "srcbilltype.id billid, srcbilltype.name billname, evtclass.id classid, evtclass.name classname",
                new QFilter[]{enabled(), new QFilter("srcbilltype.bizappid.id", "=", FormBuilderConstant.BIZ_APP_ID)},
                "evtclass.number, srcbilltype.number");
        for (DynamicObject row : rows) {
            String bill = row.getString("billid");
            String group = EVENT_GROUP_PREFIX + row.getString("classid");
            TreeNode groupNode = eventGroupMap.computeIfAbsent(group, k -> {
                TreeNode node = new TreeNode(FormBuilderConstant.BIZ_APP_ID, k, row.getString("classname"));
                node.setChildren(new ArrayList<>());
                return node;
            });
            TreeNode billNode = new TreeNode(group, bill, row.getString("billname"));
            billNode.setLeaf(true);
            groupNode.addChild(billNode);
            addBill(baseDataInfo, group, bill);
            addBill(baseDataInfo, FormBuilderConstant.BIZ_APP_ID, bill);
            addBill(baseDataInfo, FormBuilderConstant.CLOUD_FI_ID, bill);
        }
    }

    private static void addBill(Map<String, List<String>> baseDataInfo, String node, String bill) {
        List<String> bills = baseDataInfo.computeIfAbsent(node, k -> new ArrayList<>());
        if (!bills.contains(bill)) {
            bills.add(bill);
        }
    }

    /** The write-back plugin configured for the source bill in the source bill configuration, or null. */
    public static String getDapWBPlugin(String billNumber) {
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "writebackplugin",
                new QFilter("billentity", "=", billNumber).toArray());
        return config == null ? null : config.getString("writebackplugin");
    }

    /** The registrations with these ids, by id, with their source bill type loaded. */
    public static Map<Object, DynamicObject> queryBillInfoByIds(Collection<Long> ids) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(REG_BILL, "id,srcbilltype,enable,issystem",
                new QFilter("id", "in", ids).toArray())) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    /** The numbers among these bills that have an event rule or an event dispatch scheme. */
    public static Set<String> hasGenOrDispatchRule(Set<String> billNumbers) {
        Set<String> result = new LinkedHashSet<>();
        for (String entity : new String[]{"fah_evt_gen_rule", "fah_evt_dispatch_scheme"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "group.id groupid",
                    new QFilter("group", "in", billNumbers).toArray())) {
                result.add(row.getString("groupid"));
            }
        }
        return result;
    }

    /** Sets the enable flag ("1" or "0") of the registrations with these ids. */
    public static void updateEnable(Collection<?> ids, String enable) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(REG_BILL, "id,enable", new QFilter("id", "in", ids).toArray());
        for (DynamicObject obj : objects) {
            obj.set("enable", enable);
        }
        SaveServiceHelper.save(objects);
    }

    /** The values of a multi-select combo as stored (",A,B,"), in order, without empty parts. */
    public static List<String> getFromMulSelect(String value) {
        List<String> values = new ArrayList<>();
        if (value == null) {
            return values;
        }
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                values.add(part.trim());
            }
        }
        return values;
    }

    /** Whether an enabled registration of one of these bills exists, other than the given ids. */
    public static boolean existOtherEnableRegBill(Collection<String> billTypes, Set<Long> excludeIds) {
        QFilter filter = enabled().and(new QFilter("srcbilltype", "in", billTypes));
        if (excludeIds != null && !excludeIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", excludeIds));
        }
        return QueryServiceHelper.exists(REG_BILL, filter.toArray());
    }

    /** The numbers of the bills with an enabled registration; the set is the caller's to change. */
    public static Set<String> getRegBillNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL, "srcbilltype.id billid", enabled().toArray())) {
            numbers.add(row.getString("billid"));
        }
        return numbers;
    }

    /** Bill number to (organisation field, date field) of its enabled registration. */
    public static Map<String, PairTuple<String, String>> batchQuerySrcOrgAndSrcDate(Collection<String> billTypes) {
        Map<String, PairTuple<String, String>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(REG_BILL,
                "srcbilltype.id billid, srcbillorgfield, keyfieldentry.srcbilldatefieldnum datefield",
                new QFilter[]{enabled(), new QFilter("srcbilltype", "in", billTypes)})) {
            result.put(row.getString("billid"), new PairTuple<>(row.getString("srcbillorgfield"), row.getString("datefield")));
        }
        return result;
    }

    /** Bill number to the organisation field of its enabled registration. */
    public static Map<String, String> batchQuerySrcOrg(Collection<String> billTypes) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, PairTuple<String, String>> e : batchQuerySrcOrgAndSrcDate(billTypes).entrySet()) {
            result.put(e.getKey(), e.getValue().getKey());
        }
        return result;
    }

    /** The organisation field of the bill's enabled registration, or "". */
    public static String querySrcOrg(String billType) {
        String field = batchQuerySrcOrg(java.util.Collections.singletonList(billType)).get(billType);
        return field == null ? "" : field;
    }

    /** The date field of the bill's enabled registration, or "". */
    public static String querySrcDate(String billType) {
        PairTuple<String, String> fields = batchQuerySrcOrgAndSrcDate(java.util.Collections.singletonList(billType)).get(billType);
        return fields == null || fields.getValue() == null ? "" : fields.getValue();
    }

    /** The status field of the bill's enabled registration and the status values that may make events. */
    public static PairTuple<String, List<String>> queryAllowBillStatus(String billType) {
        DynamicObject row = QueryServiceHelper.queryOne(REG_BILL,
                "srcbillstatusfield, keyfieldentry.srcbillstatusval statusval",
                new QFilter[]{enabled(), new QFilter("srcbilltype", "=", billType)});
        if (row == null) {
            return new PairTuple<>(null, new ArrayList<>());
        }
        return new PairTuple<>(row.getString("srcbillstatusfield"), getFromMulSelect(row.getString("statusval")));
    }
}
