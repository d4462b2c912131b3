/*
 * Reads what condition settings of the reverse-add-assist usage already cover: the target field and
 * assist dimension pairs of their output rows (t_fah_mulcondition_out), so that one source bill,
 * entry and usage never has two settings for the same pair.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;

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
}
