/*
 * Stand-in for the host platform: permission checks answer from what the run seeds. The setting
 * "perm.orgs" (comma-separated org ids, possibly empty) limits every permission to those orgs;
 * "perm.orgs.<entity>.<permItem>" limits one; without a setting the user holds it in all orgs.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        String seeded = System.getProperty("perm.orgs." + entityNum + "." + permItemId, System.getProperty("perm.orgs"));
        if (seeded == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (String id : seeded.split(",")) {
            if (!id.trim().isEmpty()) {
                orgs.add(Long.valueOf(id.trim()));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
