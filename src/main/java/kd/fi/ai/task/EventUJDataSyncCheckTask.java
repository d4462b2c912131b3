/*
 * Checks that event headers created in the last dayAgo days match the wide-table rows in
 * t_fah_uj_main for every database system enabled for UJ sync, and schedules CDC repair for any
 * mismatch. execute runs the steps in order: it narrows the qualifying events by template CDC
 * completion and by pending change records, then runs a forward check per scheme and a reverse
 * scan of recent wide-table rows. Repair CDC records are created for every scheme before any
 * redoTask is triggered. The task then polls for completion and writes the problems that remain to
 * t_fah_ujrepairinfo. State passes between steps only through local maps keyed by scheme ID, so
 * the class holds no mutable fields.
 */
package kd.fi.ai.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.FahDB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.drivers.common.DatabaseDDLHelperFactory;
import kd.fi.v2.fah.drivers.common.FahDatabaseCacheInfo;
import kd.fi.v2.fah.drivers.common.FahDatabaseInfoDao;
import kd.fi.v2.fah.drivers.connection.DatabaseTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.tasks.FahUJRedoASyncTask;
import kd.fi.vla.fah.utils.FahCDCEventHeaderInsertUtil;

/**
 * 检查 CDC 同步后宽表数据与事件中心的一致性。
 * <p>
 * 执行流程（三段式结构）：
 * <pre>
 *   ===== 第一段：数据库校验 =====
 *   Step 1: 任务参数（dayAgo → timeRange）
 *   Step 2: 查询符合条件的事件头记录（t_fah_event_header）
 *   Step 3: CDC 同步终态过滤（排除模板 CDC 未完成的事件）
 *   Step 4: 排除待变更事件
 *   Step 5: 遍历启用的宽表方案，查宽表数据并校验事件-宽表一致性（正向）
 *
 *   ===== 第二段：记录错误数据 =====
 *   Step 6: 错误数据记录（创建修复 CDC 记录 + 触发 redoTask + 校验修复结果）
 *
 *   ===== 第三段：数据修复 =====
 *   Step 7: 反向校验（查宽表数据 → 校验事件状态）
 * </pre>
 * <p>
 * 错误类型：
 * <ul>
 *   <li>A: 事件状态=4 但宽表中无活动记录(fdeleted_flag_ck='0')</li>
 *   <li>B: 事件状态=9 但宽表存在未标记删除的记录</li>
 *   <li>C: 宽表中存在事件表里已不存在的事件数据</li>
 * </ul>
 */
public class EventUJDataSyncCheckTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EventUJDataSyncCheckTask.class);

    //================== 常量区 ==================

    private static final String ALGO_KEY = "kd.fi.ai.task.EventUJDataSyncCheckTask";

    /** 默认查询天数（1天） */
    private static final int DEFAULT_DAY_AGO = 1;

    /** 每批次查询数量 */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    /** Universal Journal 模板Scheme ID */
    private static final long TEMPLATE_SCHEME_ID = FAHCommonConstant.getTemplate_Universal_Journal_SchemeId();

    // 修复CDC记录所需常量
    /** 修复任务编号 */
    private static final String REPAIR_TASK_NO = "edah_fah_check_uj_task_SKDP_S";
    /** 修复任务名称 */
    private static final String REPAIR_TASK_NAME = "FAH_CHECK_REPAIR_UJ_TASK_PLAN";
    /** 修复校验方案编号 */
    private static final String REPAIR_PLAN_NO = "edah_fah_check_uj_task_SKDJ_S";
    /** 修复校验方案名称 */
    private static final String REPAIR_PLAN_NAME = "FAH_CHECK_REPAIR_UJ_TASK_PLAN";
    /** 修复状态: 未修复 */
    private static final String REPAIR_STATUS = "1";

    /** 最大错误信息长度 */
    private static final int MAX_ERROR_MSG_LENGTH = 2000;

    /** 问题修复记录表 */
    private static final String T_FAH_UJREPAIRINFO = "t_fah_ujrepairinfo";

    /** CDC groupTask 轮询最大重试次数 */
    private static final int MAX_POLL_RETRIES = 3;

    /** CDC groupTask 轮询间隔（毫秒） */
    private static final long POLL_INTERVAL_MS = 20_000L;

    //================== 抽象方法实现 ==================

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Any exception from any step is caught at the bottom and only logged, so the scheduler
        // never sees a failure from this task; CDC records, repair rows or wide-table updates
        // written before the exception stay in place.
        try {
            // ===== 第一段：数据库校验 =====
            // Step 1: 任务参数（dayago -> dayAgo）
            int dayAgo = getDayAgo(params);
            Date now = new Date();
            // The window runs from exactly dayAgo days before now up to now. For example, dayAgo=1
            // at 10:00 covers 10:00 yesterday through 10:00 today, and the same two bounds are
            // reused later for the reverse scan of the wide table.
            Date startTime = addDays(now, -dayAgo);
            LOGGER.info("EventUJDataSyncCheckTask start: dayAgo={}, timeRange=[{}, {}]", dayAgo, startTime, now);

            // One timer variable is reset before each step so that each log line reports only the
            // cost of its own step.
            long stepStartTime = System.currentTimeMillis();

            // Step 2: 查询符合条件的事件头记录
            Map<Long, String> eventStatusMap = queryQualifyingEvents(startTime, now);
            // An empty map leaves nothing for the forward check, but the reverse check still runs.
            if (eventStatusMap.isEmpty()) {
                LOGGER.info("No qualifying events found in time range, forward check skipped.");
            }
            LOGGER.info("Found {} qualifying events, cost {}ms.", eventStatusMap.size(),
                System.currentTimeMillis() - stepStartTime);

            // Step 3: CDC 同步终态过滤
            stepStartTime = System.currentTimeMillis();
            // Only the key set is narrowed; eventStatusMap keeps every qualifying event. This
            // matters later: the reverse scan excludes all of those keys, and the secondary
            // recheck reads statuses from this map.
            Set<Long> filteredEventIds = filterByCDCSyncStatus(eventStatusMap.keySet());
            if (filteredEventIds.isEmpty()) {
                LOGGER.info("All events filtered out by CDC sync status check, forward check skipped.");
            }
            LOGGER.info("After CDC sync status filter: {} events remain, cost {}ms.", filteredEventIds.size(),
                System.currentTimeMillis() - stepStartTime);

            // Step 4: 排除待变更事件
            stepStartTime = System.currentTimeMillis();
            // Runs after the CDC filter, so the pending-change query only covers events that
            // already passed the CDC check.
            filteredEventIds = filterByPendingChangedEvts(filteredEventIds);
            if (filteredEventIds.isEmpty()) {
                LOGGER.info("All events filtered out by pending changed events check, forward check skipped.");
            }
            LOGGER.info("After pending changed events filter: {} events remain, cost {}ms.", filteredEventIds.size(),
                System.currentTimeMillis() - stepStartTime);

            // Step 5: 遍历启用的宽表方案，查宽表数据并校验
            List<Long> activeDbSystemIds = FahDatabaseInfoDao.getInstance().getActiveDataBaseSystemIds_for_UJSync();
            // Each ID in this list is used in two ways: as the scheme ID in the CDC tables, and as
            // the key for getting that scheme's wide-table DAO service.
            if (activeDbSystemIds.isEmpty()) {
                LOGGER.info("No active database systems found, task finished.");
                return;
            }

            // 收集所有错误数据：SchemeId -> 出错的事件ID列表
            Map<Long, List<Long>> errorEventsByScheme = new LinkedHashMap<>();
            // SchemeId -> (eventId -> dataExists)，记录事件在宽表中是否存在数据
            Map<Long, Map<Long, Boolean>> eventDataExistsByScheme = new LinkedHashMap<>();
            // 记录每个 scheme 的所有 requestTaskId（正向校验的补录 + 反向校验的修复）
            Map<Long, List<Long>> repairRequestTaskIds = new LinkedHashMap<>();
            // 需要触发 redoTask 的 scheme 集合
            Set<Long> schemesNeedingRepair = new LinkedHashSet<>();

            stepStartTime = System.currentTimeMillis();
            // Every scheme is checked against the same filtered event set, so one event can be an
            // error in several schemes at once and gets separate repair records in each.
            for (Long dbSystemId : activeDbSystemIds) {
                Map<Long, Boolean> eventDataExists = new LinkedHashMap<>();
                // eventDataExists is filled only for the events returned as errors; it is kept per
                // scheme so that the split below can tell whether wide-table rows already exist
                // for each event.
                List<Long> errorEvents = checkUJDataForScheme(dbSystemId, filteredEventIds, eventStatusMap, eventDataExists);
                // Schemes without errors are left out of both maps, so eventDataExistsByScheme
                // only has entries for schemes that have at least one error.
                if (!errorEvents.isEmpty()) {
                    errorEventsByScheme.put(dbSystemId, errorEvents);
                    eventDataExistsByScheme.put(dbSystemId, eventDataExists);
                    LOGGER.info("Scheme {}: found {} error events.", dbSystemId, errorEvents.size());
                }
            }
            LOGGER.info("Forward check completed, cost {}ms.",
                System.currentTimeMillis() - stepStartTime);

            if (errorEventsByScheme.isEmpty()) {
                // ===== 第二段：记录错误数据（无正向错误时跳过） =====
                LOGGER.info("All events passed UJ data consistency check (forward).");
            } else {
                // ===== 第二段：记录错误数据（分离创建CDC记录，批量触发redoTask） =====
                LOGGER.info("Found {} schemes with error data, creating forward repair CDC records...",
                    errorEventsByScheme.size());

                // Each scheme can produce up to two repair requests here, one per change type, and
                // each successful request ID is stored for polling and for the secondary
                // validation.
                for (Map.Entry<Long, List<Long>> entry : errorEventsByScheme.entrySet()) {
                    long dbSystemId = entry.getKey();
                    List<Long> errorEvents = entry.getValue();
                    Map<Long, Boolean> dataExistsMap = eventDataExistsByScheme.get(dbSystemId);

                    // 按数据是否存在分组
                    List<Long> deleteTypeEvents = new ArrayList<>();
                    List<Long> insertTypeEvents = new ArrayList<>();
                    for (Long eventId : errorEvents) {
                        // An event with no recorded flag is treated as having no rows at all and
                        // goes to the insert group.
                        Boolean dataExists = dataExistsMap != null ? dataExistsMap.get(eventId) : null;
                        // For example, a type A event whose only rows are flagged '1','1' has
                        // dataExists=true and goes to the change-type-1 group; a type A event with
                        // no rows goes to the change-type-0 group. Every type B event is recorded
                        // as true, so it is always change type 1.
                        if (Boolean.TRUE.equals(dataExists)) {
                            deleteTypeEvents.add(eventId);
                        } else {
                            insertTypeEvents.add(eventId);
                        }
                    }

                    // 宽表中无数据的事件：变更类型 0
                    if (!insertTypeEvents.isEmpty()) {
                        // A result of -1 means creation failed at some stage. That request is then
                        // neither polled nor counted for redo, although template CDC records may
                        // already have been written by then.
                        long requestTaskId = createRepairCDCRecords(dbSystemId, insertTypeEvents, "0");
                        if (requestTaskId != -1) {
                            repairRequestTaskIds.computeIfAbsent(dbSystemId, k -> new ArrayList<>()).add(requestTaskId);
                            // The scheme is added to the redo set only when at least one of its
                            // repair requests was created.
                            schemesNeedingRepair.add(dbSystemId);
                        }
                    }

                    // 宽表中已有数据的事件：变更类型 1
                    if (!deleteTypeEvents.isEmpty()) {
                        long requestTaskId = createRepairCDCRecords(dbSystemId, deleteTypeEvents, "1");
                        if (requestTaskId != -1) {
                            repairRequestTaskIds.computeIfAbsent(dbSystemId, k -> new ArrayList<>()).add(requestTaskId);
                            schemesNeedingRepair.add(dbSystemId);
                        }
                    }
                }
            }

            // ===== 第三段：数据修复 =====
            LOGGER.info("Starting reverse check (wide table -> event)...");
            stepStartTime = System.currentTimeMillis();
            // The full qualifying set is excluded here, not the filtered one. Events dropped by
            // the CDC or pending-change filters are therefore not re-examined by the reverse scan
            // either.
            Set<Long> forwardCheckedEventIds = eventStatusMap.keySet();
            Map<Long, List<Long>> reverseErrorsByScheme = new LinkedHashMap<>();
            for (Long dbSystemId : activeDbSystemIds) {
                // Orphaned rows, whose events no longer exist, are marked deleted inside this
                // call; only status-9 events come back for CDC repair.
                List<Long> reverseErrors = checkWideTableReverseForScheme(dbSystemId, startTime, now, forwardCheckedEventIds);
                if (!reverseErrors.isEmpty()) {
                    reverseErrorsByScheme.put(dbSystemId, reverseErrors);
                    LOGGER.info("Reverse check - Scheme {}: found {} events needing repair.", dbSystemId, reverseErrors.size());
                }
            }

            if (!reverseErrorsByScheme.isEmpty()) {
                LOGGER.info("Reverse check found {} schemes with error data (cost {}ms), creating repair CDC records...",
                    reverseErrorsByScheme.size(), System.currentTimeMillis() - stepStartTime);
                // 分别创建CDC记录，记录 requestTaskId
                for (Map.Entry<Long, List<Long>> entry : reverseErrorsByScheme.entrySet()) {
                    // Reverse-check results are all status-9 events that still have active rows,
                    // so they always use change type 1.
                    long requestTaskId = createRepairCDCRecords(entry.getKey(), entry.getValue(), "1");
                    if (requestTaskId != -1) {
                        repairRequestTaskIds.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(requestTaskId);
                        schemesNeedingRepair.add(entry.getKey());
                    }
                }
            } else {
                LOGGER.info("Reverse check: all wide table data consistent (cost {}ms).",
                    System.currentTimeMillis() - stepStartTime);
            }

            // 所有 scheme 的 CDC 记录创建完成后，批量触发 redoTask
            // redoTask 失败只记录日志，不阻塞主流程后续步骤
            if (!schemesNeedingRepair.isEmpty()) {
                LOGGER.info("All CDC records created. Triggering redoTask for {} schemes: {}",
                    schemesNeedingRepair.size(), schemesNeedingRepair);
                // redoTask is triggered only after every scheme's CDC records exist. It runs once
                // per scheme, even when both the forward and the reverse check created requests
                // for that scheme.
                for (Long dbSystemIdToRepair : schemesNeedingRepair) {
                    triggerSchemeRedoTask(dbSystemIdToRepair);
                }
            }

            // 合并正向和反向校验的错误事件
            Map<Long, List<Long>> allErrorsByScheme = new LinkedHashMap<>(errorEventsByScheme);
            // Lists for the same scheme are joined into a new list, so the forward lists are not
            // changed. The two inputs never share an event, because the reverse scan excludes
            // every qualifying event.
            for (Map.Entry<Long, List<Long>> entry : reverseErrorsByScheme.entrySet()) {
                allErrorsByScheme.merge(entry.getKey(), entry.getValue(), (a, b) -> {
                    List<Long> merged = new ArrayList<>(a);
                    merged.addAll(b);
                    return merged;
                });
            }

            // 等待 CDC 异步任务完成后再做二次校验（仅当有错误且有修复任务时）
            if (!allErrorsByScheme.isEmpty() && !repairRequestTaskIds.isEmpty()) {
                // Blocks for at most MAX_POLL_RETRIES × POLL_INTERVAL_MS, that is 3 × 20 s = 60 s,
                // and then continues whether or not the repair group tasks have finished.
                waitForRepairTasksCompletion(repairRequestTaskIds);
            }

            // 二次校验：检查所有 requestTaskId 对应的 groupTask 是否完成，回写未完成的数据问题
            secondaryValidation(allErrorsByScheme, repairRequestTaskIds, eventStatusMap);

            LOGGER.info("EventUJDataSyncCheckTask completed.");

        } catch (Exception e) {
            // Only the message and stack trace are logged; there is no retry, and the next
            // scheduled run starts again from Step 1.
            LOGGER.error("EventUJDataSyncCheckTask execute error: {}", e.getMessage(), e);
        }
    }

    //================== Step 1: 任务参数 ==================

    /**
     * 从参数中提取 dayAgo，默认 1 天
     */
    private int getDayAgo(Map<String, Object> params) {
        // The default of one day stays in place when the parameter is missing, blank, not a
        // number, or not positive.
        int dayAgo = DEFAULT_DAY_AGO;
        try {
            // The parameter is read under the lowercase key "dayago"; any value type is accepted
            // as long as its toString parses.
            Object dayAgoObj = params.get("dayago");
            if (dayAgoObj != null && StringUtils.isNotBlank(dayAgoObj.toString())) {
                // Surrounding whitespace is trimmed before parsing, so " 7 " gives 7; "0" or "-3"
                // parse but are rejected below, which leaves 1.
                int parsed = Integer.parseInt(dayAgoObj.toString().trim());
                if (parsed > 0) {
                    dayAgo = parsed;
                }
            }
        } catch (Exception e) {
            // Also reached when params is null, since the get call then throws; each of these
            // cases falls back to the default.
            LOGGER.info("Parse dayago parameter failed, use default value: {}", DEFAULT_DAY_AGO);
        }
        LOGGER.info("dayAgo = {}", dayAgo);
        return dayAgo;
    }

    /**
     * Date 加减天数
     */
    private Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add with DAY_OF_MONTH rolls over month and year boundaries, so March 1 minus
        // one day gives the last day of February. The calculation uses the default time zone.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    //================== Step 2: 查询符合条件的事件头记录 ==================

    /**
     * 查询满足条件的事件: 创建阶段=3, 创建状态=2, 业务数据状态=4或6, 状态=4或9
     * @return Map: EventId -> Status
     */
    private Map<Long, String> queryQualifyingEvents(Date startTime, Date endTime) {
        // A LinkedHashMap keeps the row order of the query, which later fixes the order in which
        // events are checked and logged.
        Map<Long, String> eventStatusMap = new LinkedHashMap<>();

        // Both time bounds are inclusive, and all status columns are compared as string literals.
        // Only events whose fstatus is '4' or '9' are loaded, which are the only two statuses the
        // forward check acts on.
        String sql = "select fid, fstatus from t_fah_event_header"
            + " where fcreatetime >= ? and fcreatetime <= ?"
            + " and fcreatestage = '3' and fcreatestatus = '2'"
            + " and (fbizdatastatus = '4' or fbizdatastatus = '6')"
            + " and (fstatus = '4' or fstatus = '9')";

        // try-with-resources closes the DataSet even when iterating over it throws. Any exception
        // still propagates to execute and ends the run.
        try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, new Object[]{startTime, endTime})) {
            for (Row row : ds) {
                eventStatusMap.put(row.getLong("fid"), row.getString("fstatus"));
            }
        }

        return eventStatusMap;
    }

    //================== Step 3: CDC 同步终态过滤 ==================

    /**
     * 检查事件是否有模板 CDC 操作，有则检查其子任务的分组任务是否均已到终态（4/3/8）。
     * 若没有子任务，或存在未到终态的分组任务，则过滤掉该事件。
     */
    private Set<Long> filterByCDCSyncStatus(Set<Long> eventIds) {
        // An empty input returns an immutable empty set.
        if (eventIds.isEmpty()) {
            return Collections.emptySet();
        }
        // Every event starts out as kept; only events that have template CDC group records can be
        // removed in Phase 3.
        Set<Long> result = new LinkedHashSet<>(eventIds);

        // Phase 1: 批量查询 — 获取所有事件关联的模板 requestTask 信息
        // eventId -> [(requestTaskId, group_start, group_end), ...]
        List<Long> eventIdList = new ArrayList<>(eventIds);
        // Each long[] holds {template requestId, segment start, segment end}, and one event can
        // appear in several template segments.
        Map<Long, List<long[]>> eventToTemplateInfos = new LinkedHashMap<>();
        // Batches of DEFAULT_BATCH_SIZE keep each IN list to at most 1000 placeholders.
        for (List<Long> batch : partition(eventIdList, DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(batch.size());
            String sql = "select en.fsrcrecid as eventid, tg.frequestid,"
                + " tg.fsrcrecid_start, tg.fsrcrecid_end"
                + " from t_fah_cdc_grptask_en en"
                + " join t_fah_cdc_grptask tg on en.fid = tg.fid"
                + " where en.fsrcrecid in (" + placeholders + ")"
                + " and tg.fschemeid = ?";

            // The parameter order is the batch IDs followed by the template scheme ID, which
            // matches the IN placeholders and then the final fschemeid placeholder.
            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, buildParams(batch, TEMPLATE_SCHEME_ID))) {
                for (Row row : ds) {
                    eventToTemplateInfos
                        .computeIfAbsent(row.getLong("eventid"), k -> new ArrayList<>())
                        .add(new long[]{row.getLong("frequestid"), row.getLong("fsrcrecid_start"), row.getLong("fsrcrecid_end")});
                }
            }
        }

        // When no event has template group records, the query phases stop here and every event
        // passes this filter unchanged.
        if (eventToTemplateInfos.isEmpty()) {
            return result; // 所有事件都没有 CDC → 全部保留
        }

        // Phase 2: 批量查询 — 收集所有模板 requestId，查对应的 child requestTaskId
        Set<Long> allRequestIds = new LinkedHashSet<>();
        // Distinct template request IDs are collected so that each parent is queried only once,
        // even when many events share it.
        for (List<long[]> infos : eventToTemplateInfos.values()) {
            for (long[] info : infos) {
                allRequestIds.add(info[0]);
            }
        }

        Map<Long, Set<Long>> requestToChildIds = new LinkedHashMap<>();
        Set<String> incompleteGrpTasks = new HashSet<>();

        for (List<Long> batch : partition(new ArrayList<>(allRequestIds), DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(batch.size());
            // Selects child request tasks in schemes other than the template, where the child
            // points to the template request through fparenttaskid. Each row pairs one child with
            // one of its group tasks.
            String sql = "select rt.fparenttaskid, rt.fid as childreqid,"
                + " cg.fsrcrecid_start, cg.fsrcrecid_end, cg.fstatus"
                + " from t_fah_cdc_request_task rt"
                + " join t_fah_cdc_grptask cg on cg.frequestid = rt.fid"
                + " where rt.fparenttaskid in (" + placeholders + ")"
                + " and rt.fschemeid != ?";

            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, buildParams(batch, TEMPLATE_SCHEME_ID))) {
                for (Row row : ds) {
                    // The child ID is recorded whatever its group status is, so Phase 3 can tell
                    // "no child at all" apart from "child not finished".
                    requestToChildIds
                        .computeIfAbsent(row.getLong("fparenttaskid"), k -> new LinkedHashSet<>())
                        .add(row.getLong("childreqid"));

                    String grpStatus = row.getString("fstatus");
                    // Statuses '4', '3' and '8' count as final. Any other value, including null,
                    // marks that child segment as incomplete.
                    if (!"4".equals(grpStatus) && !"3".equals(grpStatus) && !"8".equals(grpStatus)) {
                        // The key joins the child request ID with the segment range. For example,
                        // child 77 covering source IDs 100 to 200 gives "77_100_200".
                        incompleteGrpTasks.add(row.getLong("childreqid") + "_" + row.getLong("fsrcrecid_start") + "_" + row.getLong("fsrcrecid_end"));
                    }
                }
            }
        }

        // Phase 3: 内存比对 — 过滤子任务缺失或分组任务未到终态的事件
        for (Map.Entry<Long, List<long[]>> entry : eventToTemplateInfos.entrySet()) {
            Long eventId = entry.getKey();
            boolean completed = true;

            for (long[] info : entry.getValue()) {
                long requestId = info[0];
                long startId = info[1];
                long endId = info[2];

                Set<Long> childIds = requestToChildIds.get(requestId);
                // A template request with no child request in any other scheme makes the event
                // unfinished, and it is removed.
                if (childIds == null || childIds.isEmpty()) {
                    completed = false;
                    break;
                }

                for (Long childReqId : childIds) {
                    // A child's group task blocks the event only when its start and end IDs are
                    // exactly those of the template segment; child segments with other ranges are
                    // never looked up.
                    if (incompleteGrpTasks.contains(childReqId + "_" + startId + "_" + endId)) {
                        completed = false;
                        break;
                    }
                }
                if (!completed) {
                    break;
                }
            }

            if (!completed) {
                // Removing the event here also keeps it out of the forward check and out of repair
                // in this run.
                result.remove(eventId);
            }
        }

        return result;
    }

    //================== Step 5: 遍历启用的宽表方案，查宽表数据并校验 ==================

    /**
     * 对单个 Scheme 查宽表数据，检查事件-宽表一致性。
     * @param dbSystemId 宽表方案（数据库系统）ID
     * @param eventIds 待检查的事件ID集合
     * @param eventStatusMap 事件ID -> 事件状态
     * @param eventDataExists 输出参数：记录每个出错事件在宽表中是否存在数据
     * @return 出错事件ID列表
     */
    private List<Long> checkUJDataForScheme(long dbSystemId, Set<Long> eventIds,
        Map<Long, String> eventStatusMap, Map<Long, Boolean> eventDataExists) {
        List<Long> errorEventIds = new ArrayList<>();

        AbstractDimVlaDataQueryDaoService daoService;
        try {
            // If the DAO cannot be obtained, an empty list is returned, so this scheme reports no
            // errors and gets no repair.
            daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService(dbSystemId);
        } catch (Exception e) {
            LOGGER.error("Failed to get DaoService for scheme {}: {}", dbSystemId, e.getMessage());
            return errorEventIds;
        }

        // 批量查询宽表数据
        Map<Long, List<String>> eventDeleteFlagsMap = new LinkedHashMap<>();
        // Events in a batch whose query failed are skipped instead of being reported as missing
        // rows, which keeps a database error from triggering inserts.
        Set<Long> queryFailedEventIds = new HashSet<>();

        List<Long> eventIdList = new ArrayList<>(eventIds);
        for (List<Long> batch : partition(eventIdList, DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(batch.size());
            // Runs through the scheme's own DAO service instead of FahDB, so the query goes to
            // that scheme's wide-table database.
            String sql = "select fsrceventid, fdeleted_flag_ck"
                + " from t_fah_uj_main"
                + " where fsrceventid in (" + placeholders + ")";
            try (DataSet ds = daoService.queryDataSet(ALGO_KEY, sql, batch.toArray())) {
                for (Row row : ds) {
                    eventDeleteFlagsMap
                        .computeIfAbsent(row.getLong("fsrceventid"), k -> new ArrayList<>())
                        .add(row.getString("fdeleted_flag_ck"));
                }
            } catch (Exception e) {
                LOGGER.error("Batch query UJ data failed for scheme {}: {}", dbSystemId, e.getMessage());
                // The whole batch of up to 1000 events is marked as failed; the other batches are
                // still checked.
                queryFailedEventIds.addAll(batch);
            }
        }

        // 逐事件校验
        for (Long eventId : eventIds) {
            if (queryFailedEventIds.contains(eventId)) {
                continue;
            }

            String eventStatus = eventStatusMap.get(eventId);
            // Events without a status entry are skipped. During the secondary recheck this
            // includes every event found by the reverse check, because those were never in the
            // qualifying map.
            if (eventStatus == null) {
                continue;
            }

            // No rows at all gives an empty list, which counts as "no active row" for status 4 and
            // as consistent for status 9.
            List<String> deleteFlags = eventDeleteFlagsMap.getOrDefault(eventId, Collections.emptyList());

            // For example, flags ['1','0'] pass. Flags ['1','1'] are type A with data present, and
            // no rows is type A with no data.
            if ("4".equals(eventStatus)) {
                // 类型A: 状态4的事件需要至少一条未删除数据
                boolean hasActiveRow = false;
                for (String flag : deleteFlags) {
                    if ("0".equals(flag)) {
                        hasActiveRow = true;
                        break;
                    }
                }
                if (!hasActiveRow) {
                    LOGGER.info("Error Type A: event={}, scheme={}, event status='4' but no active row(fdeleted_flag_ck='0') in t_fah_uj_main.",
                        eventId, dbSystemId);
                    errorEventIds.add(eventId);
                    // Records whether any row exists at all; this choice picks change type 1 (rows
                    // exist) or 0 (none) in execute.
                    eventDataExists.put(eventId, !deleteFlags.isEmpty());
                }
            } else if ("9".equals(eventStatus)) {
                // 类型B: 状态9的事件需要所有数据标记为已删除
                if (!deleteFlags.isEmpty()) {
                    boolean hasNonDeletedRow = false;
                    for (String flag : deleteFlags) {
                        // Any flag other than '1', including '0' or null, counts as not deleted;
                        // for example, ['1','0'] is a type B error.
                        if (!"1".equals(flag)) {
                            hasNonDeletedRow = true;
                            break;
                        }
                    }
                    if (hasNonDeletedRow) {
                        LOGGER.info("Error Type B: event={}, scheme={}, event status='9' but not all UJ rows marked deleted(fdeleted_flag_ck='1').",
                            eventId, dbSystemId);
                        errorEventIds.add(eventId);
                        // Type B always has rows, so it always maps to change type 1.
                        eventDataExists.put(eventId, true);
                    }
                }
            }
        }

        return errorEventIds;
    }

    //================== 创建修复 CDC 记录 ==================

    /**
     * 为存在错误的事件创建补录 CDC 记录。
     * 此方法仅负责创建 CDC 数据库记录，不触发 redoTask（由主流程统一触发）。
     *
     * 1. 调用 insertEventHeaderCDCRecords 创建 requestTask + grpTask，获取 requestTaskId
     * 2. 查询该 requestTaskId 在模板 Scheme 下的 grpTask 分段坐标
     * 3. 将分段复制到目标 Scheme，分段坐标保持不变
     *
     * @param dbSystemId 宽表方案（数据库系统）ID
     * @param errorEventIds 出错的事件ID列表
     * @param dataChangeType 数据变更类型
     * @return 目标 Scheme 的 requestTaskId，失败返回 -1
     */
    private long createRepairCDCRecords(long dbSystemId, List<Long> errorEventIds, String dataChangeType) {
        LOGGER.info("Creating repair CDC records: scheme={}, errorEventCount={}, dataChangeType={}",
            dbSystemId, errorEventIds.size(), dataChangeType);

        // Step 1: 创建 CDC 记录
        long templateRequestTaskId;
        // The template insert runs inside TX.required. If it fails, -1 is returned before anything
        // is copied to the target scheme.
        try (TXHandle txh = TX.required()) {
            // Returns the template request task ID; the steps below find its group segments
            // through this ID.
            try {
                templateRequestTaskId = FahCDCEventHeaderInsertUtil.insertEventHeaderCDCRecords(
                    dbSystemId, errorEventIds, DEFAULT_BATCH_SIZE, dataChangeType);
                LOGGER.info("Template CDC records created: scheme={}, templateReqId={}", dbSystemId, templateRequestTaskId);
            } catch (Exception e) {
                txh.markRollback();
                throw e;
            }
        } catch (Exception e) {
            LOGGER.error("Template CDC insert failed for scheme {}, repair aborted: {}", dbSystemId, e.getMessage(), e);
            return -1;
        }

        // Step 2: 查询模板 Scheme 下的 grpTask 分段坐标
        List<long[]> templateGrpTasks = new ArrayList<>();
        try {
            // Segments are read in fseqno order so that the copies are inserted in the same
            // sequence.
            String queryGrpSql = "select fid, fsrcrecid_start, fsrcrecid_end, freccnt, fseqno"
                + " from t_fah_cdc_grptask"
                + " where frequestid = ? and fschemeid = ?"
                + " order by fseqno";
            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, queryGrpSql,
                    new Object[]{templateRequestTaskId, TEMPLATE_SCHEME_ID})) {
                for (Row row : ds) {
                    // The array layout is {fid, start, end, reccnt, seqno};
                    // replicateGrpTaskToScheme reads these indexes by position, so the two places
                    // must change together.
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
            // A query failure leaves the list empty, which the next check treats like "no
            // segments" and answers with -1.
            LOGGER.error("Query template grptask failed for reqId={}: {}", templateRequestTaskId, e.getMessage(), e);
        }

        // Without template segments there is nothing to copy, so the target scheme gets no request
        // task at all.
        if (templateGrpTasks.isEmpty()) {
            LOGGER.warn("No template grptask records found for reqId={}, cannot replicate to scheme {}.",
                templateRequestTaskId, dbSystemId);
            return -1;
        }

        // Step 3: 复制 requestTask + grpTask 到目标 Scheme（保持分段坐标）
        long schemeRequestTaskId = replicateGrpTaskToScheme(dbSystemId, errorEventIds, dataChangeType, templateRequestTaskId, templateGrpTasks);
        // On -1 the template records written in Step 1 are not removed; only the scheme-side copy
        // is missing.
        if (schemeRequestTaskId == -1) {
            LOGGER.warn("Replicate to scheme {} failed, template records (reqId={}) exist for future normal sync.", dbSystemId, templateRequestTaskId);
            return -1;
        }

        LOGGER.info("Repair CDC records created: scheme={}, templateReqId={}, schemeReqId={}",
            dbSystemId, templateRequestTaskId, schemeRequestTaskId);
        return schemeRequestTaskId;
    }

    /**
     * 将模板 Scheme 的 grpTask 复制到目标宽表 Scheme。
     *
     * 新的 grpTask 归属目标 Scheme 的 requestTask，分段坐标（seqno/start/end）与记录数原样保持，
     * 并通过 fsrcrefid 关联到模板 grpTask。
     */
    private long replicateGrpTaskToScheme(long dbSystemId, List<Long> eventIds,
        String dataChangeType, long templateRequestTaskId, List<long[]> templateGrpTasks) {
        // Any exception from the writes below returns -1, and writes completed before it are not
        // undone in this method.
        try {
            // 在目标 Scheme 创建 CDC 请求任务
            long dbSystemRequestTaskId = FahCDCEventHeaderInsertUtil.insertCDCRequestTask(dbSystemId, eventIds);

            // 设置 fparenttaskid = 模板 requestId，建立模板任务与子任务的父子关系
            String updateParentSql = "update t_fah_cdc_request_task set fparenttaskid = ? where fid = ?";
            // This parent link is what filterByCDCSyncStatus follows from a template request to
            // its children through rt.fparenttaskid.
            DB.execute(FAHCommonConstant.FI, updateParentSql, new Object[]{
                templateRequestTaskId, dbSystemRequestTaskId
            });

            // 复制 grpTask（分段坐标保持不变，fsrcrefid 链接到模板 grptask 记录）
            Date now = new Date();
            // Fourteen columns map to fourteen placeholders; each element in grpParams must keep
            // exactly that order.
            String insertGrpSql = "insert into t_fah_cdc_grptask (fid, fschemeid, frequestid, fcdctype, freccnt, fseqno,"
                + " fsrcrecid_start, fsrcrecid_end, fcreatetime, fmodifytime, fstatus, fdatachangetype, finstanceid, fsrcrefid)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            List<Object[]> grpParams = new ArrayList<>();
            for (long[] tmplGrp : templateGrpTasks) {
                long templateGrpId = tmplGrp[0]; // 模板 grptask 的 id（用于 fsrcrefid）
                // Each copied segment gets a new ID, while fsrcrefid keeps the template segment ID
                // so that events can be traced back later.
                long grpId = DB.genLongId("t_fah_cdc_grptask");
                // Copies start with status '0', which waitForRepairTasksCompletion and
                // secondaryValidation both treat as not yet completed. fcdctype is '9', and a null
                // change type becomes '0'.
                grpParams.add(new Object[]{
                    grpId, dbSystemId, dbSystemRequestTaskId,
                    "9", tmplGrp[3], tmplGrp[4],          // fcdctype, freccnt、fseqno（原样保持）
                    tmplGrp[1], tmplGrp[2],                // fsrcrecid_start/end（原样保持）
                    now, now, "0",
                    (dataChangeType != null ? dataChangeType : "0"), " ", templateGrpId // fsrcrefid → 模板 grptask id
                });
            }
            // Only reached with a non-empty template list, so this guard only matters if the
            // method is called directly with an empty list.
            if (!grpParams.isEmpty()) {
                DB.executeBatch(FAHCommonConstant.FI, insertGrpSql, grpParams);
            }

            LOGGER.info("Replicated grptask to scheme {}: grpCount={}, schemeReqId={}, templateReqId={}, fparenttaskid updated, fsrcrefid linked (no grptask_en, ref template via fsrcrefid)",
                dbSystemId, grpParams.size(), dbSystemRequestTaskId, templateRequestTaskId);
            // The scheme-side request ID is what execute polls and passes to secondaryValidation.
            return dbSystemRequestTaskId;
        } catch (Exception e) {
            LOGGER.error("Failed to replicate grptask to scheme {}: {}", dbSystemId, e.getMessage(), e);
            return -1;
        }
    }

    /**
     * 触发指定 Scheme 的 redoTask 补录执行。
     * 每个 Scheme 的 CDC 记录已创建完成后单独调用。
     *
     * @param dbSystemId 宽表方案（数据库系统）ID
     */
    void triggerSchemeRedoTask(long dbSystemId) {
        try {
            FahUJRedoASyncTask redoTask = new FahUJRedoASyncTask(dbSystemId, false);
            // The result string is only logged; its content is not checked.
            String redoResult = redoTask.redoTask();
            LOGGER.info("RedoTask triggered: scheme={}, result={}", dbSystemId, redoResult);
        } catch (Exception e) {
            // The failure is logged and swallowed, so the other schemes are still triggered and
            // the main flow goes on to waiting and validation.
            LOGGER.error("RedoTask failed for scheme {}. CDC records already committed and will be processed in next sync cycle: {}",
                dbSystemId, e.getMessage(), e);
        }
    }

    //================== Step 7: 反向校验（查宽表数据 → 校验事件状态） ==================

    /**
     * 反向校验：查询指定方案下宽表中所有 distinct 事件 ID(fdeleted_flag_ck != '1')，
     * 排除正向检查已处理的事件，对剩余事件判断：
     * <p>
     * - 事件不存在：标记宽表数据为已删除。
     * - 事件状态为 4：跳过。
     * - 事件状态为 9：需通过 CDC 修复。
     * - 其他状态：跳过，可能正在处理中，等待下次校验。
     *
     * @param dbSystemId      宽表方案（数据库系统）ID
     * @param startTime       时间范围起始（用于筛选宽表数据）
     * @param endTime         时间范围结束
     * @param forwardCheckedEventIds 正向检查已处理的事件ID集合
     * @return 需通过 CDC 修复的事件ID列表
     */
    private List<Long> checkWideTableReverseForScheme(long dbSystemId, Date startTime, Date endTime,
            Set<Long> forwardCheckedEventIds) {
        // An empty result means no repair is needed in this scheme, and it is also what every
        // early failure returns.
        List<Long> needRepairEventIds = new ArrayList<>();

        AbstractDimVlaDataQueryDaoService daoService;
        try {
            // If the DAO cannot be obtained, the scheme is skipped entirely, including the orphan
            // marking.
            daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService(dbSystemId);
        } catch (Exception e) {
            LOGGER.error("Reverse check - Failed to get DaoService for scheme {}: {}", dbSystemId, e.getMessage());
            return needRepairEventIds;
        }

        // 1. 查询宽表中所有 distinct 事件 ID（未删除记录，按创建时间粗筛）
        Set<Long> wideTableEventIds = new LinkedHashSet<>();
        // Filters on the wide table's own fcreatetime with the same window bounds. Only events
        // that have at least one row not flagged '1' are returned.
        String queryWTSql = "select distinct fsrceventid"
            + " from t_fah_uj_main"
            + " where fcreatetime >= ? and fcreatetime <= ?"
            + " and fdeleted_flag_ck != '1'";
        try (DataSet ds = daoService.queryDataSet(ALGO_KEY, queryWTSql, new Object[]{startTime, endTime})) {
            for (Row row : ds) {
                wideTableEventIds.add(row.getLong("fsrceventid"));
            }
        } catch (Exception e) {
            LOGGER.error("Reverse check - Query wide table failed for scheme {}: {}", dbSystemId, e.getMessage());
            // A failed scan returns no repairs and marks nothing deleted for this scheme.
            return needRepairEventIds;
        }

        LOGGER.info("Reverse check - Scheme {}: found {} distinct events in wide table.", dbSystemId, wideTableEventIds.size());

        // 2. 排除正向检查已处理的事件
        wideTableEventIds.removeAll(forwardCheckedEventIds);
        if (wideTableEventIds.isEmpty()) {
            LOGGER.info("Reverse check - Scheme {}: no extra events after excluding forward-checked ones.", dbSystemId);
            return needRepairEventIds;
        }
        LOGGER.info("Reverse check - Scheme {}: {} events remain after excluding forward-checked.", dbSystemId, wideTableEventIds.size());

        // 3. 批量查询这些事件的当前状态
        Map<Long, String> eventStatusMap = new LinkedHashMap<>();
        List<Long> eventIdList = new ArrayList<>(wideTableEventIds);
        for (List<Long> batch : partition(eventIdList, DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(batch.size());
            String sql = "select fid, fstatus from t_fah_event_header where fid in (" + placeholders + ")";
            // This query has no catch of its own, so an exception here leaves the method and ends
            // the whole run through execute's catch.
            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                for (Row row : ds) {
                    eventStatusMap.put(row.getLong("fid"), row.getString("fstatus"));
                }
            }
        }

        // 4. 按事件状态分类处理：不存在、4、9、其他
        List<Long> orphanedEventIds = new ArrayList<>();
        for (Long eventId : wideTableEventIds) {
            String status = eventStatusMap.get(eventId);
            // No header row with this fid means the event no longer exists (type C), and its
            // wide-table rows are marked deleted directly instead of through CDC.
            if (status == null) {
                orphanedEventIds.add(eventId);
                LOGGER.info("Reverse check - Scheme {}: event {} not found in event table, will mark as deleted.", dbSystemId, eventId);
            } else if ("4".equals(status)) {
                // 状态4且宽表有活动数据，跳过
            } else if ("9".equals(status)) {
                // Status 9 with active wide-table rows is the only case sent to CDC repair.
                needRepairEventIds.add(eventId);
                LOGGER.info("Reverse check - Scheme {}: event {} status='9' but wide table has active data, needs CDC repair.", dbSystemId, eventId);
            } else {
                // 其他状态 → 暂时跳过，可能正在处理中
                LOGGER.info("Reverse check - Scheme {}: event {} status='{}', skip (may be processing).", dbSystemId, eventId, status);
            }
        }

        // 5. 标记孤立数据为已删除
        if (!orphanedEventIds.isEmpty()) {
            LOGGER.info("Reverse check - Scheme {}: marking {} orphaned events as deleted in wide table.",
                dbSystemId, orphanedEventIds.size());
            // Runs synchronously before the method returns, so orphans are marked before any
            // repair records are created.
            markOrphanedDataAsDeleted(dbSystemId, daoService, orphanedEventIds);
        }

        return needRepairEventIds;
    }

    /**
     * 将孤立数据（宽表中存在但事件不存在）标记为已删除。
     * ClickHouse 使用 ALTER TABLE ... UPDATE mutation，其他数据库使用参数化 UPDATE。
     *
     * @param dbSystemId      宽表方案（数据库系统）ID
     * @param daoService      宽表数据查询 DAO
     * @param orphanedEventIds 孤立事件ID列表
     */
    private void markOrphanedDataAsDeleted(long dbSystemId, AbstractDimVlaDataQueryDaoService daoService,
            List<Long> orphanedEventIds) {
        // 获取数据库类型
        DatabaseTypeEnum dbType;
        try {
            // If the database type cannot be found, nothing is marked, and the orphans will show
            // up again in the next run.
            FahDatabaseCacheInfo cacheInfo = DatabaseDDLHelperFactory.getDatabaseCacheInfo(dbSystemId);
            dbType = cacheInfo.getDbType();
        } catch (Exception e) {
            LOGGER.error("Reverse check - Failed to get database type for scheme {}: {}", dbSystemId, e.getMessage());
            return;
        }

        boolean isClickHouse = DatabaseTypeEnum.ClickHouse == dbType;

        for (List<Long> batch : partition(orphanedEventIds, DEFAULT_BATCH_SIZE)) {
            try {
                // On ClickHouse the Long IDs are written straight into the statement, because the
                // update is sent as a single string with no parameters. Other databases bind them
                // as parameters.
                if (isClickHouse) {
                    // ClickHouse: ALTER TABLE ... UPDATE mutation，事件 ID 为 Long 直接拼接
                    StringBuilder sb = new StringBuilder();
                    sb.append("ALTER TABLE t_fah_uj_main UPDATE fdeleted_flag_ck = '1' WHERE fsrceventid IN (");
                    for (int i = 0; i < batch.size(); i++) {
                        if (i > 0) sb.append(',');
                        sb.append(batch.get(i));
                    }
                    sb.append(')');
                    // An ALTER TABLE ... UPDATE on ClickHouse is a mutation that is applied in the
                    // background, so the rows may still read as undeleted for a while after this
                    // returns.
                    daoService.executeSql(sb.toString());
                } else {
                    // 非 ClickHouse DB: 使用参数化 UPDATE
                    String placeholders = buildPlaceholders(batch.size());
                    String sql = "UPDATE t_fah_uj_main SET fdeleted_flag_ck = '1' WHERE fsrceventid IN (" + placeholders + ")";
                    daoService.executeSql(sql, batch.toArray());
                }
                LOGGER.info("Reverse check - Scheme {} ({}): marked {} orphaned records as deleted.", dbSystemId, dbType, batch.size());
            } catch (Exception e) {
                // A failed batch is logged and the loop goes on, so the other batches are still
                // marked.
                LOGGER.error("Reverse check - Failed to mark orphaned data as deleted for scheme {} ({}): {}",
                    dbSystemId, dbType, e.getMessage(), e);
            }
        }
    }

    //================== 二次校验（回写未完成的数据问题） ==================

    /**
     * 二次校验：针对本次生成的 requestTaskId，检查对应 groupTask 的完成状态。
     * <ul>
     *   <li>状态 8: 失败 → 回写</li>
     *   <li>状态 4: 完成，重新回查宽表验证数据一致性，未通过则回写</li>
     *   <li>状态 0/2: 未完成，跳过</li>
     *   <li>其他状态: 记录告警，跳过</li>
     * </ul>
     * 问题数据回写到 t_fah_ujrepairinfo。
     *
     * @param errorEventsByScheme       Scheme ID -> 怀疑有错误的事件 ID 列表
     * @param repairRequestTaskIds      Scheme ID -> requestTask ID 列表（由 createRepairCDCRecords 返回）
     * @param eventStatusMap            Event ID -> 事件状态（用于二次校验复核）
     */
    private void secondaryValidation(Map<Long, List<Long>> errorEventsByScheme,
        Map<Long, List<Long>> repairRequestTaskIds, Map<Long, String> eventStatusMap) {
        // With no request IDs there is nothing to validate, and no repair rows are written.
        if (repairRequestTaskIds == null || repairRequestTaskIds.isEmpty()) {
            LOGGER.info("Secondary validation: no repair request task IDs, skip.");
            return;
        }

        LOGGER.info("Secondary validation start: schemes={}, total requestTaskIds={}",
            repairRequestTaskIds.keySet(), repairRequestTaskIds.values().stream().mapToInt(List::size).sum());
        long svStartTime = System.currentTimeMillis();

        // 收集本次创建的所有 requestTaskId，构建反向索引
        Map<Long, Long> requestIdToSchemeId = new LinkedHashMap<>();
        // One list of all request IDs for batching, plus a reverse index request → scheme, so each
        // group task can be routed back to the scheme it must be rechecked in.
        List<Long> allRequestIds = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : repairRequestTaskIds.entrySet()) {
            for (Long reqId : entry.getValue()) {
                requestIdToSchemeId.put(reqId, entry.getKey());
                allRequestIds.add(reqId);
            }
        }

        // ===== 查询本次创建的 groupTask 状态（含错误信息） =====
        Map<Long, String> grpTaskStatusMap = new LinkedHashMap<>();
        Map<Long, String> grpTaskErrorMsgMap = new LinkedHashMap<>();
        // grpTaskId -> requestTaskId，用于查找 schemeId
        Map<Long, Long> grpTaskToRequestIdMap = new LinkedHashMap<>();

        try {
            for (List<Long> batch : partition(allRequestIds, DEFAULT_BATCH_SIZE)) {
                String ph = buildPlaceholders(batch.size());
                String sql = "select fid, frequestid, fstatus, ferrormsg"
                    + " from t_fah_cdc_grptask"
                    + " where frequestid in (" + ph + ")";
                // A single query per batch loads status, error message and parent request
                // together, so no extra lookups are needed later.
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                    for (Row row : ds) {
                        long grpTaskId = row.getLong("fid");
                        grpTaskStatusMap.put(grpTaskId, row.getString("fstatus"));
                        grpTaskErrorMsgMap.put(grpTaskId, row.getString("ferrormsg"));
                        grpTaskToRequestIdMap.put(grpTaskId, row.getLong("frequestid"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Secondary validation: failed to query grptask status: {}", e.getMessage(), e);
            // If the status query fails, nothing at all is written to the repair table for this
            // run.
            return;
        }

        if (grpTaskStatusMap.isEmpty()) {
            LOGGER.info("Secondary validation: no grptask records found for given requestTaskIds.");
            return;
        }

        // ===== 分类 =====
        // 分类规则：
        //   - 8: 失败 → 需要回写
        //   - 4: 完成，重新验证数据一致性
        //   - 0/2: 未完成，记录日志跳过
        //   - 其他: 未知状态，记录告警跳过
        Map<Long, String> needRecordEvents = new LinkedHashMap<>(); // EventId -> 问题描述
        List<Long> failedGrpTaskIds = new ArrayList<>();
        List<Long> completedGrpTaskIds = new ArrayList<>();

        for (Map.Entry<Long, String> entry : grpTaskStatusMap.entrySet()) {
            long grpTaskId = entry.getKey();
            String status = entry.getValue();

            // Failed groups are recorded with their own error message; no recheck of the wide
            // table is made for them.
            if ("8".equals(status)) {
                // 状态8: 失败 → 需要回写
                failedGrpTaskIds.add(grpTaskId);
                LOGGER.info("Secondary validation: grpTask {} status=FAILURE(8)", grpTaskId);
                continue;
            }

            if ("4".equals(status)) {
                // 状态4: 完成，重新验证数据一致性
                completedGrpTaskIds.add(grpTaskId);
                continue;
            }

            // Groups still at '0' or '2' after polling are neither rechecked nor recorded; they
            // only show up again if a later run finds the same mismatch.
            if ("0".equals(status) || "2".equals(status)) {
                LOGGER.info("Secondary validation: grpTask {} status='{}' (not completed), skip.", grpTaskId, status);
            } else {
                LOGGER.warn("Secondary validation: grpTask {} has unknown status='{}', skip.", grpTaskId, status);
            }
        }

        // ===== 为失败的 groupTask 关联事件 =====
        if (!failedGrpTaskIds.isEmpty()) {
            // The copied scheme groups have no grptask_en rows of their own, so their events are
            // usually found through the fsrcrefid link to the template group.
            Map<Long, List<Long>> grpTaskToEventIds = queryGrpTaskEventMapping(failedGrpTaskIds);
            for (Long grpTaskId : failedGrpTaskIds) {
                String errorMsg = grpTaskErrorMsgMap.get(grpTaskId);
                List<Long> eventIds = grpTaskToEventIds.getOrDefault(grpTaskId, Collections.emptyList());
                for (Long eventId : eventIds) {
                    // A missing message becomes "CDC GROUPTASK ERROR.". If one event is in several
                    // failed groups, the last message wins.
                    needRecordEvents.put(eventId, errorMsg != null ? errorMsg : "CDC GROUPTASK ERROR.");
                }
            }
        }

        // ===== 对完成的 groupTask 重新校验数据一致性 =====
        if (!completedGrpTaskIds.isEmpty()) {
            // Completed groups are mapped to events in one batched lookup before each group is
            // rechecked.
            Map<Long, List<Long>> grpTaskToEventIds = queryGrpTaskEventMapping(completedGrpTaskIds);
            for (Long grpTaskId : completedGrpTaskIds) {
                List<Long> eventIds = grpTaskToEventIds.getOrDefault(grpTaskId, Collections.emptyList());
                if (eventIds.isEmpty()) continue;

                // 获取对应的 schemeId
                Long requestId = grpTaskToRequestIdMap.get(grpTaskId);
                // Without a scheme ID the recheck cannot choose a wide-table database, so that
                // group's events are neither rechecked nor recorded.
                Long schemeId = requestId != null ? requestIdToSchemeId.get(requestId) : null;
                if (schemeId == null) {
                    LOGGER.warn("Secondary validation: cannot find schemeId for grpTask {}, skip re-validation.", grpTaskId);
                    continue;
                }

                try {
                    // 重新回查宽表，校验这些事件的数据一致性
                    Set<Long> eventIdSet = new LinkedHashSet<>(eventIds);
                    Map<Long, Boolean> tmpDataExists = new LinkedHashMap<>();
                    // Reruns the forward check against the current wide table. Events found by the
                    // reverse check have no entry in eventStatusMap and are skipped, so they reach
                    // the repair table only through a failed group.
                    List<Long> stillErrorEvents = checkUJDataForScheme(schemeId, eventIdSet, eventStatusMap, tmpDataExists);
                    if (!stillErrorEvents.isEmpty()) {
                        for (Long eventId : stillErrorEvents) {
                            // Overwrites any failure message already stored for the same event,
                            // because completed groups are processed after failed ones.
                            needRecordEvents.put(eventId, "CDC DATA DIFFERENCE, schemeId=" + schemeId);
                        }
                        LOGGER.info("Secondary validation: grpTask {} completed but {} events still inconsistent.",
                            grpTaskId, stillErrorEvents.size());
                    } else {
                        LOGGER.info("Secondary validation: grpTask {} completed and all events consistent.", grpTaskId);
                    }
                } catch (Exception e) {
                    LOGGER.error("Secondary validation: re-validation failed for grpTask {}: {}", grpTaskId, e.getMessage(), e);
                }
            }
        }

        if (needRecordEvents.isEmpty()) {
            LOGGER.info("Secondary validation completed: no events need repair info recording.");
            return;
        }

        LOGGER.info("Secondary validation: {} events need repair info recording.", needRecordEvents.size());

        // ===== 查询事件头信息（编号、源单编号） =====
        Set<Long> allNeedRecordEventIds = needRecordEvents.keySet();
        Map<Long, String> eventNumberMap = new LinkedHashMap<>();
        Map<Long, String> eventSrcBillNoMap = new LinkedHashMap<>();
        // A failed header lookup is only logged; the affected rows are still inserted with empty
        // event and source bill numbers.
        try {
            for (List<Long> batch : partition(new ArrayList<>(allNeedRecordEventIds), DEFAULT_BATCH_SIZE)) {
                String ph = buildPlaceholders(batch.size());
                String sql = "select fid, fnumber, fsrc_billno"
                    + " from t_fah_event_header"
                    + " where fid in (" + ph + ")";
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                    for (Row row : ds) {
                        long eventId = row.getLong("fid");
                        eventNumberMap.put(eventId, row.getString("fnumber"));
                        eventSrcBillNoMap.put(eventId, row.getString("fsrc_billno"));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Secondary validation: failed to query event header info: {}", e.getMessage(), e);
        }

        // ===== 查询事件分录类型 =====
        Map<Long, Set<Long>> eventLineTypesMap = new LinkedHashMap<>();
        try {
            for (List<Long> batch : partition(new ArrayList<>(allNeedRecordEventIds), DEFAULT_BATCH_SIZE)) {
                String ph = buildPlaceholders(batch.size());
                // One repair row is written per distinct line type, so this lookup decides how
                // many rows each event gets.
                String sql = "select distinct fid, flinetypeid from t_fah_event_line where fid in (" + ph + ")";
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                    for (Row row : ds) {
                        long eventId = row.getLong("fid");
                        eventLineTypesMap.computeIfAbsent(eventId, k -> new LinkedHashSet<>())
                            .add(row.getLong("flinetypeid"));
                    }
                }
            }
        } catch (Exception e) {
            // If the line-type query fails, every event falls back to a single row with an empty
            // line type.
            LOGGER.error("Secondary validation: failed to query event line types: {}", e.getMessage(), e);
        }

        // ===== 批量插入修复信息表 =====
        String insertSql = "insert into " + T_FAH_UJREPAIRINFO
            + " (fid, ftaskno, ftaskname, fplanno, fplanname, feventno, fsrcbillno, fevevtlinetype, fstatus, fnotrepairinfo)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        List<Object[]> paramsList = new ArrayList<>();
        // Each event yields at least one row. For example, an event with line types {11, 12}
        // yields two rows with the same truncated message.
        for (Map.Entry<Long, String> entry : needRecordEvents.entrySet()) {
            Long eventId = entry.getKey();
            // Messages are cut to MAX_ERROR_MSG_LENGTH here, once per event, and the result is
            // shared by all of that event's rows.
            String errorMsg = truncateErrorMsg(entry.getValue());
            String eventNo = eventNumberMap.getOrDefault(eventId, "");
            String srcBillNo = eventSrcBillNoMap.getOrDefault(eventId, "");

            Set<Long> lineTypes = eventLineTypesMap.get(eventId);
            if (lineTypes != null && !lineTypes.isEmpty()) {
                for (Long lineTypeId : lineTypes) {
                    paramsList.add(new Object[]{
                        DB.genLongId(T_FAH_UJREPAIRINFO),
                        REPAIR_TASK_NO,
                        REPAIR_TASK_NAME,
                        REPAIR_PLAN_NO,
                        REPAIR_PLAN_NAME,
                        eventNo,
                        srcBillNo,
                        String.valueOf(lineTypeId),
                        REPAIR_STATUS,
                        errorMsg
                    });
                }
            } else {
                // 事件无分录时插入一条空分录类型记录
                paramsList.add(new Object[]{
                    DB.genLongId(T_FAH_UJREPAIRINFO),
                    REPAIR_TASK_NO,
                    REPAIR_TASK_NAME,
                    REPAIR_PLAN_NO,
                    REPAIR_PLAN_NAME,
                    eventNo,
                    srcBillNo,
                    "",
                    REPAIR_STATUS,
                    errorMsg
                });
            }
        }

        // All rows are inserted in one batch; if it fails, everything is logged and the task moves
        // on with no rows inserted.
        if (!paramsList.isEmpty()) {
            try {
                DB.executeBatch(FAHCommonConstant.FI, insertSql, paramsList);
                LOGGER.info("Secondary validation: inserted {} repair info records into {}.", paramsList.size(), T_FAH_UJREPAIRINFO);
            } catch (Exception e) {
                LOGGER.error("Secondary validation: failed to insert repair info records: {}", e.getMessage(), e);
            }
        }

        LOGGER.info("Secondary validation completed, cost {}ms.", System.currentTimeMillis() - svStartTime);
    }

    /**
     * 查询 groupTask ID 映射到其关联的源事件 ID。
     * 先直接从 t_fah_cdc_grptask_en 读取；查不到的 groupTask 再通过 fsrcrefid
     * 关联到模板 groupTask 的 t_fah_cdc_grptask_en 记录。
     *
     * @param grpTaskIds groupTask ID 列表
     * @return Map: grpTaskId -> 关联的源事件 ID 列表
     */
    private Map<Long, List<Long>> queryGrpTaskEventMapping(List<Long> grpTaskIds) {
        // Group IDs with no events found in either lookup are missing from the result; callers use
        // getOrDefault with an empty list for them.
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        try {
            // 方法1: 直接从 grptask_en 查对应的 grptask
            for (List<Long> batch : partition(grpTaskIds, DEFAULT_BATCH_SIZE)) {
                String ph = buildPlaceholders(batch.size());
                // Direct lookup: a group ID that has its own grptask_en rows maps to their
                // fsrcrecid values.
                String sql = "select fid, fsrcrecid from t_fah_cdc_grptask_en"
                    + " where fid in (" + ph + ")";
                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                    for (Row row : ds) {
                        result.computeIfAbsent(row.getLong("fid"), k -> new ArrayList<>())
                            .add(row.getLong("fsrcrecid"));
                    }
                }
            }

            // 直接查询不到的，通过 fsrcrefid 关联模板 grptask 的明细映射回事件
            List<Long> missingIds = new ArrayList<>();
            // Only groups with nothing from the direct lookup go to the fsrcrefid join, so no
            // group gets events from both sources.
            for (Long id : grpTaskIds) {
                if (!result.containsKey(id)) {
                    missingIds.add(id);
                }
            }
            if (!missingIds.isEmpty()) {
                for (List<Long> batch : partition(missingIds, DEFAULT_BATCH_SIZE)) {
                    String ph = buildPlaceholders(batch.size());
                    // Joins each copied group to the template group's detail rows through
                    // fsrcrefid and returns the source event IDs under the copied group's ID.
                    String sql = "select g.fid as grpid, en.fsrcrecid"
                        + " from t_fah_cdc_grptask g"
                        + " join t_fah_cdc_grptask_en en on g.fsrcrefid = en.fid"
                        + " where g.fid in (" + ph + ") and g.fsrcrefid is not null";
                    try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                        for (Row row : ds) {
                            result.computeIfAbsent(row.getLong("grpid"), k -> new ArrayList<>())
                                .add(row.getLong("fsrcrecid"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception in either phase keeps the mappings found before it and returns them as
            // a partial result.
            LOGGER.error("Secondary validation: failed to query grptask_en mapping: {}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * 截断错误信息至最大长度
     */
    private String truncateErrorMsg(String msg) {
        // Null becomes an empty string, so the fnotrepairinfo column never receives null from this
        // method.
        if (msg == null) {
            return "";
        }
        if (msg.length() > MAX_ERROR_MSG_LENGTH) {
            // The result is always exactly the limit. For example, a 2500-character message gives
            // the first 1997 characters plus "...", which is 2000.
            return msg.substring(0, MAX_ERROR_MSG_LENGTH - 3) + "...";
        }
        return msg;
    }

    //================== Step 4: 排除待变更事件 ==================

    /**
     * 排除在 t_fah_cdc_changed_evts 中存在待处理变更记录（fstatus=0, fopertype=1）的事件，
     * 这类事件数据暂未稳定，不参与一致性校验。
     */
    Set<Long> filterByPendingChangedEvts(Set<Long> eventIds) {
        // The same set instance is returned, not a copy, just as when nothing is pending.
        if (eventIds.isEmpty()) {
            return eventIds;
        }

        // 分批查询待变更记录，收集所有待变更的事件ID
        Set<Long> pendingEventIds = new HashSet<>();
        List<Long> eventIdList = new ArrayList<>(eventIds);
        for (List<Long> batch : partition(eventIdList, DEFAULT_BATCH_SIZE)) {
            String placeholders = buildPlaceholders(batch.size());
            // Only rows with fstatus '0' and fopertype '1' count as pending; distinct keeps one
            // row per event.
            String sql = "select distinct fsrcrecid from t_fah_cdc_changed_evts"
                + " where fsrcrecid in (" + placeholders + ")"
                + " and fstatus = '0' and fopertype = '1'";

            // There is no catch here, so a query failure ends the run through execute's catch.
            try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                for (Row row : ds) {
                    pendingEventIds.add(row.getLong("fsrcrecid"));
                }
            }
        }

        if (!pendingEventIds.isEmpty()) {
            LOGGER.info("Filtered out {} events with pending CDC change records.", pendingEventIds.size());
            // A new set is built so that the caller's set is not changed.
            Set<Long> result = new LinkedHashSet<>(eventIds);
            result.removeAll(pendingEventIds);
            return result;
        }

        return eventIds;
    }

    //================== 修复 CDC 记录轮询等待 ==================

    /**
     * 轮询等待修复 CDC 任务完成：检查指定 requestTaskId 列表下是否仍有
     * 状态为 0 或 2 的 groupTask。
     * <p>
     * 轮询间隔由 {@link #POLL_INTERVAL_MS} 控制，最大重试次数由 {@link #MAX_POLL_RETRIES} 控制。
     *
     * @param repairRequestTaskIds Scheme ID → requestTask ID 列表
     */
    void waitForRepairTasksCompletion(Map<Long, List<Long>> repairRequestTaskIds) {
        List<Long> allRequestIds = new ArrayList<>();
        for (List<Long> ids : repairRequestTaskIds.values()) {
            allRequestIds.addAll(ids);
        }
        if (allRequestIds.isEmpty()) {
            return;
        }

        // Each attempt sleeps first and checks afterwards, so even repairs that are already done
        // wait at least one full interval.
        for (int attempt = 1; attempt <= MAX_POLL_RETRIES; attempt++) {
            LOGGER.info("Waiting {}ms for CDC repair tasks (attempt {}/{})...", POLL_INTERVAL_MS, attempt, MAX_POLL_RETRIES);
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                LOGGER.warn("Sleep interrupted during repair task wait.", e);
                // The interrupt flag is restored and polling stops; the loop then falls through to
                // the "max retries" log line.
                Thread.currentThread().interrupt();
                break;
            }

            // 检查修复任务下是否存在未完成的 groupTask
            boolean allCompleted = true;
            for (List<Long> batch : partition(allRequestIds, DEFAULT_BATCH_SIZE)) {
                String ph = buildPlaceholders(batch.size());
                // Any group still at '0' or '2' under these requests means the repair has not
                // finished.
                String sql = "select top 1 1 from t_fah_cdc_grptask"
                    + " where frequestid in (" + ph + ")"
                    + " and fstatus in ('0', '2')"; // 0/2: 未完成

                try (DataSet ds = FahDB.queryDataSet(ALGO_KEY, FAHCommonConstant.FI, sql, batch.toArray())) {
                    // Having any row is enough; the content of the row is never read.
                    if (ds.hasNext()) {
                        allCompleted = false;
                        // Stops scanning the remaining batches for this attempt, because one
                        // unfinished group already decides the result.
                        break;
                    }
                }
            }

            if (allCompleted) {
                LOGGER.info("All repair tasks completed after {} attempts.", attempt);
                return;
            }
            LOGGER.info("Some repair tasks still in progress after attempt {}.", attempt);
        }

        LOGGER.info("Reached max poll retries ({}), proceeding with secondary validation.", MAX_POLL_RETRIES);
    }

    //================== 工具方法 ==================

    /**
     * 构建占位符 SQL：生成 N 个 "?" 用逗号分隔
     */
    private String buildPlaceholders(int count) {
        // For example, count 3 gives "?,?,?" and count 0 gives an empty string. Callers only pass
        // non-empty batches from partition.
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 将 List 按 chunkSize 分批
     */
    private <T> List<List<T>> partition(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>(16);
        // The chunks are subList views backed by the input list. For example, 2500 IDs in chunks
        // of 1000 give sizes 1000, 1000 and 500, and an empty list gives no chunks, so callers'
        // loops do not run.
        for (int i = 0; i < list.size(); i += chunkSize) {
            chunks.add(list.subList(i, Math.min(i + chunkSize, list.size())));
        }
        return chunks;
    }

    /**
     * 构建参数数组：主键值后追加额外参数
     */
    private Object[] buildParams(List<Long> ids, Object... extraParams) {
        // IDs come first and the extra values follow. For example, ids [5, 6] with one extra value
        // T give [5, 6, T], which matches SQL that has the IN list before the trailing
        // placeholders.
        Object[] params = new Object[ids.size() + extraParams.length];
        for (int i = 0; i < ids.size(); i++) {
            params[i] = ids.get(i);
        }
        System.arraycopy(extraParams, 0, params, ids.size(), extraParams.length);
        return params;
    }

}
