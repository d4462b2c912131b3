/*
 * Opens the fah_initbalance_progress form with the URL of an Excel file, runs a tick step, and
 * checks two outcomes. One is the result map the form returns to its parent: import count, log
 * number, status and row messages. The other is the set of rows written to t_fah_uj_initbalance
 * and t_fah_uj_initbal_dim. The cases are a good file, an account resolved through the book's
 * account table, a file with a rejected row, and a file that cannot be read.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class fahInitBalanceProgressPluginTest {
    private static Runner.Result importFile(String url) {
        // The URL goes between single quotes without escaping, so it must not contain a quote.
        return Runner.run("{" + VlaData.INIT_DATA + ", 'open': {'form': 'fah_initbalance_progress', 'params': {'url': '" + url + "'}},"
                + " 'do': [{'tick': 2}]}");
    }

    @Test
    void importsEveryRowInTheBackgroundAndReturnsTheResult() {
        Runner.Result r = importFile("examples/group-h/initbalance.xlsx");
        // Status "1" goes with two imported rows and no messages; the rejected-row case expects
        // "2" and the unreadable file "9" with isexception true.
        assertTrue(r.actions.contains("returnDataToParent: {\"detailMessageCol\":[],\"importCount\":2,\"isexception\":false,\"logNo\":\"100001\","
                + "\"status\":\"1\"}"), r.actions.toString());
        // The task text must be the second-to-last action, so exactly one action is expected after
        // it.
        assertEquals("setText: taskstatus: 任务执行结束,请查看导入记录。", r.actions.get(r.actions.size() - 2));
        // fdebit=0E-10 is a zero BigDecimal at scale 10, the same scale as fcredit=40.0000000000.
        assertTrue(r.changes.contains("+ t_fah_uj_initbalance {fid=100003, fimportno=100001, forgid=100, fbooktypeid=71, faccountid=91,"
                + " fdebit=0E-10, fcredit=40.0000000000, fstatus=0}"), r.changes.toString());
        // fid 100003 matches the balance row above, tying that row to value 302 of dimension 401.
        assertTrue(r.changes.contains("+ t_fah_uj_initbal_dim {fid=100003, fdimid=401, fvalueid=302}"), r.changes.toString());
    }

    @Test
    void theAccountIsTakenFromTheAccountTableOfTheBook() {
        // Adds book 81 for org 100 and book type 71 using account table 2, puts account 90 with
        // number 1122 into table 1 ahead of the others, and turns the "name":"应收账款" entry into
        // "accounttable":2.
        String data = VlaData.INIT_DATA.replace("\"bd_accountview\":[", "\"gl_accountbook\":[{\"id\":81,\"number\":\"B1\",\"org\":100,"
                + "\"bookstype\":71,\"accounttable\":2}],\"bd_accountview\":[{\"id\":90,\"number\":\"1122\",\"accounttable\":1},")
                .replace("\"name\":\"应收账款\"", "\"accounttable\":2");
        Runner.Result r = Runner.run("{" + data + ", 'open': {'form': 'fah_initbalance_progress', 'params': {'url': 'examples/group-h/initbalance.xlsx'}},"
                + " 'do': [{'tick': 2}]}");
        // Every imported row must use account 91, the one in the book's table, and never account
        // 90 from table 1.
        assertTrue(r.changes.stream().filter(c -> c.startsWith("+ t_fah_uj_initbalance ")).allMatch(c -> c.contains("faccountid=91")), r.changes.toString());
        // The count check matters because allMatch on an empty stream would also pass.
        assertEquals(2, r.changes.stream().filter(c -> c.startsWith("+ t_fah_uj_initbalance ")).count(), r.changes.toString());
    }

    @Test
    void rejectedRowsAreReportedAndTheOthersImported() {
        Runner.Result r = importFile("examples/group-h/initbalance-bad.xlsx");
        // Row 3 is rejected with three messages on one line: account code 9999 does not exist,
        // amount abc is not a number, and customer value C09 does not exist. importCount is 1 and
        // status is "2".
        assertTrue(r.actions.contains("returnDataToParent: {\"detailMessageCol\":[\"第3行：科目编码“9999”不存在；金额“abc”不是数字；维度“客户”的值“C09”不存在。\"],"
                + "\"importCount\":1,\"isexception\":false,\"logNo\":\"100001\",\"status\":\"2\"}"), r.actions.toString());
        // The one accepted row leaves two changes.
        assertEquals(2, r.changes.size(), r.changes.toString());
    }

    @Test
    void aFileThatCannotBeReadFailsTheImport() {
        Runner.Result r = importFile("examples/group-h/missing.xlsx");
        // The failure may appear as an error entry or as an "import failed" exceptionMessage
        // naming UncheckedIOException, so either form is accepted.
        assertTrue(r.actions.stream().anyMatch(a -> a.startsWith("returnDataToParent: {\"detailMessageCol\":[],\"error\":")
                || a.contains("\"exceptionMessage\":\"导入失败，java.io.UncheckedIOException")), r.actions.toString());
        assertTrue(r.actions.stream().anyMatch(a -> a.contains("\"isexception\":true") && a.contains("\"status\":\"9\"")), r.actions.toString());
        // A file that cannot be read must write nothing.
        assertTrue(r.changes.isEmpty());
    }
}
