/*
 * Reads the dimensions registered for the universal journal store: those of the full dimension
 * catalogue that have a wide-table column. The catalogue is shared by all schemes, so the scheme
 * only names where the caller looks.
 */
package kd.fi.vla.fah.dao.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dto.FahCkRegDimModel;

public class FahBaseRegDimDaoService {
    private static final FahBaseRegDimDaoService INSTANCE = new FahBaseRegDimDaoService();

    public static FahBaseRegDimDaoService getInstance() {
        return INSTANCE;
    }

    /** The registered dimensions among the ids, in id order. */
    public List<FahCkRegDimModel> getFahRegDimModelFromIds(List<Long> dimIds, long schemeId) {
        List<FahCkRegDimModel> models = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("fah_ck_fulldimdata", "id,srcdimnumber,srcdimname,dimdatatype,refbaseprop.id,"
                + "refassitprop.id,ujcolumn", new QFilter[]{new QFilter("id", "in", dimIds)}, "id")) {
            if (StringUtils.isBlank(d.getString("ujcolumn"))) {
                continue;
            }
            FahCkRegDimModel m = new FahCkRegDimModel();
            m.setDimId(d.getLong("id"));
            m.setNumber(d.getString("srcdimnumber"));
            m.setName(d.getString("srcdimname"));
            m.setDimDataType(DataValueTypeEnum.getEnum(d.getString("dimdatatype")));
            m.setRefBaseProp(d.getString("refbaseprop.id"));
            m.setRefAssitProp(d.getLong("refassitprop.id"));
            m.setUjColumn(d.getString("ujcolumn"));
            models.add(m);
        }
        return models;
    }
}
