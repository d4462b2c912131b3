/*
 * Reads external data models (ai_eventclass). A model of the new application keeps several
 * versions under one master id; its records are shown by the form "fah_e_<number>" and kept in
 * the table "t_fah_e_<number>". The form metadata built for a model's preview is kept in the
 * distributed cache under the form number.
 */
package kd.fi.v2.fah.dao.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;

public class DataModelDaoImpl {
    private static final String META_PREFIX = "fah_e_";

    private DataModelDaoImpl() {
    }

    /** The form (entity) number that shows the records of the model with this number. */
    public static String getMetaEntityNumber(String modelNumber) {
        return META_PREFIX + modelNumber.toLowerCase(Locale.ROOT);
    }

    /** The table that holds the records of the model with this number. */
    public static String getTableName(String modelNumber) {
        return "t_" + getMetaEntityNumber(modelNumber);
    }

    /** The ids of every version of the given models: all models sharing a master id with one of them. */
    public static List<Long> queryDataModelIdCommon(Collection<?> modelIds) {
        Set<Long> masterIds = new LinkedHashSet<>();
        for (DynamicObject m : QueryServiceHelper.query("ai_eventclass", "id,masterid", new QFilter("id", "in", modelIds).toArray())) {
            masterIds.add(m.getLong("masterid") == 0L ? m.getLong("id") : m.getLong("masterid"));
        }
        Set<Long> ids = new LinkedHashSet<>();
        if (masterIds.isEmpty()) {
            return new ArrayList<>(ids);
        }
        QFilter sameMaster = new QFilter("masterid", "in", masterIds).or(new QFilter("id", "in", masterIds));
        for (DynamicObject m : QueryServiceHelper.query("ai_eventclass", "id", sameMaster.toArray(), "id")) {
            ids.add(m.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /** The built metadata kept for a form number, or null. */
    public static JSONObject getMeta(String formNumber) {
        String json = metaCache().get(metaKey(formNumber));
        return json == null ? null : JSON.parseObject(json);
    }

    public static void saveMeta(String formNumber, JSONObject meta) {
        metaCache().put(metaKey(formNumber), meta.toJSONString());
    }

    /** Drops the kept metadata of the form when its last build failed, so the next build starts afresh. */
    public static void clearErrorMeta(String formNumber) {
        JSONObject meta = getMeta(formNumber);
        if (meta != null && meta.getBooleanValue("error")) {
            metaCache().remove(metaKey(formNumber));
        }
    }

    private static DistributeCache metaCache() {
        return CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
    }

    private static String metaKey(String formNumber) {
        return "meta:" + formNumber;
    }
}
