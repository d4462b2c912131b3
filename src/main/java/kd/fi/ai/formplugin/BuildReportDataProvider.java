/*
 * Extends the ES-backed log data provider so each page of rows shows names instead of raw keys.
 * getData takes the page from the parent and gathers the distinct period, account book, source
 * bill and voucher keys. It resolves each set with one batched lookup and writes the results into
 * period, accountbook, sourcebill, sourcesys and glvoucherno. Periods, books and bills come from
 * loadFromCache, while voucher numbers come from a direct gl_voucher query.
 */
package kd.fi.ai.formplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.logbill.ESDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;

public class BuildReportDataProvider extends ESDataProvider {

    public BuildReportDataProvider(IFormView formView) {
        super(formView);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection data = super.getData(start, limit);
        // An empty page returns before any lookup, so no "in" filter is built from empty sets.
        if (data.isEmpty()) {
            return data;
        }

        // Sets remove repeats, so each lookup gets each key once however many rows share it.
        Set<Long> periods = new HashSet<>();
        Set<Long> accountbooks = new HashSet<>();
        Set<String> srcbillnums = new HashSet<>();
        Set<Long> vchIds = new HashSet<>();
        for (DynamicObject obj : data) {
            periods.add(obj.getLong("periodid"));
            accountbooks.add(obj.getLong("accountbookid"));
            srcbillnums.add(obj.getString("sourcebillnumber"));
            vchIds.add(obj.getLong("glvoucher"));
        }

        // 期间
        Map<Object, DynamicObject> periodcol = BusinessDataServiceHelper.loadFromCache("bd_period", "id,name",
            new QFilter[] {new QFilter("id", "in", periods)});
        // Maps period id to period name from the cached bd_period rows.
        Map<Long, String> periodMap = new HashMap<>(periodcol.size());
        periodcol.values().stream().forEach(o -> {
            String s = periodMap.put(o.getLong("id"), o.getString("name"));
        });

        // 账簿类型
        Map<Object, DynamicObject> accountbookcol = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
            "id,bookstype.name", new QFilter[] {new QFilter("id", "in", accountbooks)});
        // Maps account book id to its book type name, so the column shows the book type, not the
        // book.
        Map<Long, String> accountBookMap = new HashMap<>(accountbookcol.size());
        accountbookcol.values().stream().forEach(o -> {
            String s = accountBookMap.put(o.getLong("id"), o.getString("bookstype.name"));
        });

        // 单据
        Map<Object, DynamicObject> srcbills = BusinessDataServiceHelper.loadFromCache("bos_entityobject",
            "id,name,bizappid.name", new QFilter[] {new QFilter("id", "in", srcbillnums)});
        // Keyed by the entity object id as a string, which is matched against each row's
        // sourcebillnumber; the value pairs the entity name with its business app name.
        Map<String, PairTuple<String, String>> srcbillMap = new HashMap<>(accountbookcol.size());
        srcbills.values().stream().forEach(o -> {
            PairTuple tuple = srcbillMap.put(o.getString("id"), new PairTuple(o.getString("name"), o.getString("bizappid.name")));
        });

        // 凭证
        Map<Long, String> vchMap = getVoucherNoById(vchIds);

        // period and accountbook are always set, and become null when no match is found.
        // sourcebill, sourcesys and glvoucherno are written only when a match exists, so an
        // unmatched row keeps its earlier values.
        for (DynamicObject row : data) {
            row.set("period", periodMap.get(row.getLong("periodid")));
            row.set("accountbook", accountBookMap.get(row.getLong("accountbookid")));
            PairTuple<String, String> pair = srcbillMap.get(row.getString("sourcebillnumber"));
            if (pair != null) {
                row.set("sourcebill", pair.getKey());
                row.set("sourcesys", pair.getValue());
            }
            long glVoucher = row.getLong("glvoucher");
            String vchNo = vchMap.get(glVoucher);
            if (vchNo != null) {
                row.set("glvoucherno", vchNo);
            }
        }

        return data;
    }

    /**
     * Runs one gl_voucher query for all ids and maps id to billno; ids with no voucher are simply
     * absent from the result.
     */
    Map<Long, String> getVoucherNoById(Collection<Long> vchIds) {
        Map<Long, String> id2No = new HashMap<>(vchIds.size());
        try (DataSet rows = QueryServiceHelper.queryDataSet("BuildReportDataProvider#getVoucherNoById", "gl_voucher",
            "id,billno", new QFilter[] {new QFilter("id", "in", vchIds)}, null)) {
            for (Row row : rows) {
                id2No.put(row.getLong("id"), row.getString("billno"));
            }
        }
        return id2No;
    }

}
