/*
 * Data access of external data models (ai_eventclass): the number of the form built for a model,
 * and the built form metadata that previews keep in the distributed cache.
 */
package kd.fi.v2.fah.dao.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;

public class DataModelDaoImpl {
    /** Forms built for external data models are named "fah_e_" plus the model number in lower case. */
    public static String getMetaEntityNumber(String modelNumber) {
        return "fah_e_" + modelNumber.toLowerCase();
    }

    /** The built metadata kept for a form number, or null. */
    public static JSONObject getMeta(String formNumber) {
        String json = cache().get(metaKey(formNumber));
        return json == null ? null : JSON.parseObject(json);
    }

    public static void saveMeta(String formNumber, JSONObject meta) {
        cache().put(metaKey(formNumber), meta.toJSONString());
    }

    /** Drops the kept metadata of the form when its last build failed, so the next build starts afresh. */
    public static void clearErrorMeta(String formNumber) {
        JSONObject meta = getMeta(formNumber);
        if (meta != null && meta.getBooleanValue("error")) {
            cache().remove(metaKey(formNumber));
        }
    }

    private static DistributeCache cache() {
        return CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
    }

    private static String metaKey(String formNumber) {
        return "meta:" + formNumber;
    }
}
