/*
 * The value settings an event rule page works with, kept by branch id. The page stores it
 * serialized in its cache while the rule is edited and writes it to the rule's cfgjson on save.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

public class EventRuleModelCfgForPage implements Serializable {
    private static final long serialVersionUID = 1L;
    private BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> collections = new BaseMutableArrayMapStorage<>();

    public BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> getCollections() {
        return collections;
    }

    public void setCollections(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> collections) {
        this.collections = collections == null ? new BaseMutableArrayMapStorage<>() : collections;
    }

    /** The setting with this branch id, or null. */
    public DynamicExtractFieldValueSetData get(Long branchId) {
        return collections.get(branchId);
    }
}
