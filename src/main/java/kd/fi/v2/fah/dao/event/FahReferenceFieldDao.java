/*
 * Reads reference fields (fah_dvf_ref_expr records).
 */
package kd.fi.v2.fah.dao.event;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;

public class FahReferenceFieldDao {

    /** The reference field with this id, or null. */
    public static EvtReferenceFieldDto queryReferenceFieldById(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("fah_dvf_ref_expr", "id,name",
                new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        EvtReferenceFieldDto dto = new EvtReferenceFieldDto();
        dto.setId(row.getLong("id"));
        dto.setFieldName(row.getString("name"));
        return dto;
    }

    /** The reference field (fah_dvf_ref_expr) with this id, with its bill, entry, number and expression id; null when there is none. */
    public static EvtReferenceFieldDto queryDvfRefExprById(Long id) {
        if (id == null) {
            return null;
        }
        List<EvtReferenceFieldDto> found = query(new QFilter[]{new QFilter("id", "=", id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /** The reference fields of a bill's entries, by number. */
    public static List<EvtReferenceFieldDto> queryReferenceFieldByBillType(String billType, List<String> entries) {
        return query(new QFilter[]{new QFilter("srcbilltype", "=", billType), new QFilter("srcbillentry", "in", entries)});
    }

    private static List<EvtReferenceFieldDto> query(QFilter[] filters) {
        List<EvtReferenceFieldDto> list = new java.util.ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_dvf_ref_expr",
                "id,number,name,srcbilltype,srcbillentry,exprdvfcfgid,exprdvfcfgid.expressionvalue", filters, "number")) {
            EvtReferenceFieldDto dto = new EvtReferenceFieldDto();
            dto.setId(row.getLong("id"));
            dto.setFieldName(row.getString("name"));
            dto.setSrcBillType(row.getString("srcbilltype"));
            dto.setSrcBillEntry(row.getString("srcbillentry"));
            dto.setDynExtFldValSetId(row.getLong("exprdvfcfgid"));
            dto.setCustomValue(row.getString("exprdvfcfgid.expressionvalue"));
            list.add(dto);
        }
        return list;
    }

    /**
     * Those of the expression configurations (by id, as text) that a value set uses as its
     * reference field (reference field type, the id in its text value).
     */
    public static Set<Long> checkRefFldIsReferenced(Set<String> cfgIds) {
        Set<Long> referenced = new java.util.HashSet<>();
        if (cfgIds == null || cfgIds.isEmpty()) {
            return referenced;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct ftextvalue from t_fah_dynextfld_valset where fgetvaluetype = ?",
                String.valueOf(ExtractTypeEnum.REFERENCE_FIELD.getCode()));
        sql.appendIn(" and ftextvalue", cfgIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkRefFldIsReferenced", FAHCommonConstant.FAH, sql)) {
            for (Row row : ds) {
                referenced.add(Long.valueOf(row.getString("ftextvalue")));
            }
        }
        return referenced;
    }

    /** Sets the enable flag ("1" enabled, "0" disabled) of the reference fields with these ids. */
    public static void updateEnable(Set<?> ids, String enable) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_fah_dvf_ref_expr set fenable = ? where", enable);
        sql.appendIn(" fid", ids.toArray());
        DB.execute(FAHCommonConstant.FAH, sql.getSql(), sql.getParams());
    }
}
