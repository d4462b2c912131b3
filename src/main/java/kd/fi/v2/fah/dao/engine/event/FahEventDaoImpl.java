/*
 * Reads the accounting hub's event rules and events: the numbers and names already taken by
 * event rules, and for showing one event its lines (formal or temporary, a page at a time, all or
 * only failed ones, with the user's query conditions), the lines whose subledger entries failed,
 * each line's business dimension values with their display values, and its subledger (xla)
 * entries with their common assist values.
 */
package kd.fi.v2.fah.dao.engine.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FahEventDaoImpl {
    private static final String EVENT_RULE = "fah_evt_gen_rule";
    private static final String ALGO_KEY = FahEventDaoImpl.class.getName();
    /** The line columns, under the field names of the event line grid. */
    private static final String LINE_FIELDS = "l.fentryid eventlineid, l.flinetypeid linetype, l.foriamount oriamount, l.fcurrencyid currency,"
            + " l.foriamount1 oriamount1, l.fcurrencyid1 currency1, l.foriamount2 oriamount2, l.fcurrencyid2 currency2,"
            + " l.foriamount3 oriamount3, l.fcurrencyid3 currency3, l.foriamount4 oriamount4, l.fcurrencyid4 currency4,"
            + " l.fiserror linestatus, l.ferrormsg linefailurereason";
    /** The same columns under the field names of the error line grid, with the subledger error. */
    private static final String ERROR_LINE_FIELDS = "l.fentryid erroreventlineid, l.flinetypeid errorlinetype, l.foriamount errororiamount,"
            + " l.fcurrencyid errorcurrency, l.foriamount1 errororiamount1, l.fcurrencyid1 errorcurrency1, l.foriamount2 errororiamount2,"
            + " l.fcurrencyid2 errorcurrency2, l.foriamount3 errororiamount3, l.fcurrencyid3 errorcurrency3, l.foriamount4 errororiamount4,"
            + " l.fcurrencyid4 errorcurrency4, (select max(x.ferrormessage) from t_fah_ae_lines_tmp x where x.fsrceventlineid = l.fentryid"
            + " and x.fiserror = '1') errorlinereason";
    private static final String XLA_FAILED = " and exists (select 1 from t_fah_ae_lines_tmp x where x.fsrceventlineid = l.fentryid and x.fiserror = '1')";

    private FahEventDaoImpl() {
    }

    /** The numbers among these that an event rule already has. */
    public static Set<String> queryDuplicateNumber(Collection<String> numbers) {
        return queryTaken("number", numbers);
    }

    /** The names among these that an event rule already has. */
    public static Set<String> queryDuplicateName(Collection<String> names) {
        return queryTaken("name", names);
    }

    private static Set<String> queryTaken(String field, Collection<String> values) {
        Set<String> taken = new LinkedHashSet<>();
        if (values == null || values.isEmpty()) {
            return taken;
        }
        for (DynamicObject row : QueryServiceHelper.query(EVENT_RULE, field, new QFilter(field, "in", values).toArray())) {
            taken.add(row.getString(field));
        }
        return taken;
    }

    private static String lineTable(boolean isTemp) {
        return isTemp ? "t_fah_event_line_tmp" : "t_fah_event_line";
    }

    /** Lines of the event, only failed ones when asked, meeting the query conditions when given. */
    private static SqlBuilder lineWhere(SqlBuilder sql, Long eventId, boolean onlyFail, SqlBuilder querySql) {
        sql.append("where l.fid = ?", eventId);
        if (onlyFail) {
            sql.append("and l.fiserror = '1'");
        }
        if (querySql != null) {
            sql.append("and (" + querySql.getSql() + ")", querySql.getParams());
        }
        return sql;
    }

    /** Rows start .. start + length - 1 (in line order) of the event's lines. */
    public static DataSet getEventLineData(Long eventId, boolean isTemp, boolean onlyFail, SqlBuilder querySql, int start, int length) {
        SqlBuilder sql = new SqlBuilder().append("select " + LINE_FIELDS + " from " + lineTable(isTemp) + " l");
        lineWhere(sql, eventId, onlyFail, querySql).append("order by l.fseq offset ? rows fetch next ? rows only", start, length);
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql);
    }

    /** How many lines getEventLineData pages through. */
    public static int getDataRowCount(Long eventId, boolean isTemp, boolean onlyFail, SqlBuilder querySql) {
        SqlBuilder sql = new SqlBuilder().append("select count(1) cnt from " + lineTable(isTemp) + " l");
        return count(lineWhere(sql, eventId, onlyFail, querySql));
    }

    /** Rows start .. start + length - 1 of the event's lines whose temporary subledger entries failed. */
    public static DataSet getErrorEventLineData(Long eventId, int start, int length, boolean isTemp) {
        SqlBuilder sql = new SqlBuilder().append("select " + ERROR_LINE_FIELDS + " from " + lineTable(isTemp) + " l where l.fid = ?"
                + XLA_FAILED + " order by l.fseq offset ? rows fetch next ? rows only", eventId, start, length);
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql);
    }

    /** How many formal lines of the event have failed subledger entries. */
    public static int getErrorEventLineDataRowCount(Long eventId) {
        return count(new SqlBuilder().append("select count(1) cnt from t_fah_event_line l where l.fid = ?" + XLA_FAILED, eventId));
    }

    private static int count(SqlBuilder sql) {
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql)) {
            return ds.hasNext() ? ds.next().getInteger("cnt") : 0;
        }
    }

    /** The value row of an event line: the failed generation's rows (with fmsg) or the generated ones. */
    private static String bizValueTable(boolean isFailure) {
        return isFailure ? "t_fah_evtline_bizdim_err" : "t_fah_evtline_bizdim";
    }

    /**
     * The business dimensions of the group an event line's values were generated for, in the
     * group's order: type, data type, inner id, value source entity or assistant group, seq.
     */
    public static DataSet getBizDimension(Long eventLineId, boolean isFailure) {
        String sql = "select en.fbizdimtypeid fBizDimTypeId, t.fdatatype fdatatype, en.fdiminnerid fdiminnerid,"
                + " t.fvaluesource fvaluesource, t.fassistanttype fassistanttype, en.fseq fseq from " + bizValueTable(isFailure)
                + " dimgrpvalues inner join t_fah_dimgrp_type_en en on en.fid = dimgrpvalues.fdimgrpid"
                + " inner join t_ai_asstacttype t on t.fid = en.fbizdimtypeid where dimgrpvalues.fentryid = ? order by en.fseq";
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql, new Object[]{eventLineId});
    }

    /** The line's value ids (the given "dimgrpvalues.fIDValueN fIDValueN" columns), and fmsg for a failed generation. */
    public static DataSet getBizData(Long eventLineId, boolean isFailure, String idValueFields) {
        String sql = "select " + idValueFields + (isFailure ? ", dimgrpvalues.fmsg fmsg" : "") + " from " + bizValueTable(isFailure)
                + " dimgrpvalues where dimgrpvalues.fentryid = ?";
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql, new Object[]{eventLineId});
    }

    public static DataSet getTxtValue(Set<Long> ids) {
        return dimValues("t_fah_dimval_txt", ids);
    }

    public static DataSet getDtValue(Set<Long> ids) {
        return dimValues("t_fah_dimval_dt", ids);
    }

    public static DataSet getAmtValue(Set<Long> ids) {
        return dimValues("t_fah_dimval_amt", ids);
    }

    /** fid and fDimValue of the stored dimension values with these ids. */
    private static DataSet dimValues(String table, Set<Long> ids) {
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH,
                new SqlBuilder().append("select fid, fdimvalue fDimValue from " + table + " where").appendIn("fid", ids));
    }

    private static String xlaFrom(boolean isTemp) {
        String suffix = isTemp ? "_tmp" : "";
        return " from t_fah_ae_headers" + suffix + " h inner join t_fah_ae_lines" + suffix + " e on e.fid = h.fid"
                + " where h.fsrceventid = ? and e.fsrceventlineid = ?";
    }

    /** The book and the two common assist value ids of each subledger entry of an event line. */
    public static DataSet queryComAssistData(boolean isTemp, Long eventId, Long eventLineId) {
        String sql = "select h.fbookid bookid, e.fcomassist1 comassist1id, e.fcomassist2 comassist2id" + xlaFrom(isTemp);
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql, new Object[]{eventId, eventLineId});
    }

    /** The subledger entries of an event line; temporary ones carry their header's and their own error. */
    public static DataSet getXlaData(boolean isTemp, Long eventId, Long eventLineId) {
        String sql = "select h.fbookid bookid, h.forgid org, h.fbooktypeid booktype, h.fvouchertypeid vouchertype, h.fcreatorid creator,"
                + " h.fattachment attachment, h.fdescription description, e.fdescription edescription, e.facctpurposeid acctpurpose,"
                + " e.faccountid account, e.fassgrpid assgrp, e.foridebit oridebit, e.foricredit oricredit, e.fdebitlocal debitlocal,"
                + " e.fcreditlocal creditlocal, e.fmaincfassgrpid maincf_assgrp, e.fmaincfitemid maincf_item, e.fsupcfitemid supcf_itemid,"
                + " e.fmeasureunitid measureunit, e.fquantity quantity, e.fprice price, e.fexpiredate expiredate, e.fbusinessnum businessnum,"
                + " e.fcurrencyid currency, e.flocalrate localrate, e.flocalcurrencyid localcurrency, e.fcomassist1 comassist1,"
                + " e.fcomassist2 comassist2"
                + (isTemp ? ", h.fiserror headiserror, h.ferrormessage headerrormessage, e.fiserror lineiserror, e.ferrormessage lineerrormessage" : "")
                + xlaFrom(isTemp) + " order by e.fseq";
        return DB.queryDataSet(ALGO_KEY, FAHCommonConstant.FAH, sql, new Object[]{eventId, eventLineId});
    }

    /**
     * The names of common assist values, keyed "valuesource|id": per book, the ids of its first
     * common assist are the pair's key and those of its second the pair's value; a base data
     * assist reads its entity, an assistant data one the assistant data details.
     */
    public static Map<String, String> queryComAssNameMap(Map<Long, List<CommonAssistItem>> comAssistMap,
                                                         Map<Long, PairTuple<Set<Long>, Set<Long>>> dataMap) {
        Map<String, String> names = new HashMap<>(16);
        for (Map.Entry<Long, PairTuple<Set<Long>, Set<Long>>> book : dataMap.entrySet()) {
            List<CommonAssistItem> items = comAssistMap.get(book.getKey());
            if (items == null) {
                continue;
            }
            for (CommonAssistItem item : items) {
                Set<Long> ids = new HashSet<>(item.getSeq() == 1 ? book.getValue().getKey() : book.getValue().getValue());
                ids.remove(null);
                ids.remove(0L);
                if (ids.isEmpty()) {
                    continue;
                }
                String entity = "1".equals(item.getValuesourcetype()) ? item.getValuesource() : "bos_assistantdata_detail";
                for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", new QFilter("id", "in", ids).toArray())) {
                    names.put(item.getValuesource() + "|" + row.getLong("id"), row.getString("name"));
                }
            }
        }
        return names;
    }
}
