/*
 * Replays the business-voucher example and checks what the business voucher edit form shows. The
 * checks cover the linked GL voucher number in a label, the visible delete button, measure-unit
 * and description columns hidden because no row uses them, and the bound rows. They also cover the
 * GL voucher opened for viewing, the modal message dialog opened last, and the cash totals in the
 * model.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class BussinessVoucherEditTest {
    /** The example script: a stored business voucher with a linked GL voucher, a cash and a revenue row. */
    @Test
    void showsTheLinkedVoucherTheAssistTextAndTheCashFlowTotals() throws Exception {
        Runner.Result r = Runner.run(new String(Files.readAllBytes(Paths.get("examples/group-b/business-voucher.json")), StandardCharsets.UTF_8));
        assertTrue(r.actions.contains("setText: glbillnolabel: V701"), String.valueOf(r.actions));
        assertTrue(r.actions.contains("setVisible: true bizdeletevoucher"));
        // no row holds a measure unit or a description dimension
        assertTrue(r.actions.contains("setVisible: false measureunit") && r.actions.contains("setVisible: false descassgrp"), String.valueOf(r.actions));
        // The first bound row starts with entry 11, sequence 1, its summary, and assist text built
        // as name:value (Memo:urgent), followed by 501.
        assertTrue(r.actions.stream().anyMatch(a -> a.startsWith("bindRows: entryentity: [[11, 1, Cash in, Memo:urgent, 501,")), String.valueOf(r.actions));
        assertTrue(r.actions.contains("showForm: {\"formId\":\"gl_voucher\",\"showType\":\"MainNewTabPage\",\"status\":\"VIEW\",\"pkId\":701}"));
        // The message dialog opens modally as the final action, and the next check ties it to
        // entry 12 through info.
        assertTrue(r.actions.get(r.actions.size() - 1).startsWith("showForm: {\"formId\":\"ai_business_msgshow\",\"showType\":\"Modal\""));
        assertTrue(r.actions.get(r.actions.size() - 1).contains("\"info\":12"));
        // The cash totals carry ten decimal places, and all 150 is still unused.
        assertTrue(r.model.contains("cashtotal=150.0000000000, cashunused=150.0000000000"), r.model);
    }
}
