/*
 * Stand-in for the host platform: the data model of an open form. It holds the form's data
 * entity with its entry and sub-entry rows (sub-entry rows are those of the parent entry's
 * current row), and fires propertyChanged, beforeDeleteRow and afterDeleteRow to the view's
 * plugins unless it is between beginInit and endInit.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;

public class FormDataModel extends AbstractFormDataModel {
    /** The entity type of the form's metadata, which the plugins' getEntityType may replace. */
    private final MainEntityType originalType;
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;
    private final java.util.Set<String> changing = new java.util.HashSet<>();

    public FormDataModel(MainEntityType type, FormView view) {
        this.originalType = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    protected MainEntityType getOriginalEntityType() {
        return originalType;
    }

    /** Fires getEntityType to the form's plugins; the type one of them sets replaces the metadata's. */
    @Override
    protected MainEntityType createEntityType() {
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(view, originalType);
        view.fire(p -> p.getEntityType(e));
        return e.getNewEntityType() != null ? e.getNewEntityType() : originalType;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub, which gives the same object either way, while in the
     * host's model false may leave out entry rows that are paged and not yet loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** New data; entries whose metadata names "rows" start with that many empty rows. */
    @Override
    public Object createNewData() {
        MainEntityType type = getDataEntityType();
        DynamicObject data = new DynamicObject(type);
        com.alibaba.fastjson.JSONObject entries = Metadata.exists(type.getName()) ? Metadata.raw(type.getName()).getJSONObject("entries") : null;
        if (entries != null) {
            for (String key : entries.keySet()) {
                for (int i = 0; i < entries.getJSONObject(key).getIntValue("rows"); i++) {
                    DynamicObject row = new DynamicObject(entity(key));
                    row.set("seq", i + 1);
                    data.getDynamicObjectCollection(key).add(row);
                }
            }
        }
        return createNewData(data);
    }

    /** Takes the data as the model's new data and, as the host's model does, tells the form's plugins (afterCreateNewData). */
    @Override
    public Object createNewData(Object data) {
        Object created = initData(data);
        java.util.EventObject e = new java.util.EventObject(this);
        view.fire(p -> p.afterCreateNewData(e));
        return created;
    }

    /** Takes the data as the model's data. */
    protected Object initData(Object data) {
        dataEntity = (DynamicObject) data;
        currentRows.clear();
        dataChanged = false;
        return dataEntity;
    }

    /** Loads the saved object with this id into the model. */
    private final Map<String, Object> contextVariables = new HashMap<>();

    @Override
    public boolean isDataLoaded() {
        return dataEntity.getDataEntityState().getFromDatabase();
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        DynamicObjectCollection current = dataEntity.getDynamicObjectCollection(rows.getDynamicObjectType().getName());
        if (current != rows) {
            current.clear();
            current.addAll(rows);
        }
    }

    public void load(Object pk) {
        List<DynamicObject> found = Orm.load(getDataEntityType(), java.util.Collections.singletonList(pk));
        DynamicObject loaded = found.isEmpty() ? null : found.get(0);
        if (loaded == null) {
            throw new IllegalStateException("no " + getDataEntityType().getName() + " with id " + pk);
        }
        initData(loaded);
    }

    /** Loads a saved object as a new one: its values and rows, with every id cleared. */
    public void copy(Object pk) {
        load(pk);
        clearIds(dataEntity);
        dataEntity.getDataEntityState().setFromDatabase(false);
    }

    private static void clearIds(DynamicObject obj) {
        obj.setPkValue(null);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    clearIds(row);
                }
            }
        }
    }

    /** The entity (header, entry or sub-entry) that owns a field key, or null. */
    EntityType ownerOf(String key) {
        String k = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        for (EntityType t : getDataEntityType().getAllEntities().values()) {
            if (t.getProperty(k) != null && !(t.getProperty(k) instanceof EntryProp)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        for (EntityType t : getDataEntityType().getAllEntities().values()) {
            if (t.getProperty(key) != null) {
                return t.getProperty(key);
            }
        }
        return null;
    }

    private EntityType entity(String entryKey) {
        EntityType t = getDataEntityType().getAllEntities().get(entryKey);
        if (t == null) {
            throw new IllegalArgumentException("entry " + entryKey + " not found in " + getDataEntityType().getName());
        }
        return t;
    }

    /** The rows of an entry; for a sub-entry, those under the parent entry's current row. */
    private DynamicObjectCollection rows(DynamicObjectType entryType) {
        DynamicObjectType parent = entryType.getParent();
        if (parent == getDataEntityType() || parent == null) {
            return dataEntity.getDynamicObjectCollection(entryType.getName());
        }
        DynamicObjectCollection parentRows = rows(parent);
        int current = getEntryCurrentRowIndex(parent.getName());
        if (current < 0 || current >= parentRows.size()) {
            return new DynamicObjectCollection(entryType, null);
        }
        return parentRows.get(current).getDynamicObjectCollection(entryType.getName());
    }

    private DynamicObject target(String key, int row) {
        EntityType owner = ownerOf(key);
        if (owner == null) {
            throw new IllegalArgumentException("field " + key + " not found in " + getDataEntityType().getName());
        }
        return owner == getDataEntityType() ? dataEntity : row(owner, row);
    }

    private DynamicObject row(EntityType owner, int row) {
        DynamicObjectCollection rows = rows(owner);
        int r = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        if (r < 0 || r >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + r + " of " + owner.getName() + " (" + rows.size() + " rows)");
        }
        return rows.get(r);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        if (getProperty(key) instanceof EntryProp) {
            return rows(entity(key));
        }
        int dot = key.indexOf('.');
        if (dot > 0 && getDataEntityType().getAllEntities().containsKey(key.substring(0, dot))) {
            // "entry.field" reads the field of the entry's row
            String entry = key.substring(0, dot);
            DynamicObject target = getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
            return target == null ? null : target.get(key.substring(dot + 1));
        }
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        // "entry.field" sets that field of the entry's row
        int dot = key.indexOf('.');
        boolean inEntry = dot > 0 && getDataEntityType().getAllEntities().containsKey(key.substring(0, dot));
        DynamicObject target = inEntry ? row(entity(key.substring(0, dot)), row) : target(key, row);
        key = inEntry ? key.substring(dot + 1) : key;
        IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
        String name = prop == null ? key.substring(0, key.length() - 3) : key;
        prop = target.getDataEntityType().getProperty(name);
        Object old = target.get(name);
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            target.set(name, items((MulBasedataProp) prop, value));
        } else if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Object itemType = prop instanceof kd.bos.entity.property.ItemClassProp
                    ? target.get(((kd.bos.entity.property.ItemClassProp) prop).getTypePropName()) : null;
            String ref = prop instanceof kd.bos.entity.property.ItemClassProp ? (itemType == null ? null : itemType.toString())
                    : ((BasedataProp) prop).getBaseEntityId();
            DynamicObject loaded = Metadata.exists(ref) ? Orm.loadOne(ref, value) : null;
            if (loaded != null) {
                target.set(name, loaded);
            } else {
                target.set(name + "_id", value);
            }
        } else {
            target.set(name, value);
        }
        Object current = target.get(name);
        dataChanged = true;
        if (initDepth == 0 && !same(old, current)) {
            int index = target == dataEntity ? 0 : rows((DynamicObjectType) target.getDataEntityType()).indexOf(target);
            // a change a plugin makes to the same cell while handling its change fires no further event
            String cell = name + "#" + index;
            if (!changing.add(cell)) {
                return;
            }
            try {
                PropertyChangedArgs args = new PropertyChangedArgs(prop,
                        new ChangeData[]{new ChangeData(index, target, old, current)});
                view.fire(p -> p.propertyChanged(args));
            } finally {
                changing.remove(cell);
            }
        }
    }

    /** The items of a multi base data field for the given ids (an array, a collection or one id). */
    private static DynamicObjectCollection items(MulBasedataProp prop, Object value) {
        DynamicObjectType itemType = prop.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection items = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, null);
        List<Object> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            ids.addAll(java.util.Arrays.asList((Object[]) value));
        } else if (value instanceof java.util.Collection) {
            ids.addAll((java.util.Collection<?>) value);
        } else if (value != null) {
            ids.add(value);
        }
        String ref = prop.getBaseEntityId();
        for (Object id : ids) {
            DynamicObject item = new DynamicObject(itemType);
            DynamicObject loaded = id instanceof DynamicObject ? (DynamicObject) id : (Metadata.exists(ref) ? Orm.loadOne(ref, id) : null);
            if (loaded != null) {
                item.set("fbasedataid", loaded);
            } else {
                item.set("fbasedataid_id", id);
            }
            items.add(item);
        }
        return items;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            List<Object> x = new ArrayList<>();
            List<Object> y = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) a) {
                x.add(String.valueOf(o.get("fbasedataid_id")));
            }
            for (DynamicObject o : (DynamicObjectCollection) b) {
                y.add(String.valueOf(o.get("fbasedataid_id")));
            }
            return x.equals(y);
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof ILocaleString && b instanceof ILocaleString) {
            return Objects.equals(((ILocaleString) a).getLocaleValue(), ((ILocaleString) b).getLocaleValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entity(entryKey));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Paging of an entry grid: its page size (the grid's page rows) and its row count. */
    @Override
    public kd.bos.dataentity.entity.EntryInfo getEntryPageInfo(String entryKey) {
        kd.bos.form.control.EntryGrid grid = view.getControl(entryKey);
        return new kd.bos.dataentity.entity.EntryInfo(grid.getPageRow(), getEntryRowCount(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r != null) {
            return r;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        if (initDepth == 0) {
            kd.bos.entity.datamodel.events.BeforeAddRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeAddRowEventArgs(
                    (EntryProp) getProperty(entryKey));
            view.fire(p -> p.beforeAddRow(before));
            if (before.isCancel()) {
                return -1;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject added = row == null ? new DynamicObject(entity(entryKey)) : row;
        rows.add(added);
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        int index = rows.size() - 1;
        if (initDepth == 0) {
            kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                    (EntryProp) getProperty(entryKey), new int[]{index},
                    new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(index, added)});
            view.fire(p -> p.afterAddRow(args));
        }
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = createNewEntryRow(entryKey);
                for (String field : values.getFields()) {
                    if (values.get(field, i) != null) {
                        setValue(field, values.get(field, i), rows[i]);
                    }
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        int at = insertEntryRow(entryKey, index);
        if (row != null) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            rows.set(at, row);
            renumber(rows);
        }
        return at;
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        IDataEntityProperty prop = getProperty(key);
        String ref = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        if (ref == null || number == null) {
            setValue(key, null);
            return;
        }
        List<Object> ids = kd.bos.servicehelper.QueryServiceHelper.queryPrimaryKeys(ref,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", number)}, "id", 1);
        setValue(key, ids.isEmpty() ? null : ids.get(0));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, new DynamicObject(entity(entryKey)));
        renumber(rows);
        currentRows.put(entryKey, at);
        dataChanged = true;
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp prop = (EntryProp) getProperty(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rowIndexes);
        if (initDepth == 0) {
            view.fire(p -> p.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                removed.add(rows.get(r));
            }
        }
        rows.removeAll(removed);
        renumber(rows);
        currentRows.remove(entryKey);
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rowIndexes);
            view.fire(p -> p.afterDeleteRow(after));
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDataEntityType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Drops entry rows in which every field still holds its empty or default value. */
    @Override
    public void clearNoDataRow() {
        for (EntityType t : getDataEntityType().getAllEntities().values()) {
            if (t == getDataEntityType() || t.getParent() != getDataEntityType()) {
                continue;
            }
            DynamicObjectCollection rows = getEntryEntity(t.getName());
            List<DynamicObject> empty = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (isEmptyRow(row)) {
                    empty.add(row);
                }
            }
            rows.removeAll(empty);
            renumber(rows);
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            String n = p.getName();
            if ("id".equals(n) || "seq".equals(n)) {
                continue;
            }
            Object v = p instanceof BasedataProp ? row.get(n + "_id") : row.get(n);
            if (v instanceof DynamicObjectCollection ? !((DynamicObjectCollection) v).isEmpty() : !blank(v, (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p)) {
                return false;
            }
        }
        return true;
    }

    private static boolean blank(Object v, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p) {
        if (v == null) {
            return true;
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null || s.trim().isEmpty();
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s) || Objects.equals(v, p.getDefaultValue())
                || (v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).signum() == 0);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void initValue(String key, Object value) {
        boolean changed = dataChanged;
        beginInit();
        try {
            setValue(key, value);
        } finally {
            endInit();
        }
        dataChanged = changed;
    }

    /** A user's next action is a new request, whose model starts outside any beginInit of an earlier one. */
    public void newRequest() {
        initDepth = 0;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateCache() {
        // the model is held in memory, so there is nothing to write back
    }
}
