/*
 * Reads the names of the dimensions a balance report model names: account assist and cash-flow
 * assist dimensions are bd_asstacttype rows, business dimensions ai_asstacttype rows, description
 * dimensions bd_desc_asstacttype rows.
 */
package kd.fi.vla.fah.dao;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.vla.fah.dto.FahBalanceDimRptModel;

public class FahBalanceDimDao {
    private FahBalanceDimDao() {
    }

    /**
     * Dimension id to (name, number) for every non-common dimension of the model. commonAsstSeq
     * receives the smallest and the largest id among the model's common dimensions.
     */
    public static Map<Long, Tuple<LocaleString, String>> queryBaseDataIdAndName(FahBalanceDimRptModel model, Long[] commonAsstSeq) {
        Map<Long, Tuple<LocaleString, String>> names = new LinkedHashMap<>();
        read("bd_asstacttype", model.getDimValueMap_acctAsst().keySet(), names);
        read("bd_asstacttype", model.getDimValueMap_mcflowAsst().keySet(), names);
        read("ai_asstacttype", model.getDimValueMap_biz().keySet(), names);
        read("bd_desc_asstacttype", model.getDimValueMap_desc().keySet(), names);
        for (Long id : model.getDimValueMap_common().keySet()) {
            commonAsstSeq[0] = commonAsstSeq[0] == null || id < commonAsstSeq[0] ? id : commonAsstSeq[0];
            commonAsstSeq[1] = commonAsstSeq[1] == null || id > commonAsstSeq[1] ? id : commonAsstSeq[1];
        }
        return names;
    }

    private static void read(String entity, Set<Long> ids, Map<Long, Tuple<LocaleString, String>> names) {
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicObject d : QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)})) {
            names.put(d.getLong("id"), new Tuple<>(new LocaleString(d.getString("name")), d.getString("number")));
        }
    }
}
