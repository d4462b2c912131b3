/*
 * Repairs mismatches between event headers and universal-journal rows, starting from the rows
 * picked in a list view. A click handler collects the selected row keys and hands them to a pool
 * thread, so every database step runs after the user has already been told the work was submitted.
 * doRepair drives the whole flow in a fixed order: it checks each active scheme, writes the CDC
 * records, triggers one redo per affected scheme, and only then marks the repair rows done. The
 * helper methods pass results back as return values, with -1 meaning failure. checkUJDataForScheme
 * also fills a per-scheme output map that doRepair reads right after the call.
 */
package kd.fi.vla.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FahDB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.drivers.common.FahDatabaseInfoDao;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.tasks.FahUJRedoASyncTask;
import kd.fi.vla.fah.utils.FahCDCEventHeaderInsertUtil;

/**
 * fah_ujdatarepair 列表插件 - “执行修复”按钮事件类。
 * <p>
 * 核心功能流程：
 * <pre>
 * 1. 从 t_fah_ujrepairinfo 取选中记录 → 提取事件编号 + repairinfo记录ID列表
 * 2. 从 t_fah_event_header 查事件状态（fstatus），获取 fid → fnumber 映射
 * 3. 遍历所有活跃方案，查 UJ 主表数据：
 * - 状态='4' 但该事件在该方案无未删除数据 → 待修复
 * - 状态='9' 但该事件在该方案有未删除数据 → 待修复
 * 4. 对每个待修复的方案：
 * a. 补写模板 CDC 请求任务和分组任务
 * b. 复制分组任务到业务方案（新建 CDC 请求任务/组任务）
 * c. 触发业务方案同步任务（FahUJRedoASyncTask.redoTask）
 * （同步任务失败只记录日志）
 * 5. 更新 t_fah_ujrepairinfo 状态为 0（已处理）
 * </pre>
 */
public class FahUJDataRepairListPlugin extends AbstractListPlugin {

    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(FahUJDataRepairListPlugin.class);

    /**
     * 算法标识
     */
    private static final String ALGO_KEY = "kd.fi.vla.formplugin.FahUJDataRepairListPlugin";

    /**
     * 每个 SQL IN 子句最大参数数量
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * 模版方案ID
     */
    private static final long TEMPLATE_SCHEME_ID = FAHCommonConstant.getTemplate_Universal_Journal_SchemeId();


    /**
     * 表：数据修复信息表。
     */
    private static final String T_FAH_UJREPAIRINFO = "t_fah_ujrepairinfo";

    /**
     * Binds the "redo" item to this plugin, so that itemClick receives clicks on it. Without this
     * line the button would do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("redo");
    }

    /**
     * Handles only the "redo" item and ignores all other item keys. It never waits for the repair,
     * so the tip shown here says nothing about whether the repair succeeded.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("redo".equalsIgnoreCase(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请至少选择一行数据。",
                                "FahUJDataRepairListPlugin_0", "fi-ai-formplugin"));
                return;
            }
            // The selection is read again and each primary key is cast to Long. These ids are the
            // repair-info row ids that doRepair filters in its first query.
            List<Long> ids = this.getSelectedRows().stream()
                    .map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
            if (ids.isEmpty()) {
                return;
            }


            this.getView().showTipNotification(ResManager.loadKDString(
                    "修复任务已提交，请稍后刷新查看结果。",
                    "FahUJDataRepairListPlugin_1",
                    "fi-ai-formplugin"));

            // The ids list is captured by the lambda and read on another thread. Any outcome of
            // the repair, including failure, is visible only in the log and in the table once the
            // user refreshes.
            ThreadPools.executeOnce("FahUJDataRepairListPlugin.doRepair", () -> doRepair(ids));
        }
    }

    // ===========================
    // 核心逻辑
    // ===========================

    /**
     * 执行修复主逻辑。
     *
     * @param selectedIds 选中的 repairinfo 记录ID
     */
    private void doRepair(List<Long> selectedIds) {
        // One catch guards the whole flow. An exception part way through stops later steps but
        // keeps whatever earlier steps already wrote, such as CDC records, redo calls or status
        // updates from earlier chunks.
        try {
            LOGGER.info("FahUJDataRepairListPlugin.doRepair start: selectedIds count={}", selectedIds.size());

            // Step 1: 查询选中行 repairinfo 的事件编号 + repairinfo记录ID映射
            Set<String> eventNumbers = new LinkedHashSet<>();
            Map<String, List<Long>> eventNoToRepairIds = new LinkedHashMap<>();
            // Only repair rows with fstatus '1' are read, so selected rows already set to '0' drop
            // out silently. With 2500 selected ids this issues three queries of 1000, 1000 and 500
            // placeholders.
            for (List<Long> chunk : partition(selectedIds, DEFAULT_BATCH_SIZE)) {
                String placeholders = buildPlaceholders(chunk.size());
                String sql = "select fid, feventno from " + T_FAH_UJREPAIRINFO
                        + " where fid in (" + placeholders + ") and fstatus = '1'";
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, chunk.toArray())) {
                    for (Row row : ds) {
                        String eventNo = row.getString("feventno");
                        // Rows with a null or empty event number are skipped, so they can never be
                        // matched later and never reach status '0'.
                        if (eventNo != null && !eventNo.isEmpty()) {
                            eventNumbers.add(eventNo);
                            // Several repair rows may share one event number. The set keeps the
                            // number once, while the map keeps every row id, so all of those rows
                            // are updated together later.
                            eventNoToRepairIds.computeIfAbsent(eventNo, k -> new ArrayList<>()).add(row.getLong("fid"));
                        }
                    }
                }
            }

            // Nothing has been written at this point, so returning early leaves every selected row
            // unchanged.
            if (eventNumbers.isEmpty()) {
                LOGGER.info("No event numbers found from repairinfo, skip.");
                return;
            }
            LOGGER.info("Found {} distinct event numbers from repairinfo.", eventNumbers.size());

            // Step 2: 从 t_fah_event_header 查事件状态和编号，构建 fid → fstatus、fid → fnumber 映射
            Map<Long, String> eventStatusMap = new LinkedHashMap<>();
            Map<Long, String> eventIdToNumber = new LinkedHashMap<>();
            List<String> eventNumberList = new ArrayList<>(eventNumbers);
            for (List<String> chunk : partition(eventNumberList, DEFAULT_BATCH_SIZE)) {
                String placeholders = buildPlaceholders(chunk.size());
                String sql = "select fid, fnumber, fstatus from t_fah_event_header"
                        + " where fnumber in (" + placeholders + ")";
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, chunk.toArray())) {
                    for (Row row : ds) {
                        // The map is keyed by header fid. If one event number matches several
                        // headers, each header is checked as its own event, and both map back to
                        // the same repair rows.
                        long eventId = row.getLong("fid");
                        eventStatusMap.put(eventId, row.getString("fstatus"));
                        eventIdToNumber.put(eventId, row.getString("fnumber"));
                    }
                }
            }

            // This is reached when none of the event numbers exist in the header table. Their
            // repair rows stay at status '1'.
            if (eventStatusMap.isEmpty()) {
                LOGGER.info("No events found in event_header for given event numbers, skip.");
                return;
            }
            LOGGER.info("Found {} events from event_header.", eventStatusMap.size());

            // Step 3: 获取所有活跃方案
            List<Long> activeDbSystemIds = FahDatabaseInfoDao.getInstance().getActiveDataBaseSystemIds_for_UJSync();
            // With no active scheme there is nothing to compare against, so no CDC data is written
            // and no status is changed.
            if (activeDbSystemIds.isEmpty()) {
                LOGGER.info("No active database systems found, skip.");
                return;
            }

            // Step 4: 遍历所有方案，检查事件是否需要修复，并补写 CDC 数据
            Set<Long> eventIds = eventStatusMap.keySet();
            Set<Long> schemesNeedingRepair = new LinkedHashSet<>();
            Set<Long> repairedEventIds = new LinkedHashSet<>();  // 所有成功创建 CDC 的事件

            for (Long schemeId : activeDbSystemIds) {
                // The map is fresh for each scheme because data existence is a per-scheme fact. It
                // is filled only for events that the check flags as errors.
                Map<Long, Boolean> eventDataExists = new LinkedHashMap<>();
                List<Long> errorEvents = checkUJDataForScheme(schemeId, eventIds, eventStatusMap, eventDataExists);

                if (errorEvents.isEmpty()) {
                    continue;
                }

                LOGGER.info("Scheme {}: found {} error events.", schemeId, errorEvents.size());

                // 拆分异常事件：该方案已有该事件的数据 vs 该方案无该事件的数据
                // 前者 dataChangeType="1"，后者 dataChangeType="0"
                // 注意：查询失败的事件不在 errorEvents 中，不会被处理
                List<Long> existsEvents = new ArrayList<>();
                List<Long> notExistsEvents = new ArrayList<>();
                for (Long eventId : errorEvents) {
                    Boolean exists = eventDataExists.get(eventId);
                    // A missing entry counts as "no data", so that event goes to the "0" batch.
                    if (Boolean.TRUE.equals(exists)) {
                        existsEvents.add(eventId);
                    } else {
                        notExistsEvents.add(eventId);
                    }
                }

                // 该方案无该事件数据 → dataChangeType="0"
                if (!notExistsEvents.isEmpty()) {
                    // A result of -1 means the template or scheme records could not be created. In
                    // that case the scheme gets no redo from this batch, and these events do not
                    // count as repaired.
                    long reqId = createRepairCDCRecords(schemeId, notExistsEvents, "0");
                    if (reqId != -1) {
                        schemesNeedingRepair.add(schemeId);
                        repairedEventIds.addAll(notExistsEvents);
                    }
                }

                // 该方案已有该事件数据 → dataChangeType="1"
                if (!existsEvents.isEmpty()) {
                    long reqId = createRepairCDCRecords(schemeId, existsEvents, "1");
                    if (reqId != -1) {
                        schemesNeedingRepair.add(schemeId);
                        repairedEventIds.addAll(existsEvents);
                    }
                }
            }

            // Step 5: 所有受影响方案统一触发 redoTask
            if (!schemesNeedingRepair.isEmpty()) {
                LOGGER.info("Triggering redoTask for {} schemes: {}", schemesNeedingRepair.size(), schemesNeedingRepair);
                for (Long schemeId : schemesNeedingRepair) {
                    triggerSchemeRedoTask(schemeId);
                }
            }

            // Step 6: 根据实际成功修复的事件集合更新 repairinfo 状态为 0
            Set<Long> successRepairIds = new LinkedHashSet<>();
            // One successful scheme is enough for an event to count as repaired, even if other
            // schemes failed for it. For example, an event with repair ids 11 and 12 that
            // succeeded in any scheme has both rows set to '0'.
            for (Long eventId : repairedEventIds) {
                String fnumber = eventIdToNumber.get(eventId);
                // Header fids map back to their number and then to the repair ids collected in the
                // first step. A set removes duplicates when two headers share a number.
                if (fnumber != null) {
                    List<Long> repairIds = eventNoToRepairIds.get(fnumber);
                    if (repairIds != null) {
                        successRepairIds.addAll(repairIds);
                    }
                }
            }

            if (!successRepairIds.isEmpty()) {
                List<Long> successRepairIdList = new ArrayList<>(successRepairIds);
                for (List<Long> chunk : partition(successRepairIdList, DEFAULT_BATCH_SIZE)) {
                    String placeholders = buildPlaceholders(chunk.size());
                    String sql = "update " + T_FAH_UJREPAIRINFO
                            + " set fstatus = '0' where fid in (" + placeholders + ")";
                    // Each chunk is a separate statement. An exception in a later chunk leaves the
                    // earlier chunks already updated.
                    DB.execute(FAHCommonConstant.FI, sql, chunk.toArray());
                }
                LOGGER.info("Updated {} repairinfo records status to '0'.", successRepairIds.size());
            } else {
                LOGGER.info("No events were successfully repaired, repairinfo status not updated.");
            }

            LOGGER.info("FahUJDataRepairListPlugin.doRepair completed.");

        } catch (Exception e) {
            // The error is logged with its stack trace and nothing is rethrown. The pool thread
            // ends quietly.
            LOGGER.error("FahUJDataRepairListPlugin.doRepair error: {}", e.getMessage(), e);
        }
    }

    /**
     * 检查某方案下 UJ 主表数据是否匹配事件状态。
     * <p>
     * 按方案批量查询所有事件的 UJ 数据（分批 IN），再逐个事件内存判定。
     *
     * @param schemeId        方案ID
     * @param eventIds        所有待检查的事件ID
     * @param eventStatusMap  事件ID → 事件状态映射
     * @param eventDataExists 输出：异常事件ID → 该方案是否已有该事件的数据
     * @return 数据异常的事件ID列表（需要修复的事件）
     */
    private List<Long> checkUJDataForScheme(long schemeId, Set<Long> eventIds,
                                             Map<Long, String> eventStatusMap,
                                             Map<Long, Boolean> eventDataExists) {
        // The returned list is empty both when nothing is wrong and when the scheme could not be
        // checked. The caller handles both cases the same way.
        List<Long> errorEventIds = new ArrayList<>();
        AbstractDimVlaDataQueryDaoService daoService;

        try {
            // If no DAO can be built for the scheme, that scheme is skipped for every event, and
            // no repair records are created for it.
            daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService(schemeId);
        } catch (Exception e) {
            LOGGER.error("Failed to get DaoService for scheme {}: {}", schemeId, e.getMessage());
            return errorEventIds;
        }

        // 按方案批量查询：分批查出所有事件的 UJ 数据
        Map<Long, List<String>> eventDeleteFlagsMap = new LinkedHashMap<>();
        // 记录查询失败的事件，跳过处理，避免误判
        Set<Long> queryFailedEventIds = new HashSet<>();
        List<Long> eventIdList = new ArrayList<>(eventIds);

        for (List<Long> chunk : partition(eventIdList, DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(chunk.size());
            // Each matching UJ row adds one delete flag to its event's list. An event with three
            // journal rows therefore ends up with a list of three flags.
            String sql = "select fsrceventid, fdeleted_flag_ck from t_fah_uj_main" +
                    " where fsrceventid in (" + placeholders + ")";
            try (DataSet ds = daoService.queryDataSet(
                    "kd.fi.vla.formplugin.FahUJDataRepairListPlugin", sql, chunk.toArray())) {
                for (Row row : ds) {
                    eventDeleteFlagsMap
                            .computeIfAbsent(row.getLong("fsrceventid"), k -> new ArrayList<>())
                            .add(row.getString("fdeleted_flag_ck"));
                }
            } catch (Exception e) {
                // 整个分批失败，跳过该批次事件
                LOGGER.error("Batch query UJ data failed for scheme {}: {}", schemeId, e.getMessage());
                // One failed chunk marks all of its events, up to 1000, as failed for this scheme
                // only. Other schemes are still checked for those events.
                queryFailedEventIds.addAll(chunk);
            }
        }

        // 内存中逐事件判定
        for (long eventId : eventIds) {
            // 跳过查询失败的事件，避免误判为异常
            if (queryFailedEventIds.contains(eventId)) {
                continue;
            }

            // This skips events whose header status came back null, because such an event cannot
            // be judged.
            String eventStatus = eventStatusMap.get(eventId);
            if (eventStatus == null) {
                continue;
            }

            // An event with no UJ rows in this scheme gets an empty list. That counts as an error
            // for status '4' but not for status '9'.
            List<String> deleteFlags = eventDeleteFlagsMap.getOrDefault(eventId, Collections.emptyList());

            // Only statuses '4' and '9' are ever judged. Events in any other status are never
            // flagged.
            if ("4".equals(eventStatus)) {
                // 事件状态 '4'：判断该方案是否存在未删除行（fdeleted_flag_ck='0'）
                boolean hasActiveRow = false;
                // For example, flags ["1","1"] contain no '0', so the event is flagged and marked
                // as existing, which leads to the "1" batch. An empty list is also flagged, but is
                // marked as not existing, which leads to the "0" batch.
                for (String flag : deleteFlags) {
                    if ("0".equals(flag)) {
                        hasActiveRow = true;
                        break;
                    }
                }
                if (!hasActiveRow) {
                    LOGGER.info("Error Type A: event={}, scheme={}, event status='4' but no active row in t_fah_uj_main.", eventId, schemeId);
                    errorEventIds.add(eventId);
                    // 记录该方案是否存在该事件的数据（供后续分拣使用）
                    eventDataExists.put(eventId, !deleteFlags.isEmpty());
                }

            } else if ("9".equals(eventStatus)) {
                // 事件状态 '9'：判断同一方案下是否有任何数据未被标记为删除
                // 遍历所有行，有任一行 flag != '1' 即触发修复
                boolean hasNonDeletedRow = false;
                // For example, flags ["1","0"] trigger repair. A null flag also counts as not
                // deleted, because "1".equals(null) is false. An empty list never triggers repair.
                for (String flag : deleteFlags) {
                    if (!"1".equals(flag)) {
                        hasNonDeletedRow = true;
                        break;
                    }
                }
                if (hasNonDeletedRow) {
                    LOGGER.info("Error Type B: event={}, scheme={}, event status='9' but not all UJ rows marked deleted.", eventId, schemeId);
                    errorEventIds.add(eventId);
                    // 状态9: 该方案存在该事件的数据，标记为true
                    eventDataExists.put(eventId, true);
                }
            }
        }

        // The list follows the iteration order of eventIds, which is what the caller splits into
        // its two batches.
        return errorEventIds;
    }

    // ===========================
    // CDC 数据补写
    // ===========================

    /**
     * 为异常事件创建 CDC 请求任务和分组任务（自动修复场景）。
     * <p>
     * 先建模版 CDC 数据，再将模版方案下的分组任务复制到业务方案。
     *
     * @param schemeId        业务方案ID
     * @param errorEventIds   需要修复的事件ID列表
     * @param dataChangeType  字段值：0 或 1
     * @return 业务方案的请求任务ID（用于后续触发同步），-1 表示失败
     */
    private long createRepairCDCRecords(long schemeId, List<Long> errorEventIds, String dataChangeType) {
        // The steps must run in order. The template request id is needed to find the template
        // group tasks, and those group tasks are what get copied into the scheme.
        LOGGER.info("Creating repair CDC records: scheme={}, errorEventCount={}, dataChangeType={}",
                schemeId, errorEventIds.size(), dataChangeType);

        // 1. 建模版 CDC 数据
        long templateRequestTaskId;
        // The template insert runs inside a TX.required scope. If it fails, the method returns -1
        // before any scheme-side row is written.
        try (TXHandle tx = TX.required()) {
            try {
                templateRequestTaskId = FahCDCEventHeaderInsertUtil.insertEventHeaderCDCRecords(
                        schemeId, errorEventIds, DEFAULT_BATCH_SIZE, dataChangeType);
                LOGGER.info("Template CDC records created: scheme={}, templateReqId={}", schemeId, templateRequestTaskId);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            LOGGER.error("Template CDC insert failed for scheme {}, repair aborted: {}", schemeId, e.getMessage(), e);
            return -1;
        }

        // 2. 查询模版方案下的分组任务
        List<long[]> templateGrpTasks = new ArrayList<>();
        try {
            // The group tasks are looked up under the template scheme id, not the business scheme
            // id. They are ordered by fseqno so that the copies keep the same sequence.
            String queryGrpSql = "select fid, fsrcrecid_start, fsrcrecid_end, freccnt, fseqno"
                    + " from t_fah_cdc_grptask"
                    + " where frequestid = ? and fschemeid = ? order by fseqno";
            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, queryGrpSql,
                    new Object[]{templateRequestTaskId, TEMPLATE_SCHEME_ID})) {
                for (Row row : ds) {
                    // The array positions are fixed as [fid, start, end, count, seqno].
                    // replicateGrpTaskToScheme reads them by these indexes, so the two places must
                    // change together.
                    templateGrpTasks.add(new long[]{
                            row.getLong("fid"),
                            row.getLong("fsrcrecid_start"),
                            row.getLong("fsrcrecid_end"),
                            row.getLong("freccnt"),
                            row.getLong("fseqno")
                    });
                }
            }
        } catch (Exception e) {
            // A failed query leaves the list empty, and the check below then treats that the same
            // as "no group tasks".
            LOGGER.error("Query template grptask failed for reqId={}: {}", templateRequestTaskId, e.getMessage(), e);
        }

        if (templateGrpTasks.isEmpty()) {
            LOGGER.warn("No template grptask records found for reqId={}, cannot replicate to scheme {}.", templateRequestTaskId, schemeId);
            return -1;
        }

        // 3. 复制模版分组任务到业务方案
        long schemeRequestTaskId = replicateGrpTaskToScheme(schemeId, errorEventIds, dataChangeType,
                templateRequestTaskId, templateGrpTasks);

        if (schemeRequestTaskId == -1) {
            // 模版数据已保留，供后续正常同步使用
            LOGGER.warn("Replicate to scheme {} failed, template records (reqId={}) exist for future normal sync.", schemeId, templateRequestTaskId);
            return -1;
        }

        LOGGER.info("Repair CDC records created: scheme={}, templateReqId={}, schemeReqId={}",
                schemeId, templateRequestTaskId, schemeRequestTaskId);
        return schemeRequestTaskId;
    }

    /**
     * 复制模版方案的分组任务到业务方案。
     *
     * @param schemeId            业务方案ID
     * @param eventIds            事件ID列表
     * @param dataChangeType      填充到复制分组任务的 fdatachangetype 字段，
     *                            与 createRepairCDCRecords 的语义一致（"0"=方案无该事件数据，"1"=方案已有该事件数据）
     * @param templateRequestTaskId 模版请求任务ID
     * @param templateGrpTasks    模版的分组任务列表（每项为 [grpId, start, end, cnt, seqno]）
     * @return 业务方案的请求任务ID，失败返回 -1
     */
    private long replicateGrpTaskToScheme(long schemeId, List<Long> eventIds, String dataChangeType,
                                           long templateRequestTaskId,
                                           List<long[]> templateGrpTasks) {
        // Any exception in the three writes below gives -1. Rows written before the failing step
        // are not removed by this method.
        try {
            // 1. 创建业务方案的请求任务
            long schemeReqId = FahCDCEventHeaderInsertUtil.insertCDCRequestTask(schemeId, eventIds);

            // 2. 设置业务方案请求任务的 fparenttaskid = templateRequestTaskId
            String updateParentSql = "update t_fah_cdc_request_task set fparenttaskid = ? where fid = ?";
            // This links the scheme request to the template request through fparenttaskid. That
            // link lets each scheme-side request be traced back to its template request.
            DB.execute(FAHCommonConstant.FI, updateParentSql,
                    new Object[]{templateRequestTaskId, schemeReqId});

            // 3. 复制分组任务到业务方案
            Date now = new Date();
            String insertGrpSql = "insert into t_fah_cdc_grptask"
                    + " (fid, fschemeid, frequestid, fcdctype, freccnt, fseqno,"
                    + " fsrcrecid_start, fsrcrecid_end, fcreatetime, fmodifytime,"
                    + " fstatus, fdatachangetype, finstanceid, fsrcrefid)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            List<Object[]> grpParams = new ArrayList<>();

            // Each copy keeps the template's record count, sequence and source id range. For
            // example, template [501, 1, 1000, 1000, 1] becomes a copy with start 1, end 1000,
            // count 1000, seqno 1 and fsrcrefid 501.
            for (long[] tmplGrp : templateGrpTasks) {
                long templateGrpId = tmplGrp[0];
                // Every copy gets a newly generated id, while fsrcrefid keeps the template group
                // id it came from.
                long grpId = DB.genLongId("t_fah_cdc_grptask");
                // 复制的分组任务 fcdctype 固定为 '9'，fstatus 为 '0'
                grpParams.add(new Object[]{
                        grpId, schemeId, schemeReqId,
                        "9",
                        tmplGrp[3],  // freccnt
                        tmplGrp[4],  // fseqno
                        tmplGrp[1],  // fsrcrecid_start
                        tmplGrp[2],  // fsrcrecid_end
                        now, now,
                        "0",
                        dataChangeType != null ? dataChangeType : "0",
                        " ",  // finstanceid
                        templateGrpId  // fsrcrefid
                });
            }

            // From createRepairCDCRecords the list is never empty, so the batch insert always runs
            // on that path.
            if (!grpParams.isEmpty()) {
                DB.executeBatch(FAHCommonConstant.FI, insertGrpSql, grpParams);
            }

            LOGGER.info("Replicated grptask to scheme {}: grpCount={}, schemeReqId={}, templateReqId={}",
                    schemeId, grpParams.size(), schemeReqId, templateRequestTaskId);
            // The caller only compares this id against -1. It is not passed to the redo call.
            return schemeReqId;
        } catch (Exception e) {
            LOGGER.error("Failed to replicate grptask to scheme {}: {}", schemeId, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 触发业务方案的 redoTask 同步。
     * <p>
     * redoTask 失败只记录错误日志，已写入的 CDC 记录保持不变。
     *
     * @param schemeId 方案ID
     */
    private void triggerSchemeRedoTask(long schemeId) {
        try {
            // The redo is built per scheme, not per request. It therefore runs over that scheme's
            // pending work, including every batch written in this run.
            FahUJRedoASyncTask redoTask = new FahUJRedoASyncTask(schemeId, false);
            // The result string is only logged. Nothing in doRepair depends on it, and the repair
            // rows are still set to '0' afterwards.
            String result = redoTask.redoTask();
            LOGGER.info("RedoTask triggered: scheme={}, result={}", schemeId, result);
        } catch (Exception e) {
            LOGGER.error("RedoTask failed for scheme {}. CDC records already committed and will be processed in next sync cycle: {}", schemeId, e.getMessage(), e);
        }
    }

    // ===========================
    // 工具方法
    // ===========================

    /**
     * 构建 PreparedStatement 的 IN 参数占位符（逗号分隔的问号列表）。
     */
    private String buildPlaceholders(int count) {
        // For example, count 3 gives "?,?,?", which is five characters inside a capacity of six.
        // The callers only pass chunks from partition, which are never empty, so an empty IN list
        // is never built.
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 将列表按指定大小分区，供分批 SQL 查询使用。
     * <p>
     * list 为空时返回空列表。
     */
    private <T> List<List<T>> partition(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>(16);
        // For example, 2500 items with chunkSize 1000 give ranges [0,1000), [1000,2000) and
        // [2000,2500). The chunks are subList views of the original list, so that list must not be
        // changed while the chunks are still being used.
        for (int i = 0; i < list.size(); i += chunkSize) {
            chunks.add(list.subList(i, Math.min(i + chunkSize, list.size())));
        }
        return chunks;
    }

    /**
     * 构建查询参数数组：[...ids..., ...extraParams...]
     */
    private Object[] buildParams(List<Long> ids, Object... extraParams) {
        // The ids come first and the extra values follow. For example, ids [7,8] with extra "x"
        // give [7,8,"x"], which matches an IN list followed by trailing parameters.
        Object[] params = new Object[ids.size() + extraParams.length];
        for (int i = 0; i < ids.size(); i++) {
            params[i] = ids.get(i);
        }
        // This copies the trailing parameters right after the last id. An empty varargs array
        // copies nothing.
        System.arraycopy(extraParams, 0, params, ids.size(), extraParams.length);
        return params;
    }
}
