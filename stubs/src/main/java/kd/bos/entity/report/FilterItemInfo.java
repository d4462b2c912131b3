/* Stand-in for the host platform: one field of a report's filter panel and its value. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public Date getDate() {
        return (Date) value;
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : "1".equals(getString()) || "true".equalsIgnoreCase(getString());
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return (DynamicObjectCollection) value;
    }

    public long getLong() {
        if (value instanceof DynamicObject) {
            return Long.parseLong(String.valueOf(((DynamicObject) value).getPkValue()));
        }
        return value == null ? 0L : Long.parseLong(value.toString().trim());
    }

    @Override
    public String toString() {
        return propName + "=" + value;
    }
}
