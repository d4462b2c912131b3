/*
 * Builds a map from operation key to localized operation name for a form's list toolbar by reading
 * the cached toolbar metadata and walking its nested "items" lists recursively. Names are taken in
 * the current request language, falling back to "zh_CN", and items lacking either a key or a name
 * are left out.
 */
package kd.fi.ai.formplugin.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;

public class FormDesignDao {
    /**
     * Returns a new map on each call. When two items share an operation key, the one visited later
     * overwrites the earlier name.
     */
    public static Map<String, String> getFormOperMap(String formNumber) {
        Map<String, String> operMap = new HashMap<>();
        Map<String, Object> formOperMap = FormMetadataCache.getListToolBar(formNumber);
        iterateFormOperData(operMap, formOperMap);
        return operMap;
    }

    /**
     * Walks the current level's "items", then recurses into each item so nested menus are covered.
     * A map with no "items" list ends the recursion. The language is read again at every level.
     */
    private static void iterateFormOperData(Map<String, String> operMap, Map<String, Object> formOperMap) {
        // Fallback language, used when the request context has no language set.
        String langStr = "zh_CN";
        Lang lang = RequestContext.get().getLang();
        if (lang != null) {
            langStr = lang.toString();
        }
        if (formOperMap.get("items") != null && formOperMap.get("items") instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) formOperMap.get("items");
            for (int i = 0; i < list.size(); i++) {
                String operName = "";
                String operValue = "";
                Map<String, Object> map = (Map<String, Object>) list.get(i);
                // "text" wins over "title". A non-map value, or a map lacking the current
                // language, leaves the name empty or null, and the item is then left out.
                if (map.get("text") != null) {
                    Object textmap = map.get("text");
                    if (textmap instanceof Map) {
                        operName = (String)((Map)textmap).get(langStr);
                    }
                } else if (map.get("title") != null) {
                    Object value = map.get("title");
                    if (value instanceof Map) {
                        operName = (String)((Map)value).get(langStr);
                    }
                }
                // "opk" wins over "operationKey". A value that is not a String makes the cast
                // throw.
                if (map.get("opk") != null) {
                    operValue = (String) map.get("opk");
                } else if (map.get("operationKey") != null) {
                    operValue = (String) map.get("operationKey");
                }
                // Only items with both a name and a key are recorded. For example, text
                // {"zh_CN":"Save"} with opk "save" gives save → Save.
                if (operName != null && !"".equals(operName) && !"".equals(operValue)) {
                    operMap.put(operValue, operName);
                }
                // Recurses with the item itself, so its own "items" list is walked as a submenu.
                iterateFormOperData(operMap, map);
            }
        }
    }
}
