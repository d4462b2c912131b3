/*
 * The current-period side of the dimension balance query: debit and credit sums of the journal
 * rows booked from the period start to the period end (either end open when not given).
 */
package kd.fi.vla.fah.services.report;

import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.fi.vla.fah.models.vla.FahDimReportColumnInfo;

public class FahCurrPeriodSqlBuilderService extends AbstractFahPeriodSqlBuilderService {
    public FahCurrPeriodSqlBuilderService(List<FilterItemInfo> filterItems, List<FahDimReportColumnInfo> dimColumns) {
        super(filterItems, dimColumns);
    }

    @Override
    protected String periodCondition() {
        return "finitbalid = 0" + (startDate == null ? "" : " and fbookeddate >= " + literal(startDate))
                + (endDate == null ? "" : " and fbookeddate <= " + literal(endDate));
    }

    @Override
    protected String amountColumns() {
        return "sum(coalesce(fdebitlocal, 0)) curr_debit, sum(coalesce(fcreditlocal, 0)) curr_credit";
    }
}
