/*
 * A built dynamic query: the SQL text with "?" marks and the parameters for them, in order.
 */
package kd.fi.v2.fah.sqlbuilder.dynsql.plan;

import java.util.Arrays;

public class FahDynQueryExecutionPlan {
    private final String baseSql;
    private final Object[] sqlParams;

    public FahDynQueryExecutionPlan(String baseSql, Object[] sqlParams) {
        this.baseSql = baseSql;
        this.sqlParams = sqlParams;
    }

    public String getBaseSql() {
        return baseSql;
    }

    public Object[] getSqlParams() {
        return sqlParams;
    }

    @Override
    public String toString() {
        return baseSql + " " + Arrays.toString(sqlParams);
    }
}
