/*
 * A list data provider that adds a voucher-number column to each page of list rows. It groups the
 * page's row ids by bill type and finds each bill's vouchers through the tracker. It then loads
 * each voucher's type name and billno and joins them into one comma-separated string per row. If a
 * bill has more than the configured maximum number of vouchers, the string ends with "...".
 */
package kd.fi.ai.formplugin;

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
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

public class AiEventListProvider extends ListDataProvider {

    private static final String VOUNCHERNUMBER = "vounchernumber";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);

        // The column is added to the row type at run time. Rows for which no voucher is found keep
        // the empty default or receive null.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUNCHERNUMBER, String.class, ""));

        //查询凭证
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // The primary keys are expected to be Long values; each one is later matched by its
            // string form.
            ids.add((Long) row.getPkValue());
        }

        Map<String, String> idAndVoucherNumber = getVoucherNumber(ids);
        if (idAndVoucherNumber.size() > 0) {
            for (DynamicObject row : rows) {
                row.set(VOUNCHERNUMBER, idAndVoucherNumber.get(row.getPkValue().toString()));
            }
        }
        return rows;
    }

    /**
     * The per-type results are merged into one map. Its keys are bill id strings, so they can be
     * matched to row.getPkValue().toString().
     */
    private Map<String, String> getVoucherNumber(List<Long> ids) {
        Map<String, String> voucherMap = new HashMap<>(8);
        //按单据类型分组
        Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(ids);
        for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
            List<Long> subIdList = billTypeGroup.getValue();
            //查询凭证
            Map<String, String> subVoucherMap = getVoucherNumberByType(billTypeGroup.getKey(), subIdList);
            voucherMap.putAll(subVoucherMap);
        }
        return voucherMap;
    }

    private Map<String, String> getVoucherNumberByType(String billType, List<Long> ids) {
        Map<String, String> map = new HashMap<>();
        //从业务单据获取凭证id
        Map<Long, Set<Long>> billIdVoucherIdsMap = FahAiTrackerDao.getBillIdAndVoucherIdsByTracker(billType, ids);
        //查询凭证编号
        Set<Long> voucherIds = new HashSet<>(8);
        //存放单据id对应的凭证id，用于拼装字符串
        Map<String, List<String>> idMap = new HashMap<>(ids.size());
        // The cap allows a bill's list to grow to one more than the maximum. For example, with a
        // maximum of 3 and 5 vouchers, 4 ids are kept.
        int singleBillMaxVchCnt = FahOptimizeControlPanel.getSingleBillMaxVchCnt();
        for (Map.Entry<Long, Set<Long>> entry : billIdVoucherIdsMap.entrySet()) {
            Long srcBillId = entry.getKey();
            Set<Long> vchIds = entry.getValue();
            for (Long vchId : vchIds) {
                List<String> vchList = idMap.computeIfAbsent(srcBillId.toString(),
                        key -> new LinkedList<>());
                if (vchList.size() > singleBillMaxVchCnt) {
                    continue;
                } else {
                    vchList.add(vchId.toString());
                    voucherIds.add(vchId);
                }
            }
        }
        // Each voucher id string maps to the voucher type name followed by the billno, with no
        // separator.
        if (CollectionUtils.isNotEmpty(voucherIds)) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gl_voucher", "id,billno,vouchertype.name",
                    new QFilter("id", "in", voucherIds).toArray(), null)) {
                while (ds.hasNext()) {
                    Row voucher = ds.next();
                    map.put(voucher.getString("id"),
                            voucher.getString("vouchertype.name") + voucher.getString("billno"));
                }
            }
        }
        //为了显示超过阈值的情况
        map.put("...", "...");
        Map<String, String> vnMap = new HashMap<>(ids.size());
        for (Map.Entry<String, List<String>> entry : idMap.entrySet()) {
            List<String> vchIds = entry.getValue();
            // The extra element signals that the cap was exceeded, and it is replaced by "...". In
            // the earlier example the result is "A,B,C,...".
            if (vchIds.size() > singleBillMaxVchCnt) {
                vchIds.set(vchIds.size() - 1, "...");
            }
            //拼装字符串
            String vchNoString = String.join(",", vchIds.stream().map(map::get).toArray(String[]::new));
            vnMap.put(entry.getKey(), vchNoString);
        }
        return vnMap;
    }

}
