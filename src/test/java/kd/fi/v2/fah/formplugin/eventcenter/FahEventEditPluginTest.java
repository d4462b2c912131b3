/*
 * Opens the fah_event edit form on event 1 and checks its lines, dimension values, subledger
 * details, error tab and query filtering. DATA stops partway through the event record, so each
 * test appends its own createstatus and bizdatastatus and closes the brackets. LINES seeds the
 * three event lines. Tests add rows through 'sql' statements for dimensions, subledger headers and
 * lines, or their error and temp tables. QUERY is a format template for the closed query dialog.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahEventEditPluginTest {
    /**
     * DATA ends right after "'requestid': 900, ", so a caller that forgets to append "}]}"
     * produces a broken script. The two status values differ per test: '2'/'4' gives the normal
     * view, and '3'/'3' opens the error tab.
     */
    private static final String DATA = "'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单'},"
            + " {'id': 'bd_customer', 'number': 'bd_customer', 'name': '客户'}], 'bd_currency': [{'id': 1, 'number': 'CNY'}],"
            + " 'bd_customer': [{'id': 5001, 'number': 'C01', 'name': 'Acme'}],"
            + " 'bd_comassist': [{'id': 81, 'name': 'Customer', 'valuetype': '1', 'valuesource': 'bd_customer'}],"
            + " 'bd_accountbook': [{'id': 601, 'number': 'B1', 'comassistentry': [{'comassist': 81}]}],"
            + " 'fah_evt_linetype': [{'id': 41, 'number': 'LT1'}, {'id': 42, 'number': 'LT2'}],"
            + " 'ai_asstacttype': [{'id': 71, 'number': 'CUST', 'datatype': '1', 'valuesource': 'bd_customer', 'displayproperty': '3'},"
            + "  {'id': 72, 'number': 'REGION', 'datatype': '3'}, {'id': 73, 'number': 'RATE', 'datatype': '4', 'percision': 2}],"
            + " 'fah_biz_dim_combine': [{'id': 61, 'number': 'G1', 'entryentity': [{'bizdimtype': 71, 'diminnerid': 801},"
            + "  {'bizdimtype': 72, 'diminnerid': 802}, {'bizdimtype': 73, 'diminnerid': 803}]}],"
            + " 'fah_evt_gen_rule': [{'id': 11, 'number': 'R11', 'name': 'Receipts', 'group': 'cas_recbill', 'sourceentry': 'entry'}],"
            + " 'fah_acctrule': [{'id': 21, 'number': 'AR21', 'name': 'Receipt accounting', 'eventrule': 11}],"
            + " 'fah_request_task': [{'id': 900, 'status': '4'}],"
            + " 'fah_event': [{'id': 1, 'billno': 'EV001', 'src_billtype': 'cas_recbill', 'sourcebillno': 'SK-001', 'rule': 11, 'needacct': true,"
            + "  'createstage': '3', 'requestid': 900, ";
    private static final String LINES = "insert into t_fah_event_line (fentryid, fid, fseq, flinetypeid, foriamount, fiserror, ferrormsg)"
            + " values (101, 1, 1, 41, 100, \\'0\\', null), (102, 1, 2, 42, 50, \\'1\\', \\'no fee account\\'), (103, 1, 3, 41, 30, \\'0\\', null)";
    private static final String QUERY = "{'closed': 'fah_eventquery', 'data': {'qFilters': {'groups': [{'filters': [{'fieldName': 'l.%s',"
            + " 'compareType': '>', 'value': 40}]}]}}, 'base64': 'java.util.HashMap',"
            + " 'of': {'qFilters': 'kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection'}}";

    @Test
    void anEventShowsItsLinesWithDimensionsAndSubledgerEntriesAPageAtATime() {
        Runner.Result r = Runner.run("{" + DATA + "'createstatus': '2', 'bizdatastatus': '4'}]}, 'sql': ['" + LINES + "',"
                + " 'insert into t_fah_evtline_bizdim (fentryid, fdimgrpid, fidvalue1, fidvalue2, fidvalue3) values (101, 61, 5001, 9001, 9002)',"
                + " 'insert into t_fah_dimval_txt (fid, fdimvalue) values (9001, \\'East\\')', 'insert into t_fah_dimval_amt (fid, fdimvalue) values (9002, 12.345)',"
                + " 'insert into t_fah_ae_headers (fid, fsrceventid, fbookid) values (501, 1, 601)',"
                + " 'insert into t_fah_ae_lines (fid, fentryid, fseq, fsrceventlineid, foridebit, fquantity, fbusinessnum, fcomassist1)"
                + " values (501, 511, 1, 101, 100, 5, \\'B-1\\', 5001)'],"
                + " 'open': {'form': 'fah_event', 'pk': 1}, 'do': [{'gridpage': 'eventlineentry', 'index': 1}, {'op': 'viewsubledger'}]}");
        // containsAll ignores order, so only the presence of the rule names, the accounting rule
        // flex and the subledger list filtered to event 1 is checked.
        assertTrue(r.actions.containsAll(Arrays.asList("setText: eventruleversion: Receipts", "setText: acctrule: Receipt accounting",
                "setVisible: true acctruleflex", "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_subledger\",\"filters\":\"[eventid in (1)]\","
                        + "\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}")), r.output);
        String model = r.model.toString();
        assertTrue(model.contains("src_billentry=收款明细"), model);
        assertTrue(model.contains("eventlineentry=[eventlineentry{id=0, seq=1, eventlineid=103,"), model);
        // The customer id 5001 shows as "C01,Acme". The RATE amount 12.345 is rounded to its
        // percision of 2, giving 12.35.
        assertTrue(model.contains("valueid=5001, value=C01,Acme") && model.contains("value=East") && model.contains("value=12.35"), model);
        // Quantity 5 is shown with ten decimals, the missing unit, price and due date show as '-',
        // and the business number B-1 comes from the subledger line.
        assertTrue(model.contains("entry_quantity=计量单位：-； 数量：5.0000000000； 单价：-, transactionaccoun=到期日：-； 业务编号：B-1"), model);
        // Column fcomassist1 is labelled with the name of bd_comassist 81, which is linked through
        // book 601's comassistentry, and value 5001 resolves to Acme.
        assertTrue(model.contains("comassist1=Customer: Acme"), model);
    }

    @Test
    void queryConditionsAndFailedOnlyCombineAndABadConditionOrMissingRightIsReported() {
        // The context denies a permission on fah_acctrule, so the final click on acctrule must
        // report a missing right. 'viewfaildata' keeps only failed lines, and the foriamount query
        // then combines with it. The fnosuch query names a column that does not exist.
        Runner.Result r = Runner.run("{'context': {'settings': {'permission.denied': 'fah_acctrule/47150e89000000ac'}}, " + DATA
                + "'createstatus': '2', 'bizdatastatus': '4'}]}, 'sql': ['" + LINES + "'], 'open': {'form': 'fah_event', 'pk': 1},"
                + " 'do': [{'item': 'viewfaildata'}, " + String.format(QUERY, "foriamount") + ", " + String.format(QUERY, "fnosuch")
                + ", {'click': 'acctrule'}]}");
        String model = r.model.toString();
        assertTrue(model.contains("eventlineentry=[eventlineentry{id=0, seq=1, eventlineid=102, linetype=#42, oriamount=50.0000000000,"
                + " linestatus=1, linefailurereason=no fee account}]"), model);
        // Only the last two actions are compared: the query error, then the permission notice.
        assertEquals(Arrays.asList("error: 查询条件有误，请检查。", "showErrorNotification: 无“核算规则”的“查询”权限，请联系管理员。"),
                r.actions.subList(r.actions.size() - 2, r.actions.size()));
    }

    @Test
    void aFailedSubledgerStageOpensOnTheErrorLinesWithEachFailureReason() {
        Runner.Result r = Runner.run("{" + DATA + "'createstatus': '3', 'bizdatastatus': '3'}]}, 'sql': ['" + LINES + "',"
                + " 'insert into t_fah_evtline_bizdim_err (fentryid, fdimgrpid, fidvalue1, fidvalue2, fmsg) values (101, 61, 0, 0, \\'{\"801\": \"no customer\"}\\')',"
                + " 'insert into t_fah_ae_headers_tmp (fid, fsrceventid, fbookid, fiserror, ferrormessage) values (501, 1, 601, \\'1\\', \\'period closed\\')',"
                + " 'insert into t_fah_ae_lines_tmp (fid, fentryid, fseq, fsrceventlineid, fiserror, ferrormessage) values (501, 511, 1, 101, \\'1\\', \\'no account\\')'],"
                + " 'open': {'form': 'fah_event', 'pk': 1}}");
        // This status pair makes the form open on the error-lines tab instead of the normal one.
        assertTrue(r.actions.contains("activeTab: tabap: taberroreventline"), r.output);
        String model = r.model.toString();
        assertTrue(model.contains("erroreventlineentry=[erroreventlineentry{id=0, seq=1, erroreventlineid=101, errorlinetype=#41,"
                + " errororiamount=100.0000000000, errorlinereason=no account}]"), model);
        // Dimension 801 has an entry in the JSON message, so it gets bizstatus 3 and the reason
        // "no customer". Dimension 802 has no entry and gets bizstatus 2; REGION has no
        // valuesource, so that field is empty.
        assertTrue(model.contains("diminnerid=801, valuesource=bd_customer, valueid=0, bizstatus=3, bizfailurereason=no customer")
                && model.contains("diminnerid=802, valuesource=, valueid=0, bizstatus=2"), model);
        // The subledger failure reason joins the header message and the line message with ';'.
        assertTrue(model.contains("genstatus=1, xlafailurereason=period closed;no account"), model);
    }
}
