/*
 * Reads the applicable orgs of mapping types and dispatch schemes from fah_valmap_type_org, and
 * the numbers and names of orgs from bos_org.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.MappingValueTypeOrg;

/**
 * Each call runs its own query and keeps no state between calls.
 */
public class MappingValueDaoImpl implements MappingValueDao {

    @Override
    public List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId) {
        List<MappingValueTypeOrg> orgs = new ArrayList<>();
        // This query selects the rows of fah_valmap_type_org whose maptype is typeId and sorts
        // them by row id. The org's number and name come through the ownorg reference in the same
        // query, so no second lookup in bos_org is needed.
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_type_org",
                "ownorg,ownorg.number,ownorg.name,description,orgtype,iscustom",
                new QFilter[]{new QFilter("maptype", "=", typeId)}, "id")) {
            // Each row becomes one record, and nothing here removes duplicates, so an org stored
            // twice for the type yields two records.
            orgs.add(new MappingValueTypeOrg(row.getLong("ownorg"), row.getString("ownorg.number"),
                    row.getString("ownorg.name"), row.getString("description"), row.getString("orgtype"),
                    row.getBoolean("iscustom")));
        }
        // A typeId with no rows gives an empty list, not null.
        return orgs;
    }

    /** For each org id, its number (key) and name (value). */
    public Map<Long, PairTuple<String, String>> queryOrgNameNumberMap(Set<Long> orgIds) {
        // Ids that bos_org does not hold get no entry, so get() returns null for them; the map is
        // only sized by the request.
        Map<Long, PairTuple<String, String>> result = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            result.put(row.getLong("id"), new PairTuple<>(row.getString("number"), row.getString("name")));
        }
        return result;
    }
}
