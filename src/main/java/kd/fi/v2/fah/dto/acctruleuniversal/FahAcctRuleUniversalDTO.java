/*
 * The universal accounting rule of one source bill type, as the universal rule form edits it and
 * saves it as JSON in cfgjson: the bill's registration (status, org, booked date and write-back
 * fields, custom data plugin), its event rules with their accounting rules keyed by event rule
 * id, every dynamic extract field setting they refer to keyed by branch id, and the pairs of
 * event rule and accounting rule ids of the last save.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class FahAcctRuleUniversalDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long regBillId;
    private String srcBillType;
    private String srcApp;
    private String srcBillStatusField;
    private String srcBillOrgField;
    private String srcBillStatusVal;
    private String bookedDateField;
    private String writeBackField;
    private String writeBackPlugin;
    private boolean system;
    private boolean enableCustomDataPlugin;
    private String customDataPlugin;
    private Map<String, FahAcctRuleInfo> evtRuleInfos = new LinkedHashMap<>();
    private Map<Long, DynamicExtractFieldValueSetData> dynFieldData = new LinkedHashMap<>();
    private PairTuple<List<Long>, List<Long>> historyData = new PairTuple<>(new ArrayList<>(), new ArrayList<>());

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRegBillId() {
        return regBillId;
    }

    public void setRegBillId(Long regBillId) {
        this.regBillId = regBillId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcApp() {
        return srcApp;
    }

    public void setSrcApp(String srcApp) {
        this.srcApp = srcApp;
    }

    public String getSrcBillStatusField() {
        return srcBillStatusField;
    }

    public void setSrcBillStatusField(String srcBillStatusField) {
        this.srcBillStatusField = srcBillStatusField;
    }

    public String getSrcBillOrgField() {
        return srcBillOrgField;
    }

    public void setSrcBillOrgField(String srcBillOrgField) {
        this.srcBillOrgField = srcBillOrgField;
    }

    public String getSrcBillStatusVal() {
        return srcBillStatusVal;
    }

    public void setSrcBillStatusVal(String srcBillStatusVal) {
        this.srcBillStatusVal = srcBillStatusVal;
    }

    public String getBookedDateField() {
        return bookedDateField;
    }

    public void setBookedDateField(String bookedDateField) {
        this.bookedDateField = bookedDateField;
    }

    public String getWriteBackField() {
        return writeBackField;
    }

    public void setWriteBackField(String writeBackField) {
        this.writeBackField = writeBackField;
    }

    public String getWriteBackPlugin() {
        return writeBackPlugin;
    }

    public void setWriteBackPlugin(String writeBackPlugin) {
        this.writeBackPlugin = writeBackPlugin;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isEnableCustomDataPlugin() {
        return enableCustomDataPlugin;
    }

    public String getCustomDataPlugin() {
        return customDataPlugin;
    }

    public void setCustomDataPlugin(String customDataPlugin) {
        this.customDataPlugin = customDataPlugin;
    }

    public Map<String, FahAcctRuleInfo> getEvtRuleInfos() {
        return evtRuleInfos;
    }

    public void setEvtRuleInfos(Map<String, FahAcctRuleInfo> evtRuleInfos) {
        this.evtRuleInfos = evtRuleInfos;
    }

    public Map<Long, DynamicExtractFieldValueSetData> getDynFieldData() {
        return dynFieldData;
    }

    public void setDynFieldData(Map<Long, DynamicExtractFieldValueSetData> dynFieldData) {
        this.dynFieldData = dynFieldData;
    }

    public PairTuple<List<Long>, List<Long>> getHistoryData() {
        return historyData;
    }

    public void setHistoryData(PairTuple<List<Long>, List<Long>> historyData) {
        this.historyData = historyData;
    }

    public void setSystem(Boolean system) {
        this.system = Boolean.TRUE.equals(system);
    }

    public void setEnableCustomDataPlugin(Boolean enableCustomDataPlugin) {
        this.enableCustomDataPlugin = Boolean.TRUE.equals(enableCustomDataPlugin);
    }

    public FahAcctRuleInfo getAcctRuleInfo(String evtRuleId) {
        return evtRuleInfos.get(evtRuleId);
    }

    public void putEvtRuleInfos(FahAcctRuleInfo info) {
        evtRuleInfos.put(String.valueOf(info.getEvtRuleId()), info);
    }

    /** The accounting rule detail of a purpose under an event rule, or null. */
    public FahAcctRuleDetailInfo getAcctRuleDetailInfo(String evtRuleId, Long acctPurposeId) {
        FahAcctRuleInfo info = getAcctRuleInfo(evtRuleId);
        return info == null ? null : info.getAcctRuleDetailInfos().get(acctPurposeId);
    }

    /** The dimension of a flex field on an event line (by row) of an event rule, or null. */
    public FahEvtLineBizDim getBizDim(Long evtRuleId, int rowIndex, String bizDimFld) {
        FahAcctRuleInfo info = getAcctRuleInfo(String.valueOf(evtRuleId));
        if (info == null || rowIndex < 0 || rowIndex >= info.getEvtRuleLines().size()) {
            return null;
        }
        return info.getEvtRuleLines().get(rowIndex).getBizDimGrp().get(bizDimFld);
    }

    public DynamicExtractFieldValueSetData getDynFieldVal(Long branchId) {
        return branchId == null ? null : dynFieldData.get(branchId);
    }

    public void putDynFieldVal(Long branchId, DynamicExtractFieldValueSetData data) {
        dynFieldData.put(branchId, data);
    }

    public void removeDynFieldVal(Long branchId) {
        if (branchId != null) {
            dynFieldData.remove(branchId);
        }
    }

    /** Replaces the setting under the old id by the new one (stored under its branch id); null only removes. */
    public void addDynFieldData(DynamicExtractFieldValueSetData data, Object oldValId) {
        removeDynFieldVal(ObjectConverterFactory.getLong(oldValId));
        if (data != null) {
            dynFieldData.put(data.getBranchId(), data);
        }
    }

    /** Removes the settings under the given ids, then adds the given settings. */
    public void batchAddDynData(Collection<DynamicExtractFieldValueSetData> datas, Set<Long> removeIds) {
        if (removeIds != null) {
            for (Long id : removeIds) {
                removeDynFieldVal(id);
            }
        }
        if (datas != null) {
            for (DynamicExtractFieldValueSetData data : datas) {
                dynFieldData.put(data.getBranchId(), data);
            }
        }
    }
}
