/*
 * Opens the fah_ujdatarepair list, selects repair rows, runs the redo item, waits for the
 * submitted work, then checks the notifications and recorded table changes. The first test expects
 * four CDC group tasks, one redo over two group tasks and three repair rows set to status 0. The
 * second expects nothing written when no row is selected or when the journal row matches.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahUJDataRepairListPluginTest {
    private static Runner.Result repair(String sqlReplace, String steps) {
        // Swaps one fixed value tuple in the fixture SQL so a caller can change its last field, as
        // the second test does with '0'. Passing the same tuple leaves the fixture unchanged. If
        // that tuple text is not found, replace does nothing and the fixture stays as it is.
        return Runner.run("{" + VlaData.REPAIR_DATA_AND_SQL.replace("(5011, 5011, 951, '1')", sqlReplace)
                + ", 'open': {'list': 'fah_ujdatarepair'}, 'do': [" + steps + "]}");
    }

    private static List<String> changes(Runner.Result r, String prefix) {
        // Every time= value is masked to time=* so that timestamps do not affect comparisons, and
        // filtering keeps the recorded order.
        return r.changes.stream().filter(c -> c.startsWith(prefix)).map(c -> c.replaceAll("time=[^,]*", "time=*")).collect(Collectors.toList());
    }

    @Test
    void writesCdcRecordsPerKindOfMismatchRetriesTheSchemeAndClosesTheRepairedRows() {
        // The redo first only confirms submission, so the wait step is needed before the written
        // tasks can be read.
        Runner.Result r = repair("(5011, 5011, 951, '1')", "{'select': [11, 12, 13, 14, 15]}, {'item': 'redo'}, {'wait': true}");
        assertEquals(Arrays.asList("showTipNotification: 修复任务已提交，请稍后刷新查看结果。", "redoSync: system 1, 2 group tasks"), r.actions);
        List<String> tasks = changes(r, "+ t_fah_cdc_grptask {");
        assertEquals(4, tasks.size(), tasks.toString());
        // The first task covers a single record whose start and end ids are both 955. The last
        // task spans 951 to 952 and refers back to request 100006.
        assertTrue(tasks.get(0).contains("fschemeid=0, frequestid=100001, fcdctype=9, freccnt=1, fseqno=1, fsrcrecid_start=955, fsrcrecid_end=955")
                && tasks.get(0).contains("fdatachangetype=0"), tasks.get(0));
        assertTrue(tasks.get(3).contains("fschemeid=1, frequestid=100007") && tasks.get(3).contains("fsrcrecid_start=951, fsrcrecid_end=952")
                && tasks.get(3).contains("fdatachangetype=1") && tasks.get(3).contains("fsrcrefid=100006"), tasks.get(3));
        assertEquals(Arrays.asList("~ t_fah_ujrepairinfo {fid=11, feventno=EV-001, fstatus=0}", "~ t_fah_ujrepairinfo {fid=12, feventno=EV-002, fstatus=0}",
                "~ t_fah_ujrepairinfo {fid=15, feventno=EV-005, fstatus=0}"), changes(r, "~ t_fah_ujrepairinfo"));
    }

    @Test
    void nothingIsWrittenWithoutSelectionOrWhenTheJournalMatches() {
        // The first redo has no selection and only shows a tip. The second redo covers rows whose
        // journal now matches, so it is accepted but writes nothing.
        Runner.Result r = repair("(5011, 5011, 951, '0')", "{'item': 'redo'}, {'select': [11, 13]}, {'item': 'redo'}, {'wait': true}");
        assertEquals(Arrays.asList("showTipNotification: 请至少选择一行数据。", "showTipNotification: 修复任务已提交，请稍后刷新查看结果。"), r.actions);
        assertTrue(r.changes.isEmpty(), r.changes.toString());
    }
}
