/*
 * Helpers for subledger (xla) data: viewSubLedger opens the subledger records of events, the
 * formal ones (fah_subledger) or the staged ones (fah_subledger_tmp), in a new tab;
 * setExpandFieldValue reads the extension field values a voucher or entry row stores as JSON
 * ({"field": value}, base data as "field_id": id).
 */
package kd.fi.v2.fah.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class XLACommonUtil {

    public static void viewSubLedger(IFormView view, List<Object> eventIds, boolean isFormal) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(isFormal ? "fah_subledger" : "fah_subledger_tmp");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("eventid", "in", eventIds));
        view.showForm(parameter);
    }

    /**
     * The stored extension values of the row that are fields of its entity, by their stored keys;
     * empty when nothing is stored.
     */
    public static Map<String, Object> setExpandFieldValue(DynamicObject row, String extFields, Long orgId) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (extFields == null || extFields.trim().isEmpty()) {
            return values;
        }
        JSONObject stored = JSON.parseObject(extFields);
        for (Map.Entry<String, Object> e : stored.entrySet()) {
            String field = e.getKey().endsWith("_id") ? e.getKey().substring(0, e.getKey().length() - 3) : e.getKey();
            if (row.getDataEntityType().getProperties().containsKey(field)) {
                values.put(e.getKey(), e.getValue());
            }
        }
        return values;
    }
}
