/*
 * Drives the fah_initsyncprogress dashboard: each test opens the form, replays steps such as timer
 * ticks, clicks and confirm answers, and checks the recorded actions and model. The counting test
 * expects task totals per type, one row per model, a progress value and an error form opened with
 * the failures. The retry test follows the redo, clear-redo, initial-sync and lock-release buttons
 * in order. The last test opens with no data.
 */
package kd.fi.vla.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahInitProgressPluginTest {
    /**
     * The steps are wrapped in the 'do' array, so callers pass comma-separated step objects
     * without brackets, and data must be a full 'data' entry.
     */
    private static Runner.Result open(String data, String steps) {
        return Runner.run("{" + data + ", 'open': {'form': 'fah_initsyncprogress'}, 'do': [" + steps + "]}");
    }

    @Test
    void countsTheTasksPerTypeAndStatusAndPassesTheErrorsOn() {
        // Each total is the sum of its four status counts: acct gives 0 + 1 + 2 + 0 = 3 for
        // acctalltasksize, and biz and uj have one task each.
        Runner.Result r = open(VlaData.PROGRESS_DATA_AND_SQL, "{'tick': 1}, {'click': 'showerrormessage'}");
        assertTrue(r.model.contains("basedatasystem=#1, vlamodelsize=2, acctnotstart=0, acctrunning=1, acctdone=2, acctfail=0, acctalltasksize=3,"
                + " biznotstart=0, bizrunning=0, bizdone=1, bizfail=0, bizalltasksize=1, ujnotstart=0, ujrunning=0, ujdone=0, ujfail=1,"
                + " ujalltasksize=1, acctstatus=2, bizstatus=4, ujstatus=8"), r.model);
        assertTrue(r.model.contains("entryentity{id=0, seq=2, vlamodel=#65, vlanotstart=0, vlarunning=0, vladone=1, vlafail=1}"), r.model);
        assertTrue(r.actions.contains("progress: progressbarap: 60"), r.actions.toString());
        // The error form is expected to open modal in ADDNEW status, and its two params use the
        // same keys the error-info form test reads.
        assertTrue(r.actions.contains("showForm: {\"formId\":\"fah_initsyncerrorinfo\",\"showType\":\"Modal\",\"status\":\"ADDNEW\",\"customParams\":"
                + "{\"inituj_syncexceptioninfo\":\"连接超时\",\"vlamodel_syncexceptioninfo\":\"{65:\\\"分户账表不存在\\\"}\"}}"), r.actions.toString());
    }

    @Test
    void retriesLocksAndReleasesTheSync() {
        // The clear-redo confirm is answered No and then Yes, so only the second answer adds the
        // deep-clean redo. The second initsync click meets a sync still running, and the last
        // clearlock click finds no lock left.
        Runner.Result r = open(VlaData.PROGRESS_DATA_AND_SQL, "{'click': 'redotask'}, {'click': 'clearredo'}, {'confirm': 'clearredo', 'answer': 'No'},"
                + "{'confirm': 'clearredo', 'answer': 'Yes'}, {'click': 'initsync'}, {'click': 'initsync'}, {'click': 'clearlock'},"
                + "{'confirm': 'clearlock', 'answer': 'Yes'}, {'click': 'clearlock'}");
        // The filter drops visibility changes, client actions, the deep-clean confirm and start
        // events, which leaves only the sync calls and notifications whose order is checked.
        assertEquals(Arrays.asList("redoSync: system 1, 1 group tasks", "redoSync: system 1, 1 group tasks, deep clean",
                "initialSyncStarted: system 1", "showSuccessNotification: 初始化数据同步开始执行，详细信息请查询数据同步任务看板。",
                "showErrorNotification: 数据同步任务正在执行中，请等待任务完成。",
                "showConfirm: 确认强制清除同步锁？清除后可重新执行同步任务。当前锁定的数据库体系ID：[1]。 [YesNo, callback clearlock]",
                "showSuccessNotification: 同步锁已清除。", "showSuccessNotification: 当前无锁定的数据库体系。"),
                r.actions.stream().filter(a -> !a.startsWith("setVisible") && !a.startsWith("clientAction") && !a.startsWith("showConfirm: 深度")
                        && !a.startsWith("start")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void withoutAnEnabledSystemTheDashboardStaysEmpty() {
        // With an empty data section no enabled system exists. The tick then reports an error and
        // leaves the bar at 0, and initsync fails because the system field is empty.
        Runner.Result r = open("'data': {}", "{'tick': 1}, {'click': 'initsync'}");
        assertEquals(Arrays.asList("clientAction: setShortCuts [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]",
                "showErrorNotification: 不存在启用的数据库体系数据，无法查看任务进度看板。", "start: progressbarap", "setVisible: false paramshow,clearlock",
                "progress: progressbarap: 0", "showErrorNotification: 请填写数据库体系。"), r.actions);
    }
}
