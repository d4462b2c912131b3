/*
 * Builds and fills the dynamic entry grids of an event dispatch scheme form, where each dispatch
 * zone of a source bill is bound to one of a fixed set of entry grid keys. createAndCacheEntryAp
 * must run first: it pairs zones with entry keys, caches an EntryElement per zone and stores the
 * zone/entry maps in the page cache. registerEntryProp, onGetControl and the build methods then
 * read those cached elements and maps back. initNew, initCopy and initEdit prepare per-mode cache
 * state before the buildEntryEntity overloads. The buildEntryEntity overloads clear each grid and
 * refill it from queried rows or condition settings.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 事件分流方案数据初始化工具
 */
public class FahEventDispatchSchemeInitUtil {

    private static final Log log = LogFactory.getLog(FahEventDispatchSchemeInitUtil.class);

    /**
     * 创建并缓存分录元素及分录与分流区域的对应关系
     * @param view 插件视图
     * @param cache 页面缓存
     */
    public static void createAndCacheEntryAp(IFormView view, IPageCache cache) {
        // A primary key of 0 means the scheme has not been saved yet, so the source bill comes
        // from the view; otherwise it is read from the stored scheme.
        Long pk = FahFormUtils.getPKId(view);
        if (pk == 0L) {
            String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(view);
            // An empty source bill number leaves nothing to map zones from, so the method stops
            // here with an exception before touching the cache.
            if (!StringUtils.isNotEmpty(srcBillNumber)) {
                throw new KDException("srouce bill can not be empty!");
            }
            // Later calls read srcBillNumber back from the cache, so it is stored before any zone
            // is processed.
            cache.put("srcBillNumber", srcBillNumber);
            Set<String> entryNumber = FahEventDispatchSchemeDataUtil.getAllEntryNumber(srcBillNumber);
            Map<String, String> entry2Area = new HashMap<>(entryNumber.size());
            Map<String, String> area2Entry = new HashMap<>(entryNumber.size());
            int i = 0;
            for (String billArea : entryNumber) {
                // Only the first ten zones get an entry grid; any further zones are left unmapped
                // and have no cached element.
                if (i == 10) {
                    break;
                }
                // The zone in position i takes the entry key at the same position, so the first
                // zone gets KEY_ENTRY_ENTITY_S[0], the second KEY_ENTRY_ENTITY_S[1], and so on.
                String belongEntry = FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[i];
                entry2Area.put(belongEntry, billArea);
                area2Entry.put(billArea, belongEntry);
                // i is raised before getElementList, so the element list is built with the 1-based
                // sequence that the column keys carry (slot 0 gives columns suffixed 1).
                i++;
                EntryElement entryElement = FahEventDispatchSchemeDataUtil.createEntryElement(
                        FahEventDispatchSchemeDataUtil.getElementList(null, belongEntry, i), belongEntry);
                FahEventDispatchSchemeDataUtil.cacheEntryElement(cache, entryElement, billArea);
            }
            // Both directions are cached because onGetControl looks up by entry key while
            // registerEntryProp and the build methods look up by zone.
            FahEventDispatchSchemeDataUtil.cacheEntryAreaRelation(cache,
                    "entry_zone_relation", entry2Area);
            FahEventDispatchSchemeDataUtil.cacheEntryAreaRelation(cache,
                    "zone_entry_relation", area2Entry);
        } else {
            Map<String, String> entry2Area = new HashMap<>(10);
            Map<String, String> area2Entry = new HashMap<>(10);
            String srcBillNumber = FahDispatchRuleDaoImpl.queryDispatchSchemeBill(pk);
            if (!StringUtils.isNotEmpty(srcBillNumber)) {
                throw new KDException("srouce bill can not be empty!");
            }
            cache.put("srcBillNumber", srcBillNumber);
            Set<String> entryNumber = FahEventDispatchSchemeDataUtil.getAllEntryNumber(srcBillNumber);
            DispatchZoneFieldSettingInfo info = FahDispatchRuleDaoImpl.queryDispatchZoneFieldSettingInfo(pk);
            // Only as many slots as there are zones, capped by the number of entry keys, are
            // filled; e.g. 4 zones give slots 0 to 3.
            int maxLen = Math.min(entryNumber.size(), FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S.length);
            Set<String> usedZone = new HashSet<>(10);
            if (info != null) {
                if (!info.isEmpty()) {
                    for (DispatchZoneInfo dispatchZoneInfo : info) {
                        usedZone.add(dispatchZoneInfo.getZone());
                    }
                }
            }
            // Zones already pinned to a slot in the saved settings are removed, so the iterator
            // below only hands out zones no saved slot has claimed.
            entryNumber.removeIf(usedZone::contains);
            Iterator<String> iterator = entryNumber.iterator();
            int i = 0;
            while (i < maxLen) {
                DispatchZoneInfo dispatchZoneInfo = info == null ? null : info.get("" + i);
                List<DispatchFieldInfo> fieldInfoList = Optional.ofNullable(dispatchZoneInfo).map(DispatchZoneInfo::getFieldSettings).orElse(null);
                if (fieldInfoList != null) {
                    // 用于兼容旧数据，防止历史数据没有存 fieldType。
                    for (DispatchFieldInfo fieldInfo : fieldInfoList) {
                        // The type is resolved only when it is missing but the field source is
                        // known; fields with neither are left as they are.
                        if (StringUtils.isEmpty(fieldInfo.getFieldType()) && StringUtils.isNotEmpty(fieldInfo.getFieldsource())) {
                            FahDispatchRefDataHelper.resolveFieldType(fieldInfo, srcBillNumber);
                        }
                    }
                }
                String billArea = dispatchZoneInfo == null ? iterator.next() : dispatchZoneInfo.getZone();
                String belongEntry = FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[i];
                entry2Area.put(belongEntry, billArea);
                area2Entry.put(billArea, belongEntry);
                // From here i is the 1-based sequence, matching the column suffix used by
                // setEntryValue and onGetControl.
                i++;
                EntryElement entryElement = FahEventDispatchSchemeDataUtil.createEntryElement(
                        FahEventDispatchSchemeDataUtil.getElementList(fieldInfoList, belongEntry, i), belongEntry);
                FahEventDispatchSchemeDataUtil.cacheEntryElement(cache, entryElement, billArea);
                if (fieldInfoList != null) {
                    for (DispatchFieldInfo fi : fieldInfoList) {
                        if (fi.isAssistant() && StringUtils.isNotEmpty(fi.getBaseEntityId())) {
                            // The key matches "assistGroup_" plus the control key seen in
                            // onGetControl; e.g. dbfield fld in slot 0 gives
                            // "assistGroup_dispatch_fld1" for control "dispatch_fld1", whose F7
                            // list is then limited to this base entity group.
                            cache.put("assistGroup_dispatch_" + fi.getDbfield() + i, fi.getBaseEntityId());
                        }
                    }
                }
            }
            FahEventDispatchSchemeDataUtil.cacheEntryAreaRelation(cache,
                    "entry_zone_relation", entry2Area);
            FahEventDispatchSchemeDataUtil.cacheEntryAreaRelation(cache,
                    "zone_entry_relation", area2Entry);
        }
    }

    /**
     * 设置help text
     * @param entryGrid 分录
     * @param seq 序号
     */
    private static void setHelpText(EntryGrid entryGrid, int seq) {
        // Every help-text column key carries the 1-based entry sequence, so the same texts go on
        // each grid's own columns.
        setTips(entryGrid, "serialnumber" + seq,
                ResManager.loadKDString("流水号记录历史配置行信息，如果删除，则流水号不会补号。",
                        "FahEventDispatchSchemePlugin_26", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "eorg" + seq,
                ResManager.loadKDString("当前分流条件对应的维护数据的组织，分流条件匹配顺序： （1）先匹配个性化组织下维护的数据；" +
                                "（2）若没有找到个性化组织的匹配数据，再匹配创建组织维护的默认数据。",
                        "FahEventDispatchSchemePlugin_27", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "need_gen_evt" + seq,
                ResManager.loadKDString("当“产生事件”关闭时，则满足条件不再生成事件和子分类账。",
                        "FahEventDispatchSchemePlugin_28", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "event_scheme_set" + seq,
                ResManager.loadKDString("仅支持选择与分流区域相同的来源单据体对应的事件规则，支持多选，多选时满足条件会同时生成多个事件及子分类账。",
                        "FahEventDispatchSchemePlugin_29", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "check" + seq,
                ResManager.loadKDString("对应配置的分流条件是否与其他分录配置的分流条件重复，仅在同一适用组织下校验，不同适用组织不进行校验。",
                        "FahEventDispatchSchemePlugin_30", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "effectdate" + seq,
                ResManager.loadKDString("包含当天为生效时间",
                        "FahEventDispatchSchemePlugin_18", "fi-ai-formplugin", new Object[0]));
        setTips(entryGrid, "expiredate" + seq,
                ResManager.loadKDString("包含当天为生效时间",
                        "FahEventDispatchSchemePlugin_18", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * 设置控件的help text
     * @param entryGrid 分录
     * @param field     控件字段
     * @param contents  控件帮助提示信息
     */
    private static void setTips(EntryGrid entryGrid, String field, String contents) {
        // The tip is a text-type structure with an empty zh_CN title and the given content under
        // zh_CN, set as the column's tips property.
        Map<String, Object> helperMap = new HashMap<>();
        helperMap.put("type", "text");
        Map<String, String> titleMap = new HashMap<>();
        titleMap.put("zh_CN", "");
        helperMap.put("title", titleMap);
        Map<String, String> contentMap = new HashMap<>();
        contentMap.put("zh_CN", contents);
        helperMap.put("content", contentMap);
        entryGrid.setColumnProperty(field, "tips", helperMap);
    }

    /**
     * 初始化分录名称
     * @param view 视图
     * @param model 模型
     */
    public static void initBillDispatchArea(IFormView view, IDataModel model) {
        // With no source bill there are no zones to title or show, so the grids keep their current
        // state.
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        if (srcBillNumber == null) {
            return;
        }
        // The number of configured zones decides how many zone containers are shown and how many
        // grids get help texts.
        int entrySize = updateBillAreaTitle(view, model, srcBillNumber);
        showBillArea(view, entrySize);
        setHelpText(view, entrySize);
    }

    /**
     * 更新分录名称
     * @param view 视图
     * @param model 模型
     * @param srcBillNumber 来源单据编号
     * @return 分录数量
     */
    private static int updateBillAreaTitle(IFormView view, IDataModel model,
                                       String srcBillNumber) {
        // Zone titles come from the entry names of the source bill's metadata, looked up by zone
        // key.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBillNumber);
        LinkedHashMap<String, String> entryName =
                FahEventDispatchSchemeDataUtil.getEntryName(mainEntityType);
        DispatchZoneFieldSettingInfo info = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);
        int size = 0;
        if (info != null) {
            for (DispatchZoneInfo zoneInfo : info) {
                // The zone's saved index selects which bill-area field and label to update; e.g.
                // index "2" writes KEY_BILL_AREA_S[2] and relabels KEY_BILL_AREA_AP_S[2].
                int i = Integer.parseInt(zoneInfo.getIndex());
                String billArea = zoneInfo.getZone();
                model.setValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[i], billArea);
                String apKey = FahEventDispatchSchemeConstant.KEY_BILL_AREA_AP_S[i];
                String title = entryName.get(billArea);
                view.updateControlMetadata(apKey, Collections.singletonMap("text", new LocaleString(title)));
            }
            // The count is the number of saved zones, not the highest index, and stays 0 when no
            // settings exist.
            size = info.size();
        }
        return size;
    }

    /**
     * 显示分录
     * @param view 视图
     * @param entrySize 分流区域数量
     */
    private static void showBillArea(IFormView view, int entrySize) {
        // Containers before entrySize are shown and the rest hidden; e.g. entrySize 3 shows
        // containers 0 to 2 and hides all others.
        for (int i = 0; i < FahEventDispatchSchemeConstant.KEY_SPLIT_CONTAINER_AP_S.length; i++) {
            view.setVisible(i < entrySize, FahEventDispatchSchemeConstant.KEY_SPLIT_CONTAINER_AP_S[i]);
        }
    }

    /**
     * 设置help text
     * @param view 视图
     * @param entrySize 分流区域数量
     */
    public static void setHelpText(IFormView view, int entrySize) {
        for (int i = 0; i < entrySize; i++) {
            // Grid keys are read from a 0-based array while column keys are 1-based, hence the
            // offset.
            int entrySeq = i + 1;
            setHelpText((EntryGrid)view.getControl(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[i]), entrySeq);
        }
    }

    /**
     * 初始化分流区域字段设置
     * @param view   视图
     * @param model  模型
     */
    public static void initFieldSetting(IFormView view, IDataModel model) {
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        if (srcBillNumber == null) {
            return;
        }
        // Zones named in the saved settings are collected so they are not handed out again to
        // empty slots.
        Set<String> usedZone = new HashSet<>(10);
        DispatchZoneFieldSettingInfo info = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);
        // Missing or empty settings start from a fresh object, so every slot is filled with a
        // default zone below.
        if (info == null || info.isEmpty()) {
            info = new DispatchZoneFieldSettingInfo();
        } else {
            for (DispatchZoneInfo dispatchZoneInfo : info) {
                usedZone.add(dispatchZoneInfo.getZone());
            }
        }
        Set<String> entryNumber = FahEventDispatchSchemeDataUtil.getAllEntryNumber(srcBillNumber);
        int maxLen = Math.min(entryNumber.size(), FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S.length);
        // The summary field is shown only when the bill has more than ten zones, i.e. more than
        // the grids can hold.
        view.setVisible(entryNumber.size() > 10, "fieldsettingview");
        entryNumber.removeIf(usedZone::contains);
        // When ten or more zones are already saved, no defaults are added.
        if (info.size() < 10) {
            Iterator<String> iterator = entryNumber.iterator();
            for (int j = 0; j < maxLen; j++) {
                // Only slots without a saved zone are filled; each new one takes the next
                // unclaimed zone, field-setting type "1", disabled, with no field settings.
                DispatchZoneInfo dispatchZoneInfo = info.get("" + j);
                if (dispatchZoneInfo == null) {
                    String entry = iterator.next();
                    dispatchZoneInfo = new DispatchZoneInfo();
                    dispatchZoneInfo.setIndex("" + j);
                    dispatchZoneInfo.setZone(entry);
                    dispatchZoneInfo.setType("1");
                    dispatchZoneInfo.setEnable(Boolean.FALSE);
                    dispatchZoneInfo.setFieldSettings(new LinkedList<>());
                    info.add(dispatchZoneInfo);
                }
            }
        }
        // The completed settings are stored as JSON and also rendered as the summary text.
        model.setValue("fieldsetting", FahSerializeHelper.toJsonString(info));
        model.setValue("fieldsettingview", generateShowText(srcBillNumber, info));
    }

    /**
     * 生成显示文本
     * @param srcBillNumber 来源单据编号
     * @param info 分流区域字段设置信息
     * @return 显示文本
     */
    public static String generateShowText(String srcBillNumber, DispatchZoneFieldSettingInfo info) {
        StringBuilder sb = new StringBuilder();
        for (DispatchZoneInfo zoneInfo : info) {
            // Each zone is shown by the field name found for its key in the source bill, with ";"
            // after each.
            sb.append(EventDispatchSchemeUtils.findFieldNameByNumber(srcBillNumber, zoneInfo.getZone())).append(";");
        }
        // The trailing separator is dropped; e.g. zones A and B give "A;B;" and then "A;B". An
        // empty settings object yields "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.lastIndexOf(";"));
        }
        return sb.toString();
    }

    /**
     * 注册分录属性
     * @param view 视图
     * @param cache 页面缓存
     * @param newMainType 主实体类型
     */
    public static void registerEntryProp(IFormView view, IPageCache cache, MainEntityType newMainType) {
        // The source bill is resolved the same way as in createAndCacheEntryAp, so both agree on
        // the bill for new and saved schemes.
        Long pk = FahFormUtils.getPKId(view);
        String srcBillNumber = pk == 0L ? FahEventDispatchSchemeDataUtil.getSrcBillNumber(view) :
                FahDispatchRuleDaoImpl.queryDispatchSchemeBill(pk);
        registerEntryProp(cache, srcBillNumber, newMainType);
    }

    /**
     * 注册分录属性
     * @param cache 页面缓存
     * @param srcBillNumber 来源单据编号
     * @param newMainType 主实体类型
     */
    private static void registerEntryProp(IPageCache cache, String srcBillNumber, MainEntityType newMainType) {
        // Requires createAndCacheEntryAp to have run: the zone/entry map and each zone's
        // EntryElement are read from the page cache.
        if (StringUtils.isNotEmpty(srcBillNumber)) {
            Map<String, EntityType> allEntities = newMainType.getAllEntities();
            Map<String, String> area2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                    cache, "zone_entry_relation");
            // Every database entity of the source bill is walked; each one's cached EntryElement
            // adds its properties to the matching EntryType of the new main type.
            List<String> billArea = FahEntityMetaHelper.getDBEntities(srcBillNumber);
            for (String area : billArea) {
                String belongEntry = area2Entry.get(area);
                EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, area, belongEntry);
                entryElement.registerEntryProp((EntryType) allEntities.get(belongEntry));
            }
        } else {
            throw new KDException("srouce bill can not be empty!");
        }
    }

    /**
     * 获取分录动态控件
     * @param view 视图
     * @param model 模型
     * @param cache 页面缓存
     * @param e OnGetControlArgs
     */
    public static void onGetControl(IFormView view, IDataModel model, IPageCache cache, OnGetControlArgs e) {
        String key = e.getKey();
        // A key that names a cached element item (a dynamic field) is handled first; grid keys
        // fall through to the second branch.
        Element entryElementItem = FahEventDispatchSchemeDataUtil.getEntryElementItem(cache, key);
        if (entryElementItem != null) {
            Control control = entryElementItem.getControl(view);
            if (control instanceof BasedataEdit) {
                // Base-data fields whose assist group was cached by createAndCacheEntryAp get an
                // F7 listener that swaps in the bos_listf7 list, hides its filter, clears existing
                // filters and shows only rows of that group.
                String assistGroupId = cache.get("assistGroup_" + key);
                if (StringUtils.isNotEmpty(assistGroupId)) {
                    Long groupId = ObjectConverterFactory.getLong(assistGroupId);
                    ((BasedataEdit) control).addBeforeF7SelectListener(evt -> {
                        ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
                        list.setFormId("bos_listf7");
                        list.setShowFilter(false);
                        list.getListFilterParameter().getQFilters().clear();
                        list.getListFilterParameter().getQFilters().add(new QFilter("group.id", "=", groupId));
                    });
                }
            }
            e.setControl(control);
        } else if  (key.startsWith("entryentity") && !key.equals("entryentity")) {
            Map<String, String> entry2Area = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                    cache, "entry_zone_relation");
            String billArea = entry2Area.get(key);
            // The grid key is mapped back to its zone so the zone's cached EntryElement can supply
            // the control; without an element no control is set.
            EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, billArea, key);
            if (entryElement != null) {
                Control control = entryElement.getControl(view);
                e.setControl(control);
            }
        }
    }

    /**
     * 初始化表体可设置的应用组织下拉项
     * @param view 试图
     * @param model 模型
     */
    public static void initBizOrgComboItems(IFormView view, IDataModel model) {
        // The number of the selected group is taken as the source bill key; an empty number stops
        // the method.
        String sourcebill = ((DynamicObject)model.getValue("group")).getString("number");
        if (StringUtils.isEmpty(sourcebill)) {
            return;
        }
        String srcOrgField = FahRegBillDao.querySrcOrg(sourcebill);
        // An empty source org field means the bill has no org field to offer, so the combo list is
        // left unchanged.
        if (srcOrgField.isEmpty()) {
            return;
        }
        List<ComboItem> items = new LinkedList<>();
        IDataEntityProperty orgPrt = EntityMetadataCache.getDataEntityType(sourcebill).getAllFields().get(srcOrgField);
        // Only an org property or an org base-data property yields a choice; any other field type
        // leaves the list empty and the method returns.
        if (orgPrt instanceof OrgProp || FahEventDispatchSchemeDataUtil.isOrgBaseProp(orgPrt)) {
            ComboItem comboItem = new ComboItem();
            StringBuilder caption = new StringBuilder();
            // The caption is the parent path caption followed by the field's display name, and the
            // value is the parent path value followed by the field name, so nested fields stay
            // unique.
            EventRuleUtils.generateParentCaption(caption, orgPrt.getParent());
            String displayName = orgPrt.getDisplayName().toString();
            caption.append(displayName == null ? "" : displayName);
            comboItem.setCaption(new LocaleString(caption.toString()));
            StringBuilder value = new StringBuilder();
            EventRuleUtils.generateParentValue(value, orgPrt.getParent());
            comboItem.setValue(value + orgPrt.getName());
            items.add(comboItem);
        }
        if (items.isEmpty()) {
            return;
        }
        ComboEdit comboEdit = view.getControl("orgsrcfield");
        comboEdit.setComboItems(items);
        // The single item is also selected as the field's value.
        model.setValue("orgsrcfield", items.get(0).getValue());
    }

    /**
     * 设置主键
     * @param model 模型
     * @return 生成的主键
     */
    public static Long setPKId(IDataModel model) {
        // One id is drawn from the fah_evt_dispatch_scheme sequence on the ai route and written to
        // the model's id.
        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        Long[] id = sReader.getSequences(new Long[1], "fah_evt_dispatch_scheme", 1);
        Long pkId = id[0];
        model.setValue("id", pkId);
        return pkId;
    }

    /**
     * 初始化创建组织并缓存拥有的组织
     *
     * @param view  FormView
     * @param model 模型
     * @param cache 页面缓存
     */
    public static void initOrg(IFormView view, IDataModel model, IPageCache cache) {
        // The create org id is read from the parent view's page cache under createOrg.
        Long orgId = ObjectConverterFactory.getLong(view.getParentView().getPageCache().get("createOrg"));
        model.setValue("org", orgId);
        // The org is read back as a DynamicObject so its id, number and name can be copied into
        // the cached entry.
        DynamicObject orgObj = (DynamicObject) model.getValue("org");
        MappingValueTypeOrg org = new MappingValueTypeOrg(orgObj.getLong("id"),
                orgObj.getString("number"), orgObj.getString("name"),
                ResManager.loadKDString("创建组织，不能删除。", "FahEventDispatchSchemeInitUtil_0", "fi-ai-formplugin", new Object[0]),
                "10", Boolean.TRUE);
        // The own-org list cached here holds only the create org, described as not deletable.
        FahEventDispatchSchemeDataUtil.cacheOwnOrgList(cache, Collections.singletonList(org));
    }

    /**
     * 新增一行初始化数据
     *
     * @param plugin      plugin
     * @param view        FormView
     * @param model       模型
     * @param entryEntity 分录实体
     * @param index       行号
     */
    public static void afterAddRowsInit(AbstractFormPlugin plugin, IFormView view, IDataModel model, String entryEntity, int index) {
        // The sequence is parsed from the entry key against the entryentity prefix, giving the
        // suffix of this grid's columns.
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(entryEntity, "entryentity");
        setCellStyle(view, entryEntity, entrySeq, (String) model.getValue("check" + entrySeq, index), index);
        TreeView treev = plugin.getControl("treeviewap");
        // With no tree node focused, or the root focused, the new row gets the create org;
        // otherwise it gets the focused node's org.
        if (treev.getTreeState().getFocusNodeId() == null || "root".equals(treev.getTreeState().getFocusNodeId())) {
            model.setValue("eorg" + entrySeq, FahEventDispatchSchemeDataUtil.getCreateOrgId(model), index);
        } else {
            model.setValue("eorg" + entrySeq, treev.getTreeState().getFocusNodeId(), index);
        }
        // A new row is valid from the first date to the last date given by DateValueUtils.
        model.setValue("effectdate" + entrySeq, DateValueUtils.getFirstDate(), index);
        model.setValue("expiredate" + entrySeq, DateValueUtils.getLastDate(), index);
    }

    /**
     * 设置状态字段颜色
     *
     * @param view     view
     * @param fldKey   字段
     * @param newValue 值
     */
    public static void setFieldStyle(IFormView view, String fldKey, String newValue) {
        HashMap<String, Object> fieldMap = new HashMap<>();
        // Status "0" is shown green; any other value, null included, is shown red.
        fieldMap.put("fc", "0".equals(newValue) ? "green" : "red");
        view.updateControlMetadata(fldKey, fieldMap);
    }

    /**
     * 设置单元格样式（只有冲突检测页签显示验证失败、验证成功）
     *
     * @param view        视图
     * @param entryEntity 分录对象
     * @param entrySeq    分录序号
     * @param status      状态
     * @param rowNum      行号
     */
    private static void setCellStyle(IFormView view, String entryEntity, int entrySeq, String status, int rowNum) {
        EntryGrid grid = view.getControl(entryEntity);
        CellStyle item = new CellStyle();
        item.setFieldKey("check" + entrySeq);
        item.setRow(rowNum);
        // Status "A" is shown red; every other value, null included, is shown green.
        item.setForeColor("A".equals(status) ? "red" : "green");
        List<CellStyle> cellStyles = new ArrayList<>();
        cellStyles.add(item);
        // Each call sends a list with one style, for the check column of the given row only.
        grid.setCellStyle(cellStyles);
    }

    /**
     * 刷新分录视图
     *
     * @param view 视图
     */
    public static void updateAllEntry(IFormView view) {
        for (String entity : FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S) {
            view.updateView(entity);
        }
    }

    /**
     * 新增初始化
     * @param view 视图
     * @param model 模型
     * @param cache 页面缓存
     */
    public static void initNew(IFormView view, IDataModel model, IPageCache cache) {
        Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(model);
        DispatchZoneFieldSettingInfo info = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);
        // Without field settings there are no zones and nothing is built.
        if (info != null) {
            Map<String, String> zone2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                    cache, "zone_entry_relation");
            for (DispatchZoneInfo zoneInfo : info) {
                String zone = zoneInfo.getZone();
                String entryEntity = zone2Entry.get(zone);
                // Each zone's cached element builds its grid controls before the zone's fields are
                // filled.
                EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, zone, entryEntity);
                entryElement.build(view);
                buildEntryEntityAddNew(view, model, cache, createOrgId, zoneInfo, entryEntity);
            }
            setFieldStyle(view, "checkstatus", (String) model.getValue("checkstatus"));
        }
    }

    /**
     * 建立分录实体
     * @param view 视图
     * @param model 模型
     * @param cache 页面缓存
     * @param orgId 组织id
     * @param zoneInfo 分录信息
     * @param entryEntity 分录实体
     */
    private static void buildEntryEntityAddNew(IFormView view, IDataModel model, IPageCache cache, Long orgId,
                                               DispatchZoneInfo zoneInfo, String entryEntity) {
        // UPDATE_FLAG is set in the view's page cache only if absent, and removed from the passed
        // cache once the values are written.
        String updateFlag = view.getPageCache().get("UPDATE_FLAG");
        if (StringUtils.isEmpty(updateFlag)) {
            view.getPageCache().put("UPDATE_FLAG", "false");
        }
        // entrySeq is 1-based, so entrySeq - 1 indexes the 0-based key arrays.
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(entryEntity, "entryentity");
        FahDispSchemeWithConditionSetUtils.setVisibleBySetType(view, entrySeq - 1, false);
        // A new scheme has no stored rows: only the zone JSON and the prompt text are written,
        // with no row query.
        model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1], FahSerializeHelper.toJsonString(zoneInfo));
        model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[entrySeq - 1],
                ResManager.loadKDString("请输入", "FahEventDispatchSchemeInitUtil_2", "fi-ai-formplugin", new Object[0]));
        cache.remove("UPDATE_FLAG");
    }

    /**
     * 复制初始化
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     */
    public static void initCopy(IFormView view, IDataModel model, IPageCache cache) {
        Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(model);
        // Each step below needs the one before it: the new id must exist before curId is read and
        // the copy targets it.
        FahEventDispatchSchemeDataUtil.cacheTreeOrgId(cache, createOrgId);
        setPKId(model);
        Long copyId = FahFormUtils.getCopyId(view);
        // 子分录分类帐配置缓存数据
        FahDispSchemeWithConditionSetUtils.initEntryConditionDataCache(view.getPageCache(), copyId);
        Long curId = FahFormUtils.getPKId(model);
        String batchId = FahEventDispatchSchemeDataUtil.getBatchId(cache);
        // Stored rows of the copied scheme are copied to the new id under this page's batch id,
        // which the later row query reads.
        FahDispatchRuleDaoImpl.copyFromDisSchemeData(cache, copyId, curId, batchId);
        // The own-org list is taken from the copied scheme, not rebuilt from the create org.
        FahEventDispatchSchemeDataUtil.cacheOwnOrgList(cache, copyId);
        buildEntryEntity(view, model, cache);
    }

    /**
     * 初始化编辑页面数据，主要初始化分录子单据体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     */
    public static void initEdit(IFormView view, IDataModel model, IPageCache cache) {
        Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(model);
        FahEventDispatchSchemeDataUtil.cacheTreeOrgId(cache, createOrgId);
        // The own orgs and all entry data of the shown scheme are cached before the grids are
        // built from them.
        Long showPKId = FahFormUtils.getPKId(model);
        // 缓存拥有的组织范围
        FahEventDispatchSchemeDataUtil.cacheOwnOrgList(cache,showPKId);
        // 缓存方案的所有分录数据
        EventDispatchSchemeUtils.cacheAllSchemeEntryData(cache, showPKId, showPKId, false, null);
        buildEntryEntity(view, model, cache);
    }

    /**
     * 构造分录子实体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     */
    public static void buildEntryEntity(IFormView view, IDataModel model, IPageCache cache) {
        // The org whose rows are loaded comes from getBuildOrgId, which reads the model and the
        // cache.
        Long buildOrgId = FahEventDispatchSchemeDataUtil.getBuildOrgId(model, cache);
        buildEntryEntity(view, model, cache, buildOrgId);
    }

    /**
     * 构造分录子实体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     * @param orgId 组织id
     */
    public static void buildEntryEntity(IFormView view, IDataModel model, IPageCache cache, Long orgId) {
        DispatchZoneFieldSettingInfo info = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);
        // Each saved zone is mapped to its entry key, its controls are built, then its rows are
        // loaded for orgId.
        if (info != null) {
            Map<String, String> zone2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                    cache, "zone_entry_relation");
            for (DispatchZoneInfo zoneInfo : info) {
                String zone = zoneInfo.getZone();
                String entryEntity = zone2Entry.get(zone);
                EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, zone, entryEntity);
                entryElement.build(view);
                buildEntryEntity(view, model, cache, orgId, zoneInfo, entryEntity, null);
            }
        }
    }

    /**
     * 构造分录子实体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     * @param entryEntity 分录实体
     */
    public static void buildEntryEntity(IFormView view, IDataModel model, IPageCache cache, String entryEntity) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(entryEntity, "entryentity");
        // The zone is read back from the JSON that setConditionFld or buildEntryEntityAddNew
        // stored for this grid.
        String zoneValue = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1]);
        DispatchZoneInfo zoneInfo = (DispatchZoneInfo) FahSerializeHelper.fromJsonString(zoneValue, DispatchZoneInfo.class);
        EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, zoneInfo.getZone(), entryEntity);
        entryElement.build(view);
        Long buildOrgId = FahEventDispatchSchemeDataUtil.getBuildOrgId(model, cache);
        buildEntryEntity(view, model, cache, buildOrgId, zoneInfo, entryEntity, null);
    }


    /**
     * 构造单个分录子实体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     * @param zoneInfo 分录分区信息（区域、字段（分录列字段）配置、应用组织下拉枚举值等页面元数据信息）
     */
    public static void buildSingleEntry(IFormView view, IDataModel model, IPageCache cache, DispatchZoneInfo zoneInfo) {
        String billArea = zoneInfo.getZone();
        Map<String, String> area2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                cache, "zone_entry_relation");
        String belongEntry = area2Entry.get(billArea);
        EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, zoneInfo.getZone(), belongEntry);
        // Only custom control metadata is registered here, unlike the other overloads, which call
        // build.
        entryElement.regCustomControlMetas(view);
        Long buildOrgId = FahEventDispatchSchemeDataUtil.getBuildOrgId(model, cache);
        buildEntryEntity(view, model, cache, buildOrgId, zoneInfo, belongEntry, null);
    }

    /**
     * 同步分录运行态MainEntityType属性
     * @param view 视图
     * @param cache 缓存
     * @param zoneInfo 分录分区信息
     */
    public static void syncEntryTypeProps(IFormView view, IPageCache cache, DispatchZoneInfo zoneInfo) {
        String billArea = zoneInfo.getZone();
        Map<String, String> area2Entry = FahEventDispatchSchemeDataUtil.getEntryAreaRelation(
                cache, "zone_entry_relation");
        String belongEntry = area2Entry.get(billArea);
        EntryElement entryElement = FahEventDispatchSchemeDataUtil.getEntryElement(cache, billArea, belongEntry);
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get(belongEntry);
        // With no matching entry type or no items there is nothing to sync.
        if (entryType == null || entryElement.getItems() == null) {
            return;
        }
        for (Element item : entryElement.getItems()) {
            // Old properties named like each item, and their _id companions, are removed first so
            // re-registering adds each property only once.
            DynamicProperty oldProp = entryType.getProperty(item.getName());
            if (oldProp != null) {
                entryType.getProperties().remove(oldProp);
            }
            DynamicProperty oldIdProp = entryType.getProperty(item.getName() + "_id");
            if (oldIdProp != null) {
                entryType.getProperties().remove(oldIdProp);
            }
        }
        entryElement.registerEntryProp(entryType);
    }

    /**
     * 构造分录子实体数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     * @param orgId 组织id
     * @param zoneInfo 分录分区信息（区域、字段（分录列字段）配置、应用组织下拉枚举值等页面元数据信息）
     * @param entryEntity 分录实体
     * @param serialNumSet 流水号集合
     */
    public static void buildEntryEntity(IFormView view, IDataModel model, IPageCache cache, Long orgId, DispatchZoneInfo zoneInfo,
                                        String entryEntity, Set<Integer> serialNumSet) {
        // UPDATE_FLAG is set in the view's page cache only if absent and removed from the passed
        // cache at the end of the method.
        String updateFlag = view.getPageCache().get("UPDATE_FLAG");
        if (StringUtils.isEmpty(updateFlag)) {
            view.getPageCache().put("UPDATE_FLAG", "false");
        }
        // The grid is emptied first, so each call replaces its rows rather than appending to them.
        model.deleteEntryData(entryEntity);
        Long showPKId = FahFormUtils.getPKId(model);
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(entryEntity, "entryentity");
        // A zone with no type is treated as field-setting type "1".
        if (StringUtils.isEmpty(zoneInfo.getType())) {
            zoneInfo.setType("1");
        }
        // 用于兼容旧数据，防止历史数据没有存 fieldType。
        List<DispatchFieldInfo> fieldSettings = zoneInfo.getFieldSettings();
        if (fieldSettings != null && !fieldSettings.isEmpty()) {
            String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
            if (StringUtils.isNotEmpty(srcBillNumber)) {
                for (DispatchFieldInfo fieldInfo : fieldSettings) {
                    if (StringUtils.isEmpty(fieldInfo.getFieldType()) && StringUtils.isNotEmpty(fieldInfo.getFieldsource())) {
                        FahDispatchRefDataHelper.resolveFieldType(fieldInfo, srcBillNumber);
                    }
                }
            }
        }
        String keyValueSettingType = FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_TYPE_S[entrySeq - 1];
        model.setValue(keyValueSettingType, zoneInfo.getType());
        view.updateView(keyValueSettingType);
        String entityCondition = FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[entrySeq - 1];
        // 删除所有旧行
        model.deleteEntryData(entityCondition);
        // Type "1" loads rows from the stored dispatch data; any other type builds the grid from
        // condition settings instead.
        boolean isFieldSet = "1".equals(zoneInfo.getType());
        if (isFieldSet) {
            String valueZone = zoneInfo.getZone();
            // Rows are queried by scheme id, batch id, org, zone and the optional serial numbers,
            // passing the zone info too.
            try (DataSet dataSet = FahDispatchRuleDaoImpl.queryDataSet(showPKId, FahEventDispatchSchemeDataUtil.getBatchId(cache),
                    orgId, valueZone, serialNumSet, zoneInfo)) {
                try (DataSet copy = dataSet.copy()) {
                    // The copy is used up counting rows and updating the cached max serial number,
                    // leaving the original for the fill loop.
                    int size = orgMaxSerialNumber(cache, copy, orgId, valueZone);
                    setConditionFld(model, zoneInfo, entrySeq);
                    Set<Integer> serialNumberSet = new LinkedHashSet<>();
                    if (size > 0) {
                        // 预加载引用对象的ID
                        Map<String, Map<String, Long>> numberToIdMap = null;
                        if (fieldSettings != null && !fieldSettings.isEmpty()) {
                            // A second copy lets referenced numbers be turned into ids in one
                            // batch before the rows are filled.
                            try (DataSet copy2 = dataSet.copy()) {
                                numberToIdMap = FahDispatchRefDataHelper.batchGetIdByNumber(fieldSettings, copy2);
                            }
                        }
                        // 此处批量插入大量数据效率更高。
                        model.batchCreateNewEntryRow(entryEntity, size);
                        int index = 0;
                        for (Row row : dataSet) {
                            int serialNumber = row.getInteger("serialnumber");
                            serialNumberSet.add(serialNumber);
                            setEntryValue(view, model, cache, orgId, zoneInfo, entryEntity, row, entrySeq, index, numberToIdMap);
                            index++;
                        }
                    }
                    // The serial numbers shown are cached per zone; with no rows an empty set is
                    // cached.
                    FahEventDispatchSchemeDataUtil.cacheSerialNumberSet(cache, valueZone, serialNumberSet);
                }
            }
        } else {
            // The condition-set path takes the value setting id for this org and zone and builds
            // the grid from it.
            Long valueSettingId = FahDispSchemeWithConditionSetUtils.getValueSettingId(view.getPageCache(),
                    orgId, zoneInfo.getZone());
            FahDispSchemeWithConditionSetUtils.buildConditionEntryEntity(view,
                    model, valueSettingId, entrySeq - 1);
            setConditionFld(model, zoneInfo, entrySeq);
        }
        cache.remove("UPDATE_FLAG");
    }

    /**
     * 统计数据条数并缓存组织分流区域的最大流水号
     * @param cache 缓存
     * @param copy DataSet
     * @param orgId 组织id
     * @param valueZone 分流区域
     * @return 子实体数据条数
     */
    private static int orgMaxSerialNumber(IPageCache cache, DataSet copy, Long orgId, String valueZone) {
        // The key joins org and zone with "$"; e.g. org 100 and zone a gives "100$a".
        String key = orgId + "$" + valueZone;
        int orgMaxSerialNumber = FahEventDispatchSchemeDataUtil.getOrgZoneMaxSerialNumber(cache, key);
        int size = 0;
        for (Row row : copy) {
            size++;
            // The cached max is raised by each row; e.g. cached 5 and rows with 3 and 7 give 7 and
            // a size of 2.
            orgMaxSerialNumber = Math.max(orgMaxSerialNumber, row.getInteger("serialnumber"));
        }
        FahEventDispatchSchemeDataUtil.cacheOrgZoneMaxSerialNumber(cache, key, orgMaxSerialNumber);
        return size;
    }

    /**
     * 设置分流条件字段
     * @param model 模型
     * @param zoneInfo 分录分区字段配置信息
     * @param entrySeq 分录序号
     */
    private static void setConditionFld(IDataModel model, DispatchZoneInfo zoneInfo, int entrySeq) {
        model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1],
                FahSerializeHelper.toJsonString(zoneInfo));
        // The prompt text is shown when the zone has no field settings; the "set" text when it has
        // any.
        boolean enableFld = zoneInfo.getFieldSettings() != null && !zoneInfo.getFieldSettings().isEmpty();
        if (enableFld) {
            model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[entrySeq - 1],
                    ResManager.loadKDString("已设置", "FahEventDispatchSchemeInitUtil_1", "fi-ai-formplugin", new Object[0]));
        } else {
            model.setValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S[entrySeq - 1],
                    ResManager.loadKDString("请输入", "FahEventDispatchSchemeInitUtil_2", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * 设置分录数据
     * @param view 视图
     * @param model 模型
     * @param cache 缓存
     * @param orgId 组织id
     * @param zoneInfo 分录分区信息
     * @param entryEntity 分录实体
     * @param row 行
     * @param entrySeq 分录序号
     * @param index 分录索引
     * @param numberToIdMap 编码到ID的映射
     */
    static void setEntryValue(IFormView view, // NOSONAR
                              IDataModel model, IPageCache cache, Long orgId,
                              DispatchZoneInfo zoneInfo, String entryEntity, Row row, int entrySeq, int index, Map<String, Map<String, Long>> numberToIdMap) {
        // fields collects this row's dispatch columns so they can be locked with the fixed columns
        // when no org is given.
        List<String> fields = new ArrayList<>(10);
        int serialNumber = row.getInteger("serialnumber");
        model.setValue("entry_pk" + entrySeq, row.getLong("id"), index);
        model.setValue("serialnumber" + entrySeq, serialNumber, index);
        model.setValue("eorg" + entrySeq, row.getLong("orgid"), index);
        if (zoneInfo.getFieldSettings() != null && !zoneInfo.getFieldSettings().isEmpty()) {
            for (DispatchFieldInfo cfg : zoneInfo.getFieldSettings()) {
                // Dispatch columns are named dispatch_ plus the stored field plus the 1-based
                // sequence; e.g. field fld in grid 2 is dispatch_fld2.
                String fieldNumber = "dispatch_" + cfg.getDbfield() + entrySeq;
                // Referenced data is stored as a number and mapped to an id through numberToIdMap
                // for its field; unknown numbers and id 0 leave the cell empty.
                if (cfg.isRefData()) {
                    String numberValue = row.getString(cfg.getDbfield());
                    if (StringUtils.isNotEmpty(numberValue) && numberToIdMap != null) {
                        Map<String, Long> fieldMap = numberToIdMap.get(cfg.getDbfield());
                        Long refId = fieldMap != null ? fieldMap.get(numberValue) : null;
                        if (refId != null && refId != 0) {
                            model.setValue(fieldNumber, refId, index);
                        }
                    }
                } else {
                    model.setValue(fieldNumber, row.getString(cfg.getDbfield()), index);
                }
                fields.add(fieldNumber);
            }
        }
        Long dispGrp = row.getLong("dispgrp");
        // A dispatch group of null or 0 leaves the event scheme columns empty; otherwise its id
        // and full name are shown.
        if (dispGrp != null && dispGrp != 0) {
            model.setValue("event_scheme_id" + entrySeq, dispGrp, index);
            model.setValue("event_scheme_set" + entrySeq,
                    EventDispatchSchemeUtils.getFullName(cache, dispGrp), index);
        }
        model.setValue("effectdate" + entrySeq, row.getDate("effectdate"), index);
        model.setValue("expiredate" + entrySeq, row.getDate("expiredate"), index);
        model.setValue("check" + entrySeq, row.getString("status"), index);
        // The check column's color follows the same status just written to it.
        setCellStyle(view, entryEntity, entrySeq, row.getString("status"), index);
        model.setValue("enable_en" + entrySeq, row.getString("enable_en"), index);
        model.setValue("need_gen_evt" + entrySeq, row.getString("need_gen_evt"), index);
        model.setValue("rulenote" + entrySeq, row.getString("rulenote"), index);
        // Without an org the dispatch columns and the listed columns of this row are disabled.
        if (orgId == null) {
            // 若管控组织为空不可编辑编辑特定字段，由用户选定组织后进行填写
            fields.add("event_scheme_set" + entrySeq);
            fields.add("effectdate" + entrySeq);
            fields.add("expiredate" + entrySeq);
            fields.add("enable_en" + entrySeq);
            fields.add("need_gen_evt" + entrySeq);
            view.setEnable(false, index, fields.toArray(new String[0]));
        }
    }
}
