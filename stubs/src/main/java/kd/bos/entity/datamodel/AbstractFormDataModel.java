/* Stand-in for the host platform: the base of form data models, with batch entry creation from a TableValueSetter. */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
