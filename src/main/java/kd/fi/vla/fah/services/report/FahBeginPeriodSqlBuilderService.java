/*
 * The opening side of the dimension balance query: the net balance (debit minus credit) of the
 * journal rows before the period start, opening balances of the initialisation included.
 */
package kd.fi.vla.fah.services.report;

import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.fi.vla.fah.models.vla.FahDimReportColumnInfo;

public class FahBeginPeriodSqlBuilderService extends AbstractFahPeriodSqlBuilderService {
    public FahBeginPeriodSqlBuilderService(List<FilterItemInfo> filterItems, List<FahDimReportColumnInfo> dimColumns) {
        super(filterItems, dimColumns);
    }

    @Override
    protected String periodCondition() {
        return startDate == null ? "finitbalid <> 0" : "(finitbalid <> 0 or fbookeddate < " + literal(startDate) + ")";
    }

    @Override
    protected String amountColumns() {
        return "sum(coalesce(fdebitlocal, 0) - coalesce(fcreditlocal, 0)) begin_amount";
    }
}
