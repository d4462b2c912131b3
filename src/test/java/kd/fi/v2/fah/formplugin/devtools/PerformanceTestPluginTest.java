/*
 * Drives the performance-test developer form through the Runner. It copies a voucher, adds entry
 * rows to it, rebuilds a dispatch scheme's field settings and runs a timed bulk insert. The script
 * sets the bill id, type, number, entry type and amount fields before the button that uses them is
 * clicked.
 */
package kd.fi.v2.fah.formplugin.devtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class PerformanceTestPluginTest {
    /**
     * Voucher 1 has two entry rows; voucher 2 has none.
     */
    private static final String DATA = "'data': {'bos_org': [{'id': 100, 'number': 'O100', 'name': 'Head office'}],"
            + " 'gl_voucher': [{'id': 1, 'billno': 'V1', 'org': 100, 'debitlocal': 30, 'entries': [{'edescription': 'rent'},"
            + " {'edescription': 'fees'}]}, {'id': 2, 'billno': 'V2', 'org': 100}]}";

    private static List<String> added(Runner.Result r, String table) {
        // The space after the table name keeps t_gl_voucher from also matching
        // t_gl_voucher_entries.
        return r.changes.stream().filter(c -> c.startsWith("+ " + table + " ")).collect(Collectors.toList());
    }

    @Test
    void copiesBillsAndEntryRowsAndRebuildsDispatchFieldSettings() {
        // Trace: btn_test5 with amount 2 copies V1 twice, as V1-0 and V1-1. btn_test6 with amount
        // 3 adds three entries rows to bill 1. btn_test4 rebuilds scheme 7's field setting from
        // its z1 in-params and its paramcfg row. btn_test2, with headsize 2 and linesize 1, runs
        // the timed insert.
        Runner.Result r = Runner.run("{" + DATA + ", 'sql': ["
                + "\"insert into t_fah_evt_disp_scheme (fid, fdispatchinparams, fcreateorg) values (7, '{\\\"z1\\\": {\\\"fbillno\\\": \\\"Bill no\\\"}}', 100)\","
                + "\"insert into t_fah_evt_disp_paramcfg values (7, 100, 'fbillno', 'billno', 'z1')\"],"
                + " 'open': {'form': 'fah_perftest'}, 'do': [{'set': 'billid', 'value': 1}, {'set': 'billtype', 'value': 'gl_voucher'},"
                + " {'set': 'billno', 'value': 'V1'}, {'set': 'amount', 'value': 2}, {'click': 'btn_test5'},"
                + " {'set': 'entrytype', 'value': 'entries'}, {'set': 'amount', 'value': 3}, {'click': 'btn_test6'},"
                + " {'click': 'btn_test4'}, {'set': 'headsize', 'value': 2}, {'set': 'linesize', 'value': 1}, {'click': 'btn_test2'}]}");
        List<String> vouchers = added(r, "t_gl_voucher");
        assertEquals(2, vouchers.size());
        assertTrue(vouchers.get(0).contains("fbillno=V1-0") && vouchers.get(1).contains("fbillno=V1-1"), vouchers.toString());
        // two copied bills with two rows each, and three rows added to the source bill
        assertEquals(7, added(r, "t_gl_voucher_entries").size());
        // Rows keyed fid=1 belong to the source bill.
        assertEquals(3, added(r, "t_gl_voucher_entries").stream().filter(c -> c.startsWith("+ t_gl_voucher_entries {fid=1,")).count());
        // the scheme table also holds the dispatch scheme's other columns, after these
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("~ t_fah_evt_disp_scheme {fid=7, fdispatchinparams={\"z1\": {\"fbillno\": \"Bill no\"}}, fcreateorg=100,"
                + " ffieldsetting={\"zones\":[{\"enable\":true,\"fieldSettings\":[{\"dbfield\":\"fbillno\",\"fieldname\":\"Bill no\","
                + "\"fieldsource\":\"billno\"}],\"index\":\"0\",\"zone\":\"z1\"}]}, ")), r.changes.toString());
        // Only the JDBC time of 0.0 and the label after it are checked; the DB insert time is not.
        assertTrue(r.model.contains("message=JDBC insert time:0.0 DB insert time:"), r.model);
    }

    @Test
    void aBillWithoutEntryRowsOrSchemesChangesNothing() {
        // Bill 2 has no entries and no dispatch scheme is seeded, so neither adding rows nor
        // rebuilding settings writes anything.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_perftest'}, 'do': [{'set': 'billid', 'value': 2},"
                + " {'set': 'billtype', 'value': 'gl_voucher'}, {'set': 'entrytype', 'value': 'entries'}, {'set': 'amount', 'value': 3},"
                + " {'click': 'btn_test6'}, {'click': 'btn_test4'}]}");
        assertTrue(r.changes.isEmpty(), r.changes.toString());
    }
}
