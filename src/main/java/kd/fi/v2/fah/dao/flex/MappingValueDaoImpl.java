/* Reads the orgs of a mapping type from fah_valmap_type_org, with each org's number and name. */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

public class MappingValueDaoImpl implements MappingValueDao {
    @Override
    public List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId) {
        List<MappingValueTypeOrg> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_type_org",
                "ownorg.id orgid,ownorg.number number,ownorg.name name,description,orgtype,iscustom",
                new QFilter[]{new QFilter("maptype", "=", typeId)}, "id")) {
            orgs.add(new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"), row.getString("name"),
                    row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom")));
        }
        return orgs;
    }
}
