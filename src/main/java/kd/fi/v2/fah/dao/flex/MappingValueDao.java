/* Data access of value mappings: the orgs a mapping type applies to. */
package kd.fi.v2.fah.dao.flex;

import java.util.List;

import kd.fi.v2.fah.models.MappingValueTypeOrg;

public interface MappingValueDao {
    /** The orgs the mapping type with this id applies to, in the order they were added. */
    List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId);
}
