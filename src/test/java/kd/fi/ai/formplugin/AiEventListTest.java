/*
 * Tests the external data list. It covers the voucher numbers shown per record, the voucher and
 * business voucher links, the model filter that spans the versions of a class, the cap on listed
 * voucher numbers, and the import permission on upload. A shared fixture supplies the records,
 * vouchers and tracker rows.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AiEventListTest {
    /**
     * EC2 has versions 20 and 21 that share master 20; the tracker links event 1 to vouchers 701
     * and 702, and event 3 under fah_e_ec2 to 703.
     */
    private static Runner.Result run(String settings, String open, String steps) {
        return Runner.run("{'context': {'settings': {" + settings + "}},"
                + " 'data': {'bd_vouchertype': [{'id': 1, 'name': 'J'}],"
                + " 'ai_eventclass': [{'id': 10, 'number': 'EC1', 'masterid': 10, 'appversion': '0'},"
                + " {'id': 20, 'number': 'EC2', 'masterid': 20, 'appversion': '1'}, {'id': 21, 'number': 'EC2', 'masterid': 20, 'appversion': '1'}],"
                + " 'ai_event': [{'id': 1, 'number': 'E1', 'eventclass': 10, 'paging': '0'}, {'id': 2, 'number': 'E2', 'eventclass': 10, 'paging': '1'},"
                + " {'id': 3, 'number': 'N1', 'eventclass': 20, 'paging': '0'}, {'id': 4, 'number': 'E4', 'eventclass': 10, 'paging': '0'}],"
                + " 'gl_voucher': [{'id': 701, 'billno': 'V1', 'vouchertype': 1}, {'id': 702, 'billno': 'V2', 'vouchertype': 1},"
                + " {'id': 703, 'billno': 'V3', 'vouchertype': 1}]},"
                + " 'sql': [\"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid, forgid) values"
                + " (11, 'ai_event', 1, 701, 100), (12, 'ai_event', 1, 702, 100), (13, 'fah_e_ec2', 3, 703, 100)\"],"
                + " 'open': " + open + ", 'do': [" + steps + "]}");
    }

    @Test
    void listsCommittedRecordsWithTheirVouchersAndOpensThem() {
        // The steps follow the voucher link on rows 0 and 2 and the number link on row 1, then
        // select rows and run the history data upgrade.
        Runner.Result r = run("", "{'list': 'ai_event'}", "{'link': 'vounchernumber', 'row': 0}, {'link': 'vounchernumber', 'row': 2},"
                + " {'link': 'number', 'row': 1}, {'select': [1, 4]}, {'item': 'tbhisdataupgrade'}");
        // E2, the only record with paging '1', is not listed.
        assertEquals(3, r.rows.size());
        // Voucher numbers are prefixed with the voucher type name J and joined by commas.
        assertEquals(true, r.rows.get(0).endsWith("vounchernumber=JV1,JV2}"), r.rows.get(0));
        assertEquals(true, r.rows.get(1).endsWith("vounchernumber=JV3}"), r.rows.get(1));
        // Row 0 opens the voucher list on 701 and 702; row 2 has no voucher; the number link needs
        // a license; the upgrade only reports that it is running.
        assertEquals(Arrays.asList("showForm: {\"formId\":\"bos_list\",\"billFormId\":\"gl_voucher\",\"linkQueryPkIds\":[701,702],"
                        + "\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\",\"customParams\":{\"booktype\":\"\",\"org\":\"\"}}",
                "showErrorNotification: 凭证不存在。", "showTipNotification: 没有会计事件库模块许可，请先购买许可。",
                "showTipNotification: 正在更新选中行的生成凭证状态，请稍后刷新查看。"), r.actions);
        assertEquals(1, r.changes.size());
        // The upgrade marks E1 as having vouchers.
        assertEquals(true, r.changes.get(0).contains("fid=1, fnumber=E1") && r.changes.get(0).contains("fhasvoucher=1"));
    }

    @Test
    void businessVoucherLinkOpensTheVoucherOfThisEventOnly() {
        // BV1 has sourcebillid 2 but another bill type, so only BV2 belongs to event 2.
        Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'ai_event', 'number': 'ai_event'}, {'id': 'ar_finarbill', 'number': 'ar_finarbill'}],"
                + " 'ai_event': [{'id': 1, 'number': 'E1'}, {'id': 2, 'number': 'E2'}],"
                + " 'ai_bizvoucher': [{'id': 91, 'billno': 'BV1', 'sourcebill': 'ar_finarbill', 'sourcebillid': 2},"
                + " {'id': 92, 'billno': 'BV2', 'sourcebill': 'ai_event', 'sourcebillid': 2}]},"
                + " 'open': {'list': 'ai_event'}, 'do': [{'link': 'bizvoucherid', 'row': 1}, {'link': 'bizvoucherid', 'row': 0}]}");
        // Row 1 (E2) opens BV2 by its id 92; row 0 (E1) has no business voucher.
        assertEquals(Arrays.asList("showForm: {\"formId\":\"ai_bizvoucher\",\"showType\":\"MainNewTabPage\",\"status\":\"EDIT\",\"pkId\":92}",
                "showErrorNotification: 业务凭证不存在。"), r.actions);
    }

    @Test
    void modelFilterCoversEveryVersionAndTheVoucherListIsCut() {
        // Filtering on version 21 still lists N1, whose class is version 20 of the same master.
        Runner.Result r = run("'fi.fah.singleBillMaxVchCnt': '1'", "{'list': 'ai_event', 'filters': [['eventclass.id', '=', 21]]}", "");
        assertEquals(1, r.rows.size());
        assertEquals(true, r.rows.get(0).contains("number=N1"));
        // A cap of 1 shows JV1 and then "..." for the rest.
        r = run("'fi.fah.singleBillMaxVchCnt': '1'", "{'list': 'ai_event'}", "{'item': 'tbhisdataupgrade'}");
        assertEquals(true, r.rows.get(0).endsWith("vounchernumber=JV1,...}"), r.rows.get(0));
        // With no rows selected, the upgrade asks for a selection.
        assertEquals(Arrays.asList("showTipNotification: 请至少选择一行数据。"), r.actions);
    }

    @Test
    void uploadNeedsTheImportPermission() {
        // The settings deny the import permission on ai_event, so the upload stops at the message.
        Runner.Result r = run("'permission.denied': 'ai_event/4730fc9f000003ae'", "{'list': 'ai_event'}",
                "{'upload': 'toolbarap', 'urls': ['/tmp/a/data.xlsx']}");
        assertEquals(Arrays.asList("showErrorNotification: 无“外部数据”的“导入”权限，请联系管理员。"), r.actions);
        r = run("", "{'list': 'ai_event'}", "{'upload': 'toolbarap', 'urls': ['/tmp/a/data.xlsx']}");
        // With permission, the progress form opens modally and receives the file names cut from
        // the URLs as a JSON string.
        assertEquals(true, r.actions.get(0).startsWith("showForm: {\"formId\":\"fah_progress_extdata\",\"showType\":\"Modal\""), r.actions.get(0));
        assertEquals(true, r.actions.get(0).contains("\"fileNames\":\"[\\\"data.xlsx\\\"]\""), r.actions.get(0));
    }
}
