/* Stand-in for the host platform: values for a batch of new entry rows, by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; its values, when given, fill the rows from the first one on. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, Arrays.copyOf(rows.get(i), fields.size()));
        }
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        rows.add(Arrays.copyOf(values, fields.size()));
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        rows.get(row)[fields.indexOf(field)] = value;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        return rows.get(row)[fields.indexOf(field)];
    }
}
