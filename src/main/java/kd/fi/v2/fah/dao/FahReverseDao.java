/*
 * Reads what condition settings of the reverse-add-assist usage already cover: the target field and
 * assist dimension pairs of their output rows (t_fah_mulcondition_out), so that one source bill,
 * entry and usage never has two settings for the same pair; and the subledger entries a reversal
 * transaction staged (fah_subledger_tmp under its request id): their orgs, their source bills
 * and what the reversal push needs of them.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.common.FourValueTuple;

public class FahReverseDao {
    private static final FahReverseDao INSTANCE = new FahReverseDao();

    public static FahReverseDao getInstance() {
        return INSTANCE;
    }

    /**
     * The pairs (target field number, assist type id) among the given ones that other condition
     * settings (not the one with this id) of the same source bill, entry and usage already output.
     */
    public List<PairTuple<String, Long>> getAsstPairList(long conditionId, String billType, String billEntry, String usage,
                                                         Set<String> targetFields, Set<Long> asstTypeIds) {
        List<PairTuple<String, Long>> pairs = new ArrayList<>();
        if (targetFields.isEmpty() || asstTypeIds.isEmpty()) {
            return pairs;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select b.foutputtargetfield, b.fasstacttypeid from t_fah_mulconditions a, t_fah_mulcondition_out b"
                + " where a.fid = b.fid and a.fid <> ? and a.fsrcbilltype = ? and a.fsrcbillentry = ? and a.fusage = ?",
                conditionId, billType, billEntry, usage);
        sql.appendIn(" and b.foutputtargetfield", targetFields.toArray());
        sql.appendIn(" and b.fasstacttypeid", asstTypeIds.toArray());
        sql.append(" order by b.fid, b.fseq");
        try (DataSet ds = DB.queryDataSet("getAsstPairList", FAHCommonConstant.FAH, sql)) {
            for (Row row : ds) {
                pairs.add(new PairTuple<>(row.getString("foutputtargetfield"), row.getLong("fasstacttypeid")));
            }
        }
        return pairs;
    }

    /** The orgs of the subledger entries staged under the reversal transaction. */
    public Set<Long> getGroupOrgIdByXlaId(Long requestId) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_subledger_tmp", "org", new QFilter("requestid", "=", requestId).toArray(), "org")) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /**
     * The numbers of the source bills of the given staged entries that have other staged entries
     * under the transaction which are not among them.
     */
    public Set<String> getGroupBillIdByReqIdXlaId(Object[] xlaIds, Long requestId) {
        Set<String> picked = new HashSet<>();
        for (Object id : xlaIds) {
            picked.add(String.valueOf(id));
        }
        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, String> billNumbers = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_subledger_tmp", "id,srcbilltype,srcbillid,srcbillno",
                new QFilter("requestid", "=", requestId).toArray(), "id")) {
            String bill = row.getString("srcbilltype") + "#" + row.getLong("srcbillid");
            billNumbers.put(bill, row.getString("srcbillno"));
            int[] count = counts.computeIfAbsent(bill, k -> new int[2]);
            count[0]++;
            if (picked.contains(String.valueOf(row.get("id")))) {
                count[1]++;
            }
        }
        Set<String> incomplete = new LinkedHashSet<>();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            if (e.getValue()[1] > 0 && e.getValue()[1] < e.getValue()[0]) {
                incomplete.add(billNumbers.get(e.getKey()));
            }
        }
        return incomplete;
    }

    /** (source bill type, id, "1" when a dimension is missing, number) of each entry staged under the transaction. */
    public List<FourValueTuple<String, Long, String, String>> getReverseXlaInfo(Long requestId) {
        List<FourValueTuple<String, Long, String, String>> info = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_subledger_tmp", "srcbilltype.id billtype,id,dimmissing,number",
                new QFilter("requestid", "=", requestId).toArray(), "id")) {
            info.add(new FourValueTuple<>(row.getString("billtype"), row.getLong("id"), row.getString("dimmissing"), row.getString("number")));
        }
        return info;
    }
}
