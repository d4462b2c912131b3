/*
 * Pieces of the dimension balance report. Each chosen dimension is looked up in the full
 * dimension catalogue by its type (0 common, 1 account assist, 2 business, 3 description, 4
 * cash-flow assist, 5 simple business dimension by entity number) to find its journal column; it
 * becomes a report column and, when values were chosen, a filter. The outer query joins the
 * opening side (res1) and the current side (res2) on the dimension keys and derives debit and
 * credit columns for the opening balance, the period and the closing balance.
 */
package kd.fi.vla.fah.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dto.FahBalanceDimRptModel;
import kd.fi.vla.fah.models.vla.FahDimReportColumnInfo;

public class FahDimBalanceRptUtils {
    private static final String BEGIN = "coalesce(res1.begin_amount, 0)";
    private static final String DEBIT = "coalesce(res2.curr_debit, 0)";
    private static final String CREDIT = "coalesce(res2.curr_credit, 0)";
    private static final String END = "(" + BEGIN + " + " + DEBIT + " - " + CREDIT + ")";

    private FahDimBalanceRptUtils() {
    }

    /**
     * Fills the dimension columns (report columns only when addColumns) and returns the filter on
     * the chosen values, e.g. " and fcustomer in (1,2)".
     */
    public static String generateFilterAndDimColumn(FahBalanceDimRptModel model, List<ReportColumn> reportColumns,
                                                    List<FahDimReportColumnInfo> dimColumns, boolean addColumns) {
        StringBuilder filter = new StringBuilder();
        List<Object[]> dims = new ArrayList<>();
        addDims(dims, "0", model.getDimValueMap_common());
        addDims(dims, "1", model.getDimValueMap_acctAsst());
        addDims(dims, "2", model.getDimValueMap_biz());
        addDims(dims, "3", model.getDimValueMap_desc());
        addDims(dims, "4", model.getDimValueMap_mcflowAsst());
        addDims(dims, "5", model.getBizSimpleValueMap());
        for (Object[] dim : dims) {
            QFilter byId = "5".equals(dim[0]) ? new QFilter("srcdimnumber", "=", dim[1].toString())
                    : new QFilter("srcdimid", "=", Long.valueOf(dim[1].toString()));
            DynamicObject full = QueryServiceHelper.queryOne("fah_ck_fulldimdata", "id,srcdimname,dimdatatype,refbaseprop.id,ujcolumn",
                    new QFilter[]{new QFilter("srcdimtype", "=", dim[0]), byId});
            if (full == null || StringUtils.isBlank(full.getString("ujcolumn"))) {
                continue;
            }
            String key = "dim_" + full.getLong("id");
            String entity = DataValueTypeEnum.AssistProp == DataValueTypeEnum.getEnum(full.getString("dimdatatype"))
                    ? "bos_assistantdata_detail" : full.getString("refbaseprop.id");
            FahDimReportColumnInfo info = new FahDimReportColumnInfo(key, full.getString("srcdimname"), full.getString("ujcolumn"), entity);
            dimColumns.add(info);
            if (addColumns) {
                reportColumns.add(ReportColumn.createBaseDataColumn(key, entity, new LocaleString(info.getName())));
            }
            List<?> values = (List<?>) dim[2];
            if (values != null && !values.isEmpty()) {
                filter.append(" and ").append(info.getColumn()).append(" in (").append(StringUtils.join(values, ",")).append(')');
            }
        }
        return filter.toString();
    }

    private static void addDims(List<Object[]> dims, String type, Map<?, List<Long>> values) {
        for (Map.Entry<?, List<Long>> e : values.entrySet()) {
            dims.add(new Object[]{type, e.getKey(), e.getValue()});
        }
    }

    private static String debitPart(String amount) {
        return "case when " + amount + " > 0 then " + amount + " else 0 end";
    }

    private static String creditPart(String amount) {
        return "case when " + amount + " < 0 then -" + amount + " else 0 end";
    }

    /** The outer select list: each dimension from either side, then the six amount columns. */
    public static String generateQueryFieldStr(List<FahDimReportColumnInfo> dimColumns) {
        StringBuilder fields = new StringBuilder();
        for (FahDimReportColumnInfo c : dimColumns) {
            fields.append("coalesce(res1.").append(c.getKey()).append(", res2.").append(c.getKey()).append(") ").append(c.getKey()).append(", ");
        }
        return fields.append(debitPart(BEGIN)).append(" begin_debit, ").append(creditPart(BEGIN)).append(" begin_credit, ")
                .append(DEBIT).append(" curr_debit, ").append(CREDIT).append(" curr_credit, ")
                .append(debitPart(END)).append(" end_debit, ").append(creditPart(END)).append(" end_credit").toString();
    }

    /** The join condition on the dimension keys, an empty key matching an empty key. */
    public static String generateResultJoinOnSelectStr(List<FahDimReportColumnInfo> dimColumns) {
        if (dimColumns.isEmpty()) {
            return "1 = 1";
        }
        List<String> on = new ArrayList<>();
        for (FahDimReportColumnInfo c : dimColumns) {
            on.add("coalesce(res1." + c.getKey() + ", -1) = coalesce(res2." + c.getKey() + ", -1)");
        }
        return String.join(" and ", on);
    }

    /** Leaves out rows without period amounts and/or without closing balance, as the flags ask. */
    public static String generateResultFilterShowStr(boolean accountAmountZeroNotShow, boolean balanceAmountZeroNotShow) {
        List<String> where = new ArrayList<>();
        if (accountAmountZeroNotShow) {
            where.add("not (" + DEBIT + " = 0 and " + CREDIT + " = 0)");
        }
        if (balanceAmountZeroNotShow) {
            where.add(END + " <> 0");
        }
        return where.isEmpty() ? "" : " where " + String.join(" and ", where);
    }

    /** A group of a debit and a credit amount column under the caption, keyed prefix + "debit"/"credit". */
    public static AbstractReportColumn generateAmountGroup(String prefix, String caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(prefix + "group");
        group.setCaption(new LocaleString(caption));
        group.getChildren().add(ReportColumn.createSimpleColumn(prefix + "debit", ReportColumn.TYPE_DECIMAL,
                new LocaleString(ResManager.loadKDString("借方", "FahDimBalanceRptUtils_0", "fi-ai-business"))));
        group.getChildren().add(ReportColumn.createSimpleColumn(prefix + "credit", ReportColumn.TYPE_DECIMAL,
                new LocaleString(ResManager.loadKDString("贷方", "FahDimBalanceRptUtils_1", "fi-ai-business"))));
        return group;
    }
}
