/*
 * The conditions a user builds in a query dialog, in a form that survives JSON and Java
 * serialization between requests: groups of simple column conditions; all conditions of a group
 * must hold, and any one group is enough. FilterUtils turns it into SQL.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleQFilterGroupCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<SimpleQFilterGroup> groups = new ArrayList<>();

    public List<SimpleQFilterGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<SimpleQFilterGroup> groups) {
        this.groups = groups;
    }

    /** Conditions that must all hold. */
    public static class SimpleQFilterGroup implements Serializable {
        private static final long serialVersionUID = 1L;
        private List<SimpleQFilter> filters = new ArrayList<>();

        public List<SimpleQFilter> getFilters() {
            return filters;
        }

        public void setFilters(List<SimpleQFilter> filters) {
            this.filters = filters;
        }
    }

    /** One condition: a column, a comparison (=, <>, >, >=, <, <=, like, in) and a value (a list for in). */
    public static class SimpleQFilter implements Serializable {
        private static final long serialVersionUID = 1L;
        private String fieldName;
        private String compareType;
        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
