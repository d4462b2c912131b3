/*
 * A data set of the source rows, each extended by the calculated fields evaluated over that row's
 * values (a blank expression gives no value). The rows are read from the source when the wrapper
 * is made.
 */
package kd.fi.v2.fah.ds.query.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.FahMiniScriptCompiledASTTree;

/**
 * Holds every row in memory behind one cursor. Iteration, copy, sorting, top, union and count all
 * use the rows from the cursor on, and derived sets share the same meta and row arrays.
 */
public class FahCalcDataSetWrapper implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    /**
     * Index of the row next() returns next; rows before it count as consumed.
     */
    private int cursor;

    /**
     * Wraps rows that are already built, with no calculation; the derived set takes ownership of
     * the list.
     */
    private FahCalcDataSetWrapper(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    FahCalcDataSetWrapper(DataSet source, Map<String, FahMiniScriptCompiledASTTree> calcFields) {
        List<String> names = new ArrayList<>();
        rows = new ArrayList<>();
        if (source != null) {
            names.addAll(Arrays.asList(source.getRowMeta().getFieldNames()));
            try {
                for (Row r : source) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    // Source columns come first, then one slot per calculated field. For example,
                    // 3 source fields and 2 calculated fields give length 5, with the calculated
                    // values at 3 and 4.
                    Object[] row = new Object[names.size() + calcFields.size()];
                    for (int i = 0; i < names.size(); i++) {
                        row[i] = r.get(i);
                        // Scripts see only source values by field name, never another calculated
                        // field.
                        values.put(names.get(i), row[i]);
                    }
                    int i = names.size();
                    // Values fill slots in the map's iteration order, the same order its keySet is
                    // appended to the names below, so names and slots line up.
                    for (FahMiniScriptCompiledASTTree script : calcFields.values()) {
                        row[i++] = script == null ? null : script.evaluate(values);
                    }
                    rows.add(row);
                }
            } finally {
                // The source is closed even when a script throws part way.
                source.close();
            }
        }
        // With a null source there are no rows and the meta holds only the calculated field names.
        names.addAll(calcFields.keySet());
        meta = new RowMeta(names);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        // Past the end, rows.get throws IndexOutOfBoundsException; callers check hasNext first.
        return new CalcRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        // Returns itself, so the rows iterate once; a second loop after a full pass sees nothing.
        return this;
    }

    private List<Object[]> rest() {
        // Copies the unconsumed rows into a new list, so a derived set can sort or grow it without
        // touching this one.
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public DataSet copy() {
        return new FahCalcDataSetWrapper(meta, rest());
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = rest();
        // Sorts from the last field to the first with the stable List.sort, so the first field
        // becomes the primary key. For example, {"org", "date desc"} sorts by date descending and
        // then stably by org.
        for (int f = fields.length - 1; f >= 0; f--) {
            String[] parts = fields[f].trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            sorted.sort((a, b) -> {
                int c = compare(a[idx], b[idx]);
                return desc ? -c : c;
            });
        }
        return new FahCalcDataSetWrapper(meta, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls order before any value, which puts them first ascending and last descending;
            // non-null values must be mutually Comparable.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = rest();
        // An n larger than the remaining rows takes all of them.
        return new FahCalcDataSetWrapper(meta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        // This loop consumes the other set and copies its first getFieldCount columns by position,
        // so it needs at least that many columns.
        for (Row r : other) {
            Object[] row = new Object[meta.getFieldCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = r.get(i);
            }
            all.add(row);
        }
        return new FahCalcDataSetWrapper(meta, all);
    }

    @Override
    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows.subList(cursor, rows.size())) {
            // An unknown field (index below zero) makes distinct compare whole rows by content;
            // otherwise values of the field are compared, with null counted once. The cursor does
            // not move.
            if (!distinct || seen.add(idx < 0 ? Arrays.asList(r) : r[idx])) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        // Only moves the cursor to the end; later reads see no rows, but the rows stay in memory.
        cursor = rows.size();
    }

    private final class CalcRow implements Row {
        private final Object[] values;

        CalcRow(Object[] values) {
            this.values = values;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int idx = meta.getFieldIndex(field);
            if (idx < 0) {
                // An unknown name fails here instead of returning null.
                throw new IllegalArgumentException("field " + field + " not found");
            }
            return values[idx];
        }

        @Override
        public String getString(String field) {
            return str(get(field));
        }

        @Override
        public String getString(int index) {
            return str(get(index));
        }

        @Override
        public Long getLong(String field) {
            return lng(get(field));
        }

        @Override
        public Long getLong(int index) {
            return lng(get(index));
        }

        @Override
        public Integer getInteger(String field) {
            Long v = lng(get(field));
            return v == null ? null : v.intValue();
        }

        @Override
        public Integer getInteger(int index) {
            Long v = lng(get(index));
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return dec(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            return dec(get(index));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            // For example, "1" and "TRUE" give true, while "0" and "yes" give false.
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public Boolean getBoolean(int index) {
            // Looks up the field name so the by-name conversion applies.
            return getBoolean(meta.getFieldName(index));
        }

        @Override
        public Date getDate(String field) {
            // A value that is not a Date throws ClassCastException.
            return (Date) get(field);
        }

        @Override
        public Date getDate(int index) {
            return (Date) get(index);
        }

        private String str(Object v) {
            return v == null ? null : v.toString();
        }

        private Long lng(Object v) {
            // Text is parsed as a decimal and the fraction dropped, so " 12.9 " gives 12;
            // non-numeric text throws NumberFormatException.
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }

        private BigDecimal dec(Object v) {
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }
    }
}
