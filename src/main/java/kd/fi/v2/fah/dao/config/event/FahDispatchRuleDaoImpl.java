/*
 * Reads and writes event dispatch schemes (fah_evt_dispatch_scheme), their applicable orgs
 * (fah_valmap_type_org) and their rule rows. Saved rule rows live in t_fah_evt_disp_rule; while a
 * scheme page is open, its edits go to t_fah_evt_disp_rule_tmp under the page's batch id, each
 * row marked as added (A), updated (U) or deleted (D), and the save operation applies them. The
 * rows a page shows are therefore the saved rows that the batch has not touched, plus the batch's
 * added and updated rows.
 */
package kd.fi.v2.fah.dao.config.event;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahDispatchRuleDaoImpl {
    private static final DBRoute ROUTE = new DBRoute("ai");
    private static final String SCHEME = "fah_evt_dispatch_scheme";
    private static final String SCHEME_TABLE = "t_fah_evt_disp_scheme";
    private static final String RULE_TABLE = "t_fah_evt_disp_rule";
    private static final String TEMP_TABLE = "t_fah_evt_disp_rule_tmp";
    private static final String RULE_COLUMNS = "fid, fdispatchid, fserialnumber, forgid, fvaluezone, fdispgrp, feffectdate,"
            + " fexpiredate, fstatus, fenable, fneedgenevt, frulenote, fkey1, fkey2, fkey3, fkey4, fkey5";
    private static final String SHOWN_COLUMNS = "fid id, fserialnumber serialnumber, forgid orgid, fdispgrp dispgrp,"
            + " feffectdate effectdate, fexpiredate expiredate, fstatus status, fenable enable_en, fneedgenevt need_gen_evt,"
            + " frulenote rulenote";

    private FahDispatchRuleDaoImpl() {
    }

    /** The number of the source bill the scheme dispatches, or null. */
    public static String queryDispatchSchemeBill(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "group.number", new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme == null ? null : scheme.getString("group.number");
    }

    /** The zone settings saved with the scheme, or null when it has none. */
    public static DispatchZoneFieldSettingInfo queryDispatchZoneFieldSettingInfo(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "fieldsetting", new QFilter[]{new QFilter("id", "=", schemeId)});
        String json = scheme == null ? null : scheme.getString("fieldsetting");
        return StringUtils.isEmpty(json) ? null : FahSerializeHelper.fromJsonString(json, DispatchZoneFieldSettingInfo.class);
    }

    public static DynamicObject queryDispatchScheme(Long schemeId) {
        return QueryServiceHelper.queryOne(SCHEME, "id,number,issystem,enable", new QFilter[]{new QFilter("id", "=", schemeId)});
    }

    /**
     * The rule rows the page shows for one zone of a scheme: columns id, serialnumber, orgid,
     * dispgrp, effectdate, expiredate, status, enable_en, need_gen_evt, rulenote and one column per
     * condition field of the zone, named by its db field; ordered by serial number. A null org
     * gives the rows of every org, a null serial set every serial number.
     */
    public static DataSet queryDataSet(Long schemeId, String batchId, Long orgId, String zone, Set<Integer> serialNumbers,
                                       DispatchZoneInfo zoneInfo) {
        StringBuilder columns = new StringBuilder(SHOWN_COLUMNS);
        if (zoneInfo.getFieldSettings() != null) {
            for (DispatchFieldInfo field : zoneInfo.getFieldSettings()) {
                columns.append(", ").append(keyColumn(field.getDbfield()));
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder(" where fdispatchid = ? and fvaluezone = ?");
        params.add(schemeId);
        params.add(zone);
        if (orgId != null) {
            where.append(" and forgid = ?");
            params.add(orgId);
        }
        if (serialNumbers != null && !serialNumbers.isEmpty()) {
            where.append(" and fserialnumber in (").append(marks(serialNumbers.size())).append(')');
            params.addAll(serialNumbers);
        }
        List<Object> all = new ArrayList<>(params);
        all.add(batchId);
        all.addAll(params);
        all.add(batchId);
        String sql = "select " + columns + " from " + RULE_TABLE + " r" + where
                + " and not exists (select 1 from " + TEMP_TABLE + " t where t.fid = r.fid and t.fbatchid = ?)"
                + " union all select " + columns + " from " + TEMP_TABLE + where + " and fbatchid = ? and fchangetype <> 'D'"
                + " order by serialnumber";
        return DB.queryDataSet(FahDispatchRuleDaoImpl.class.getName(), ROUTE, sql, all.toArray());
    }

    /** Whether the org (and zone, when given) holds rule rows the page shows. */
    public static boolean isExistData(Long schemeId, Long orgId, String zone, String batchId) {
        return !shownRows(schemeId, orgId, zone, batchId).isEmpty();
    }

    /** Ids and sources (saved or temporary) of the rule rows the page shows. */
    private static List<Map<String, Object>> shownRows(Long schemeId, Long orgId, String zone, String batchId) {
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder(" where fdispatchid = ?");
        params.add(schemeId);
        if (orgId != null) {
            where.append(" and forgid = ?");
            params.add(orgId);
        }
        if (zone != null) {
            where.append(" and fvaluezone = ?");
            params.add(zone);
        }
        List<Object> all = new ArrayList<>(params);
        all.add(batchId);
        all.addAll(params);
        all.add(batchId);
        return rows("select fid, 'S' fsource from " + RULE_TABLE + " r" + where
                + " and not exists (select 1 from " + TEMP_TABLE + " t where t.fid = r.fid and t.fbatchid = ?)"
                + " union all select fid, fchangetype fsource from " + TEMP_TABLE + where + " and fbatchid = ? and fchangetype <> 'D'",
                all.toArray());
    }

    /**
     * Writes a page's changes to the temporary table, the condition field values of each row in
     * the columns of fieldInfos, position by position. A row added on the page stays an addition
     * when it is updated again, and disappears when it is deleted.
     */
    public static void insertTempData(List<DispatchFieldInfo> fieldInfos, Map<DataChangeTypeEnum, List<EventDispatchRuleData>> tempData) {
        for (Map.Entry<DataChangeTypeEnum, List<EventDispatchRuleData>> entry : tempData.entrySet()) {
            for (EventDispatchRuleData data : entry.getValue()) {
                String before = tempChangeType(data.getId(), data.getBatchId());
                String changeType = data.getChangeType();
                if (DataChangeTypeEnum.ADD.getCode().equals(before)) {
                    if (DataChangeTypeEnum.DELETE.getCode().equals(changeType)) {
                        deleteTemp(data.getId(), data.getBatchId());
                        continue;
                    }
                    changeType = before;
                }
                deleteTemp(data.getId(), data.getBatchId());
                insertTemp(fieldInfos, data, changeType);
            }
        }
    }

    private static String tempChangeType(Long id, String batchId) {
        List<Map<String, Object>> rows = rows("select fchangetype from " + TEMP_TABLE + " where fid = ? and fbatchid = ?",
                new Object[]{id, batchId});
        return rows.isEmpty() ? null : (String) rows.get(0).get("fchangetype");
    }

    private static void deleteTemp(Long id, String batchId) {
        DB.update(ROUTE, "delete from " + TEMP_TABLE + " where fid = ? and fbatchid = ?", new Object[]{id, batchId});
    }

    private static void insertTemp(List<DispatchFieldInfo> fieldInfos, EventDispatchRuleData data, String changeType) {
        StringBuilder cols = new StringBuilder("fid, fdispatchid, fserialnumber, forgid, fvaluezone, fdispgrp, feffectdate, fexpiredate,"
                + " fstatus, fenable, fneedgenevt, frulenote, fbatchid, fchangetype");
        List<Object> values = new ArrayList<>(Arrays.asList(data.getId(), data.getDispatchId(), data.getSerialNumber(), data.getOrgId(),
                data.getValueZone(), data.getDispGrp(), timestamp(data.getEffectDate()), timestamp(data.getExpireDate()),
                data.getStatus(), data.getEnable(), data.getNeedGenEvt(), data.getRuleNote(), data.getBatchId(), changeType));
        List<Object> keys = data.getInParamKey();
        if (fieldInfos != null && keys != null) {
            for (int i = 0; i < fieldInfos.size() && i < keys.size(); i++) {
                cols.append(", ").append(keyColumn(fieldInfos.get(i).getDbfield()));
                values.add(keys.get(i) == null ? null : keys.get(i).toString());
            }
        }
        DB.update(ROUTE, "insert into " + TEMP_TABLE + " (" + cols + ") values (" + marks(values.size()) + ")", values.toArray());
    }

    private static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Records in the page's batch that the shown rows of an org (and zone, when given) are
     * deleted: saved rows get a deletion mark, rows added on the page are dropped.
     */
    public static void deleteShownRows(Long schemeId, String batchId, Long orgId, String zone) {
        for (Map<String, Object> row : shownRows(schemeId, orgId, zone, batchId)) {
            Long id = ((Number) row.get("fid")).longValue();
            Object source = row.get("fsource");
            if ("S".equals(source)) {
                DB.update(ROUTE, "insert into " + TEMP_TABLE + " (" + RULE_COLUMNS + ", fbatchid, fchangetype) select " + RULE_COLUMNS
                        + ", ?, ? from " + RULE_TABLE + " where fid = ?", new Object[]{batchId, DataChangeTypeEnum.DELETE.getCode(), id});
            } else if (DataChangeTypeEnum.ADD.getCode().equals(source)) {
                deleteTemp(id, batchId);
            } else {
                DB.update(ROUTE, "update " + TEMP_TABLE + " set fchangetype = ? where fid = ? and fbatchid = ?",
                        new Object[]{DataChangeTypeEnum.DELETE.getCode(), id, batchId});
            }
        }
    }

    /**
     * Drops the rows of zones that no longer have condition fields, and clears the columns of
     * the condition fields a zone dropped, in the page's batch.
     */
    public static void deleteDataByZoneAndDbFields(Long schemeId, Set<String> deletedZones, Map<String, Set<String>> deletedDbFields,
                                                   String batchId) {
        for (String zone : deletedZones) {
            deleteShownRows(schemeId, batchId, null, zone);
        }
        for (Map.Entry<String, Set<String>> entry : deletedDbFields.entrySet()) {
            DB.update(ROUTE, "insert into " + TEMP_TABLE + " (" + RULE_COLUMNS + ", fbatchid, fchangetype) select " + RULE_COLUMNS
                    + ", ?, ? from " + RULE_TABLE + " r where fdispatchid = ? and fvaluezone = ? and not exists (select 1 from "
                    + TEMP_TABLE + " t where t.fid = r.fid and t.fbatchid = ?)",
                    new Object[]{batchId, DataChangeTypeEnum.UPDATE.getCode(), schemeId, entry.getKey(), batchId});
            for (String dbField : entry.getValue()) {
                DB.update(ROUTE, "update " + TEMP_TABLE + " set " + keyColumn(dbField) + " = null where fdispatchid = ? and fvaluezone = ?"
                        + " and fbatchid = ?", new Object[]{schemeId, entry.getKey(), batchId});
            }
        }
    }

    /**
     * Copies the saved rule rows of one scheme into the page's batch as rows added to another,
     * with new ids; the event rule groups they dispatch to are copied into the page cache first,
     * and the rows point to the copies.
     */
    public static void copyFromDisSchemeData(IPageCache cache, Long fromSchemeId, Long toSchemeId, String batchId) {
        Map<Long, Long> groupIds = new HashMap<>();
        EventDispatchSchemeUtils.cacheAllSchemeEntryData(cache, fromSchemeId, toSchemeId, true, groupIds);
        List<Map<String, Object>> rows = rows("select " + RULE_COLUMNS + " from " + RULE_TABLE + " where fdispatchid = ? order by fid",
                new Object[]{fromSchemeId});
        for (Map<String, Object> row : rows) {
            row.put("fid", DB.genLongId(RULE_TABLE));
            row.put("fdispatchid", toSchemeId);
            Object group = row.get("fdispgrp");
            if (group != null && groupIds.containsKey(((Number) group).longValue())) {
                row.put("fdispgrp", groupIds.get(((Number) group).longValue()));
            }
            List<Object> values = new ArrayList<>(row.values());
            values.add(batchId);
            values.add(DataChangeTypeEnum.ADD.getCode());
            DB.update(ROUTE, "insert into " + TEMP_TABLE + " (" + RULE_COLUMNS + ", fbatchid, fchangetype) values ("
                    + marks(values.size()) + ")", values.toArray());
        }
    }

    /** Whether another scheme (another master id) already uses the number. */
    public static boolean isNumberExist(String number, Long masterId) {
        return QueryServiceHelper.exists(SCHEME, new QFilter[]{new QFilter("number", "=", number), new QFilter("masterid", "!=", masterId)});
    }

    /** For each "orgId$zone", the serial numbers of the page's rows whose end date is before their start date. */
    public static Map<String, Set<Integer>> queryTimeIllegalTempData(Long schemeId, String batchId) {
        List<Map<String, Object>> rows = rows("select forgid, fvaluezone, fserialnumber from " + TEMP_TABLE
                + " where fdispatchid = ? and fbatchid = ? and fchangetype <> ? and fexpiredate < feffectdate order by forgid, fvaluezone",
                new Object[]{schemeId, batchId, DataChangeTypeEnum.DELETE.getCode()});
        Map<String, Set<Integer>> result = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            result.computeIfAbsent(row.get("forgid") + "$" + row.get("fvaluezone"), k -> new TreeSet<>())
                    .add(((Number) row.get("fserialnumber")).intValue());
        }
        return result;
    }

    /**
     * The applicable org rows (maptype, ownorg, ownorg.number, ownorg.name) by which other enabled
     * schemes of the same source bill (another master id) already cover one of the orgs.
     */
    public static DynamicObjectCollection queryDuplicateRecord(List<MappingValueTypeOrg> orgs, String billNumber, Long masterId) {
        List<Long> orgIds = new ArrayList<>();
        for (MappingValueTypeOrg org : orgs) {
            orgIds.add(org.getId());
        }
        List<Object> schemeIds = new ArrayList<>();
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("group", "=", billNumber),
                new QFilter("enable", "=", "1"), new QFilter("masterid", "!=", masterId)})) {
            schemeIds.add(scheme.getLong("id"));
        }
        return QueryServiceHelper.query("fah_valmap_type_org", "maptype,ownorg,ownorg.number,ownorg.name",
                new QFilter[]{new QFilter("maptype", "in", schemeIds), new QFilter("ownorg", "in", orgIds)}, "id");
    }

    /** Enables ("1") or disables ("0") the schemes. */
    public static void switchEnable(List<?> schemeIds, String enable) {
        if (schemeIds.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        params.add(enable);
        params.addAll(schemeIds);
        DB.update(ROUTE, "update " + SCHEME_TABLE + " set fenable = ? where fid in (" + marks(schemeIds.size()) + ")", params.toArray());
    }

    /** Sets the scheme's duplicate check status: "0" no duplicates, "1" duplicates found. */
    public static void updateCheckStatus(Long schemeId, String status) {
        DB.update(ROUTE, "update " + SCHEME_TABLE + " set fcheckstatus = ? where fid = ?", new Object[]{status, schemeId});
    }

    /** Sets the check status of the saved rule rows, narrowed to orgs, a zone and serial numbers when given. */
    public static void updateEntryCheckStatus(Long schemeId, String status, Set<Long> orgIds, String zone, Set<Integer> serialNumbers) {
        StringBuilder sql = new StringBuilder("update " + RULE_TABLE + " set fstatus = ? where fdispatchid = ?");
        List<Object> params = new ArrayList<>(Arrays.asList(status, schemeId));
        if (orgIds != null) {
            if (orgIds.isEmpty()) {
                return;
            }
            sql.append(" and forgid in (").append(marks(orgIds.size())).append(')');
            params.addAll(orgIds);
        }
        if (zone != null) {
            sql.append(" and fvaluezone = ?");
            params.add(zone);
        }
        if (serialNumbers != null) {
            if (serialNumbers.isEmpty()) {
                return;
            }
            sql.append(" and fserialnumber in (").append(marks(serialNumbers.size())).append(')');
            params.addAll(serialNumbers);
        }
        DB.update(ROUTE, sql.toString(), params.toArray());
    }

    /** The schemes among the ids whose enable flag is the given one, in the ids' order. */
    public static List<Object> getUpdateablePKs(List<Object> schemeIds, String enable) {
        return idsWhere(schemeIds, new QFilter("enable", "=", enable));
    }

    /** The system preset schemes among the ids ("1") or the others ("0"). */
    public static List<Object> getSystemPKs(List<Object> schemeIds, String isSystem) {
        return idsWhere(schemeIds, new QFilter("issystem", "=", "1".equals(isSystem)));
    }

    private static List<Object> idsWhere(List<Object> schemeIds, QFilter filter) {
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id", new QFilter[]{new QFilter("id", "in", schemeIds), filter})) {
            found.add(scheme.getLong("id"));
        }
        List<Object> result = new ArrayList<>();
        for (Object id : schemeIds) {
            if (found.contains(((Number) id).longValue())) {
                result.add(id);
            }
        }
        return result;
    }

    /** The numbers of the schemes, in the ids' order. */
    public static List<String> getModelNumberById(Collection<Object> schemeIds) {
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,number", new QFilter[]{new QFilter("id", "in", schemeIds)})) {
            numbers.put(scheme.getLong("id"), scheme.getString("number"));
        }
        List<String> result = new ArrayList<>();
        for (Object id : schemeIds) {
            String number = numbers.get(((Number) id).longValue());
            if (number != null) {
                result.add(number);
            }
        }
        return result;
    }

    /** Deletes the schemes with their rule rows and applicable orgs. */
    public static void deleteRuleByIds(List<Object> schemeIds) {
        if (schemeIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(SCHEME, new QFilter[]{new QFilter("id", "in", schemeIds)});
        DeleteServiceHelper.delete("fah_valmap_type_org", new QFilter[]{new QFilter("maptype", "in", schemeIds)});
        DB.update(ROUTE, "delete from " + RULE_TABLE + " where fdispatchid in (" + marks(schemeIds.size()) + ")", schemeIds.toArray());
    }

    /** The schemes that apply to any of the orgs. */
    public static Set<Long> querySchemeByUseableOrg(List<Object> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_type_org", "maptype",
                new QFilter[]{new QFilter("ownorg", "in", orgIds)})) {
            ids.add(row.getLong("maptype"));
        }
        return ids;
    }

    /** The rows of a query, each a map from column name to value. */
    private static List<Map<String, Object>> rows(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(FahDispatchRuleDaoImpl.class.getName(), ROUTE, sql, params)) {
            for (Row row : ds) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String name : row.getRowMeta().getFieldNames()) {
                    map.put(name, row.get(name));
                }
                rows.add(map);
            }
        }
        return rows;
    }

    /** A condition field's column; only the rule table's key columns are accepted. */
    private static String keyColumn(String dbField) {
        if (!Arrays.asList(FahEventDispatchSchemeConstant.CUST_CONDITION_DB_FIELDS).contains(dbField)) {
            throw new IllegalArgumentException("not a condition column: " + dbField);
        }
        return dbField;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }
}
