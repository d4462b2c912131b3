/* Accounting orgs and the user's access to them. */
package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

public class AccSysUtil {
    /**
     * The ids of the orgs in which the current user holds the permission on the entity, in id
     * order; with ignorePermission every org is returned.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean ignorePermission, PermissonType permType) {
        HasPermOrgResult perm = ignorePermission ? null : PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), "", entityId, permType.getPermId());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
            long id = org.getLong("id");
            if (perm == null || perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The request's org when it is among the given orgs, else the first of them; null for none. */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        long current = RequestContext.get().getOrgId();
        if (orgIds.contains(current)) {
            return current;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }
}
