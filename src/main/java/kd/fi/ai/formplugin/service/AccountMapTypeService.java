/*
 * Finds account map type records for organizations and account type ids for an account table.
 * getAccountIdsByAllParentOrgId resolves the org's main view for the book type and asks AccSysUtil
 * for the org's parent ids in that view. It then passes those ids to getAccountId, which returns
 * the primary keys of ai_accountmaptype rows whose org is in the set. getAccountTypeIds lists the
 * bd_accounttype ids of a table and leaves out the types from getAccountType unless budget
 * accounts are turned on.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.bd.consts.AccountType;

public class AccountMapTypeService {
    /**
     * Entity queried by getAccountId.
     */
    public static final String FORM_KEY = "ai_accountmaptype";

    public Set<Long> getAccountId(Collection<Long> orgIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(FORM_KEY, new QFilter[]{orgFilter}, null, -1);
        // Keys arrive as Object and are parsed through toString, so a numeric key of any type
        // becomes a Long. A non-numeric key throws NumberFormatException, and duplicate keys
        // collapse in the set.
        return idList.stream().map(id -> Long.parseLong(id.toString())).collect(Collectors.toSet());
    }
    /**
     * 根据orgId及其所有上级组织获取对应的映射类型ID
     *
     * @param orgId       组织ID
     * @param bookTypeId  账簿类型ID
     * @param includeParentSelf 未使用
     * @return Set<Long> 映射类型ID集合
     */
    public Set<Long> getAccountIdsByAllParentOrgId(Long orgId, Long bookTypeId, boolean includeParentSelf) {
        Set<Long> parentOrgIdSet = new HashSet<Long>();
        Set<Long> orgIdSet = new HashSet<Long>();
        orgIdSet.add(orgId);
        Long iOrgViewId = AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId);
        // Parents are looked up in the view resolved from this org and book type, so a different
        // book type can yield a different parent set.
        List<Long> parentOrgIdSetEach = AccSysUtil.getParentOrgId(iOrgViewId, orgIdSet, true);
        parentOrgIdSet.addAll(parentOrgIdSetEach);
        return getAccountId(parentOrgIdSet);
    }

    public List<String> getAccountType() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        List<String> types = Arrays.asList(AccountType.BUDGET_ACCOUNT);
        return types;
    }

    public List<Long> getAccountTypeIds(Long accountTableId) {
        QFilter filter = new QFilter("accounttableid", "=", accountTableId);
        // With the budget-account switch off, types listed by getAccountType are excluded from the
        // result.
        if (!DapBuildVoucherCommonUtil.getOpenBudgetAccount()) {
            filter.and(new QFilter("accounttype", "not in", getAccountType()));
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_accounttype", "id", filter.toArray());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dynamic : collection) {
            ids.add(dynamic.getLong("id"));
        }
        return ids;
    }

}
