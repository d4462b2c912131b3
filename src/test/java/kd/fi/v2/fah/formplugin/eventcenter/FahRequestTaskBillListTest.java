/*
 * Opens fah_request_bill_list with a requestId and checks the grid rows it builds from the bills
 * of that request. The org and date come from the fields named by each bill type's registration.
 * When eventGenOpr is '7', the rows are built from general ledger vouchers linked to the request.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahRequestTaskBillListTest {
    @Test
    void theGridListsTheRequestsBillsWithTheirRegisteredOrgAndDateAndLinksToThem() {
        // Bills 501 and 502 belong to request 7 and bill 503 to request 8, through the raw
        // t_fah_request_bill insert. Opening with requestId 7 therefore lists two rows, and the
        // link step clicks row 1, which holds bill 502.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单'}],"
                + " 'fah_regbill': [{'id': 1, 'srcbilltype': 'cas_recbill', 'enable': '1', 'srcbillorgfield': 'org',"
                + "   'keyfieldentry': [{'srcbilldatefieldnum': 'bizdate'}]}],"
                + " 'cas_recbill': [{'id': 501, 'billno': 'SK-001', 'org': 100, 'bizdate': '2026-03-01', 'billstatus': 'C'},"
                + "   {'id': 502, 'billno': 'SK-002', 'org': 100, 'billstatus': 'B'}, {'id': 503, 'billno': 'SK-003'}]},"
                + " 'sql': ['insert into t_fah_request_bill (fid, frequestid, fbilltype, fbillid) values (1, 7, \\'cas_recbill\\', 501),"
                + " (2, 7, \\'cas_recbill\\', 502), (3, 8, \\'cas_recbill\\', 503)'],"
                + " 'open': {'form': 'fah_request_bill_list', 'params': {'requestId': 7}},"
                + " 'do': [{'link': 'billnumber', 'entry': 'entryentity', 'row': 1}]}");
        // The org and sourcedate values are read from the fields named by the registration:
        // srcbillorgfield 'org' and srcbilldatefieldnum 'bizdate'.
        assertTrue(r.model.contains("billid=501, org=#100, billtype=#cas_recbill, billstatus=C, billnumber=SK-001, sourcedate=2026-03-01"), r.model);
        // Bill 502 has no bizdate, so its row ends right after billnumber, with no sourcedate.
        assertTrue(r.model.contains("billid=502, org=#100, billtype=#cas_recbill, billstatus=B, billnumber=SK-002}"), r.model);
        assertEquals("showForm: {\"formId\":\"cas_recbill\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":502}", r.actions.get(0));
    }

    @Test
    void syncTasksOfGeneralLedgerPostingsListTheirVouchers() {
        // No request bills exist here. The row comes from voucher 31, which
        // t_fah_extdata_reqtask_vch ties to request 7, and bookeddate fills sourcedate.
        Runner.Result r = Runner.run("{'data': {'gl_voucher': [{'id': 31, 'billno': 'V-031', 'org': 100, 'billstatus': 'C', 'bookeddate': '2026-03-05'}]},"
                + " 'sql': ['insert into t_fah_extdata_reqtask_vch (frequestid, fvoucherid) values (7, 31)'],"
                + " 'open': {'form': 'fah_request_bill_list', 'params': {'requestId': 7, 'eventGenOpr': '7'}}}");
        assertTrue(r.model.contains("billid=31, org=#100, billtype=#gl_voucher, billstatus=C, billnumber=V-031, sourcedate=2026-03-05"), r.model);
    }
}
