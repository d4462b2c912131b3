/*
 * Finds duplicate dispatch conditions among the saved, enabled rule rows of a scheme: within
 * one org and zone, rows whose condition field values are all equal and whose validity ranges
 * overlap would send the same bill row to more than one event rule group. The result maps
 * "orgId$zone" to the groups of serial numbers that clash.
 */
package kd.fi.v2.fah.services;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DuplicateDispatchChecker {

    private static final class Rule {
        final int serialNumber;
        final Date from;
        final Date to;

        Rule(int serialNumber, Date from, Date to) {
            this.serialNumber = serialNumber;
            this.from = from;
            this.to = to;
        }

        /**
         * Bounds are inclusive and a null bound is open: ranges of days 1–10 and 10–20 overlap
         * because neither start lies after the other's end.
         */
        boolean overlaps(Rule other) {
            return (from == null || other.to == null || !from.after(other.to))
                    && (other.from == null || to == null || !other.from.after(to));
        }
    }

    public Map<String, List<Set<Integer>>> checkDuplicate(Long schemeId) {
        Map<String, List<Rule>> byKey = new LinkedHashMap<>();
        // Binding schemeId as the single parameter keeps the query to one scheme, and the ordering
        // makes the LinkedHashMap meet places, and so fill the result, in org and zone order.
        try (DataSet ds = DB.queryDataSet(getClass().getName(), new DBRoute("ai"), "select forgid, fvaluezone, fserialnumber,"
                + " feffectdate, fexpiredate, fkey1, fkey2, fkey3, fkey4, fkey5 from t_fah_evt_disp_rule where fdispatchid = ?"
                + " and fenable = '1' order by forgid, fvaluezone, fserialnumber", new Object[]{schemeId})) {
            for (Row row : ds) {
                String place = row.getLong("forgid") + "$" + row.getString("fvaluezone");
                // The place is part of the key, so equal condition values in another org or zone
                // never clash; a null field value is appended as the text "null", so two null
                // values count as equal.
                String key = place + "|" + row.getString("fkey1") + "|" + row.getString("fkey2") + "|" + row.getString("fkey3")
                        + "|" + row.getString("fkey4") + "|" + row.getString("fkey5");
                byKey.computeIfAbsent(key, k -> new ArrayList<>())
                        .add(new Rule(row.getInteger("fserialnumber"), row.getDate("feffectdate"), row.getDate("fexpiredate")));
            }
        }
        Map<String, List<Set<Integer>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Rule>> entry : byKey.entrySet()) {
            // The place is recovered as the text before the first "|" of the key.
            String place = entry.getKey().substring(0, entry.getKey().indexOf('|'));
            for (Set<Integer> clash : clashes(entry.getValue())) {
                // Places without any clash get no entry in the result.
                result.computeIfAbsent(place, k -> new ArrayList<>()).add(clash);
            }
        }
        return result;
    }

    /** The groups of two or more rules linked by overlapping validity. */
    private static List<Set<Integer>> clashes(List<Rule> rules) {
        List<Set<Integer>> groups = new ArrayList<>();
        // A rule is marked done when it is queued, so it joins exactly one group and is never
        // queued twice.
        boolean[] done = new boolean[rules.size()];
        for (int i = 0; i < rules.size(); i++) {
            if (done[i]) {
                continue;
            }
            Set<Integer> group = new TreeSet<>();
            List<Integer> queue = new ArrayList<>();
            queue.add(i);
            done[i] = true;
            while (!queue.isEmpty()) {
                int k = queue.remove(0);
                group.add(rules.get(k).serialNumber);
                for (int j = 0; j < rules.size(); j++) {
                    if (!done[j] && rules.get(k).overlaps(rules.get(j))) {
                        done[j] = true;
                        queue.add(j);
                    }
                }
            }
            // A rule that overlaps no other is not a clash.
            if (group.size() > 1) {
                groups.add(group);
            }
        }
        return groups;
    }
}
