/*
 * Collects a dynamic query over one table: the table under its alias, the selected fields (an
 * aggregated field is summed under its own name, and the others are then grouped by) and the
 * conditions with their values, and builds the SQL with parameters. A field or condition of an
 * alias that was not registered is refused.
 */
package kd.fi.v2.fah.sqlbuilder.dynsql.params;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.sqlbuilder.dynsql.plan.FahDynQueryExecutionPlan;

public class FahDynQueryExecutionPlanBuilder {
    private final Map<String, String> tables = new LinkedHashMap<>();
    private String mainAlias;
    private final List<String> selects = new ArrayList<>();
    private final List<String> groupBy = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private boolean aggregated;

    public void register_QueryTable(String alias, String table, Boolean isMain) {
        tables.put(alias, table);
        if (Boolean.TRUE.equals(isMain) || mainAlias == null) {
            mainAlias = alias;
        }
    }

    private String column(String alias, String field) {
        if (!tables.containsKey(alias)) {
            throw new IllegalArgumentException("table alias " + alias + " is not registered");
        }
        return alias + "." + field;
    }

    /** Adds a field once; aggregate sums it, otherwise the query groups by it when anything is summed. */
    public void addQueryField(String alias, String field, String dataType, Boolean aggregate) {
        String col = column(alias, field);
        if (Boolean.TRUE.equals(aggregate)) {
            String sum = "sum(" + col + ") " + field;
            if (!selects.contains(sum)) {
                selects.add(sum);
                aggregated = true;
            }
        } else if (!groupBy.contains(col)) {
            selects.add(col + " " + field);
            groupBy.add(col);
        }
    }

    /** A condition on a field: "in" takes a collection, the other operators one value. */
    public void addCondition(String alias, String field, String operator, Object value) {
        String col = column(alias, field);
        if ("in".equalsIgnoreCase(operator)) {
            Collection<?> values = (Collection<?>) value;
            if (values.isEmpty()) {
                conditions.add("1 = 0");
                return;
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                marks.append(marks.length() == 0 ? "?" : ",?");
                params.add(v);
            }
            conditions.add(col + " in (" + marks + ")");
        } else {
            conditions.add(col + " " + operator + " ?");
            params.add(value);
        }
    }

    public void addOrderBy(String alias, String field) {
        orderBy.add(column(alias, field));
    }

    public FahDynQueryExecutionPlan buildExecutionPlan() {
        if (mainAlias == null) {
            throw new IllegalStateException("no query table registered");
        }
        StringBuilder sql = new StringBuilder("select ").append(selects.isEmpty() ? "*" : String.join(", ", selects))
                .append(" from ").append(tables.get(mainAlias)).append(' ').append(mainAlias);
        if (!conditions.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        if (aggregated && !groupBy.isEmpty()) {
            sql.append(" group by ").append(String.join(", ", groupBy));
        }
        List<String> order = orderBy.isEmpty() && aggregated ? groupBy : orderBy;
        if (!order.isEmpty()) {
            sql.append(" order by ").append(String.join(", ", order));
        }
        return new FahDynQueryExecutionPlan(sql.toString(), params.toArray());
    }
}
