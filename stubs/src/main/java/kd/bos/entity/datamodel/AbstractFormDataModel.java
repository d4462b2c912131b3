/* Stand-in for the host platform: the base of form data models, with the batch creation of entry rows. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row per row of the setter and writes its values; returns the new row indexes. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
