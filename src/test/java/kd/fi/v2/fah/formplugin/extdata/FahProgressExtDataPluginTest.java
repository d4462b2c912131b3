/*
 * Writes small xlsx workbooks with Apache POI, passes their path to the external-data import
 * progress form, and checks the rows it writes and what it returns to the parent. Each workbook
 * has one sheet named after event class EV01, a header row and string-cell data rows. A clean file
 * creates events and logs each data row, while rejected rows are logged with a message and make
 * the import fail.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahProgressExtDataPluginTest {
    /**
     * Every cell, amounts included, is written as a string; the temp file is marked for deletion
     * when the JVM exits.
     */
    private static String workbook(String[]... rows) throws IOException {
        File file = File.createTempFile("extdata", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet("EV01");
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Backslashes in the path become forward slashes before the path is embedded in the fileUrls
     * JSON array, where a raw backslash would start an escape.
     */
    private static Runner.Result importFile(String path) {
        return Runner.run("{'data': {'bos_org': [{'id': 100, 'number': 'O100'}], 'ai_eventclass': [{'id': 31, 'number': 'EV01'}],"
                + " 'ai_event': [{'id': 40, 'number': 'E0', 'eventclass': 31}]},"
                + " 'open': {'form': 'fah_progress_extdata', 'parent': 'fah_perftest', 'params': {'taskId': 3100000009,"
                + " 'fileUrls': '[\"" + path.replace("\\", "/") + "\"]', 'fileNames': '[\"events.xlsx\"]'}}, 'do': [{'tick': 3}]}");
    }

    /**
     * Keeps only the changes that insert into t_fah_extdata_import_log, in their recorded order.
     */
    private static List<String> logs(Runner.Result r) {
        return r.changes.stream().filter(c -> c.startsWith("+ t_fah_extdata_import_log")).collect(Collectors.toList());
    }

    @Test
    void importsEveryRowAndReturnsTheCountWhenTheFormCloses() throws IOException {
        Runner.Result r = importFile(workbook(new String[]{"number", "org", "amount"}, new String[]{"E1", "O100", "30"},
                new String[]{"E2", "O100", "12.5"}));
        assertEquals(Arrays.asList("start: progressbarap", "setText: taskstatus: 任务执行结束。", "setText: progress: 99%",
                "progress: progressbarap: 99", "setText: taskstatus: 任务执行结束。",
                "returnDataToParent: {\"count\":1,\"msg\":\"任务执行结束。\",\"success\":true}", "stop: progressbarap", "close"),
                r.actions.subList(0, 8));
        // The first change inserts event E1 with the first generated id 100001, its organisation
        // resolved from O100 to 100.
        assertTrue(r.changes.get(0).startsWith("+ t_ai_event {fid=100001, fnumber=E1, feventclass=31, forg=100, fstatus=1"), r.changes.toString());
        assertEquals(2, logs(r).size());
        // The header counts as row 1, so the first data row is logged as row 2 and links to the
        // new event 100001.
        assertTrue(logs(r).get(0).contains("frowno=2, fdataid=100001,") && logs(r).get(0).contains("fstatus=1"), logs(r).toString());
    }

    @Test
    void rejectedRowsAreLoggedAndFailTheImport() throws IOException {
        // E0 clashes with the existing event, one row has a blank number, O999 is unknown and only
        // E6 passes; the returned count is still 0 and success false.
        Runner.Result r = importFile(workbook(new String[]{"number", "org"}, new String[]{"E0", "O100"}, new String[]{"", "O100"},
                new String[]{"E5", "O999"}, new String[]{"E6", "O100"}));
        assertEquals("returnDataToParent: {\"count\":0,\"errMsg\":\"导入失败：请通过日志或外部数据查看错误信息。\","
                + "\"msg\":\"任务执行结束。\",\"success\":false}", r.actions.get(5));
        List<String> logs = logs(r);
        assertTrue(logs.get(0).contains("fmessage=编码“E0”已存在。") && logs.get(1).contains("fmessage=编码不能为空。")
                && logs.get(2).contains("fmessage=组织“O999”不存在。") && logs.get(3).contains("fstatus=1"), logs.toString());
    }
}
