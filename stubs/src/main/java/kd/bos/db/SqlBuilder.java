/* Stand-in for the host platform: builds SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        for (Object v : values) {
            params.add(v);
        }
        return this;
    }

    /** Appends "in (?, ...)" with one parameter per value; no values give a condition that is never true. */
    public SqlBuilder appendIn(String text, Collection<?> values) {
        sql.append(text);
        if (values.isEmpty()) {
            sql.append(" in (null)");
            return this;
        }
        sql.append(" in (");
        boolean first = true;
        for (Object v : values) {
            sql.append(first ? "?" : ",?");
            params.add(v);
            first = false;
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
