/*
 * Permission checks of the accounting hub's forms, made with the platform's permission service
 * for the current user in the hub's application.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

public class PermUtils {
    /** The application of the accounting hub. */
    private static final String APP_ID = "2FMS=8GUFGGN";

    /** Whether the current user holds the permission item on the entity. */
    public static boolean hasPermission(String permItemId, String entityNumber) {
        return PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), APP_ID, entityNumber, permItemId);
    }

    /**
     * The orgs of a record's applicable org list on which the current user may view the entity.
     * The list comes from its Base64 cache, or from the record's stored orgs when the cache is
     * empty; the creating org is kept only when withCreateOrg is set.
     */
    public static Set<Long> getAllPermOrgs(Long createOrgId, String ownOrgCache, boolean withCreateOrg,
                                           String entityNumber, Long pkId) {
        List<MappingValueTypeOrg> orgs;
        if (StringUtils.isNotEmpty(ownOrgCache)) {
            orgs = SerializationUtils.deSerializeFromBase64(ownOrgCache);
        } else {
            MappingValueDao dao = new MappingValueDaoImpl();
            orgs = dao.queryOrgRecordsByTypeId(pkId);
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), APP_ID, entityNumber,
                PermissonType.VIEW.getPermId());
        Set<Long> result = new LinkedHashSet<>();
        List<Long> permOrgs = new ArrayList<>(perm.getHasPermOrgs());
        for (MappingValueTypeOrg org : orgs) {
            if (!withCreateOrg && org.getId().equals(createOrgId)) {
                continue;
            }
            if (perm.hasAllOrgPerm() || permOrgs.contains(org.getId())) {
                result.add(org.getId());
            }
        }
        return result;
    }
}
