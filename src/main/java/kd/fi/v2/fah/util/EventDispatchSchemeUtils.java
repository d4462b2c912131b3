/*
 * Helpers of the event dispatch scheme page. The event rule groups (fah_evt_disp_en) that the
 * scheme's rule rows dispatch to are kept, while the page is open, in its page cache as one
 * Base64 map from group id to group, so groups edited on the page reach the save operation; a
 * group's full name lists the names of its event generation rules. Also builds the page's org
 * tree and names source bill zones and fields.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class EventDispatchSchemeUtils {
    private static final String SCHEME_ENTRY_DATA = "SCHEME_ENTRY_DATA";

    /**
     * Caches the event rule groups saved for one scheme. With copy set they become new groups of
     * another scheme, with new ids, and idMap receives each old id with its new one.
     */
    public static void cacheAllSchemeEntryData(IPageCache cache, Long fromSchemeId, Long toSchemeId, boolean copy,
                                               Map<Long, Long> idMap) {
        Map<Long, EventGenRuleGrp> all = getAllSchemeEntryData(cache);
        for (DynamicObject obj : BusinessDataServiceHelper.load("fah_evt_disp_en", "id,number,dispatchid,valuezone,not_create_evt,entryentity.evtgenrule",
                new QFilter[]{new QFilter("dispatchid", "=", fromSchemeId)}, "id")) {
            EventGenRuleGrp grp = EventGenRuleGrp.fromDynamicObject(obj, true);
            if (copy) {
                Long newId = DB.genLongId("fah_evt_disp_en");
                if (idMap != null) {
                    idMap.put(grp.getId(), newId);
                }
                grp.setId(newId);
                grp.setNumber(String.valueOf(newId));
            }
            grp.setDispatchId(toSchemeId);
            all.put(grp.getId(), grp);
        }
        cacheAll(cache, all);
    }

    public static void cacheSchemeEntryData(IPageCache cache, EventGenRuleGrp grp) {
        Map<Long, EventGenRuleGrp> all = getAllSchemeEntryData(cache);
        all.put(grp.getId(), grp);
        cacheAll(cache, all);
    }

    /** Creates, caches and returns a new group of the scheme holding the rules. */
    public static EventGenRuleGrp cacheSchemeEntryData(IPageCache cache, Long schemeId, Set<Long> ruleIds) {
        Long id = DB.genLongId("fah_evt_disp_en");
        EventGenRuleGrp grp = new EventGenRuleGrp(id, String.valueOf(id), schemeId, null, new ArrayList<>(ruleIds));
        cacheSchemeEntryData(cache, grp);
        return grp;
    }

    /** The group from the page cache, else as saved; an empty group when there is none. */
    public static EventGenRuleGrp getSchemeEntryData(IPageCache cache, Long id) {
        EventGenRuleGrp grp = getAllSchemeEntryData(cache).get(id);
        if (grp != null) {
            return grp;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "fah_evt_disp_en");
        return obj == null ? new EventGenRuleGrp() : EventGenRuleGrp.fromDynamicObject(obj, true);
    }

    public static Map<Long, EventGenRuleGrp> getAllSchemeEntryData(IPageCache cache) {
        String cached = cache.get(SCHEME_ENTRY_DATA);
        return StringUtils.isEmpty(cached) ? new LinkedHashMap<>() : SerializationUtils.deSerializeFromBase64(cached);
    }

    private static void cacheAll(IPageCache cache, Map<Long, EventGenRuleGrp> all) {
        cache.put(SCHEME_ENTRY_DATA, SerializationUtils.serializeToBase64(new LinkedHashMap<>(all)));
    }

    public static String getFullName(IPageCache cache, Long id) {
        return getFullName(getSchemeEntryData(cache, id));
    }

    /** The names of the group's rules in order, joined by ";"; "不生成事件" for a group that creates no event. */
    public static String getFullName(EventGenRuleGrp grp) {
        if (grp == null) {
            return "";
        }
        if (grp.isNotCreateEvt()) {
            return ResManager.loadKDString("不生成事件", "EventDispatchSchemeUtils_0", "fi-ai-common");
        }
        List<Long> ids = grp.getTargetEvtGenRules();
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject rule : QueryServiceHelper.query("fah_evt_gen_rule", "id,name", new QFilter[]{new QFilter("id", "in", ids)})) {
            names.put(rule.getLong("id"), rule.getString("name"));
        }
        List<String> parts = new ArrayList<>();
        for (Long id : ids) {
            if (names.containsKey(id)) {
                parts.add(names.get(id));
            }
        }
        return String.join(";", parts);
    }

    /** The name of a zone of the source bill: the bill's name for its header, the entry's name otherwise. */
    public static String findFieldNameByNumber(String srcBillNumber, String zone) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(srcBillNumber);
        return FahEntityMetaHelper.getEntryFullName(type, zone, true);
    }

    /** Each zone of the source bill with its name. */
    public static Map<String, String> getValueZoneInfoMap(String srcBillNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(srcBillNumber);
        Map<String, String> zones = new LinkedHashMap<>();
        for (String zone : FahEntityMetaHelper.getDBEntities(type)) {
            zones.put(zone, FahEntityMetaHelper.getEntryFullName(type, zone, true));
        }
        return zones;
    }

    /** The caption of the source bill's org field, with the entries above it. */
    public static String getSourceBillEntryName(String srcBillNumber, String orgField) {
        if (StringUtils.isEmpty(srcBillNumber) || StringUtils.isEmpty(orgField)) {
            return "";
        }
        IDataEntityProperty p = FahEntityMetaHelper.findFieldByFullPath(EntityMetadataCache.getDataEntityType(srcBillNumber), orgField);
        if (p == null) {
            return "";
        }
        StringBuilder caption = new StringBuilder();
        EventRuleUtils.generateParentCaption(caption, p.getParent());
        caption.append(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
        return caption.toString();
    }

    public static MappingValueTypeOrg findOrgById(List<MappingValueTypeOrg> orgs, Long id) {
        for (MappingValueTypeOrg org : orgs) {
            if (org.getId().equals(id)) {
                return org;
            }
        }
        return null;
    }

    /** Marks the rule rows of an org (in one zone, when given) as deleted in the page's batch. */
    public static void generateDeleteData(Long schemeId, String batchId, Long orgId, String zone) {
        FahDispatchRuleDaoImpl.deleteShownRows(schemeId, batchId, orgId, zone);
    }

    /**
     * The org tree of the page: a root holding the creating org and the orgs with custom data.
     * The org nodes, keyed by id, are cached under "treeNodeMap" for the tree search.
     */
    public static TreeNode getRoot(List<MappingValueTypeOrg> orgs, Long createOrgId, String createOrgName, IPageCache cache) {
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("适用组织", "EventDispatchSchemeUtils_1", "fi-ai-common"));
        root.setIsOpened(true);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        TreeNode createOrg = new TreeNode("root", String.valueOf(createOrgId), createOrgName);
        MappingValueTypeOrg created = findOrgById(orgs, createOrgId);
        createOrg.setLongNumber(created == null ? "" : created.getNumber());
        createOrg.setLeaf(true);
        root.addChild(createOrg);
        nodes.put(createOrg.getId(), createOrg);
        for (MappingValueTypeOrg org : orgs) {
            if (org.getId().equals(createOrgId) || !Boolean.TRUE.equals(org.isCustom())) {
                continue;
            }
            TreeNode node = new TreeNode("root", String.valueOf(org.getId()), org.getName());
            node.setLongNumber(org.getNumber());
            node.setLeaf(true);
            root.addChild(node);
            nodes.put(node.getId(), node);
        }
        cache.put("treeNodeMap", SerializationUtils.serializeToBase64(nodes));
        return root;
    }

    /** The numbers of the schemes, joined by ",". */
    public static String getNumberStrByPk(List<Object> schemeIds) {
        return String.join(",", FahDispatchRuleDaoImpl.getModelNumberById(schemeIds));
    }
}
