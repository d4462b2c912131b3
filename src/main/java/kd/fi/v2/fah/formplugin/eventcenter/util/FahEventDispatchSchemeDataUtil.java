/*
 * Builds and caches the data behind the event dispatch scheme form: source bill entry names,
 * organisation ids, dispatch zone settings and the per-zone rule grid layout. Most helpers are
 * pairs that write a value into an IPageCache under a fixed key, or a key joined with a zone or
 * area, and read it back with a fallback of null, -1 or an empty collection when it is missing.
 * The main path is updateParentElementCache. It turns a DispatchZoneInfo into an element list
 * through getElementList, wraps it in an EntryElement and caches it through cacheEntryElement.
 * getEntryElementItem and getEntryElement read those entries back later. The zone-to-entry map
 * under "zone_entry_relation" must be cached with cacheEntryAreaRelation before a zone layout is
 * rebuilt.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BooleanElement;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.DateElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.OperationColumnElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/*
 * 事件分配方案数据工具类
 */
public class FahEventDispatchSchemeDataUtil {
    private static final Log log = LogFactory.getLog(FahEventDispatchSchemeDataUtil.class);

    /**
     * 获取源单实体编码的实体中文名
     *
     * @param entityNumber 源单实体编码
     * @return <实体，实体名称>
     */
    public static LinkedHashMap<String, String> getEntryName(String entityNumber) {
        // Loads the entity metadata for the number, then hands off to the overload that walks its
        // database entities.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getEntryName(mainEntityType);
    }

    /**
     * 获取源单实体编码的实体中文名
     *
     * @param mainEntityType 源单实体
     * @return <实体，实体名称>
     */
    public static LinkedHashMap<String, String> getEntryName(MainEntityType mainEntityType) {
        // A LinkedHashMap keeps entries in the order getDBEntities returns them. Keys are entry
        // numbers and values are their full display names.
        List<String> dbEntries = FahEntityMetaHelper.getDBEntities(mainEntityType);
        LinkedHashMap<String, String> num2Name = new LinkedHashMap<>();
        for (String dbEntry : dbEntries) {
            String entryName = FahEntityMetaHelper.getEntryFullName(mainEntityType, dbEntry, true);
            num2Name.put(dbEntry, entryName);
        }
        return num2Name;
    }

    /**
     * The key set comes from a LinkedHashMap, so iterating it follows the entity's entry order.
     */
    public static Set<String> getAllEntryNumber(String srcBillNumber){
        return getEntryName(srcBillNumber).keySet();
    }

    public static String getSrcBillNumber(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        Object treeParentId = parameter.getCustomParam("tree_parent_id");
        // The tree_parent_id custom parameter may already be a Map or may arrive as a JSON string.
        // Both forms are handled, and an empty string is returned when the parse yields nothing.
        Map<String, String> tpId = treeParentId instanceof Map ? (Map) treeParentId : (Map) SerializationUtils.fromJsonString(String.valueOf(treeParentId), Map.class);
        return tpId == null ? "" : (String) tpId.get("value");
    }

    /**
     * 获取源单编码
     *
     * @param model
     * @return
     */
    public static String getSrcBillNumber(IDataModel model) {
        // The "group" base data field holds the source bill. The result is null when no bill is
        // selected, whereas the view overload falls back to an empty string.
        DynamicObject srcBill = (DynamicObject) model.getValue("group");
        return srcBill == null ? null : srcBill.getString("number");
    }

    /**
     * 获取源单名称
     *
     * @param model
     * @return
     */
    public static String getSrcBillName(IDataModel model) {
        DynamicObject srcBill = (DynamicObject) model.getValue("group");
        return srcBill == null ? null : srcBill.getString("name");
    }

    /**
     * 获取页面唯一标识，缓存中没有时生成并缓存
     *
     * @param cache 页面模型的cache对象
     * @return String 页面唯一标识
     */
    public static String getBatchId(IPageCache cache) {
        // The id is generated once per page cache and reused afterwards. A UUID minus its hyphens
        // has 32 hex characters, and only the first 15 are kept.
        String pageId = cache.get("UNIQUE_PAGE_ID");
        if (StringUtils.isEmpty(pageId)) {
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            pageId = uuid.substring(0, 15);
            cache.put("UNIQUE_PAGE_ID", pageId);
        }
        return pageId;
    }

    /**
     * 判断字段是否为组织字段
     *
     * @param property 待判定属性
     * @return true - 组织 false - 非组织
     */
    public static boolean isOrgBaseProp(IDataEntityProperty property) {
        // Both the organisation and the administrative organisation base entities count as
        // organisation fields, compared without regard to case.
        return property instanceof BasedataProp
                && ("bos_org".equalsIgnoreCase(((BasedataProp) property).getBaseEntityId())
                || "bos_adminorg".equalsIgnoreCase(((BasedataProp) property).getBaseEntityId()));
    }

    /**
     * 字段设置信息读取
     *
     * @param model 数据模型
     * @return DispatchZoneFieldSettingInfo
     */
    public static DispatchZoneFieldSettingInfo getFieldSettingInfo(IDataModel model) {
        // Returns null when the field is empty, unlike getDispatchZoneInfo, which returns an empty
        // object, so callers must check for null.
        String fieldSetting = (String) model.getValue("fieldsetting");
        if (!StringUtils.isEmpty(fieldSetting)) {
            return (DispatchZoneFieldSettingInfo) FahSerializeHelper.fromJsonString(fieldSetting, DispatchZoneFieldSettingInfo.class);
        }
        return null;
    }

    /**
     * 获取分配区域信息
     *
     * @param model    数据模型
     * @param entrySeq 分配区域序号
     * @return DispatchZoneInfo 分配区域信息
     */
    public static DispatchZoneInfo getDispatchZoneInfo(IDataModel model, int entrySeq) {
        // entrySeq is 1-based: seq 1 reads the first key in KEY_CONDITION_FLD_VAL_S. A seq of 0,
        // or one past the array length, throws ArrayIndexOutOfBoundsException.
        String value = (String) model.getValue(
                FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1]);
        // An empty stored value yields a new, empty DispatchZoneInfo, so callers always get a
        // non-null object.
        if (StringUtils.isEmpty(value)) {
            return new DispatchZoneInfo();
        }
        return (DispatchZoneInfo) FahSerializeHelper.fromJsonString(value, DispatchZoneInfo.class);
    }

    /**
     * 获取选中分配区域单据体的行索引，以第一行为优先
     *
     * @param view        工作区域视图对象
     * @param entryEntity 分配区域单据体标识
     * @return int 选中的行索引
     */
    public static int getSelectedRow(IFormView view, String entryEntity) {
        // Only the first selected index is used. The result is -1 when nothing is selected, which
        // callers must treat as no row.
        EntryGrid entryGrid = (EntryGrid) view.getControl(entryEntity);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            return selectRows[0];
        }
        return -1;
    }

    /**
     * 获取分录键对于的行号
     *
     * @param key           分录键
     * @param keyConPrefix  分录键前缀
     * @return int 取得索引
     */
    public static int getEntrySeq(String key, String keyConPrefix) {
        // The numeric suffix after the prefix is parsed; for example, prefix "k" and key "k12"
        // give 12. A non-numeric suffix throws NumberFormatException.
        return Integer.parseInt(key.substring(keyConPrefix.length()));
    }

    /**
     * 获取创建组织
     *
     * @param model 模型
     * @return
     */
    public static Long getCreateOrgId(IDataModel model) {
        // The value is cast directly, so a non-Long stored value fails with ClassCastException.
        return (Long) model.getValue("org_id");
    }

    /**
     * 缓存树节点上的组织ID
     *
     * @param cache
     * @param treeOrgId
     */
    public static void cacheTreeOrgId(IPageCache cache, Long treeOrgId) {
        // Converts the id to a string and delegates, so both overloads share the same "ORG_ID"
        // entry read by getTreeOrgId.
        cacheTreeOrgId(cache, ObjectConverterFactory.getString(treeOrgId));
    }

    public static void cacheTreeOrgId(IPageCache cache, String treeOrgId) {
        cache.put("ORG_ID", treeOrgId);
    }

    /**
     * 获取当前树选中节点上的组织ID
     *
     * @param cache
     * @return
     */
    public static Long getTreeOrgId(IPageCache cache) {
        String orgIdStr = cache.get("ORG_ID");
        Long orgId;
        // The tree root marker means no organisation is selected and maps to null. Any other
        // cached value is converted to Long.
        if ("root".equals(orgIdStr)) {
            orgId = null;
        } else {
            orgId = ObjectConverterFactory.getLong(orgIdStr);
        }
        return orgId;
    }

    /**
     * 获取创建组织，优先取树节点上的组织，没有则取创建组织
     *
     * @param model
     * @param cache
     * @return
     */
    public static Long getBuildOrgId(IDataModel model, IPageCache cache) {
        Long treeOrgId = getTreeOrgId(cache);
        // Example: when the tree root is selected, getTreeOrgId returns null, so the form's org_id
        // value is used instead.
        return treeOrgId == null ? getCreateOrgId(model) : treeOrgId;
    }

    /**
     * 缓存工作区和分录的关系
     *
     * @param pageCache 页面缓存
     * @param key       - 缓存key
     * @param entry2Area 工作区和分录的对应关系
     */
    public static void cacheEntryAreaRelation(IPageCache pageCache, String key, Map<String, String> entry2Area) {
        // Stored as JSON under the caller's key; getEntryAreaRelation must be given the same key
        // to read it back.
        pageCache.put(key, FahSerializeHelper.toJsonString(entry2Area));
    }

    /**
     * 获取工作区和分录的关系
     *
     * @param pageCache 页面缓存
     * @param key       - 缓存key
     */
    public static Map<String, String> getEntryAreaRelation(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        if (StringUtils.isNotEmpty(json)) {
            return (Map<String, String>) FahSerializeHelper.fromJsonString(json, Map.class);
        } else {
            // A missing entry gives an empty map, so get returns null for every zone instead of
            // the call failing.
            return new HashMap<>(4);
        }
    }

    /**
     * 从集合创建分录元素
     *
     * @param elementList 元素列表
     * @return EntryElement
     */
    public static EntryElement createEntryElement(List<Element> elementList, String belongEntry) {
        EntryElement entryElement = new EntryElement(belongEntry);
        entryElement.setItems(elementList);
        // Pagination is switched on for every entry element built here, including the empty one
        // getEntryElement creates on a cache miss.
        entryElement.setSplitPage(true);
        return entryElement;
    }

    /**
     * 缓存分录元素
     *
     * @param cache        视图模型缓存对象
     * @param entryElement 待缓存元素
     */
    public static void cacheEntryElement(IPageCache cache, EntryElement entryElement, String billArea) {
        // Two key families are written: the whole element keyed by bill area, and each item keyed
        // only by its name. Names from getElementList end in the zone sequence, which keeps items
        // of different zones apart.
        cache.put("entry_entity_element" + billArea, SerializationUtils.serializeToBase64(entryElement));
        for (Element item : entryElement.getItems()) {
            cache.put("entry_entity_element_item" + item.getName(), SerializationUtils.serializeToBase64(item));
        }
    }

    /**
     * 获取缓存中的分录元素
     *
     * @param cache    视图模型缓存对象
     * @param itemName 元素名称
     * @return Element
     */
    public static Element getEntryElementItem(IPageCache cache, String itemName) {
        // Returns null when the item was never cached with cacheEntryElement.
        String json = cache.get("entry_entity_element_item" + itemName);
        if (json == null) {
            //缓存中取不到值，返回空
            return null;
        } else {
            return (Element) SerializationUtils.deSerializeFromBase64(json);
        }
    }

    /**
     * 获取缓存中的分录元素
     *
     * @param cache       视图模型缓存对象
     * @param belongEntry 对应动态表单对象的分录标识
     * @return EntryElement
     */
    public static EntryElement getEntryElement(IPageCache cache, String billArea, String belongEntry) {
        // On a miss, a fresh empty element is returned but not cached, so later changes to it are
        // lost unless cacheEntryElement is called.
        String json = cache.get("entry_entity_element" + billArea);
        if (json == null) {
            //缓存中取不到值，则重新构造一个新元素列表
            LinkedList<Element> elementList = new LinkedList<>();
            return createEntryElement(elementList, belongEntry);
        } else {
            return (EntryElement) SerializationUtils.deSerializeFromBase64(json);
        }
    }

    /**
     * 缓存当前凭证的流水号集合
     *
     * @param cache        视图模型缓存对象
     * @param serialNumSet 流水号集合
     */
    public static void cacheSerialNumberSet(IPageCache cache, String billArea, Set<Integer> serialNumSet) {
        // The set is stored as JSON per bill area and read back by getSerialNumberSet with the
        // same area.
        cache.put("SerialNumberSet" + billArea, FahSerializeHelper.toJsonString(serialNumSet));
    }

    /**
     * 获取当前凭证的流水号集合
     *
     * @param cache 视图模型缓存对象
     */
    public static Set<Integer> getSerialNumberSet(IPageCache cache, String billArea) {
        String json = cache.get("SerialNumberSet" + billArea);
        if (StringUtils.isEmpty(json)) {
            // A missing entry yields an empty ordered set.
            return new LinkedHashSet<>(1);
        } else {
            return (Set<Integer>) FahSerializeHelper.fromJsonString(json, Set.class);
        }
    }

    /**
     * 缓存流水号最大值
     *
     * @param cache        视图模型缓存对象
     * @param orgBillArea  组织凭证区域
     * @param maxNumSerial 流水号最大值
     */
    public static void cacheOrgZoneMaxSerialNumber(IPageCache cache, String orgBillArea, int maxNumSerial) {
        // Stored as a decimal string per organisation bill area.
        cache.put("orgZoneMaxSerialNumber" + orgBillArea, Integer.toString(maxNumSerial));
    }

    /**
     * 获取缓存的流水号最大值，没有则返回-1
     *
     * @param cache 视图模型缓存对象
     */
    public static int getOrgZoneMaxSerialNumber(IPageCache cache, String orgBillArea) {
        String json = cache.get("orgZoneMaxSerialNumber" + orgBillArea);
        if (StringUtils.isEmpty(json)) {
            // -1 marks that no maximum is cached. A non-numeric stored value makes parseInt throw.
            return -1;
        } else {
            return Integer.parseInt(json);
        }
    }

    /**
     * The key is pageCacheId followed by billArea. The Map overload writes to the same key format,
     * so the caller's pageCacheId must keep the two kinds apart.
     */
    public static void cacheChangedSerialNumSet(IPageCache cache,  String pageCacheId, String billArea,Set<Integer> serialNumSet){
        cache.put(pageCacheId + billArea,
                FahSerializeHelper.toJsonString(serialNumSet));
    }

    /**
     * A missing entry yields an empty set.
     */
    public static Set<Integer> getChangedSerialNumSet(IPageCache cache, String pageCacheId, String billArea){
        String json = cache.get(pageCacheId + billArea);
        if (StringUtils.isEmpty(json)) {
            return new HashSet<>(1);
        } else {
            return (Set<Integer>) FahSerializeHelper.fromJsonString(json, Set.class);
        }
    }

    /**
     * Stores a serial number to Long map as JSON; getDelChangedSerialNumSet reads it back under
     * the same pageCacheId and billArea.
     */
    public static void cacheChangedSerialNumSet(IPageCache cache,  String pageCacheId, String billArea,Map<Integer, Long> serialNumSet){
        cache.put(pageCacheId + billArea,
                FahSerializeHelper.toJsonString(serialNumSet));
    }

    public static Map<Integer, Long> getDelChangedSerialNumSet(IPageCache cache, String pageCacheId, String billArea){
        String json = cache.get(pageCacheId + billArea);
        if (StringUtils.isEmpty(json)) {
            // A missing entry yields an empty map.
            return new HashMap<>(1);
        } else {
            return (Map<Integer, Long>) FahSerializeHelper.fromJsonString(json, Map.class);
        }
    }

    public static void cacheOwnOrgList(IPageCache cache, Long dispatchId){
        // Queries the organisation records bound to the given type id and caches them as a
        // serialized list.
        MappingValueDao dao = new MappingValueDaoImpl();
        List<MappingValueTypeOrg> mappingValueTypeOrgs = dao.queryOrgRecordsByTypeId(dispatchId);
        cacheOwnOrgList(cache, mappingValueTypeOrgs);
    }

    public static void cacheOwnOrgList(IPageCache cache,  List<MappingValueTypeOrg> orgs){
        // Java-serialized to Base64 under "OWN_ORG_LIST_CACHE". The String overload writes the
        // same key raw, so getOwnOrgList only works if that string is such a Base64 payload.
        cache.put("OWN_ORG_LIST_CACHE", SerializationUtils.serializeToBase64(orgs));
    }

    public static void cacheOwnOrgList(IPageCache cache,  String orgs){
        cache.put("OWN_ORG_LIST_CACHE", orgs);
    }

    public static String getOwnOrg(IPageCache cache){
        // Returns the raw cached string without decoding; it pairs with cacheOwnOrgList(String).
        return cache.get("OWN_ORG_LIST_CACHE");
    }

    public static List<MappingValueTypeOrg> getOwnOrgList(IPageCache cache){
        String json = cache.get("OWN_ORG_LIST_CACHE");
        if (StringUtils.isEmpty(json)) {
            // No cached value yields an empty list, not null.
            return new ArrayList<>(1);
        }
        return (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(json);
    }

    /**
     * 从实体配置创建一个元素列表
     *
     * @param fieldSettings - 实体当前组织下所有的标签
     * @param belongEntry   - 对应分录
     * @param seq           - 分录序号
     * @return LinkedList<Element> 元素列表
     */
    public static LinkedList<Element> getElementList(List<DispatchFieldInfo> fieldSettings, String belongEntry, int seq) {
        // Column order is fixed: serial number and organisation first, then one column per
        // configured field, then rule flag, rule names, view operation, start and end dates,
        // duplicate check, enable flag, note and two hidden columns. Every name ends in seq, so
        // seq 2 gives "serialnumber2" and "eorg2".
        LinkedList<Element> entryElementList = new LinkedList<>();
        TextElement serialNumElement = new TextElement(new StringBuilder().append("serialnumber")
                .append(seq).toString(), ResManager.loadKDString("流水号", "FahEventDispatchSchemePlugin_5", "fi-ai-formplugin", new Object[0]), belongEntry, false);
        entryElementList.add(serialNumElement);
        BaseDataElement baseDataElement = new BaseDataElement(new StringBuilder().append("eorg")
                .append(seq)
                .toString(), ResManager.loadKDString("适用组织", "FahEventDispatchSchemePlugin_6", "fi-ai-formplugin", new Object[0]), "bos_org", belongEntry, false, false);
        entryElementList.add(baseDataElement);
        if (fieldSettings != null && !fieldSettings.isEmpty()) {
            for (DispatchFieldInfo info : fieldSettings) {
                // Field column names are "dispatch_" plus the db field plus seq; for example, db
                // field "f" with seq 3 becomes "dispatch_f3".
                String fieldNumber = "dispatch_" + info.getDbfield();
                String fieldName = info.getFieldname();
                boolean isMustInput = false;
                Element element;
                // A base data column is built only when a base entity id is present. Assistant
                // fields always open the assistant data detail form. Everything else, including
                // base data without an entity id, becomes a text column.
                if (info.isBaseData() && StringUtils.isNotEmpty(info.getBaseEntityId())) {
                    element = new BaseDataElement(fieldNumber + seq, fieldName,
                            info.getBaseEntityId(), belongEntry, isMustInput,true);
                } else if (info.isAssistant() && StringUtils.isNotEmpty(info.getBaseEntityId())){
                    // 辅助资料单独处理，默认使用辅助资料基础资料界面
                    element = new BaseDataElement(fieldNumber + seq, fieldName,
                            "bos_assistantdata_detail", belongEntry, isMustInput, true);
                } else {
                    element = new TextElement(fieldNumber + seq, fieldName, belongEntry, isMustInput, 50);
                }
                element.setFlexFieldType("2");
                entryElementList.add(element);
            }
        }
        BooleanElement needCreateRule = new BooleanElement("need_gen_evt" + seq,
                ResManager.loadKDString("产生事件", "FahEventDispatchSchemePlugin_23", "fi-ai-formplugin", new Object[0]),belongEntry);
        entryElementList.add(needCreateRule);
        TextElement eventRuleSetNames = new TextElement("event_scheme_set" + seq,
                ResManager.loadKDString("事件规则", "FahEventDispatchSchemePlugin_02", "fi-ai-formplugin", new Object[0]), belongEntry, 1);
        // The event rule names column allows up to 2000 characters, as it lists several rule set
        // names.
        eventRuleSetNames.setMaxLenth(2000);
        entryElementList.add(eventRuleSetNames);
        OperationColumnElement opColElement = new OperationColumnElement(new StringBuilder().append("operationcol")
                .append(seq).toString(), ResManager.loadKDString("操作列", "FahEventDispatchSchemePlugin_33", "fi-ai-formplugin", new Object[0]), belongEntry);
        // The operation column holds one view action whose key "evtruleview" plus seq lets event
        // handlers tell zones apart.
        opColElement.addOperationColItem("5CEDTBYTHK05", ResManager.loadKDString("查看", "FahEventDispatchSchemePlugin_34", "fi-ai-formplugin", new Object[0]), "evtruleview" + seq);
        entryElementList.add(opColElement);
        DateElement effectDateElement = new DateElement(new StringBuilder().append("effectdate")
                .append(seq).toString(), ResManager.loadKDString("开始日期", "FahEventDispatchSchemePlugin_7", "fi-ai-formplugin", new Object[0]), belongEntry);
        entryElementList.add(effectDateElement);
        DateElement expireDateElement = new DateElement(new StringBuilder().append("expiredate")
                .append(seq).toString(), ResManager.loadKDString("结束日期", "FahEventDispatchSchemePlugin_8", "fi-ai-formplugin", new Object[0]), belongEntry);
        entryElementList.add(expireDateElement);
        ComboElement listElement = new ComboElement(new StringBuilder().append("check")
                .append(seq).toString(), ResManager.loadKDString("校验重复", "FahEventDispatchSchemePlugin_9", "fi-ai-formplugin", new Object[0]), belongEntry, "fah_evt_dispatch_scheme", "combostatus", false, "A", false);
        entryElementList.add(listElement);
        entryElementList.add(new BooleanElement(new StringBuilder().append("enable_en").append(seq).toString(), ResManager.loadKDString("启用", "FahEventDispatchSchemePlugin_10", "fi-ai-formplugin", new Object[0]), belongEntry));
        entryElementList.add(new TextElement(new StringBuilder().append("rulenote").append(seq).toString(), ResManager.loadKDString("规则备注", "FahEventDispatchSchemePlugin_36", "fi-ai-formplugin", new Object[0]), belongEntry, true));
        TextElement evtSchemeSetIdElement = new TextElement(new StringBuilder().append("event_scheme_id").append(seq).toString(), "EventSchemeSetId", belongEntry);
        // The event scheme set id and the entry primary key ride along in hidden columns so rows
        // can be tied back to stored records.
        evtSchemeSetIdElement.setVisible(false);
        entryElementList.add(evtSchemeSetIdElement);
        TextElement entryID = new TextElement(new StringBuilder().append("entry_pk").append(seq).toString(), "EventPK", belongEntry);
        entryID.setVisible(false);
        entryElementList.add(entryID);
        return entryElementList;
    }

    public static void updateParentElementCache(IPageCache cache, DispatchZoneInfo zoneInfo){
        // Reads the source bill number from the "srcBillNumber" cache entry; without it, null is
        // passed and field type resolution is skipped.
        String srcBillNumber = cache.get("srcBillNumber");
        updateParentElementCache(cache, zoneInfo, srcBillNumber);
    }

    /**
     * 更新父类的分录缓存
     * @param cache - 页面缓存
     * @param zoneInfo - 规则列表配置
     */
    public static void updateParentElementCache(IPageCache cache, DispatchZoneInfo zoneInfo, String srcBillNumber) {
        // A null zone leaves every cache entry untouched.
        if (zoneInfo == null){
            return;
        }
        // The zone index is 0-based text and the element sequence 1-based; for example, index "0"
        // gives seq 1. A non-numeric index throws NumberFormatException.
        int seq = Integer.parseInt(zoneInfo.getIndex()) + 1;

        Map<String, String> area2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(cache,
                "zone_entry_relation");
        // The entry comes from the cached zone-to-entry map. An unmapped zone gives a null
        // belongEntry, which is passed on unchecked.
        String belongEntry = area2Entry.get(zoneInfo.getZone());

        List<DispatchFieldInfo> fieldSettings = zoneInfo.getFieldSettings();
        // 字段类型为空但有字段来源时，根据源单解析字段类型
        if (fieldSettings != null && StringUtils.isNotEmpty(srcBillNumber)) {
            for (DispatchFieldInfo fieldInfo : fieldSettings) {
                if (StringUtils.isEmpty(fieldInfo.getFieldType()) && StringUtils.isNotEmpty(fieldInfo.getFieldsource())) {
                    FahDispatchRefDataHelper.resolveFieldType(fieldInfo, srcBillNumber);
                }
            }
        }

        LinkedList<Element> elementList = FahEventDispatchSchemeDataUtil.getElementList(fieldSettings, belongEntry, seq);
        EntryElement entryElement = FahEventDispatchSchemeDataUtil.createEntryElement(elementList, belongEntry);
        // Caches the rebuilt layout under the zone and each column under its own name, replacing
        // any earlier layout for that zone.
        FahEventDispatchSchemeDataUtil.cacheEntryElement(cache, entryElement, zoneInfo.getZone());
        if (fieldSettings != null) {
            for (DispatchFieldInfo fieldInfo : fieldSettings) {
                if (fieldInfo.isAssistant() && StringUtils.isNotEmpty(fieldInfo.getBaseEntityId())) {
                    // For each assistant field, stores its base entity id under "assistGroup_"
                    // plus the column name, e.g. "assistGroup_dispatch_f3" for db field "f" and
                    // seq 3.
                    cache.put("assistGroup_dispatch_" + fieldInfo.getDbfield() + seq,
                            fieldInfo.getBaseEntityId());
                }
            }
        }
    }

}
