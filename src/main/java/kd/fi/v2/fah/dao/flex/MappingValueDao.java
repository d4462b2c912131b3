/*
 * Reads the orgs that a mapping type (or a dispatch scheme, which keeps its orgs the same way)
 * applies to.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.List;

import kd.fi.v2.fah.models.MappingValueTypeOrg;

public interface MappingValueDao {

    /** The orgs stored for the type, in the order they were saved. */
    List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeId);
}
