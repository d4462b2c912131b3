/*
 * Reads the accounting hub's event rules and events: the numbers and names already taken by
 * event rules.
 */
package kd.fi.v2.fah.dao.engine.event;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FahEventDaoImpl {
    private static final String EVENT_RULE = "fah_evt_gen_rule";

    private FahEventDaoImpl() {
    }

    /** The numbers among these that an event rule already has. */
    public static Set<String> queryDuplicateNumber(Collection<String> numbers) {
        return queryTaken("number", numbers);
    }

    /** The names among these that an event rule already has. */
    public static Set<String> queryDuplicateName(Collection<String> names) {
        return queryTaken("name", names);
    }

    private static Set<String> queryTaken(String field, Collection<String> values) {
        Set<String> taken = new LinkedHashSet<>();
        if (values == null || values.isEmpty()) {
            return taken;
        }
        for (DynamicObject row : QueryServiceHelper.query(EVENT_RULE, field, new QFilter(field, "in", values).toArray())) {
            taken.add(row.getString(field));
        }
        return taken;
    }
}
