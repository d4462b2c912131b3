/*
 * Reads what the universal accounting rule of a source bill type is made of: the event rules,
 * accounting rules and dispatch schemes of the bill type (their counts and ids), the registered
 * bill, the business dimensions and dimension groups, and the rule as a DTO: the one saved by the
 * universal rule form, or else one built from the registered bill, the event rules and the
 * accounting rules bound to them.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AsstactType;
import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Every method is static. Bill types are matched against the id of a rule's group; an accounting
 * rule is matched through its event rule's group, so it counts under the bill type of that event
 * rule.
 */
public class FahAcctRuleUniversalDao {
    private static final String EVT_RULE = "fah_evt_gen_rule";
    private static final String ACCT_RULE = "fah_acctrule";
    private static final String DISP_SCHEME = "fah_evt_dispatch_scheme";

    /** The number of event rules of each bill type. */
    public static Map<String, Integer> queryEvtRuleCount(List<String> billTypes) {
        return count(EVT_RULE, "group.id", billTypes);
    }

    /** The number of accounting rules whose event rule belongs to each bill type. */
    public static Map<String, Integer> queryAcctRuleCount(List<String> billTypes) {
        return count(ACCT_RULE, "eventrule.group.id", billTypes);
    }

    /** The number of dispatch schemes of each bill type. */
    public static Map<String, Integer> queryDispSchemeCount(List<String> billTypes) {
        return count(DISP_SCHEME, "group.id", billTypes);
    }

    /**
     * Reads one row per rule, with the bill type aliased as billtype, and adds 1 to that bill
     * type's count. For example, rows A, A, B give {A=2, B=1}. A bill type that has no rules is
     * absent from the map rather than 0.
     */
    private static Map<String, Integer> count(String entity, String billTypePath, List<String> billTypes) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, billTypePath + " billtype",
                new QFilter[]{new QFilter(billTypePath, "in", billTypes)})) {
            counts.merge(row.getString("billtype"), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * Loads every dispatch scheme id of the bill type just to test whether the list is empty.
     */
    public static boolean existDispatchScheme(String billType) {
        return !queryDispSchemeIds(billType).isEmpty();
    }

    public static List<Long> queryEvtRuleIds(String billType) {
        return ids(EVT_RULE, "group.id", billType);
    }

    public static List<Long> queryAcctRuleIds(String billType) {
        return ids(ACCT_RULE, "eventrule.group.id", billType);
    }

    public static List<Long> queryDispSchemeIds(String billType) {
        return ids(DISP_SCHEME, "group.id", billType);
    }

    /**
     * Returns the ids in ascending order; the list is empty when the bill type has none.
     */
    private static List<Long> ids(String entity, String billTypePath, String billType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(billTypePath, "=", billType)}, "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The event rules of the bill type, by number. */
    public static DynamicObject[] queryEventRule(String billType) {
        // Loads only these four fields. queryRuleDto therefore reloads each rule in full before
        // reading its lines.
        return BusinessDataServiceHelper.load(EVT_RULE, "id,number,name,enable",
                new QFilter[]{new QFilter("group.id", "=", billType)}, "number");
    }

    /** The business dimensions that have a flex field, by number. */
    public static List<AsstactType> getAllCfgBizDim() {
        List<AsstactType> dims = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_asstacttype", "id,number,name,flexfiled",
                new QFilter[]{new QFilter("flexfiled", "!=", "")}, "number")) {
            AsstactType dim = new AsstactType();
            dim.setId(row.getLong("id"));
            dim.setNumber(row.getString("number"));
            dim.setName(row.getString("name"));
            dim.setFlexName(row.getString("flexfiled"));
            dims.add(dim);
        }
        return dims;
    }

    /** The business dimension groups of the line types. */
    public static List<Long> queryBizDimGrpByLineType(Set<Long> lineTypeIds) {
        List<Long> groups = new ArrayList<>();
        // Line types without a dimension group (id 0) are filtered out. The same group id appears
        // once for each line type that shares it.
        for (DynamicObject row : QueryServiceHelper.query("fah_evt_linetype", "bizdimgrp.id grp",
                new QFilter[]{new QFilter("id", "in", lineTypeIds), new QFilter("bizdimgrp.id", "!=", 0L)})) {
            groups.add(row.getLong("grp"));
        }
        return groups;
    }

    /** The dimensions of a dimension group (fah_biz_dim_combine), by the id of their group row. */
    public static Map<Long, FahEvtLineBizDim> queryBizDimFromDimGrpEn(Long bizDimGrpId) {
        Map<Long, FahEvtLineBizDim> dims = new LinkedHashMap<>();
        // An unknown group id gives an empty map instead of an error.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(bizDimGrpId, "fah_biz_dim_combine");
        if (group == null) {
            return dims;
        }
        for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
            DynamicObject dimType = row.getDynamicObject("bizdimtype");
            // Rows whose dimension type is not filled are skipped.
            if (dimType == null) {
                continue;
            }
            FahEvtLineBizDim dim = new FahEvtLineBizDim();
            // The map key is the id of the group row, not of the dimension, so one dimension
            // listed in two rows gives two entries.
            dim.setId(row.getLong("id"));
            dim.setBizDimId(dimType.getLong("id"));
            dim.setFlexFiled(dimType.getString("flexfiled"));
            dim.setDataType(dimType.getString("datatype"));
            dim.setValueSource(dimType.getString("valuesource_id"));
            // An assistant type id of 0 means none and is stored as null; any other id is kept as
            // its text.
            dim.setAssistantType(dimType.getLong("assistanttype_id") == 0L ? null : dimType.getString("assistanttype_id"));
            dims.put(dim.getId(), dim);
        }
        return dims;
    }

    /**
     * The universal rule of the bill type: the one its form saved; else one built from the
     * registered bill (none when the bill is not registered and enabled), its event rules and the
     * accounting rules bound to them; null for a bill type that has neither.
     */
    public static FahAcctRuleUniversalDTO queryRuleDto(String billType) {
        // A saved configuration takes precedence only when its cfgjson is not blank; a record with
        // an empty cfgjson falls through to the rule being built.
        DynamicObject saved = QueryServiceHelper.queryOne("fah_acctrule_universal", "cfgjson",
                new QFilter[]{new QFilter("srcbilltype", "=", billType)});
        if (saved != null && StringUtils.isNotEmpty(saved.getString("cfgjson"))) {
            return FahSerializeHelper.fromJsonString(saved.getString("cfgjson"), FahAcctRuleUniversalDTO.class);
        }
        // the registered bill keeps its date, write-back status and status values on its key field row
        DynamicObject regBill = QueryServiceHelper.queryOne("fah_regbill",
                "id,srcbillstatusfield,srcbillorgfield,keyfieldentry.srcbillstatusval srcbillstatusval,"
                        + "keyfieldentry.srcbilldatefieldnum bookeddatefield,keyfieldentry.evtstatusfieldnum writebackfield,"
                        + "writebackplugin,issystem,enablecustomdataplugin,customdatapluginpath",
                new QFilter[]{new QFilter("srcbilltype", "=", billType), new QFilter("enable", "=", "1")});
        DynamicObject[] eventRules = queryEventRule(billType);
        // null only when the bill type has neither an enabled registered bill nor any event rule.
        // Either one alone still gives a DTO.
        if (regBill == null && eventRules.length == 0) {
            return null;
        }
        FahAcctRuleUniversalDTO dto = new FahAcctRuleUniversalDTO();
        dto.setSrcBillType(billType);
        // Without a registered bill, the DTO carries only the bill type and the event rules.
        if (regBill != null) {
            dto.setRegBillId(regBill.getLong("id"));
            dto.setSrcBillStatusField(regBill.getString("srcbillstatusfield"));
            dto.setSrcBillOrgField(regBill.getString("srcbillorgfield"));
            dto.setSrcBillStatusVal(regBill.getString("srcbillstatusval"));
            dto.setBookedDateField(regBill.getString("bookeddatefield"));
            dto.setWriteBackField(regBill.getString("writebackfield"));
            dto.setWriteBackPlugin(regBill.getString("writebackplugin"));
            dto.setSystem(regBill.getBoolean("issystem"));
            dto.setEnableCustomDataPlugin(regBill.getBoolean("enablecustomdataplugin"));
            dto.setCustomDataPlugin(regBill.getString("customdatapluginpath"));
        }
        // Event rules are added in number order. dto.getDynFieldData() is one map shared by all
        // rules, so value settings gathered for one rule stay in place while later rules are read.
        for (DynamicObject eventRule : eventRules) {
            dto.putEvtRuleInfos(toRuleInfo(BusinessDataServiceHelper.loadSingle(eventRule.getLong("id"), EVT_RULE), dto.getDynFieldData()));
        }
        return dto;
    }

    /**
     * Builds one rule's info: its event lines in entry order, numbered from 1, then the accounting
     * rule bound to it. lineIndex maps each event line id to its 0-based position, so the
     * accounting lines can be placed at the same positions.
     */
    private static FahAcctRuleInfo toRuleInfo(DynamicObject eventRule, Map<Long, DynamicExtractFieldValueSetData> dynFieldData) {
        FahAcctRuleInfo info = new FahAcctRuleInfo();
        info.setEvtRuleId(eventRule.getLong("id"));
        info.setEvtRuleNumber(eventRule.getString("number"));
        // The name is stored as JSON text of the whole name value, not as one plain string.
        info.setEvtRuleName(FahSerializeHelper.toJsonString(eventRule.get("name")));
        info.setEventClass(eventRule.getLong("eventclass_id"));
        info.setEventType(eventRule.getLong("eventtype_id"));
        info.setSourceEntry(eventRule.getString("sourceentry"));
        info.setBizOrg(eventRule.getString("bizorg"));
        info.setBizDate(eventRule.getString("bizdate"));
        info.setEvtEnable(eventRule.getBoolean("enable"));
        int seq = 0;
        Map<Long, Integer> lineIndex = new LinkedHashMap<>();
        for (DynamicObject row : eventRule.getDynamicObjectCollection("evtrule_line")) {
            FahEvtRuleLine line = new FahEvtRuleLine(++seq);
            line.setEvtLineId(row.getLong("id"));
            line.setLineType(row.getLong("entry_linetype_id"));
            // keep registers each amount and currency value set in the shared map. Ids that have
            // no saved setting become 0.
            line.setAmountOriginal(keep(dynFieldData, row.getLong("entry_amountid")));
            line.setAmount1(keep(dynFieldData, row.getLong("entry_amountid1")));
            line.setAmount2(keep(dynFieldData, row.getLong("entry_amountid2")));
            line.setAmount3(keep(dynFieldData, row.getLong("entry_amountid3")));
            line.setAmount4(keep(dynFieldData, row.getLong("entry_amountid4")));
            line.setCurrencyOriginal(keep(dynFieldData, row.getLong("entry_currencyid")));
            line.setCurrency1(keep(dynFieldData, row.getLong("entry_currencyid1")));
            line.setCurrency2(keep(dynFieldData, row.getLong("entry_currencyid2")));
            line.setCurrency3(keep(dynFieldData, row.getLong("entry_currencyid3")));
            line.setCurrency4(keep(dynFieldData, row.getLong("entry_currencyid4")));
            // Read before the add, size() equals the position the line is about to take. For
            // example, the third line maps its id to 2.
            lineIndex.put(line.getEvtLineId(), info.getEvtRuleLines().size());
            info.getEvtRuleLines().add(line);
        }
        // Only the accounting rule bound to this event rule is read. When there is none, the info
        // has no accounting details and adds no extra value settings.
        DynamicObject acctRule = QueryServiceHelper.queryOne(ACCT_RULE, "id", new QFilter[]{new QFilter("eventrule", "=", info.getEvtRuleId())});
        if (acctRule != null) {
            info.setAcctRuleId(acctRule.getLong("id"));
            AcctRuleCfg cfg = FahAcctRuleDaoImpl.loadFromDBById(info.getAcctRuleId());
            // The accounting rule's own value settings go into the same map by branch id. They
            // replace an entry with the same branch id that was added earlier.
            for (DynamicExtractFieldValueSetData data : cfg.getDynamicExtractFieldCfgs().getValues()) {
                dynFieldData.put(data.getBranchId(), data);
            }
            // There is one detail per accounting purpose, keyed by the purpose id.
            for (AcctPurposeCollection purpose : cfg.getCollections()) {
                info.getAcctRuleDetailInfos().put(purpose.getAcctPurposeId(), toDetailInfo(purpose, lineIndex, info.getEvtRuleLines().size()));
            }
        }
        return info;
    }

    /** The header line (seq 0) gives the header settings; the others fill the line of their event line. */
    private static FahAcctRuleDetailInfo toDetailInfo(AcctPurposeCollection purpose, Map<Long, Integer> lineIndex, int lineCount) {
        FahAcctRuleDetailInfo detail = new FahAcctRuleDetailInfo();
        detail.setAcctPurposeId(purpose.getAcctPurposeId());
        detail.setAcctGroupId(purpose.getId());
        List<FahAcctRuleLine> lines = new ArrayList<>(Collections.nCopies(lineCount, (FahAcctRuleLine) null));
        for (AcctInfo info : purpose.getValues() == null ? Collections.<AcctInfo>emptyList() : purpose.getValues()) {
            // A value with no event line id carries the header settings. If there are several, the
            // last one wins.
            if (info.getEventLineRuleId() == null) {
                detail.setVoucherType(info.getVoucherType());
                detail.setVchCreator(info.getCreator());
                detail.setAttachment(info.getAttachment());
                detail.setReferenceInformation(info.getReferenceInformation());
                detail.setExtendField(info.getExtendField());
                detail.setGroupMergeRule(info.getGroupmergerule());
                continue;
            }
            Integer index = lineIndex.get(info.getEventLineRuleId());
            // Values that point to an event line this rule does not have are dropped.
            if (index == null) {
                continue;
            }
            FahAcctRuleLine line = new FahAcctRuleLine(index + 1);
            line.setDc(info.getAcctDirection());
            // Merging stays on unless it is explicitly false, so null means merge. The two reverse
            // flags are on only when they are explicitly true.
            line.setNeedMerge(!Boolean.FALSE.equals(info.getIsneedmerge()));
            line.setAmountReverse(Boolean.TRUE.equals(info.getAmountreverse()));
            line.setEntryDcReverse(Boolean.TRUE.equals(info.getEntrydcreverse()));
            line.setAmountLocal(info.getAmount());
            line.setCurrencyLocal(info.getCurrency());
            line.setExchangeRate(info.getExchangeRate());
            line.setAccount(info.getAccount());
            line.setAssgrp(info.getAssGrp());
            line.setSummary(info.getSummary());
            line.setCashflowItemId(info.getCashFlowItem());
            line.setCashflowSupItemId(info.getCashFlowsupItem());
            line.setCashflowItemAssgrpId(info.getCashFlowItemAssgrp());
            line.setQuantity(info.getQuantity());
            line.setMeasurement(info.getMeasurement());
            line.setUnitprice(info.getUnitprice());
            line.setBiznumber(info.getBiznumber());
            line.setExpiredate(info.getExpiredate());
            line.setEbizdate(info.getEbizdate());
            line.setLineExtendField(info.getLineExtendField());
            line.setComassist(info.getComAssist());
            lines.set(index, line);
        }
        // Every slot still null becomes an empty line with its number (i + 1), so the detail
        // always has exactly lineCount lines in event line order.
        for (int i = 0; i < lines.size(); i++) {
            detail.addRuleLine(lines.get(i) == null ? new FahAcctRuleLine(i + 1) : lines.get(i));
        }
        return detail;
    }

    /** Loads the saved setting of a branch id into the map; the id when there is one, else 0. */
    private static Long keep(Map<Long, DynamicExtractFieldValueSetData> dynFieldData, long branchId) {
        DynamicExtractFieldValueSetData data = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(branchId);
        if (data == null) {
            return 0L;
        }
        dynFieldData.put(branchId, data);
        return branchId;
    }

    /** The id of the source bill type's universal accounting rule, or 0 when it has none. */
    public static Long getUniversalAcctRuleId(String billType) {
        // Reads only the id of the bill type's universal rule record, whether or not its cfgjson
        // is filled.
        DynamicObject rule = QueryServiceHelper.queryOne("fah_acctrule_universal", "id",
                new QFilter[]{new QFilter("srcbilltype", "=", billType)});
        return rule == null ? 0L : rule.getLong("id");
    }
}
