/* Stand-in for the host platform: the designer's description of an entry grid and its columns. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;

public class EntryAp {
    private String key;
    private final List<EntryFieldAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid as the client draws it: {"key", "columns": [...]}. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntryFieldAp item : items) {
            columns.addAll(item.createColumns());
        }
        control.put("columns", columns);
        return control;
    }

    /** The server's controls of the grid: one editor per column, each bound to the grid's entry. */
    public Container buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (EntryFieldAp item : items) {
            FieldEdit edit = (FieldEdit) item.buildRuntimeControl();
            edit.setEntryKey(key);
            grid.getItems().add(edit);
        }
        return grid;
    }
}
