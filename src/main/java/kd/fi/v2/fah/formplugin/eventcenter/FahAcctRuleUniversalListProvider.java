/*
 * Supplies the rows of the accounting rule list and adds three per-row counts to each page.
 * getData takes the page loaded by the base provider and widens its row type with three Integer
 * properties. It then collects each row's source bill type id and fills the counts from three
 * lookups keyed by that id. getVoucherNumber groups bill ids by bill type and, through
 * getVoucherNumberByType, turns each bill id into a comma-joined text of its voucher numbers,
 * capped per bill.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * <p>
 * 会计规则列表定制类，在原有数据上，增加三个字段。
 * 1、事件规则数量：evt_rule_cnt
 * 2、会计规则数量：acct_rule_cnt
 * 3、分派方案数量：dispatch_scheme_cnt
 * </p>
 */
public class FahAcctRuleUniversalListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);

        // The properties must exist on the row type before row.set writes these names; any row
        // that gets no lookup value keeps the default 0.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("evt_rule_cnt",Integer.class,0));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("acct_rule_cnt",Integer.class,0));
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("dispatch_scheme_cnt",Integer.class,0));


        // Duplicate bill type ids are kept, and the list is passed as is to each of the three
        // lookups.
        List<String> billTypeIds = new ArrayList<>(64);
        for(DynamicObject row : rows) {
            billTypeIds.add(row.getString("srcbilltype.id"));
        }
        // An empty page skips all three queries, and no row gets a value set here.
        if(!billTypeIds.isEmpty()) {
            Map<String, Integer> evtRuleCount = FahAcctRuleUniversalDao.queryEvtRuleCount(billTypeIds);
            Map<String, Integer> acctRuleCount = FahAcctRuleUniversalDao.queryAcctRuleCount(billTypeIds);
            Map<String, Integer> dispSchemeCount = FahAcctRuleUniversalDao.queryDispSchemeCount(billTypeIds);

            for(DynamicObject row : rows) {
                String srcBill = row.getString("srcbilltype.id");
                // A bill type missing from a lookup map gets 0, so a type with no rules shows 0
                // rather than an empty cell.
                row.set("evt_rule_cnt", null != evtRuleCount.get(srcBill) ? evtRuleCount.get(srcBill) : 0);
                row.set("acct_rule_cnt", null != acctRuleCount.get(srcBill) ? acctRuleCount.get(srcBill) : 0);
                row.set("dispatch_scheme_cnt", null != dispSchemeCount.get(srcBill) ? dispSchemeCount.get(srcBill) : 0);
            }
        }
        return rows;
    }

    private Map<String, String> getVoucherNumber(List<Long> ids) {
        Map<String, String> voucherMap = new HashMap<>(8);
        // 根据单据类型分组
        Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(ids);
        for(Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
            List<Long> subIdList = billTypeGroup.getValue();
            Map<String, String> subVoucherMap = getVoucherNumberByType(billTypeGroup.getKey(), subIdList);
            voucherMap.putAll(subVoucherMap);
        }
        return voucherMap;
    }

    // 根据单据类型获取凭证单号
    private Map<String,String> getVoucherNumberByType(String billType, List<Long> ids) {
        Map<String,String> map = new HashMap<>();
        Map<Long, Set<Long>> billIdVoucherIdsMap = FahAiTrackerDao.getBillIdAndVoucherIdsByTracker(billType, ids);
        Set<Long> voucherIds = new HashSet<>(8);
        // Maps bill id text to the voucher ids kept for display, in the order the tracker map
        // iterates them.
        Map<String,List<String>> idMap = new HashMap<>(ids.size());
        int singleBillMaxVchCnt = FahOptimizeControlPanel.getSingleBillMaxVchCnt();
        for(Map.Entry<Long,Set<Long>> entry : billIdVoucherIdsMap.entrySet()){
            Long srcBillId = entry.getKey();
            Set<Long> vchIds = entry.getValue();
            for(Long vchId: vchIds) {
                List<String> vchList = idMap.computeIfAbsent(srcBillId.toString(), key -> new LinkedList<>());
                // The check runs before adding, so a list can reach singleBillMaxVchCnt + 1 ids.
                // For example, with a maximum of 2 and five vouchers, the list keeps v1, v2 and v3
                // and drops v4 and v5.
                if(vchList.size()>singleBillMaxVchCnt) {
                    continue;
                }
                vchList.add(vchId.toString());
                // Only the kept vouchers are queried for their numbers.
                voucherIds.add(vchId);
            }
        }
        if(CollectionUtils.isNotEmpty(voucherIds)) {
            try (DataSet ds = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "gl_voucher", "id,billno,vouchertype.name", new QFilter("id", "in", voucherIds).toArray(), null)) {
                while (ds.hasNext()) {
                    Row voucher = ds.next();
                    // The display text is the voucher type name followed directly by the bill
                    // number, keyed by voucher id text.
                    map.put(voucher.getString("id"), voucher.getString("vouchertype.name") + voucher.getString("billno"));
                }
            }
        }
        // Adds a sentinel entry so that a "..." placeholder in a list maps to itself in the lookup
        // below.
        map.put("...","...");
        Map<String,String> vnMap = new HashMap<>(ids.size());
        for(Map.Entry<String,List<String>> entry : idMap.entrySet()) {
            List<String> vchIds = entry.getValue();
            // The extra (max + 1)th id marks overflow and is replaced by "...". With a maximum of
            // 2, the example above yields "A1,A2,...", where A1 and A2 are the display texts.
            if(vchIds.size()>singleBillMaxVchCnt) {
                vchIds.set(vchIds.size()-1,"...");
            }
            String vchNoString = String.join(
                    ",",
                    vchIds.stream().map(map::get).toArray(String[]::new));
            vnMap.put(entry.getKey(),vchNoString);
        }
        return vnMap;
    }


}
