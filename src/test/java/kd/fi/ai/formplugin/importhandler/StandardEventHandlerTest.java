/*
 * Calls the standard event import handler's pre-import check with one import event and reads back
 * the event after the check. Each header holds comma-joined bill type or event class numbers, and
 * each entry row names one of them in billno with a dimension and either a bill field or an
 * expression. A good row is filled in with the type name, id and a bill or event marker. A rule
 * break, or a number already referenced by a new import, sets cancel with a message.
 */
package kd.fi.ai.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

class StandardEventHandlerTest {
    /**
     * Two bill entities and one event class, EV1 with id 7, make up all the lookup data.
     */
    private static final String DATA = "'data': {'bos_entityobject': [{'id': 'ar_finarbill', 'name': 'AR bill'},"
            + " {'id': 'ap_finapbill', 'name': 'AP bill'}], 'ai_eventclass': [{'id': 7, 'number': 'EV1', 'name': 'Sales events'}]}";

    /**
     * The sql rows are seeded before the call; the handler's event list is serialised and parsed
     * back so its first event can be read as JSON.
     */
    private static JSONObject check(String sql, String importType, String header, String entries) {
        String script = "{" + DATA + ", 'sql': [" + sql + "], 'open': {'call': 'kd.fi.ai.formplugin.importhandler."
                + "StandardEventHandler.beforeImporChecktData', 'args': [{'option': {'importtype': '" + importType
                + "'}, 'sourceData': {" + header + ", 'entryentity': [" + entries + "]}}]}}";
        Runner.Result r = Runner.run(script);
        return JSON.parseArray(JSON.toJSONString(r.value)).getJSONObject(0);
    }

    /**
     * The header number lists both bills, so each row's billno must be one of them.
     */
    private static final String TWO_BILLS = "'billtype': {'number': 'ar_finarbill,ap_finapbill', 'name': 'AR and AP'}";
    /**
     * The AR row takes its value from a bill field with its full path, the AP row from an
     * expression with a description.
     */
    private static final String ROWS = "{'billno': 'ar_finarbill', 'asstacttypeid': {'number': 'customer'}, 'field': 'customer',"
            + " 'fullfield': 'ar_finarbill.customer'}, {'billno': 'ap_finapbill', 'asstacttypeid': {'number': 'customer'},"
            + " 'exp': '{supplier}', 'expdesc': 'Supplier'}";

    @Test
    void aGoodRowIsFilledInWithTheTypeNameIdAndBillMarker() {
        JSONObject e = check("", "new", TWO_BILLS, ROWS);
        assertFalse(e.getBooleanValue("cancel"));
        JSONObject data = e.getJSONObject("sourceData");
        assertEquals("AR and AP", data.getString("bill"));
        JSONArray rows = data.getJSONArray("entryentity");
        assertEquals("AR bill", rows.getJSONObject(0).getString("billtypename"));
        assertEquals("ap_finapbill", rows.getJSONObject(1).getString("billid"));
        assertEquals("bill", rows.getJSONObject(1).getString("billorevent"));
        // The header dimension number gathers each row's dimension, one per row, joined by commas.
        assertEquals("customer,customer", data.getJSONObject("asstacttype").getString("number"));
    }

    @Test
    void aNumberAlreadyReferencedCancelsANewImportButNotAnUpdate() {
        // Recording ap_finapbill in t_ai_morebilltype marks that bill as already referenced.
        String sql = "\"insert into t_ai_morebilltype (fbasedataid) values ('ap_finapbill')\"";
        JSONObject e = check(sql, "new", TWO_BILLS, ROWS);
        assertTrue(e.getBooleanValue("cancel"));
        assertEquals("新增数据时，导入的单据已有对应的业务信息取值，不能重复引用。", e.getString("cancelMessage"));
        // The same reference does not cancel an override import.
        assertFalse(check(sql, "override", TWO_BILLS, ROWS).getBooleanValue("cancel"));
    }

    @Test
    void eventClassesAreResolvedByNumberAndTheirIdsCheckedForReuse() {
        String header = "'eventtype': {'number': 'EV1', 'name': 'Events'}";
        String row = "{'billno': 'EV1', 'asstacttypeid': {'number': 'customer'}}";
        JSONObject e = check("", "new", header, row);
        JSONObject filled = e.getJSONObject("sourceData").getJSONArray("entryentity").getJSONObject(0);
        assertEquals("Sales events", filled.getString("billtypename"));
        // For an event class the billid is its numeric id, found by number, not the number itself.
        assertEquals(7L, filled.getLongValue("billid"));
        assertEquals("event", filled.getString("billorevent"));
        // Reuse of an event class is checked by its id 7 in t_ai_moreeventtype.
        assertTrue(check("\"insert into t_ai_moreeventtype (fbasedataid) values (7)\"", "new", header, row).getBooleanValue("cancel"));
        // An event class number that cannot be found cancels with a message naming it.
        assertEquals("外部数据模型“EV9”不存在。",
                check("", "new", "'eventtype': {'number': 'EV9', 'name': 'x'}", row).getString("cancelMessage"));
    }

    @Test
    void rowRulesCancelTheImport() {
        // gl_voucher is not among the header numbers.
        assertEquals("分录单据编号字段取值应来源于单据头的单据编码。", check("", "new", TWO_BILLS,
                "{'billno': 'gl_voucher'}").getString("cancelMessage"));
        // The first row has a field but no full field path, which breaks the pairing rule.
        assertEquals("单据字段和取单据字段值必须同时存在或同时为空。", check("", "new", TWO_BILLS,
                "{'billno': 'ar_finarbill', 'asstacttypeid': {'number': 'c'}, 'field': 'customer'},"
                        + " {'billno': 'ap_finapbill', 'asstacttypeid': {'number': 'c'}}").getString("cancelMessage"));
        // Each bill covers a different dimension, c for AR and d for AP, so neither bill has every
        // dimension.
        assertEquals("存在业务维度不全的单据类型，无需取值的业务维度请保留行并将取值字段置空。", check("", "new", TWO_BILLS,
                "{'billno': 'ar_finarbill', 'asstacttypeid': {'number': 'c'}},"
                        + " {'billno': 'ap_finapbill', 'asstacttypeid': {'number': 'd'}}").getString("cancelMessage"));
        // The same bill appears twice under dimension c.
        assertEquals("同一个维度下不能有重复的单据配置，请检查分录的数据。", check("", "new", TWO_BILLS,
                "{'billno': 'ar_finarbill', 'asstacttypeid': {'number': 'c'}},"
                        + " {'billno': 'ar_finarbill', 'asstacttypeid': {'number': 'c'}}").getString("cancelMessage"));
    }

    @Test
    void aRowOfAnUnknownEventClassAmongSeveralCancelsTheImport() {
        // EV1 resolves, but EV9 in the same header still cancels the whole import.
        JSONObject e = check("", "new", "'eventtype': {'number': 'EV1,EV9', 'name': 'Events'}",
                "{'billno': 'EV1', 'asstacttypeid': {'number': 'c'}}, {'billno': 'EV9', 'asstacttypeid': {'number': 'c'}}");
        assertTrue(e.getBooleanValue("cancel"));
        assertEquals("外部数据模型“EV9”不存在。", e.getString("cancelMessage"));
    }
}
