/*
 * Edits a new fah_regbill registration for cas_recbill. The choices offered for the org, date and
 * status fields come from cas_recbill's fields, filtered by the fah_dyn_extfld_cfg rows. Saving
 * copies the bill's status field and the write-back plugin found in ai_dapconfig. The second test
 * covers the custom data plugin path checks, which cancel every save.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahRegBillEditTest {
    private static final String NO_LICENCE = "showTipNotification: 没有会计事件库模块许可，请先购买许可。";
    /**
     * The org field config restricts choices to fields of type '7' based on bos_org, and the date
     * field config to type '5'.
     */
    private static final String DATA = "'data': {'bos_entityobject': [{'id': 'cas_recbill', 'number': 'cas_recbill', 'name': '收款单'}],"
            + " 'ai_dapconfig': [{'id': 1, 'billentity': 'cas_recbill', 'writebackplugin': 'kd.fi.cas.RecBillWriteBack'}],"
            + " 'fah_dyn_extfld_cfg': [{'id': 1, 'sourcepage': 'fah_regbill', 'number': 'srcbillorgfield', 'datatype': '7', 'baseprop': 'bos_org'},"
            + " {'id': 2, 'sourcepage': 'fah_regbill', 'number': 'srcbilldatefieldnum', 'datatype': '5'}]},"
            + " 'open': {'form': 'fah_regbill'}";

    @Test
    void pickingABillOffersItsFieldsByTypeAndSavesTheRegistration() {
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'set': 'number', 'value': 'REG1'}, {'set': 'srcbilltype', 'value': 'cas_recbill'},"
                + " {'set': 'srcbillorgfield', 'value': 'org'}, {'set': 'srcbilldatefieldnum', 'value': 'bizdate', 'row': 0}, {'op': 'save'}]}");
        assertTrue(r.actions.contains("setComboItems: srcbillorgfield: [org=收款组织]"), r.output);
        assertTrue(r.actions.contains("setComboItems: srcbilldatefieldnum: [bizdate=业务日期, auditdate=审核日期]"), r.output);
        assertTrue(r.actions.contains("setComboItems: srcbillstatusval: [A=暂存, B=已提交, C=已审核]"), r.output);
        // Save shows the licence notice but still stores the registration as pk 100001.
        assertEquals(Arrays.asList("invokeOperation: save", NO_LICENCE, "saved: fah_regbill 100001"),
                r.actions.subList(r.actions.size() - 3, r.actions.size()));
        assertTrue(r.model.contains("srcbillstatusfield=billstatus") && r.model.contains("writebackplugin=kd.fi.cas.RecBillWriteBack"), r.model);
    }

    @Test
    void aCustomDataPluginMustBeAKdClassThatImplementsTheDataSource() {
        // The four saves try an empty path, a path outside the kd packages, a kd class that does
        // not exist, and an existing kd class that does not implement the data source.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'set': 'enablecustomdataplugin', 'value': true}, {'op': 'save'},"
                + " {'set': 'customdatapluginpath', 'value': 'com.acme.Source'}, {'op': 'save'},"
                + " {'set': 'customdatapluginpath', 'value': 'kd.acme.Missing'}, {'op': 'save'},"
                + " {'set': 'customdatapluginpath', 'value': 'kd.fi.v2.fah.utils.StringUtils'}, {'op': 'save'}]}");
        assertEquals("showTipNotification: 启用第三方取数插件的情况下,【第三方取数插件】不允许为空。", r.actions.get(4));
        // r.actions with a prefix returns only matching actions, in order, one for each of the
        // last three saves.
        assertEquals(Arrays.asList("showTipNotification: 第三方取数插件非法。", "showTipNotification: 第三方取数插件未部署。",
                "showTipNotification: 第三方取数插件输入有误，请检查。"), r.actions("showTipNotification: 第三方取数插件"));
        assertEquals(4, r.actions("operationCancelled: save").size());
        // All four saves were cancelled, so nothing is written.
        assertTrue(r.changes.isEmpty());
    }
}
