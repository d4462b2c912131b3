/*
 * Stand-in for the host platform: a filter on entity properties, "property operator value",
 * joined to further filters with and/or. The host's store applies it to each candidate row
 * through test(), left to right.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();
    /** Set when the right side names another property of the row ("id != masterid"). */
    private String valueProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * A filter written as text, "property operator value": the value is a "?" (taken from
     * params in order), a number, a quoted text, or the name of another property of the row.
     */
    public static QFilter of(String expression, Object... params) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|not like|like)\\s*(.+?)\\s*$", java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("cannot read filter " + expression);
        }
        String right = m.group(3);
        if ("?".equals(right)) {
            return new QFilter(m.group(1), m.group(2), params[0]);
        }
        if (right.startsWith("'") && right.endsWith("'") && right.length() >= 2) {
            return new QFilter(m.group(1), m.group(2), right.substring(1, right.length() - 1));
        }
        if (right.matches("-?\\d+(\\.\\d+)?")) {
            return new QFilter(m.group(1), m.group(2), new BigDecimal(right));
        }
        QFilter f = new QFilter(m.group(1), m.group(2), null);
        f.valueProperty = right;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** One nested filter and how it joins ("and" or "or"). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The nested filters, and with deep also theirs, outermost first. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            list.add(new QFilterNest((String) n[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.valueProperty = valueProperty;
        for (Object[] n : nests) {
            c.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    /** Applies the filter to one row, whose property values the resolver gives by path. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            result = "and".equals(n[0]) ? result && f.test(resolver) : result || f.test(resolver);
        }
        return result;
    }

    /** Every property path the filter and its nested filters name. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        if (property != null && !property.isEmpty() && !"1".equals(property)) {
            list.add(property);
        }
        if (valueProperty != null) {
            list.add(valueProperty);
        }
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        if ("1".equals(property)) {
            return compare(1, value) == 0;
        }
        Object actual = resolver.apply(property);
        Object value = valueProperty == null ? this.value : resolver.apply(valueProperty);
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
            case "match":
            case "ftlike":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            default:
                throw new IllegalArgumentException("unsupported filter operator " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object v : values(value)) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) v) {
                l.add(x);
            }
            return l;
        }
        if (v instanceof int[]) {
            List<Object> l = new ArrayList<>();
            for (int x : (int[]) v) {
                l.add(x);
            }
            return l;
        }
        return v == null ? new ArrayList<>() : Arrays.asList(v);
    }

    private boolean like(Object actual) {
        if (actual == null || value == null) {
            return false;
        }
        String pattern = value.toString();
        if (!"like".equals(cp) && !"not like".equals(cp) && !pattern.contains("%")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return actual.toString().matches("(?s)" + regex);
    }

    /** Compares two values as numbers when both read as numbers, as dates, else as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            String s = other.toString().trim();
            boolean empty = s.isEmpty() || "0".equals(s) || Boolean.FALSE.equals(other);
            return empty ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return null;
        }
        String s = v.toString().trim();
        if (s.isEmpty() || !s.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (valueProperty != null ? " " + valueProperty
                : value == null ? "" : " " + show(value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof String) {
            return "'" + v + "'";
        }
        Collection<?> c = values(v);
        if (c.size() == 1 && !(v instanceof Collection) && !(v instanceof Object[])) {
            return String.valueOf(v);
        }
        List<String> sorted = new ArrayList<>();
        for (Object o : c) {
            sorted.add(String.valueOf(o));
        }
        java.util.Collections.sort(sorted);
        return "(" + String.join(",", sorted) + ")";
    }
}
