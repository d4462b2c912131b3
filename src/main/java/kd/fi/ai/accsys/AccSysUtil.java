/*
 * Organisation views of accounting systems. The main view of an org for a book type is the org
 * view of the accounting system of the org's book of that type; the parents of orgs in a view come
 * from the org structure (bos_org_structure), walked upward to the top. The accounting orgs a user
 * may reach are the orgs on which the user holds the permission, and the default among them is
 * the request's org.
 */
package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;

public class AccSysUtil {
    /** The main org view id for the org and book type, or 0 when the org has no book of that type. */
    public static Long getMainViewByOrgAndBT(Long orgId, Long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne("bd_accountbook", "accountingsys.orgview.id",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accountingsys.orgview.id");
    }

    /** Every ancestor of the orgs in the view, nearest first, with the orgs themselves first when includeSelf is set. */
    public static List<Long> getParentOrgId(Long viewId, Collection<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        Set<Long> level = new LinkedHashSet<>(orgIds);
        while (!level.isEmpty()) {
            Set<Long> parents = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "parent.id",
                    new QFilter[]{new QFilter("view", "=", viewId), new QFilter("org", "in", level)})) {
                long parent = row.getLong("parent.id");
                if (parent != 0L && found.add(parent)) {
                    parents.add(parent);
                }
            }
            level = parents;
        }
        return new ArrayList<>(found);
    }

    /**
     * The ids of the orgs on which the current user holds the permission on the entity, in id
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
