/*
 * An event rule as stored: its id, number and source bill (the page its fields come from) and
 * the value settings of its lines and dimensions, read from the rule's cfgjson.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

public class EventRuleModelCfg implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String sourcePage;
    private BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs = new BaseMutableArrayMapStorage<>();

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

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> getDynamicExtractFieldCfgs() {
        return dynamicExtractFieldCfgs;
    }

    public void setDynamicExtractFieldCfgs(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs) {
        this.dynamicExtractFieldCfgs = dynamicExtractFieldCfgs == null ? new BaseMutableArrayMapStorage<>() : dynamicExtractFieldCfgs;
    }
}
