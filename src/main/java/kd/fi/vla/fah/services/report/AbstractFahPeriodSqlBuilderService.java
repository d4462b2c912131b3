/*
 * Builds one side of the dimension balance query over the universal journal (t_fah_uj_main): the
 * filter read from the report's filter items (organisation "org", book type "booktype", period
 * "startdate" to "enddate", chosen dimensions "dim_q_str" and the two zero-row flags), and a
 * grouped subquery of the period's amounts per dimension column. Values are written into the SQL
 * because the journal store is queried without parameters.
 */
package kd.fi.vla.fah.services.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dto.FahBalanceDimRptModel;
import kd.fi.vla.fah.models.vla.FahDimReportColumnInfo;

public abstract class AbstractFahPeriodSqlBuilderService {
    protected final List<FilterItemInfo> filterItems;
    protected final List<FahDimReportColumnInfo> dimColumns;
    protected String filterSql;
    protected Date startDate;
    protected Date endDate;
    private FahBalanceDimRptModel dimModel = new FahBalanceDimRptModel();
    private boolean accountAmountZeroNotShow;
    private boolean balanceAmountZeroNotShow;

    protected AbstractFahPeriodSqlBuilderService(List<FilterItemInfo> filterItems, List<FahDimReportColumnInfo> dimColumns) {
        this.filterItems = filterItems;
        this.dimColumns = dimColumns;
    }

    private Object item(String name) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName().equals(name)) {
                return i.getValue();
            }
        }
        return null;
    }

    protected static String literal(Date date) {
        return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }

    private static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(row.getLong(row.containsProperty("fbasedataid") ? "fbasedataid_id" : "id"));
            }
        } else if (value instanceof DynamicObject) {
            ids.add(ObjectConverterFactory.getLong(((DynamicObject) value).getPkValue()));
        }
        return ids;
    }

    /** Reads the filter items into the filter condition, the dimension model and the flags. */
    public void generateQueryFilterSql() {
        StringBuilder where = new StringBuilder("fdeleted_flag_ck = '0'");
        List<Long> orgs = ids(item("org"));
        if (!orgs.isEmpty()) {
            where.append(" and forgid in (").append(StringUtils.join(orgs, ",")).append(')');
        }
        List<Long> bookTypes = ids(item("booktype"));
        if (!bookTypes.isEmpty()) {
            where.append(" and fbooktypeid in (").append(StringUtils.join(bookTypes, ",")).append(')');
        }
        filterSql = where.toString();
        startDate = (Date) item("startdate");
        endDate = (Date) item("enddate");
        Object dims = item("dim_q_str");
        if (StringUtils.isNotBlank(dims)) {
            dimModel = SerializationUtils.fromJsonString(dims.toString(), FahBalanceDimRptModel.class);
        }
        accountAmountZeroNotShow = Boolean.TRUE.equals(ObjectConverterFactory.getBoolean(item("accountamount_zero_notshow")));
        balanceAmountZeroNotShow = Boolean.TRUE.equals(ObjectConverterFactory.getBoolean(item("balanceamount_zero_notshow")));
    }

    public FahBalanceDimRptModel getDimModel() {
        return dimModel;
    }

    public boolean getAccountAmount_zero_notShow() {
        return accountAmountZeroNotShow;
    }

    public boolean getBalanceAmount_zero_notShow() {
        return balanceAmountZeroNotShow;
    }

    /** The condition that picks this side's period. */
    protected abstract String periodCondition();

    /** The amount columns this side sums. */
    protected abstract String amountColumns();

    /** The subquery: the dimension columns (under their keys) and this side's amounts, grouped by the dimensions. */
    public String generateQuerySql(String filterDim) {
        StringBuilder select = new StringBuilder("select ");
        List<String> groupBy = new ArrayList<>();
        for (FahDimReportColumnInfo c : dimColumns) {
            select.append(c.getColumn()).append(' ').append(c.getKey()).append(", ");
            groupBy.add(c.getColumn());
        }
        select.append(amountColumns()).append(" from t_fah_uj_main where ").append(filterSql).append(" and ").append(periodCondition())
                .append(filterDim == null ? "" : filterDim);
        if (!groupBy.isEmpty()) {
            select.append(" group by ").append(String.join(", ", groupBy));
        }
        return select.toString();
    }
}
