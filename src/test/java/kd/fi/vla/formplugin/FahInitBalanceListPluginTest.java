/*
 * Drives the initial balance list through uploads, the import progress child form,
 * end-initialisation and its reversal, and the template download, using fixtures from VlaData.
 * Imports are checked by their notifications and logged error rows. End-initialisation is checked
 * by the t_fah_uj_main opening rows and log it writes.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahInitBalanceListPluginTest {
    private static Runner.Result list(String data, String steps) {
        return Runner.run("{" + data + ", 'open': {'list': 'fah_ck_initbalance'}, 'do': [" + steps + "]}");
    }

    /**
     * Pairs a workbook upload with two ticks of the fah_initbalance_progress child form.
     */
    private static final String IMPORT = "{'upload': 'toolbarap', 'urls': ['examples/group-h/initbalance.xlsx']},"
            + "{'child': [{'tick': 2}], 'form': 'fah_initbalance_progress'}";

    @Test
    void anUploadedWorkbookIsImportedAndLogged() {
        // A .txt upload is refused first. A good and a bad workbook follow, and every problem in
        // the bad file's row 3 goes into one error entry.
        Runner.Result r = list(VlaData.INIT_DATA, "{'upload': 'toolbarap', 'urls': ['data.txt']}, " + IMPORT
                + ", {'upload': 'toolbarap', 'urls': ['examples/group-h/initbalance-bad.xlsx']},{'child': [{'tick': 2}], 'form': 'fah_initbalance_progress'}");
        assertEquals("error: 文件格式错误，必须为xls或xlsx文件。", r.actions.get(0));
        assertTrue(r.actions.contains("showSuccessNotification: 数据导入成功。"), r.actions.toString());
        assertTrue(r.actions.contains("showErrorNotification: 数据导入失败,请查看数据导入记录。"), r.actions.toString());
        assertTrue(r.changes.contains("+ t_fah_uj_initbal_imp_en {fid=100007, fentryid=100008, fseq=1,"
                + " ferrorinfo=第3行：科目编码“9999”不存在；金额“abc”不是数字；维度“客户”的值“C09”不存在。}"), r.changes.toString());
        assertEquals(2, r.rows.size());
    }

    @Test
    void endingTheInitialisationWritesOpeningRowsOnceAndReversingRemovesThem() {
        // End-initialisation of book 100-71 is triggered, awaited and triggered again; the second
        // attempt is refused as already ended, and a reversal with null data comes last.
        Runner.Result r = list(VlaData.INIT_DATA, "{'item': 'importtable'}, " + IMPORT + ", {'closed': 'fah_ck_endinit', 'data': '100-71'}, {'wait': true},"
                + "{'closed': 'fah_ck_endinit', 'data': '100-71'}, {'closed': 'fah_ck_endinit_reback', 'data': null}");
        int ended = r.actions.indexOf("showSuccessNotification: 结束初始化任务触发成功，结果请稍后查看初始化记录。");
        assertTrue(ended > 0 && r.actions.indexOf("showErrorNotification: 当前账簿数据已经结束初始化。") > ended, r.actions.toString());
        assertEquals(1, r.actions("showSuccessNotification: 结束初始化").size(), r.actions.toString());
        // The opening row has no booked date, account 91 with debit 100 and customer 301; the log
        // has type 0, status 1 and an execute size of 2.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("+ t_fah_uj_main {") && c.contains("forgid=100, fbookeddate=null")
                && c.contains("finitbalid=100002, fbooktypeid=71, faccountid=91, fdebitlocal=100.0000000000") && c.contains("fcustomer=301")),
                r.changes.toString());
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("+ t_fah_uj_initbal_log") && c.contains("ftype=0") && c.contains("fstatus=1")
                && c.contains("fexecutesize=2")), r.changes.toString());
        // Reversing before ending is refused as not yet ended; after ending, waiting and
        // reversing, no insert into t_fah_uj_main remains among the changes.
        r = list(VlaData.INIT_DATA, "{'item': 'importtable'}, " + IMPORT + ", {'closed': 'fah_ck_endinit_reback', 'data': '100-71'}, {'closed': 'fah_ck_endinit', 'data': '100-71'},"
                + "{'wait': true}, {'closed': 'fah_ck_endinit_reback', 'data': '100-71'}");
        assertTrue(r.actions.contains("showErrorNotification: 当前账簿数据尚未结束初始化，无法反初始化。"), r.actions.toString());
        assertTrue(r.changes.stream().noneMatch(c -> c.startsWith("+ t_fah_uj_main")), r.changes.toString());
    }

    @Test
    void theTemplateRegistersTheDimensionColumnsUnlessADimensionHasNone() {
        Runner.Result r = list(VlaData.INIT_DATA, "{'item': 'importtable'}, {'item': 'info'}");
        assertEquals(Arrays.asList("openUrl: tempfile/download.do?id=1&name=fah_initbalance_template.xlsx",
                "showForm: {\"formId\":\"bos_list\",\"billFormId\":\"fah_ck_initbalance_log\",\"showType\":\"MainNewTabPage\",\"status\":\"ADDNEW\"}"),
                r.actions);
        // With the DATA_AND_SQL fixture, importtable stops at one error naming each dimension that
        // has no wide-table column, one per line.
        r = list(VlaData.DATA_AND_SQL, "{'item': 'importtable'}");
        assertEquals(Arrays.asList("showErrorNotification: 维度“借方金额”未设置大宽表列名，无法注册。\n维度“贷方金额”未设置大宽表列名，无法注册。"), r.actions);
    }
}
