/* Stand-in for the host platform: a DataSet held in memory as a list of rows. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(List<String> fields, List<Object[]> rows) {
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    public List<Object[]> rows() {
        return rows;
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
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(Arrays.asList(meta.getFieldNames()), new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(cursor, rows.size()));
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> QFilter.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        sorted.sort(cmp);
        return new MemDataSet(Arrays.asList(meta.getFieldNames()), sorted);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = rows.subList(cursor, rows.size());
        return new MemDataSet(Arrays.asList(meta.getFieldNames()), new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows.subList(cursor, rows.size()));
        for (Row r : other) {
            Object[] vals = new Object[meta.getFieldCount()];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = r.get(i);
            }
            all.add(vals);
        }
        return new MemDataSet(Arrays.asList(meta.getFieldNames()), all);
    }

    @Override
    public int count(String field, boolean distinct) {
        int idx = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rows.subList(cursor, rows.size())) {
            Object v = idx < 0 ? r : r[idx];
            if (!distinct || seen.add(v)) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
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
                throw new IllegalArgumentException("field " + field + " not found in data set " + Arrays.toString(meta.getFieldNames()));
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
            return bool(get(field));
        }

        @Override
        public Boolean getBoolean(int index) {
            return bool(get(index));
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public Date getDate(int index) {
            return (Date) get(index);
        }

        private static String str(Object v) {
            return v == null ? null : v.toString();
        }

        private static Long lng(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof DynamicObject) {
                return lng(((DynamicObject) v).getPkValue());
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }

        private static BigDecimal dec(Object v) {
            if (v == null) {
                return null;
            }
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        private static Boolean bool(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
    }
}
