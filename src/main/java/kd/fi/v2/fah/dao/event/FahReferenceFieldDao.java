/*
 * Reads reference fields (fah_dvf_ref_expr records).
 */
package kd.fi.v2.fah.dao.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
}
