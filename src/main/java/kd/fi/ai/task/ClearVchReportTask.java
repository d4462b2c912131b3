/*
 * Purges voucher-build report data on a schedule and registers clean-up jobs for the write tables
 * of voucher template source bills. The `TRUNCATE` parameter empties both report tables at once.
 * Otherwise the oldest rows are deleted up to a cutoff counted back from the newest `createtime`.
 * Months with more than `MAX_COUNT` rows are deleted in 4-day slices when 32 days from the month
 * start fit before the cutoff, and otherwise month by month. Any exception during a run
 * is logged and not rethrown, so the scheduler never sees a failure.
 */
package kd.fi.ai.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @desc 清理凭证生成报告
 */
public class ClearVchReportTask extends AbstractTask {

    private static final DBRoute DBROUTE_FI = DBRoute.of("fi");

    private static final String algoKey = ClearVchReportTask.class.getName();

    private static final String insertClearTaskSql =
        "INSERT INTO t_fah_cleantask_reg (fid,fdataexpireinterval,fmaxdatacntprebatch,ftargettablename,ftablenamecaseformat,fdbroutekey,fdatacleanmode,fenable,fmodifierid,fdatafilter,ftabletype,fcreatorid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Row count within one month above which that month is deleted in 4-day slices instead of one
     * call.
     */
    private static final int MAX_COUNT = 10_000_000;
    private static final Log LOGGER = LogFactory.getLog(ClearVchReportTask.class);

    private static final String rangDateCountSql =
        "select count(*) from t_ai_buildreport where  fcreatetime between  ? and ?;";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            // Only the exact string "TRUE" selects truncation. A Boolean value or any other
            // spelling takes the date-based path.
            if ("TRUE".equals(map.get("TRUNCATE"))) {
                truncateClear();
            } else {
                deleteClear(map);
            }
            // 为凭证模板来源单据的白单数据表注册清理任务
            registerClearTask_whiteBill();
            LOGGER.info("clear success");
        } catch (Exception e) {
            LOGGER.error(e);
        }

    }

	/**
	 * Each distinct source bill becomes a candidate when its entity exists and its write table
	 * exists on its own route. Tables already present in the clean-task registry are skipped, with
	 * names compared in lower case.
	 */
	public void registerClearTask_whiteBill() {

        List<Tuple<String, String>> tableNameAndRouteKey = new ArrayList<>();
		String sql = "select distinct fsourcebill from t_ai_vchtemplate";
        // 执行查询
        try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
                Row row = iterator.next();
                String sourcebill = row.getString("fsourcebill");
                Tuple<String, String> tuple_data = getDistributeHasDapWBill(sourcebill);
                if (tuple_data != null) {
                    tableNameAndRouteKey.add(tuple_data);
                }
            }
		}

		if (tableNameAndRouteKey.isEmpty()) {
			return;
		}

        String querySql = "select ftargettablename from t_fah_cleantask_reg";
        Set<String> ftargetTablenameCol = new HashSet<>();
        try (DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), querySql)) {
			Iterator<Row> iterator = queryDataSet.iterator();
			while (iterator.hasNext()) {
                ftargetTablenameCol.add(iterator.next().getString("ftargettablename").toLowerCase(Locale.ROOT));
            }
        }

        List<Object[]> params = new ArrayList<>(tableNameAndRouteKey.size());

        // One id is generated per candidate, and `index` only advances for rows actually inserted,
        // so skipped tables leave ids unused at the end.
        long[] ids = DB.genLongIds("t_fah_cleantask_reg", tableNameAndRouteKey.size());
        int index = 0;
        for (Tuple<String, String> tupleData : tableNameAndRouteKey) {

            String writeTableName = tupleData.item1;
            String dbRouteKey = tupleData.item2;

            if (ftargetTablenameCol.contains(writeTableName.toLowerCase(Locale.ROOT))) {
                continue;
            }

            // Each row keeps data for the stated 90 days, cleans at most 1000 rows per batch, and
            // uses the same fixed id as both modifier and creator.
            params.add(new Object[] {ids[index++],
                7776000/* 90天 */, 1000, writeTableName, "0", dbRouteKey, "0",
                "1"/* 启用 */, 1926034896401707008L, ' '/* 空格 */,
                '0', 1926034896401707008L});
        }

        if (!params.isEmpty()) {
            // 插入
            DB.executeBatch(DBROUTE_FI, insertClearTaskSql, params);
        }

    }


    private void deleteClear(Map<String, Object> map) {
        int dayAgo = getDayAgo(map);
        doAction(dayAgo);
    }

    private void truncateClear() {
        DB.execute(DBROUTE_FI, "truncate table t_ai_buildreport;truncate table t_ai_buildreportentry;");
    }


    private void doAction(int daysAgo) {
        // Both bounds come from one-row ordered queries. On an empty table both are the current
        // time.
        Date minDate = getDate(" createtime asc");
        Date maxDate = getDate(" createtime desc");

        /*
         * 清理 15天前或者 数据大于15天的 的数据
         **/
        int daysDiff = Math.max((int)((maxDate.getTime() - minDate.getTime()) / (1000 * 60 * 60 * 24)), 15);
        // If the stored span is shorter than the retention period, nothing can be old enough to
        // delete. For example, a 20-day span with `DaysAgo` 30 returns here.
        if (daysDiff < daysAgo) {
            LOGGER.info(" daysDiff <  daysAgo");
            return;
        }

        // 最终结束时间
        Date endDay = DateUtil.addDay(maxDate, Math.negateExact(Math.abs(daysAgo)));
        LOGGER.info(" Clear up date between {} and {}", minDate, endDay);
        // 自动在范围内 清理
        deleteRangVchReport(minDate, endDay);
    }

    private int getDayAgo(Map<String, Object> map) {
        int daysAgo = 15;
        try {
            // A missing or non-numeric value is caught and keeps 15, and any smaller value is
            // raised to 15. For example, "7" becomes 15 and "30" stays 30.
            daysAgo = Math.max(Integer.parseInt(map.get("DaysAgo").toString()), 15);
            LOGGER.info(" Clean up data before {} days", daysAgo);
        } catch (Exception e) {
            LOGGER.info(" default  Clean up data before {} days", daysAgo);
        }
        return daysAgo;
    }


    private Date getDate(String orderByStr) {

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_buildreport",
            "createtime", null, orderByStr, 1)) {

            if (ds.hasNext()) {
                return ds.next().getDate("createtime");
            }
        }

        return new Date();
    }

    /**
     * 清理
     *
     * @param begin 开始时间
     * @param end   结束时间
     */
    private void deleteRangVchReport(Date begin, Date end) {

        // Ends the recursion once the start has moved past the cutoff.
        if (begin.compareTo(end) > 0) {
            return;
        }

        // 开始时间加一个月
        Date rangMonthDate = DateUtil.addMonth(begin, 1);

        Integer rang_count;
        Object[] params = new Object[] {begin, rangMonthDate};

        // The count covers `begin` to `begin` plus one month, whatever the value of `end`.
        rang_count = DB.query(DBROUTE_FI, rangDateCountSql, params, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        });

        // 当超过1kw条在清理，清理范围超过1kw范围平均清理
        if (rang_count > MAX_COUNT && !DateUtil.addDay(begin, 32).after(end)) {
            deleteMinRangeVchReport(begin);
            deleteRangVchReport(rangMonthDate, end);
        } else {
            deleteVchReport(begin, rangMonthDate.before(end) ? rangMonthDate : end);
            deleteRangVchReport(rangMonthDate, end);
        }
    }


    /**
     * Eight 4-day windows cover 32 days from `begin`, which reaches past any calendar month.
     */
    private void deleteMinRangeVchReport(Date begin) {
        // 拆分8份，每次清除一部分

        for (int i = 0; i < 8; i++) {
            // 设置为每4天拆分一次
            Date end = DateUtil.addDay(begin, 4);
            deleteVchReport(begin, end);
            begin = end;
        }
    }


    private void deleteVchReport(Date begin, Date end) {
        // Both bounds are inclusive, so adjacent windows share their boundary instant.
        QFilter filter = new QFilter("createtime", ">=", begin);
        filter.and(new QFilter("createtime", "<=", end));
        int count = DeleteServiceHelper.delete("ai_buildreport", filter.toArray());

        LOGGER.info("{} ~ {} 删除数据条数:{}", begin, end, count);
    }

    private Tuple<String, String> getDistributeHasDapWBill(final String billtype) {
        // Blank bill numbers, unknown entities and write tables missing on their route all give
        // null, and these bills are left out of registration.
        if (StringUtils.isBlank(billtype)) {
            return null;
        }

        boolean exists = QueryServiceHelper.exists("bos_entityobject", billtype);
        if (exists) {
            String dbRouteKey = DapBuildVoucherCommonUtil.getDBRouteKey(billtype);
            String writeTableName = DapBuildVoucherCommonUtil.getWriteTableName(billtype);
            boolean exitsTable = DB.exitsTable(DBRoute.of(dbRouteKey), writeTableName);
            return exitsTable ? Tuple.create(writeTableName, dbRouteKey) : null;
        }
        return null;
    }

}
