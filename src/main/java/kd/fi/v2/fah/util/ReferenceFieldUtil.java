/*
 * Reference fields are expressions over the fields of a source bill and one of its entries. The
 * value setting dialogs receive that bill and entry as the "dyn_param" map built here, and offer
 * the enabled reference fields of that bill and entry to pick from.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReferenceFieldUtil {
    public static final String KEY_SRC_BILL_TYPE = "RefField_srcBillType";
    public static final String KEY_SRC_BILL_ENTRY = "RefField_srcBillEntry";

    /** The "dyn_param" map of a source bill and the entry whose reference fields may be used. */
    public static Map<String, String> createReferenceFieldParamV2(String srcBillType, String srcBillEntry) {
        Map<String, String> param = new HashMap<>(2);
        param.put(KEY_SRC_BILL_TYPE, srcBillType);
        param.put(KEY_SRC_BILL_ENTRY, srcBillEntry);
        return param;
    }

    /**
     * The reference fields that a value may be taken from, as combo items: the enabled
     * fah_dvf_ref_expr records of the source bill and entry in the "dyn_param" JSON map, each with
     * its expression configuration id as value and its name as caption.
     */
    public static List<ComboItem> buildReferenceFieldComboItems(String dynParamJson) {
        List<ComboItem> items = new ArrayList<>();
        if (dynParamJson == null || dynParamJson.trim().isEmpty()) {
            return items;
        }
        Map<?, ?> param = SerializationUtils.fromJsonString(dynParamJson, Map.class);
        Object bill = param.get(KEY_SRC_BILL_TYPE);
        Object entry = param.get(KEY_SRC_BILL_ENTRY);
        if (bill == null) {
            return items;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srcbilltype", "=", bill));
        filters.add(new QFilter("enable", "=", "1"));
        if (entry != null) {
            filters.add(new QFilter("srcbillentry", "=", entry));
        }
        for (DynamicObject row : QueryServiceHelper.query("fah_dvf_ref_expr", "name,exprdvfcfgid", filters.toArray(new QFilter[0]), "number")) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("exprdvfcfgid")));
        }
        return items;
    }
}
