/*
 * The universal journal DAO of a ClickHouse store: joins leave unmatched columns empty only with
 * the join_use_nulls setting, so a report statement that joins gets that setting.
 */
package kd.fi.vla.fah.dao.service;

import java.util.Locale;

import kd.bos.db.DBRoute;

public class FahCKDimVlaDataQueryDaoService extends AbstractDimVlaDataQueryDaoService {
    public FahCKDimVlaDataQueryDaoService(long databaseSystemId, DBRoute dbRoute) {
        super(databaseSystemId, dbRoute);
    }

    @Override
    public String reportCorrectSqlGrammatical(String sql) {
        String lower = sql.toLowerCase(Locale.ROOT);
        return lower.contains(" join ") && !lower.contains("join_use_nulls") ? sql.trim() + "\nSETTINGS join_use_nulls = 1" : sql;
    }

    @Override
    public String addDimColumnSql(String table, String column) {
        return "alter table " + table + " add column if not exists " + column + " Int64";
    }
}
