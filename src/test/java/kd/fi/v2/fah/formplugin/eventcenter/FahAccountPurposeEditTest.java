/*
 * Edits account purposes through the Runner to check three things: picked account books fill their
 * entry rows, the book lookup narrows to books not yet picked, and a number clash blocks a save.
 * The lookup filter is rebuilt after each book change from the books in the rows, and it is seeded
 * from the saved rows when a purpose opens for edit.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAccountPurposeEditTest {
    /**
     * The licence tip follows each save call but does not by itself stop the save.
     */
    private static final String NO_LICENCE = "showTipNotification: 没有会计事件库模块许可，请先购买许可。";
    /**
     * Book 1 carries a currency and a period type; book 2 is already used by purpose 7.
     */
    private static final String DATA = "'data': {"
            + "'bos_org': [{'id': 100, 'number': 'O1', 'name': 'Head office'}],"
            + "'bd_currency': [{'id': 15, 'number': 'CNY', 'name': 'Yuan'}],"
            + "'bd_periodtype': [{'id': 14, 'number': 'P1', 'name': 'Monthly'}],"
            + "'bd_accountbook': [{'id': 1, 'number': 'B1', 'name': 'Book 1', 'org': 100, 'basecurrency': 15, 'periodtype': 14},"
            + "  {'id': 2, 'number': 'B2', 'name': 'Book 2', 'org': 100}],"
            + "'fah_evt_accountpurpose': [{'id': 7, 'number': 'AP01', 'name': 'Tax',"
            + "  'entryentity': [{'accountbook': 2}]}],"
            + "'fah_evt_acctgroup': [{'id': 70, 'acctpurpose': 7}]}";

    @Test
    void pickingBooksFillsRowsNarrowsTheLookupAndSaves() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_evt_accountpurpose'}, 'do': ["
                + "{'set': 'number', 'value': 'AP02'}, {'addrow': 'entryentity'}, {'set': 'accountbook', 'value': 1, 'row': 0},"
                + "{'addrow': 'entryentity'}, {'set': 'accountbook', 'value': 2, 'row': 1},"
                + "{'set': 'accountbook', 'value': null, 'row': 1}, {'op': 'save'}]}");
        // The filters trace the picks: row 0 takes book 1, row 1 adds book 2, then clearing row 1
        // frees book 2 again.
        assertEquals(Arrays.asList(
                "setVisible: true bar_save",
                "setF7Filter: accountbook: [id not in (1)]",
                "setF7Filter: accountbook: [id not in (1,2)]",
                "setF7Filter: accountbook: [id not in (1)]",
                "invokeOperation: save",
                NO_LICENCE,
                "saved: fah_evt_accountpurpose 100002"), r.actions);
        // Only the row with a book is kept on save, with book 1's org, period type and currency
        // filled in.
        assertTrue(r.model.contains("entryentity=[entryentity{id=100003, seq=1, accountbook=#1, accountorg=#100,"
                + " periodtype=Monthly, basecurrency=Yuan}]"), r.model);
        assertEquals(2, r.changes.size());
    }

    @Test
    void aNumberAnotherPurposeHasCancelsTheSave() {
        // AP01 belongs to purpose 7, so the save is cancelled and nothing is written.
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_evt_accountpurpose'}, 'do': ["
                + "{'set': 'number', 'value': 'AP01'}, {'op': 'save'}]}");
        assertEquals(Arrays.asList("setVisible: true bar_save", "invokeOperation: save", NO_LICENCE,
                "showTipNotification: 编码已存在，请重新输入。", "operationCancelled: save"), r.actions);
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void openingASavedPurposeSeedsTheLookupAndDeletingARowReleasesItsBook() {
        Runner.Result r = Runner.run("{" + DATA + ", 'open': {'form': 'fah_evt_accountpurpose', 'status': 'EDIT', 'pk': 7},"
                + " 'do': [{'deleterow': 'entryentity', 'rows': [0]}, {'op': 'save'}]}");
        // In edit mode the number is locked and the filter starts with purpose 7's book 2.
        // Deleting its only row empties the list.
        assertEquals(Arrays.asList(
                "setEnable: false number",
                "setF7Filter: accountbook: [id not in (2)]",
                "setVisible: true bar_save",
                "setF7Filter: accountbook: [id not in ()]",
                "invokeOperation: save",
                NO_LICENCE,
                "saved: fah_evt_accountpurpose 7"), r.actions);
    }
}
