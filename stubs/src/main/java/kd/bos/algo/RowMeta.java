/* Stand-in for the host platform: the field names of a DataSet. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    /** Index of the field, matched without regard to case; -1 when absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
