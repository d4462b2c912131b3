/* Reads registered clean-up tasks from t_fah_cleantask_reg. */
package kd.fi.v2.fah.dao.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.task.FahCleanTaskRegInfo;

public class FahCleanTmpDataTaskDao {
    /** The registered tasks with these ids, in id order; none for an empty list. */
    public static List<FahCleanTaskRegInfo> getCleanTaskRegInfos(List<Long> ids) {
        List<FahCleanTaskRegInfo> infos = new ArrayList<>();
        // Returning here means no statement with an empty IN list is ever built.
        if (ids.isEmpty()) {
            return infos;
        }
        // appendIn binds the ids as parameters. Duplicate ids still return each row once, because
        // the IN test matches a row once.
        SqlBuilder sql = new SqlBuilder().append("select fid, fdataexpireinterval, fmaxdatacntprebatch, ftargettablename,"
                + " fdatafilter, fenable from t_fah_cleantask_reg where").appendIn(" fid", ids).append(" order by fid");
        // try-with-resources closes the data set even when reading a row throws.
        try (DataSet ds = DB.queryDataSet(FahCleanTmpDataTaskDao.class.getName(), FAHCommonConstant.AI, sql.getSql(), sql.getParams())) {
            for (Row row : ds) {
                FahCleanTaskRegInfo info = new FahCleanTaskRegInfo();
                info.setId(row.getLong("fid"));
                info.setDataExpireInterval(row.getLong("fdataexpireinterval"));
                info.setMaxDataCntPerBatch(row.getInteger("fmaxdatacntprebatch"));
                info.setTargetTableName(row.getString("ftargettablename"));
                info.setDataFilter(row.getString("fdatafilter"));
                // fenable may come back as text, a number or a Boolean. It counts as enabled when
                // its trimmed text is "1" (so "1 " from a char column works) or it is Boolean
                // true. A null value becomes the text "null" and so gives false.
                info.setEnable("1".equals(String.valueOf(row.get("fenable")).trim())
                        || Boolean.TRUE.equals(row.get("fenable")));
                infos.add(info);
            }
        }
        return infos;
    }
}
