/*
 * Expires external-data records that belong to one external data model. The model number and the
 * record numbers come from the request, and active ai_event rows matching them are queried. A
 * mutex lock is taken per record, keyed by model master id plus record number. The request is
 * rejected if any lock cannot be taken or if any record already has vouchers recorded in the
 * tracker. Otherwise, inside one new transaction, the records are marked expired and their blocks
 * and unfinished entry data are deleted. Every lock obtained is released at the end, including on
 * early returns and on exceptions.
 */
package kd.fi.ai.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.dao.biz.ExtDataSaveHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.utils.StringUtils;

/**
 *  @description: 失效外部数据
 *
 */
public class DisableAiEventApiSerice extends AbstractBillWebApiPlugin {

    /**
     * Request keys: eventclass is the external data model number and eventids is the list of
     * record numbers to expire.
     */
    private static final String EVENTCLASS = "eventclass";
    private static final String EVENTIDS = "eventids";

    /**
     * 失效指定外部数据模型下的外部数据
     * @param params 参数：外部数据模型编码、外部数据编码集合
     * @return result
     */
    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // A non-String value here throws ClassCastException; it is not turned into a failed
        // ApiResult.
        String eventclass = (String) params.get(EVENTCLASS);
        if (StringUtils.isEmpty(eventclass)) {
            return ApiResult.fail(ResManager.loadKDString("外部数据模型不能为空。", "DisableAiEventApiSerice_0", "fi-ai-formplugin"));
        }

        // Unchecked cast: the elements are used as record numbers in the IN filter and, for new
        // models, in the table-level expiry below.
        List<String> eventIdList = (List<String>) params.get(EVENTIDS);
        if (eventIdList == null || eventIdList.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("外部数据编码不能为空。", "DisableAiEventApiSerice_1", "fi-ai-formplugin"));
        }

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("eventclass.number", QCP.equals, eventclass));
        qFilters.add(new QFilter("number", QCP.in, eventIdList));
        // Only rows with status "1" are selected. Numbers that do not match, or rows in another
        // status, are dropped without notice, so map can end up smaller than eventIdList.
        qFilters.add(new QFilter("status", QCP.equals, "1"));
        // map (id to number) drives expiry and error messages. keys (lock key to number) drives
        // locking and lets an unlocked key be reported by its record number.
        Map<Long, String> map = new HashMap(eventIdList.size());
        Map<String, String> keys = new HashMap(eventIdList.size());

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_event",
                "id,number,status,eventclass.masterid", qFilters.toArray(new QFilter[0]), null)) {
            // Returning here, before any lock is taken, means the finally block below never runs
            // with an empty lock set.
            if (!ds.hasNext()) {
                return ApiResult.fail(ResManager.loadKDString("不存在可失效的外部数据。", "DisableAiEventApiSerice_2", "fi-ai-formplugin"));
            }

            // A lock key concatenates the model master id and the number, so equal numbers under
            // different models never share a lock.
            for (Row eventDyn : ds) {
                map.put(eventDyn.getLong("id"), eventDyn.getString("number"));
                // 外部数据模型和编号作为互斥KEY
                keys.put(eventDyn.getString("eventclass.masterid") + eventDyn.getString("number"), eventDyn.getString("number"));
            }
        }

        // The returned set holds only the keys actually locked, so a smaller size than keys means
        // another operation holds at least one of them.
        Set<Object> lockedIds = MutexRequireUtil.eventRequireMutex("ai_event", keys.keySet());
        // The finally block releases exactly the keys locked above, whichever return or exception
        // ends the method.
        try {
            // 成功锁定的数量小于锁定数量
            if (lockedIds.size() < keys.size()) {
                // 返回第一个未锁定的外部数据编码
                String unlockDataNumber = "";
                // HashMap iteration order decides which unlocked number is reported, so the
                // reported number can differ between identical requests.
                for (Entry<String, String> keyEntry : keys.entrySet()) {
                    if (!lockedIds.contains(keyEntry.getKey())) {
                        unlockDataNumber = keyEntry.getValue();
                        break;
                    }
                }

                return ApiResult.fail(String.format(
                            ResManager.loadKDString("外部数据“%1$s”正在进行生成凭证或重新导入等操作。", "DisableAiEventApiSerice_5",
                                    "fi-ai-formplugin"), unlockDataNumber));
            }

            // Record ids are grouped by bill type, and the tracker is checked per group. The first
            // group that has voucher links aborts the whole request.
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(map.keySet());
            for (Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                String billType = billTypeGroup.getKey();
                List<Long> idList = billTypeGroup.getValue();
                Map<Long, Set<Long>> billIdVoucherIdsMap = FahAiTrackerDao.getBillIdAndVoucherIdsByTracker(billType, idList);
                if (!billIdVoucherIdsMap.isEmpty()) {
                    // Only one id is named in the failure, taken from the map's iteration order.
                    Long aiEventId = billIdVoucherIdsMap.keySet().iterator().next();
                    return ApiResult
                            .fail(String.format(ResManager.loadKDString("编码为“%s”的外部数据已生成凭证，不能失效。", "DisableAiEventApiSerice_3", "fi-ai-formplugin"),
                                    map.get(aiEventId)));
                }
            }
            // 是否新模型
            boolean isNewExtDataModel = !"ai_event".equals(billTypeGroups.keySet().iterator().next());

            // requiresNew runs these writes in their own transaction, which closes with the
            // try-with-resources and is undone only if markRollback was called.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    ExtDataSaveHelper.updateToExpired(map.keySet());

                    if (isNewExtDataModel) {
                        // For a new model, the rows in the model's own table are expired by the
                        // numbers of the filtered, locked and checked records.
                        ExtDataSaveHelper.updateToExpired(DataModelDaoImpl.getTableName(eventclass), new ArrayList<>(map.values()));
                    }

                    ExtDataSaveHelper.deleteBlock(map.keySet());

                    ExtDataSaveHelper.deleteUnfinishedEntryData(map.keySet(), eventclass, isNewExtDataModel);

                    return ApiResult.success(ResManager.loadKDString("失效成功", "DisableAiEventApiSerice_4", "fi-ai-formplugin"));
                } catch (Exception e) {
                    // Marking rollback before rethrowing undoes all of the expiry and delete steps
                    // together, so a partial failure leaves nothing half-expired.
                    txHandle.markRollback();
                    throw e;
                }
            }
        } finally {
            // 释放锁
            MutexRequireUtil.batchReleaseForScheme(lockedIds, "ai_event");
        }
    }

}
