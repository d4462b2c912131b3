/*
 * Maps source bill ids to the bill numbers of their vouchers. Tracker rows in ai_daptracker give
 * the voucher ids for the requested source bills, and the billtype condition applies unless the
 * type is ai_event. The account book type with accounttype "1" is loaded, BuildVoucherService
 * resolves the voucher entity name, and vouchers of that book type are queried. The vouchers are
 * joined back to the tracker rows on voucher id. Any stage that finds nothing ends in a success
 * carrying a "no data" message, and any exception ends in a generic failure.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 根据源单ID批量查询凭证信息，返回凭证编号
 *
 */
public class QueryGlVoucherApiService extends AbstractBillWebApiPlugin {

    private static final String SOURCEBILLID = "sourcebillid";
    private static final String BILLTYPE = "billtype";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        DataSet dapDataSet = null;
        DataSet copyDataSet = null;
        DataSet voucherDataSet = null;
        DataSet dataSet = null;
        // The catch-all also covers ClassCastException from the parameter casts, and every such
        // error is reported only as the generic service failure.
        try {

            String billtype = (String) params.get(BILLTYPE);

            if (StringUtils.isEmptyEx(billtype)) {
                return ApiResult.fail(ResManager.loadKDString("单据类型不能为空。",
                                                              "QueryGlVoucherApiService_01",
                                                              "fi-ai-formplugin"));
            }

            // Unchecked cast: the list is handed straight to the IN filter on sourcebillid.
            List<Long> sourcebillList = (List<Long>) params.get(SOURCEBILLID);

            if (sourcebillList == null || sourcebillList.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("单据ID不能为空。",
                                                              "QueryGlVoucherApiService_02",
                                                              "fi-ai-formplugin"));
            }

            QFilter sourcebillFilter = new QFilter(SOURCEBILLID, QCP.in, sourcebillList);
            // For ai_event no billtype condition is added, so tracker rows of any bill type with
            // these source ids match.
            if (!"ai_event".equals(billtype)) {
                sourcebillFilter.and(new QFilter(BILLTYPE, QCP.equals, billtype));
            }

            // The aliases keep the column names stable for the later join key (voucherid) and for
            // the select (sourcebillid).
            dapDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                                                 "ai_daptracker",
                                                                 "sourcebillid sourcebillid,voucherid voucherid",
                                                                 sourcebillFilter.toArray(),
                                                                 null);

            if (!dapDataSet.isEmpty()) {
                List<Long> list = new ArrayList<Long>(8);

                // Iterating a copy leaves dapDataSet itself available for the join further down.
                copyDataSet = dapDataSet.copy();
                for (Iterator<Row> it = copyDataSet.iterator(); it.hasNext(); ) {
                    Row row = it.next();
                    // The same voucher id can appear several times when several source bills share
                    // a voucher. The IN filter below tolerates the duplicates.
                    list.add(row.getLong("voucherid"));
                }

                // 查询凭证集合，及业务账簿
                if (!list.isEmpty()) {

                    QFilter voucherFilter = new QFilter("id", QCP.in, list);
                    // Only one account book type, the one with accounttype "1", restricts the
                    // vouchers. If none exists, the method falls through to the "no data" result.
                    DynamicObject bookTypeObject = BusinessDataServiceHelper.loadSingle("bd_accountbookstype",
                                                                                        "id",
                                                                                        new QFilter[] {new QFilter("accounttype",
                                                                                                                   QCP.equals,
                                                                                                                   "1")});
                    if (bookTypeObject != null) {
                        Long bookTypeId = bookTypeObject.getLong("id");
                        QFilter bookTypeFilter = new QFilter("booktype", QCP.equals, bookTypeId);
                        // The voucher entity name is resolved from the first voucher id only, so
                        // every voucher in the list is queried from that one entity.
                        String entity = (String) DispatchServiceHelper.invokeBizService("fi",
                                                                                        "ai",
                                                                                        "BuildVoucherService",
                                                                                        "getVoucherEntity",
                                                                                        new Object[] {list.get(0)});
                        // Both filters apply, so vouchers of other book types are dropped and
                        // their source bills vanish from the inner join that follows.
                        voucherDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                                                                 entity,
                                                                                 "id voucherId,billno billno",
                                                                                 new QFilter[] {voucherFilter, bookTypeFilter},
                                                                                 null);

                        // 与源单据集合进行关联，返回源单ID到凭证编号映射
                        dataSet = dapDataSet.join(voucherDataSet)
                                                    .on("voucherid", "voucherId")
                                                    .select(new String[] {"sourcebillid", "billno"})
                                                    .finish();

                        // Each joined row becomes its own single-entry map. For example, source
                        // 100 with vouchers numbered A and B yields [{100:"A"},{100:"B"}], and a
                        // source with no matching voucher yields nothing.
                        if (!dataSet.isEmpty()) {
                            List<HashMap<Long, String>> data = new ArrayList<HashMap<Long, String>>(8);
                            for (Iterator<Row> it = dataSet.iterator(); it.hasNext(); ) {
                                HashMap<Long, String> map = new HashMap<Long, String>(1);
                                Row row = it.next();
                                map.put(row.getLong("sourcebillid"), row.getString("billno"));
                                data.add(map);
                            }
                            return ApiResult.success(data);
                        }
                    }

                }

            }

            // The success payload here is a message string, not the list of maps returned above,
            // so callers must tell the two success shapes apart.
            return ApiResult.success(ResManager.loadKDString("未查询到相关数据。",
                                                             "QueryGlVoucherApiService_03",
                                                             "fi-ai-formplugin"));

        } catch (Exception e) {
            // The exception itself is neither logged nor returned.
            return ApiResult.fail(ResManager.loadKDString("服务异常。",
                                                          "QueryGlVoucherApiService_04",
                                                          "fi-ai-formplugin"));
        } finally {
            closeDataSet(dataSet);
            closeDataSet(voucherDataSet);
            closeDataSet(copyDataSet);
            closeDataSet(dapDataSet);
        }
    }

    private static void closeDataSet(DataSet ds) {
        if (ds != null) {
            try {
                ds.close();
            } catch (Exception e) {
                // ignore close failure
            }
        }
    }
}
