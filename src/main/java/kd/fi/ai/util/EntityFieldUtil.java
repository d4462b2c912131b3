/*
 * Checks what a voucher template dialog returns before the dialog closes. One voucher entry of a
 * template takes all its values from one entry of the source bill, so the fields a returned value
 * names (in its expressions and source fields) may come from the header and at most one bill
 * entry, and from the same entry as the template's other settings of that voucher entry. Those
 * settings arrive with the dialog (custom parameter "ai_vchtemplatecachekey") as JSON mapping each
 * setting's button key to the bill entry it uses. A passing value comes back as JSON in dataStr.
 */
package kd.fi.ai.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.fi.ai.VchReturnData;
import kd.fi.v2.fah.utils.StringUtils;

public class EntityFieldUtil {
    public static final String CACHE_KEY = "ai_vchtemplatecachekey";
    /** The members of returned values that hold expressions or field paths. */
    private static final Set<String> FIELD_MEMBERS = new TreeSet<>(java.util.Arrays.asList("expression", "exp",
            "expvalentity", "mappingexp", "sourceFieldKey", "sourceField", "comAssistItem"));
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    public static String getCacheValueFromFormParameter(IFormView view) {
        Object value = view.getFormShowParameter().getCustomParam(CACHE_KEY);
        return value == null ? null : value.toString();
    }

    public static VchReturnData validateDiffEntry(Object value, String currentFormId, String entityNumber, String cacheValue) {
        VchReturnData result = new VchReturnData();
        String json = SerializationUtils.toJsonString(value);
        Set<String> entries = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(entityNumber) && !DapUtil.isNumeric(entityNumber)) {
            collectEntries(JSON.parse(json), null, EntityMetadataCache.getDataEntityType(entityNumber), entries);
        }
        if (entries.size() > 1) {
            result.setMessage(ResManager.loadKDString("取值字段来自多个分录（%s），一个凭证分录只能取同一单据分录的字段。",
                    "EntityFieldUtil_0", "fi-ai-formplugin", String.join("、", entries)));
            return result;
        }
        if (!entries.isEmpty() && StringUtils.isNotBlank(cacheValue)) {
            String entry = entries.iterator().next();
            for (Map.Entry<String, Object> used : JSON.parseObject(cacheValue).entrySet()) {
                Object other = used.getValue();
                if (!used.getKey().equals(currentFormId) && StringUtils.isNotBlank(other) && !entry.equals(other.toString())) {
                    result.setMessage(ResManager.loadKDString("取值字段所在分录%s与凭证分录其他设置使用的分录%s不一致。",
                            "EntityFieldUtil_1", "fi-ai-formplugin", entry, other));
                    return result;
                }
            }
        }
        result.setStatus(true);
        result.setDataStr(json);
        return result;
    }

    /** Walks the value's JSON and adds the bill entries of the fields its expression members name. */
    private static void collectEntries(Object node, String member, MainEntityType type, Set<String> entries) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                collectEntries(e.getValue(), e.getKey(), type, entries);
            }
        } else if (node instanceof JSONArray) {
            for (Object item : (JSONArray) node) {
                collectEntries(item, member, type, entries);
            }
        } else if (node instanceof String && member != null && FIELD_MEMBERS.contains(member)) {
            Matcher m = NAME.matcher(((String) node).replaceAll("'[^']*'|\"[^\"]*\"", " "));
            while (m.find()) {
                IDataEntityProperty p = type.findProperty(m.group().split("\\.")[0]);
                if (p != null && p.getParent() instanceof EntryType) {
                    entries.add(((EntryType) p.getParent()).getName());
                }
            }
        }
    }
}
