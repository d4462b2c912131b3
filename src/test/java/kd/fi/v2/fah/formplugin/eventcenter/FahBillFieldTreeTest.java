/*
 * Plays the shared bill-field-tree script. The tree is filled one level at a time as nodes expand,
 * a pick that is not a field is refused with a tip, and a leaf returns its path and long name
 * before the dialog closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahBillFieldTreeTest {

    @Test
    void onlyAFieldCanBePickedAndItsPathAndLongNameGoBack() {
        Runner.Result r = GroupFScripts.run("bill-field-tree");
        // The returned pair is the dotted field path plus a long name joined from each caption on
        // the way down, starting at the entry level rather than at the bill root.
        assertEquals(Arrays.asList("addNode: treeviewap: im_saloutbill(销售出库单)[]",
                "addNodes: treeviewap: [headField(单据头)[], billentry(物料明细)[]]",
                "showTipNotification: 请选择一个具体字段。",
                "addNodes: treeviewap: [material(物料)[], qty(数量), amount(金额)]",
                "addNodes: treeviewap: [material.number(编码), material.name(名称)]",
                "returnDataToParent: [\"material.name\",\"物料明细.物料.名称\"]", "close"), r.actions);
    }
}
