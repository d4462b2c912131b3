/*
 * Stand-in for the host platform: the base of form data models. It keeps the model's entity type
 * in the field "mainEntityType"; when that is dropped, the type is asked for again as when the
 * form was created.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType mainEntityType;

    @Override
    public MainEntityType getDataEntityType() {
        if (mainEntityType == null) {
            // while the plugins are asked, the model works with the metadata's type
            mainEntityType = getOriginalEntityType();
            mainEntityType = createEntityType();
        }
        return mainEntityType;
    }

    /** The entity type of the form's metadata. */
    protected abstract MainEntityType getOriginalEntityType();

    /** The entity type the model works with, as the form's plugins give it. */
    protected abstract MainEntityType createEntityType();

    /** Adds one entry row per row of the setter, with the setter's field values, firing no change events. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
