/*
 * Stand-in for the host platform: a data entity whose values are kept by property name.
 * Dotted paths ("org.name") walk referenced objects; a reference field's id is read and
 * written under "<field>_id"; a referenced object given only by id is loaded on first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;

    /** Loads the object a reference property points to, given its id; set by the host's store. */
    public static transient BiFunction<DynamicComplexProperty, Object, DynamicObject> refLoader;

    private DynamicObjectType dt;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> refIds = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamic"));
    }

    public DynamicObject(DynamicObjectType dt) {
        this.dt = dt;
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            Object def = ((DynamicProperty) p).getDefaultValue();
            if (def != null) {
                values.put(p.getName(), def);
            }
        }
    }

    public DynamicObject(DynamicObjectType dt, Object pk) {
        this(dt);
        setPkValue(pk);
    }

    public DynamicObjectType getDataEntityType() {
        return dt;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dt;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = dt.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk.getName());
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty pkProp = dt.getPrimaryKey();
        set(pkProp == null ? "id" : pkProp.getName(), pk);
    }

    public boolean containsProperty(String name) {
        return dt.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(dt.getProperties().get(index).getName());
    }

    public Object get(String name) {
        DynamicProperty p = dt.getProperty(name);
        if (p != null) {
            return getByProperty(p);
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = dt.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object id = refId(ref.getName());
                return id != null ? id : emptyId((DynamicComplexProperty) ref);
            }
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && "id".equals(name.substring(dot + 1)) && dt.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            return refId(name.substring(0, dot));
        }
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw new IllegalArgumentException("property " + name + " not found in entity " + dt.getName());
    }

    /** The id of an empty reference: "" where the referenced entity's key is text, else 0. */
    private static Object emptyId(DynamicComplexProperty ref) {
        return ref instanceof kd.bos.entity.property.BasedataProp
                && kd.bos.host.Metadata.textPk(((kd.bos.entity.property.BasedataProp) ref).getBaseEntityId()) ? "" : 0L;
    }

    private Object getByProperty(DynamicProperty p) {
        String key = p.getName();
        Object v = values.get(key);
        if (v == null && p instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection c = p instanceof kd.bos.entity.property.MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
            values.put(key, c);
            return c;
        }
        if (v == null && p.getPropertyType() == ILocaleString.class) {
            v = new OrmLocaleValue();
            values.put(key, v);
        }
        if (v == null && p instanceof DynamicComplexProperty) {
            Object id = refIds.get(key);
            if (id != null && refLoader != null) {
                v = refLoader.apply((DynamicComplexProperty) p, id);
                if (v != null) {
                    values.put(key, v);
                }
            }
        }
        return v;
    }

    private Object refId(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return refIds.get(key);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(dt.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = dt.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = dt.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                values.remove(ref.getName());
                if (isEmptyId(value)) {
                    refIds.remove(ref.getName());
                } else {
                    refIds.put(ref.getName(), value);
                }
                return;
            }
        }
        if (p == null) {
            if (values.containsKey(name)) {
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException("property " + name + " not found in entity " + dt.getName());
        }
        String key = p.getName();
        if (p instanceof DynamicComplexProperty) {
            refIds.remove(key);
            if (value instanceof DynamicObject || value == null) {
                values.put(key, value);
            } else {
                values.remove(key);
                if (!isEmptyId(value)) {
                    refIds.put(key, value);
                }
            }
            return;
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, convert(value, p.getPropertyType()));
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id.toString());
    }

    /** Brings a value to the property's type where the two differ only in representation. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null && (type == Boolean.class || type == boolean.class)) {
            // a check box holds false, never nothing
            return Boolean.FALSE;
        }
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        String s = value.toString().trim();
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : (s.isEmpty() ? 0L : new BigDecimal(s).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : (s.isEmpty() ? 0 : new BigDecimal(s).intValue());
        }
        if (type == BigDecimal.class) {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == String.class) {
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : s;
        }
        if (ILocaleString.class.isAssignableFrom(type)) {
            return new OrmLocaleValue(s);
        }
        if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (type == Date.class && value instanceof String) {
            try {
                return new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("not a date: " + s, e);
            }
        }
        return value;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty p) {
        return getString(p.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return getLong(p.getName());
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return getInt(p.getName());
    }

    public int getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return getBigDecimal(p.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return getBoolean(p.getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty p) {
        return getDate(p.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return getDynamicObject(p.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return getDynamicObjectCollection(p.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(dt.getName()).append('{');
        boolean first = true;
        for (IDataEntityProperty p : dt.getProperties()) {
            Object v = values.get(p.getName());
            if (v == null && refIds.get(p.getName()) != null) {
                v = "#" + refIds.get(p.getName());
            }
            if (v instanceof DynamicObject) {
                v = "#" + ((DynamicObject) v).getPkValue();
            }
            if (v == null || (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                continue;
            }
            sb.append(first ? "" : ", ").append(p.getName()).append('=').append(v);
            first = false;
        }
        return sb.append('}').toString();
    }
}
