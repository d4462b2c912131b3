/* Stand-in for the host platform: the data model of a form: its data entity, field values and entry rows. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey);

    /** Whether the model holds a stored bill (loaded) rather than new data. */
    boolean isDataLoaded();

    void putContextVariable(String key, Object value);

    /** Takes the entry rows as the model's current rows (after a plugin changed them). */
    void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject row);

    /** Adds a row at the given index (a given row object, or a new one when null). */
    int createNewEntryRow(String entryKey, int index, DynamicObject row);

    /** Sets a base data field to the record with this number. */
    void setItemValueByNumber(String key, String number);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    /** Sets a value as its initial value: no change event, and the model stays unchanged. */
    void initValue(String key, Object value);

    void beginInit();

    void endInit();

    Object createNewData();

    Object createNewData(Object dataEntity);

    void updateCache();
}
