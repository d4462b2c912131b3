/*
 * Stand-in for the host platform: the permission service. It answers from what the run seeds
 * through its settings: "permission.denied" lists the denied items as entity/permItem, comma
 * separated; "permission.orgs" lists the org ids on which the user holds permissions (absent:
 * all orgs). Without settings, everything is allowed.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity. */
    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        String denied = System.getProperty("permission.denied", "");
        for (String item : denied.split(",")) {
            if (item.trim().equals(entity + "/" + permItemId)) {
                return false;
            }
        }
        return true;
    }

    /** The same check, made without naming an org. */
    public static boolean checkPermission(long userId, String orgViewType, String appId, String entity, String permItemId) {
        return checkPermission(userId, appId, entity, permItemId);
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        if (!checkPermission(userId, appId, entity, permItemId)) {
            return 0;
        }
        HasPermOrgResult orgs = getAllPermOrgs(userId, appId, entity, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId) ? 1 : 0;
    }

    /** The same org-scoped check in an org view. */
    public static int checkPermission(long userId, long orgId, String orgViewType, String appId, String entity, String permItemId) {
        return checkPermission(userId, orgId, appId, entity, permItemId);
    }

    /** Whether the user holds the permission item on the entity. */
    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return checkPermission(userId.longValue(), appId, entity, permItemId);
    }

    /** 1 when the user holds the permission item on the entity in the org (dimension DIM_ORG), else 0. */
    public static int checkPermission(long userId, String dimType, Long orgId, String appId, String entity, String permItemId) {
        if (!checkPermission(userId, appId, entity, permItemId)) {
            return 0;
        }
        String orgs = System.getProperty("permission.orgs");
        if (orgs == null) {
            return 1;
        }
        for (String id : orgs.split(",")) {
            if (id.trim().equals(String.valueOf(orgId))) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        if (!checkPermission(userId, appId, entity, permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        String orgs = System.getProperty("permission.orgs");
        if (orgs == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> ids = new ArrayList<>();
        for (String id : orgs.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return new HasPermOrgResult(false, ids);
    }
}
