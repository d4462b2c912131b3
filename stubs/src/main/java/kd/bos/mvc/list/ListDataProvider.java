/*
 * Stand-in for the host platform: supplies the rows of a list, namely whole objects of the listed
 * entity that pass the list's filters, a page at a time. The rows' type is the list's own copy of
 * the entity type, so a provider may add properties to it.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();

    public List<ListField> getListFields() {
        return listFields;
    }

    /** The list's columns; a column "entry.field" shows that field of the row's first entry row. */
    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityId, qFilters.toArray(new QFilter[0]),
                orderBy == null ? "id" : orderBy, -1);
        List<Object> page = ids.subList(Math.min(start, ids.size()), Math.min(ids.size(), start + Math.max(limit, 0)));
        MainEntityType rowType = Metadata.freshEntityType(entityId);
        List<DynamicObject> loaded = Orm.load(rowType, page);
        List<String[]> entryFields = new ArrayList<>();
        for (ListField f : listFields) {
            String name = f.getFieldName();
            int dot = name.indexOf('.');
            if (dot > 0 && rowType.getProperty(name) == null && rowType.getProperty(name.substring(0, dot)) instanceof EntryProp) {
                rowType.addProperty(new DynamicSimpleProperty(name, Object.class, null));
                entryFields.add(new String[]{name, name.substring(0, dot), name.substring(dot + 1)});
            } else if (dot > 0 && rowType.getProperty(name) == null
                    && rowType.getProperty(name.substring(0, dot)) instanceof kd.bos.entity.property.BasedataProp) {
                // a field of the referred data, shown as a column of its own
                rowType.addProperty(new DynamicSimpleProperty(name, Object.class, null));
                entryFields.add(new String[]{name, null, null});
            }
        }
        for (DynamicObject obj : loaded) {
            for (String[] f : entryFields) {
                if (f[1] == null) {
                    DynamicObject ref = obj.getDynamicObject(f[0].substring(0, f[0].indexOf('.')));
                    obj.set(f[0], ref == null ? null : ref.get(f[0].substring(f[0].indexOf('.') + 1)));
                    continue;
                }
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(f[1]);
                obj.set(f[0], entry.isEmpty() ? null : entry.get(0).get(f[2]));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object id : page) {
            for (DynamicObject obj : loaded) {
                if (String.valueOf(obj.getPkValue()).equals(String.valueOf(id))) {
                    rows.add(obj);
                }
            }
        }
        return rows;
    }
}
