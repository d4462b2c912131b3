/*
 * Helpers for lists of filters: dropping filters that repeat an earlier one word for word, so
 * that a condition added by several plugins is applied once.
 */
package kd.fi.v2.fah.sqlbuilder.qfilters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class FahQFilterBuilder {
    private FahQFilterBuilder() {
    }

    /** Removes, in place, every filter equal in text to one before it. */
    public static void mergeDuplicateFilters(List<QFilter> filters) {
        Set<String> seen = new HashSet<>();
        for (Iterator<QFilter> it = filters.iterator(); it.hasNext(); ) {
            QFilter f = it.next();
            if (f != null && !seen.add(f.toString())) {
                it.remove();
            }
        }
    }
}
