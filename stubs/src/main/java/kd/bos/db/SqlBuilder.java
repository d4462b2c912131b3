/* Stand-in for the host platform: builds a SQL statement piece by piece together with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece of SQL and the values of its "?" marks; pieces are joined with a space. */
    public SqlBuilder append(String piece, Object... values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1))) {
            sql.append(' ');
        }
        sql.append(piece);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends "column in (?,?,...)" with one parameter per value. */
    public SqlBuilder appendIn(String column, Object[] values) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return append(column + " in (" + (values.length == 0 ? "null" : marks.toString()) + ")", values);
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
