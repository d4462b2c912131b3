/*
 * Runs the voucher preview form from a stored script and checks the preview rows, which column
 * groups are shown or hidden, and the actions after regeneration. The second test edits the same
 * script text before running it: it adds a preView_operateKey parameter just before isevent and
 * puts an operate relation row first in the sql list. The job dispatched on save must then carry
 * the generate operation that this row maps the preview operation to.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class PreViewFomrPluginTest {
    /** The example script: a two-entry voucher previewed, regenerated, and the job's three possible returns. */
    @Test
    void previewsTheVoucherWithCurrentAccountsAndOpensTheRegeneratedOne() throws Exception {
        Runner.Result r = Runner.run(new String(Files.readAllBytes(Paths.get("examples/group-b/preview-voucher.json")), StandardCharsets.UTF_8));
        assertTrue(r.model.contains("edescription=Cash in, account=#501,") && r.model.contains("edescription=Revenue, account=#503,"), r.model);
        assertTrue(r.model.contains("textfield=Sales, localbur=#15, templateid=9"), r.model);
        // Filtering on the setVisible true text lets the check ignore where each call falls in the
        // action sequence.
        List<String> shown = r.actions("setVisible: true");
        assertTrue(shown.contains("setVisible: true maincfitem,maincfassgrp,maincfamount"), String.valueOf(shown));
        assertTrue(r.actions.contains("setVisible: false comassist1"));
        // no row holds a supplementary cash flow item or a description dimension
        assertTrue(r.actions.contains("setVisible: false suppcfamount,suppcfitem") && r.actions.contains("setVisible: false descassgrp"), String.valueOf(r.actions));
        // The last five actions are the job dispatch followed by the job's returns as the script
        // plays them: an opened voucher 701, a template mismatch tip and the finished notice; tail
        // index 1 is not checked.
        List<String> tail = r.actions.subList(r.actions.size() - 5, r.actions.size());
        // The task payload names the source entity and carries the ids as a string, here "[1]".
        assertTrue(tail.get(0).startsWith("dispatchJob: kd.fi.ai.task.BuildVoucherTask {\"entityid\":\"ar_finarbill\",\"ids\":\"[1]\""), tail.get(0));
        assertEquals("showForm: {\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":701,\"customParams\":{\"org\":100}}",
                tail.get(2));
        assertEquals("showTipNotification: 模板不匹配", tail.get(3));
        assertEquals("showTipNotification: 重新“生成凭证”已结束，请查看“凭证生成报告”确认是否成功。", tail.get(4));
    }

    @Test
    void savingAPreviewOpenedWithAnOperateKeyGeneratesThroughTheMappedOperation() throws Exception {
        // String.replace leaves the text unchanged when its target is absent, so a renamed key in
        // the example file makes this test fail at the assertion rather than during setup.
        String script = new String(Files.readAllBytes(Paths.get("examples/group-b/preview-voucher.json")), StandardCharsets.UTF_8)
                .replace("\"isevent\"", "\"preView_operateKey\": \"previewvch\", \"isevent\"")
                .replace("\"sql\": [", "\"sql\": [\"insert into t_ai_operate_rel (fpreviewnumber, fbilltype, fgeneratenumber) values"
                        + " ('previewvch', 'ar_finarbill', 'genvchtwo')\", ");
        Runner.Result r = Runner.run(script);
        // genvchtwo is the fgeneratenumber that the inserted t_ai_operate_rel row pairs with
        // previewvch and ar_finarbill.
        assertTrue(r.actions("dispatchJob").get(0).contains("\"operateKey\":\"genvchtwo\""), r.actions.toString());
    }
}
