/*
 * Stand-in for the host platform: an inner join of two DataSets, built as
 * left.join(right).on(leftField, rightField).select(fields).finish(); a selected field is looked
 * up in the left set first, then in the right.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> lefts = new ArrayList<>();
        for (Row r : left) {
            lefts.add(r);
        }
        List<Row> rights = new ArrayList<>();
        for (Row r : right) {
            rights.add(r);
        }
        List<Object[]> out = new ArrayList<>();
        for (Row l : lefts) {
            for (Row r : rights) {
                boolean match = true;
                for (String[] k : keys) {
                    if (QueryKeys.compare(l.get(k[0]), r.get(k[1])) != 0) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    Object[] vals = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        vals[i] = l.getRowMeta().getFieldIndex(fields[i]) >= 0 ? l.get(fields[i]) : r.get(fields[i]);
                    }
                    out.add(vals);
                }
            }
        }
        return new MemDataSet(Arrays.asList(fields), out);
    }

    /** Join keys match when both are null or compare equal as numbers, dates or texts. */
    private static final class QueryKeys {
        static int compare(Object a, Object b) {
            if (a == null || b == null) {
                return a == b ? 0 : 1;
            }
            return kd.bos.orm.query.QFilter.compare(a, b);
        }
    }
}
