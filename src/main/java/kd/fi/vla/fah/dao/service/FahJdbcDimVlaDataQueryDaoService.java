/*
 * The universal journal DAO of a relational store reached over JDBC. Such stores may lack FULL
 * JOIN, so a report statement "S full join T" is run as "S left join T union S right join T",
 * which gives the same rows when each side holds one row per join key, as the grouped report
 * subqueries do.
 */
package kd.fi.vla.fah.dao.service;

import java.util.Locale;

import kd.bos.db.DBRoute;

public class FahJdbcDimVlaDataQueryDaoService extends AbstractDimVlaDataQueryDaoService {
    private static final String FULL_JOIN = " full join ";

    public FahJdbcDimVlaDataQueryDaoService(long databaseSystemId, DBRoute dbRoute) {
        super(databaseSystemId, dbRoute);
    }

    @Override
    public String reportCorrectSqlGrammatical(String sql) {
        int at = sql.toLowerCase(Locale.ROOT).indexOf(FULL_JOIN);
        if (at < 0) {
            return sql;
        }
        String left = sql.substring(0, at);
        String right = sql.substring(at + FULL_JOIN.length()).trim();
        return left + " left join " + right + "\nunion\n" + left + " right join " + right;
    }

    @Override
    public String addDimColumnSql(String table, String column) {
        return "alter table " + table + " add column " + column + " bigint";
    }
}
