/*
 * Reads the source bills registered with the accounting hub (fah_regbill): the org field each
 * registered bill is read by, and the registered bills arranged for the left trees of the hub's
 * pages, either by cloud and application or, for the event library's own bills, by model type.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormBuilderConstant;

public class FahRegBillDao {
    private static final String REG_BILL = "fah_regbill";

    /** The org field of the registered bill, "" when the bill is not registered. */
    public static String querySrcOrg(String billNumber) {
        String org = batchQuerySrcOrg(java.util.Collections.singletonList(billNumber)).get(billNumber);
        return org == null ? "" : org;
    }

    /** The org field of each of the bills that is registered. */
    public static Map<String, String> batchQuerySrcOrg(Collection<String> billNumbers) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject reg : QueryServiceHelper.query(REG_BILL, "srcbilltype,srcbillorgfield",
                new QFilter[]{new QFilter("srcbilltype", "in", new ArrayList<>(billNumbers)), new QFilter("enable", "=", "1")})) {
            result.put(reg.getString("srcbilltype"), reg.getString("srcbillorgfield"));
        }
        return result;
    }

    /** The enabled registrations: bill number, name, app, app name, cloud, cloud name and model type. */
    private static List<DynamicObject> registeredBills() {
        List<DynamicObject> bills = new ArrayList<>();
        bills.addAll(QueryServiceHelper.query(REG_BILL, "srcbilltype,srcbilltype.name,srcbilltype.modeltype,srcbilltype.bizappid,"
                        + "srcbilltype.bizappid.name,srcbilltype.bizappid.bizcloud",
                new QFilter[]{new QFilter("enable", "=", "1")}, "srcbilltype"));
        return bills;
    }

    /**
     * The registered bills of the business applications: cloud id to its apps (id to name), app
     * id to its bills (number to name), and for each cloud and app the numbers of its bills.
     */
    public static void getNormalBillTreeNode(Map<String, Map<String, String>> cloudAndApp, Map<String, Map<String, String>> appAndBill,
                                             Map<String, List<String>> billsOfNode) {
        for (DynamicObject bill : registeredBills()) {
            String appId = bill.getString("srcbilltype.bizappid");
            if (appId == null || FormBuilderConstant.BIZ_APP_ID.equals(appId)) {
                continue;
            }
            String cloudId = bill.getString("srcbilltype.bizappid.bizcloud");
            String number = bill.getString("srcbilltype");
            cloudAndApp.computeIfAbsent(cloudId, k -> new LinkedHashMap<>()).put(appId, bill.getString("srcbilltype.bizappid.name"));
            appAndBill.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(number, bill.getString("srcbilltype.name"));
            billsOfNode.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(number);
            billsOfNode.computeIfAbsent(appId, k -> new ArrayList<>()).add(number);
        }
    }

    /**
     * The registered bills of the event library, grouped by model type: one group node (under the
     * event library node) per type holding a leaf per bill; the numbers of the bills go to their
     * group and to the event library node.
     */
    public static void getEvtBillTreeNode(Map<String, TreeNode> groups, Map<String, List<String>> billsOfNode) {
        for (DynamicObject bill : registeredBills()) {
            if (!FormBuilderConstant.BIZ_APP_ID.equals(bill.getString("srcbilltype.bizappid"))) {
                continue;
            }
            String modelType = bill.getString("srcbilltype.modeltype");
            String groupId = FormBuilderConstant.BIZ_APP_ID + "_" + modelType;
            TreeNode group = groups.computeIfAbsent(groupId, k -> new TreeNode(FormBuilderConstant.BIZ_APP_ID, k, modelType));
            String number = bill.getString("srcbilltype");
            TreeNode leaf = new TreeNode(groupId, number, bill.getString("srcbilltype.name"));
            leaf.setLeaf(true);
            group.addChild(leaf);
            billsOfNode.computeIfAbsent(groupId, k -> new ArrayList<>()).add(number);
            billsOfNode.computeIfAbsent(FormBuilderConstant.BIZ_APP_ID, k -> new ArrayList<>()).add(number);
        }
    }
}
