/*
 * Checks the dynamic extract field configuration form: a source page is required, a duplicate page
 * and field pair is warned about, and a save writes the header and argument rows.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahDynamicExtractFieldConfigTest {

    @Test
    void needsAPageWarnsOfADuplicateAndSavesArgumentsAndRules() {
        Runner.Result r = GroupFScripts.run("dyn-extract-field-config");
        assertTrue(r.actions.contains("showTipNotification: 请选择所属页面。"), r.output);
        assertTrue(r.actions.contains("showTipNotification: 已存在相同“来源界面-来源字段”的配置，保存将覆盖旧记录。"), r.output);
        // The single argument row takes totalamount as a source field with data type 4 and no
        // constant or expression.
        assertTrue(r.changes.contains("+ t_fah_dyn_extfld_cfg_arg {fid=100001, fentryid=100002, fseq=1, farg_source=1, farg_field=totalamount,"
                + " farg_constant=null, farg_expression=null, farg_datatype=4}"), r.output);
        // The header row is written first with number amount, name 金额, the source page and field
        // path billentry.amount.
        assertTrue(r.changes.get(0).startsWith("+ t_fah_dyn_extfld_cfg {fid=100001, fnumber=amount, fname=金额, fsourcepage=im_saloutbill,"
                + " fsourcepageid=im_saloutbill, fsourcefield=billentry.amount, fdatatype=4"), r.output);
    }

    @Test
    void clearingTheSourceFieldClearsNameAndNumber() {
        // Both null and an empty string count as clearing the source field, so each value runs the
        // same scenario.
        for (String cleared : new String[] {"null", "''"}) {
            Runner.Result r = Runner.run("{'data': {'bos_entityobject': [{'id': 'im_saloutbill', 'number': 'im_saloutbill', 'name': '销售出库单',"
                    + " 'modeltype': 'BillFormModel'}]}, 'open': {'form': 'fah_dyn_extfld_cfg'}, 'do': [{'set': 'sourcepageid', 'value': 'im_saloutbill'},"
                    + " {'set': 'sourcefield', 'value': 'billentry.amount'}, {'set': 'sourcefield', 'value': " + cleared + "}]}");
            // After clearing, the name is empty while the source page stays.
            assertTrue(r.model.contains("{id=0, name=, sourcepage=im_saloutbill, sourcepageid=#im_saloutbill,"), r.output);
        }
    }
}
