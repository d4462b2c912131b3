/*
 * Stand-in for the host platform: a grid where the user enters filter rows over an entity's
 * fields. The entity type comes from the entity number given to the grid, offered to the form's
 * plugins through getEntityType, which may replace it. The user's rows are its value.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;
    private FilterCondition value = new FilterCondition();

    /** The grid's state as the client reports it. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return value;
        }
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> c : filterColumns) {
            names.add(c.get("fieldName"));
        }
        record("setFilterColumns", names);
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The entity the rows filter: the grid's entity, or the one a plugin gives instead. */
    public MainEntityType getMainEntityType() {
        MainEntityType original = entityNumber != null && Metadata.exists(entityNumber)
                ? EntityMetadataCache.getDataEntityType(entityNumber) : null;
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(this, original);
        if (getView() instanceof FormView) {
            ((FormView) getView()).fire(p -> p.getEntityType(e));
        }
        return e.getNewEntityType() != null ? e.getNewEntityType() : original;
    }

    public void SetValue(FilterCondition condition) {
        this.value = condition == null ? new FilterCondition() : condition;
        record("setValue", JSON.toJSONString(value.getFilterRow()));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    /** The user enters the rows; each names a field of the grid's entity. */
    public void enterRows(List<SimpleFilterRow> rows) {
        MainEntityType type = getMainEntityType();
        for (SimpleFilterRow row : rows) {
            if (type != null && type.findProperty(row.getFieldName()) == null) {
                throw new IllegalArgumentException("field " + row.getFieldName() + " is not in " + type.getName());
            }
        }
        value = new FilterCondition();
        value.getFilterRow().addAll(rows);
    }

    private void record(String action, Object detail) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).record(action, getKey() + ": " + detail);
        }
    }
}
