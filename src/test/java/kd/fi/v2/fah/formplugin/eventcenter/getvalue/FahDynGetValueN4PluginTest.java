/*
 * Checks the dynamic get-value dialog. The dyn-get-value script returns a constant and a
 * source-field value, and a mapping tab without a source bill only shows a tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;
import kd.fi.v2.fah.formplugin.eventcenter.GroupFScripts;

class FahDynGetValueN4PluginTest {

    @Test
    void theOpenTabGivesTheValue() {
        Runner.Result r = GroupFScripts.run("dyn-get-value");
        assertTrue(r.actions.contains("setVisible: false xx_expression_2"), r.output);
        // The constant sub-dialog returns its value together with its data type, String.
        assertTrue(r.actions.contains("[fah_constant_value] returnDataToParent: {\"dataType\":\"String\",\"value\":\"销售出库\"}"), r.output);
        // The dialog's own result is the second-to-last action. Its dynFldVal starts with a
        // "base64:" marker, and the asserted keys appear inside it with escaped quotes.
        String back = r.actions.get(r.actions.size() - 2);
        assertTrue(back.startsWith("returnDataToParent: {\"dynFldDesc\":\"物料明细.数量\",\"dynFldVal\":\"base64:{")
                && back.contains("\\\"getValueType\\\":\\\"SOURCE_FIELD\\\"") && back.contains("\\\"textValue\\\":\\\"qty\\\""), back);
    }

    @Test
    void theMappingTabNeedsASourceBill() {
        // enablefunctions limits the tabs to CONSTANT and MAPPING. Switching to xx_mapping_3 with
        // no source bill chosen gives the tip.
        Runner.Result r = Runner.run("{'data': {'fah_dyn_extfld_cfg': [{'id': 12, 'number': 'summary', 'name': 'x', 'sourcepage': 'fah_acctrule'}]},"
                + " 'open': {'form': 'fah_dyn_getvalue', 'params': {'sourcePage': 'fah_acctrule', 'sourcePageField': 'summary',"
                + " 'enablefunctions': '[\\'CONSTANT\\',\\'MAPPING\\']'}}, 'do': [{'tab': 'type_option', 'page': 'xx_mapping_3'}]}");
        assertTrue(r.actions.contains("showTipNotification: 请选择来源单据。"), r.output);
    }
}
