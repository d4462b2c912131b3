/*
 * The whole configuration of an accounting rule, saved as JSON in the rule's cfgjson: its id,
 * number and names, the event rule it is bound to, one collection of rule lines per accounting
 * purpose, and every dynamic extract field setting those lines refer to, keyed by branch id.
 */
package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

public class AcctRuleCfg implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String multiLangName;
    private String enable;
    private Long eventRuleId;
    private List<AcctPurposeCollection> collections = new ArrayList<>();
    private BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs;

    public void add(AcctPurposeCollection collection) {
        collections.add(collection);
    }

    /** The collection of the accounting purpose with this id, or null. */
    public AcctPurposeCollection get(Long acctPurposeId) {
        for (AcctPurposeCollection c : collections) {
            if (Objects.equals(c.getAcctPurposeId(), acctPurposeId)) {
                return c;
            }
        }
        return null;
    }

    /** Removes the collection of the accounting purpose with this id, if any. */
    public AcctPurposeCollection removeEx(Long acctPurposeId) {
        AcctPurposeCollection c = get(acctPurposeId);
        if (c != null) {
            collections.remove(c);
        }
        return c;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMultiLangName() {
        return multiLangName;
    }

    public void setMultiLangName(String multiLangName) {
        this.multiLangName = multiLangName;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public Long getEventRuleId() {
        return eventRuleId;
    }

    public void setEventRuleId(Long eventRuleId) {
        this.eventRuleId = eventRuleId;
    }

    public List<AcctPurposeCollection> getCollections() {
        return collections;
    }

    public void setCollections(List<AcctPurposeCollection> collections) {
        this.collections = collections;
    }

    public BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> getDynamicExtractFieldCfgs() {
        return dynamicExtractFieldCfgs;
    }

    public void setDynamicExtractFieldCfgs(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs) {
        this.dynamicExtractFieldCfgs = dynamicExtractFieldCfgs;
    }
}
