/*
 * Turns the conditions of a query dialog (SimpleQFilterGroupCollection) into a SQL condition with
 * parameters, for DAOs that append it to their own where clause. Column names and comparisons are
 * checked, values only ever travel as parameters.
 */
package kd.fi.v2.fah.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection.SimpleQFilter;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection.SimpleQFilterGroup;

public class FilterUtils {
    private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    private static final List<String> COMPARES = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "like", "in");

    /** "(c1 and c2) or (c3)", or null when there are no conditions. */
    public static SqlBuilder getSqlBuilder(SimpleQFilterGroupCollection qFilters) {
        if (qFilters == null || qFilters.getGroups() == null) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        boolean firstGroup = true;
        for (SimpleQFilterGroup group : qFilters.getGroups()) {
            if (group.getFilters() == null || group.getFilters().isEmpty()) {
                continue;
            }
            sql.append(firstGroup ? "(" : "or (");
            firstGroup = false;
            boolean first = true;
            for (SimpleQFilter filter : group.getFilters()) {
                String column = filter.getFieldName();
                String compare = filter.getCompareType() == null ? "" : filter.getCompareType().trim().toLowerCase();
                if (column == null || !COLUMN.matcher(column).matches() || !COMPARES.contains(compare)) {
                    throw new IllegalArgumentException("bad condition: " + column + " " + filter.getCompareType());
                }
                if (!first) {
                    sql.append("and");
                }
                first = false;
                if ("in".equals(compare)) {
                    Object value = filter.getValue();
                    sql.appendIn(column, value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[]{value});
                } else {
                    sql.append(column + " " + compare + " ?", filter.getValue());
                }
            }
            sql.append(")");
        }
        return firstGroup ? null : sql;
    }
}
