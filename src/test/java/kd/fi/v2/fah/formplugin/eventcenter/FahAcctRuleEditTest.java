/*
 * Opens accounting rule editors through the Runner over one event rule of AR bills. The tests
 * check extract-field editing, adding and deleting rule lines, the rows built for a new rule, and
 * loading a line whose account mapping is absent. Most tests open rule 500 for edit, and clicking
 * purpose 7's tree node loads its rows into entryentity before line items act on them.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class FahAcctRuleEditTest {
    /** An event rule of AR bills with two lines and an accounting rule whose purpose "Tax" covers the first line. */
    static final String DATA = "'data': {"
            + "'bos_entityobject': [{'id': 'ar_finarbill', 'number': 'ar_finarbill', 'name': 'AR bill'},"
            + "  {'id': 'bd_customer', 'number': 'bd_customer', 'name': 'Customer'}],"
            + "'fah_evt_linetype': [{'id': 11, 'number': 'L01', 'name': 'Receivable'}, {'id': 12, 'number': 'L02', 'name': 'Revenue'}],"
            + "'bd_comassist': [{'id': 81, 'number': 'CA01', 'name': 'Customer', 'valuetype': '1', 'valuesource': 'bd_customer'}],"
            + "'bd_accountbook': [{'id': 1, 'number': 'B1', 'name': 'Book 1', 'comassistentry': [{'comassist': 81, 'isrequire': true}]}],"
            + "'fah_evt_accountpurpose': [{'id': 7, 'number': 'AP01', 'name': 'Tax', 'entryentity': [{'accountbook': 1}]}],"
            + "'fah_dyn_extfld_set': [{'id': 61, 'number': 'fcreator', 'sourcepage': 'fah_acctrule', 'enablefunction': '1'}],"
            + "'fah_evt_gen_rule': [{'id': 300, 'number': 'ER01', 'name': 'AR rule', 'group': 'ar_finarbill', 'sourceentry': 'ar_finarbill',"
            + "  'evtrule_line': [{'id': 31, 'entry_linetype': 11, 'entry_amountid': 9001, 'entry_currencyid': 9002},"
            + "                   {'id': 32, 'entry_linetype': 12, 'entry_amountid': 9001}]}],"
            + "'fah_acctrule': [{'id': 500, 'number': 'AR01', 'name': 'AR accounting', 'eventrule': 300, 'status': 'A',"
            + "  'cfgjson': \"{'id':500,'name':'AR accounting','collections':[{'acctPurposeId':7,'id':70,'name':'Tax','seq':1,"
            + "'values':[{'seq':0},{'seq':1,'eventLineRuleId':31,'account':8001}]}],'dynamicExtractFieldCfgs':{'values':"
            + "[{'branchId':8001,'fieldValueSetList':[{'id':8001,'getValueType':'SOURCE_FIELD','textValue':'org'}]}]}}\"}]},"
            + "'sql': ['insert into t_fah_dynextfld_valset (fid, fruleid, fbranchid, fbranchseq, fgetvaluetype, ftextvalue)"
            + " values (9001, 300, 9001, 0, \\'1\\', \\'amount\\')',"
            + " 'insert into t_fah_dynextfld_valset (fid, fruleid, fbranchid, fbranchseq, fgetvaluetype, ftextvalue)"
            + " values (9002, 300, 9002, 0, \\'1\\', \\'currency\\')'],"
            + "'open': {'form': 'fah_acctrule', 'status': 'EDIT', 'pk': 500}";

    @Test
    void aFieldSetInItsEditorAndAnAddedLineAreSavedInTheConfiguration() {
        // Trace: the fcreator click opens the field tree, and its close returns creator with its
        // display name. addentry offers the one line type the rule lacks, and savenew writes rule
        // 500.
        Runner.Result r = Runner.run("{" + DATA + ", 'do': [{'click': 'fcreator'},"
                + " {'closed': 'fcreator#', 'data': ['creator', 'AR bill.Creator']},"
                + " {'item': 'addentry'}, {'child': [{'row': 'entryentity', 'index': [0]}, {'click': 'btnok'}]},"
                + " {'op': 'savenew'}]}");
        String editor = r.actions("showForm: {\"formId\":\"fah_billfieldtree\"").get(0);
        // The callback key is the field name plus a # suffix, matching the closed step in the
        // script.
        assertTrue(editor.endsWith("\"closeCallBack\":\"fcreator#\"}"), editor);
        // Line type 11 is already in the rule, so picking the first offered row returns 12.
        assertTrue(r.actions.contains("[fah_acctrule_addentry] returnDataToParent: [12]"), r.output);
        assertTrue(r.actions.contains("saved: fah_acctrule 500"), r.output);
        // The field gets new id 100003, used both as fcreatorid and in the saved configuration.
        assertTrue(r.model.contains("fcreator=AR bill.Creator, fcreatorid=100003"), r.model);
        assertTrue(r.model.contains("\"creator\":100003"), r.model);
        assertTrue(r.model.contains("\"eventLineRuleId\":32"), r.model);
        // The field's value is stored as a new branch under that same id.
        assertTrue(r.model.contains("{\"asstAct\":false,\"branchId\":100003,\"fieldValueSetList\":[{\"branchSeq\":0"), r.model);
        assertTrue(r.model.contains("\"showName\":\"AR bill.Creator\",\"textValue\":\"creator\"}"), r.model);
    }

    @Test
    void noLineIsLeftToAddAndTheLastLineAndTheRootStay() {
        Runner.Result r = Runner.run("{" + DATA.replace("{'seq':1,'eventLineRuleId':31,'account':8001}",
                "{'seq':1,'eventLineRuleId':31},{'seq':2,'eventLineRuleId':32}")
                + ", 'do': [{'node': 'root', 'tree': 'treeviewap'}, {'click': 'btn_delete'}, {'node': '7', 'tree': 'treeviewap'},"
                + " {'item': 'addentry'}, {'row': 'entryentity', 'index': 1}, {'item': 'delentry'}, {'item': 'delentry'}]}");
        assertTrue(r.actions.contains("showTipNotification: 已经包含全部的事件类型，不可增行。"), r.output);
        assertTrue(r.actions.contains("showTipNotification: 不允许删除所有分录行。"), r.output);
        assertTrue(r.actions.contains("showTipNotification: 不能删除根节点。"), r.output);
        // Only the first delentry succeeds, which leaves line type 11.
        assertTrue(r.model.contains("entryentity=[entryentity{id=0, seq=1, linetype=#11"), r.model);
        assertEquals(-1, r.model.indexOf("linetype=#12"), r.model);
    }

    @Test
    void aNewRuleShowsEveryEventLineForANewPurposeAndSavesAsDraft() {
        // As a new rule, purpose 7 is picked through its selection callback. Clicking its node
        // lists a row for every line of event rule 300, and savenew inserts the rule with status
        // A.
        Runner.Result r = Runner.run("{" + DATA.replace("'status': 'EDIT', 'pk': 500", "'status': 'ADDNEW'")
                + ", 'do': [{'set': 'number', 'value': 'AR02'}, {'set': 'name', 'value': 'AR new'}, {'set': 'eventrule', 'value': 300},"
                + " {'click': 'btn_add'}, {'closed': 'accountPurposeSelected', 'rows': [{'pk': 7, 'number': 'AP01', 'name': 'Tax'}]},"
                + " {'node': '7', 'tree': 'treeviewap'}, {'op': 'savenew'}]}");
        assertTrue(r.model.contains("eventlineruleid=31") && r.model.contains("eventlineruleid=32"), r.model);
        assertTrue(r.changes.get(0).contains("fnumber=AR02, fname=AR new, fstatus=A,"), r.changes.toString());
    }

    @Test
    void aLineWhoseAccountMappingIsGoneLeavesTheNextLineInItsOwnRow() {
        Runner.Result r = Runner.run("{" + DATA.replace("{'seq':1,'eventLineRuleId':31,'account':8001}",
                "{'seq':1,'eventLineRuleId':31,'account':8001},{'seq':2,'eventLineRuleId':32,'account':8002,'acctDirection':'2'}")
                .replace("[{'branchId':8001,'fieldValueSetList':[{'id':8001,'getValueType':'SOURCE_FIELD','textValue':'org'}]}]",
                "[{'branchId':8001,'fieldValueSetList':[{'id':8001,'getValueType':'MAPPING','fieldValueSetEntry':[{'mappingId':999}]}]},"
                + "{'branchId':8002,'fieldValueSetList':[{'id':8002,'getValueType':'SOURCE_FIELD','textValue':'org'}]}]")
                + ", 'do': [{'node': '7', 'tree': 'treeviewap'}]}");
        String first = r.model.substring(r.model.indexOf("eventlineruleid=31"), r.model.indexOf("eventlineruleid=32"));
        String second = r.model.substring(r.model.indexOf("eventlineruleid=32"));
        assertTrue(first.contains("account=, accountid=8001, assgrp=未设置,"), r.model);
        assertTrue(second.contains("acctdirection=2,") && second.contains("account=org, accountid=8002"), r.model);
    }
}
