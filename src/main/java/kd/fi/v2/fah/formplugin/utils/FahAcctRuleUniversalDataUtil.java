/*
 * Static helpers that keep the advanced accounting rule form's working state in the page cache
 * between requests. They store the rule DTO as a Base64 serialized object, and the dynamic
 * bizdimentry element definitions alongside it. As JSON they store the lists of business dimension
 * field names, per-dimension settings, and a map of dynamic event rule DTOs keyed by tree node id.
 * Values are rebuilt from the cache on every call, so a change to a returned object is kept only
 * after the matching cache or update method writes it back. Each dimension's fields follow the
 * pair biz_desc_ plus flex name and biz_val_ plus flex name.
 */
package kd.fi.v2.fah.formplugin.utils;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.ai.AsstactType;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtLineBizDim;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.element.BaseDataElement;
import kd.fi.v2.fah.element.BigIntElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.element.TextElement;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 高级规则辅助类
 *
 */
public class FahAcctRuleUniversalDataUtil {
    /**
     * Overwrites any earlier DTO under the same key, which getAcctRuleDto reads back.
     */
    public static void cacheAcctRuleDto(IPageCache pageCache, FahAcctRuleUniversalDTO acctRuleDto) {
        pageCache.put("acct_rule_universal", SerializationUtils.serializeToBase64(acctRuleDto));
    }

    public static FahAcctRuleUniversalDTO getAcctRuleDto(IFormView view) {
        IDataModel model = view.getModel();
        IPageCache pageCache = view.getPageCache();
        return getAcctRuleDto(model, pageCache);
    }




    /**
     * A cached DTO wins. Otherwise a fresh one is built from the model and the database but not
     * stored, so two calls before any cacheAcctRuleDto return separate objects, and edits to the
     * first are not seen by the second.
     */
    public static FahAcctRuleUniversalDTO getAcctRuleDto(IDataModel model, IPageCache pageCache) {
        String dtoCache = pageCache.get("acct_rule_universal");
        FahAcctRuleUniversalDTO acctRuleDto;
        if (!StringUtils.isEmpty(dtoCache)) {
            acctRuleDto = SerializationUtils.deSerializeFromBase64(dtoCache);
        } else {
            acctRuleDto = initAcctRuleDto(model);
        }
        return acctRuleDto;
    }

    /**
     * Looks up the rule for the model's source bill type, and falls back to an empty DTO when the
     * type is blank or the query finds nothing. The DTO id is then always replaced by the form's
     * id. A null or zero form id is replaced by one generated with DB.genLongId for
     * t_fah_acctrule_universal.
     */
    public static FahAcctRuleUniversalDTO initAcctRuleDto(IDataModel model) {
        FahAcctRuleUniversalDTO acctRuleDto = null;
        String srcBillType = getSrcBillType(model);
        if (StringUtils.isNotBlank(srcBillType)) {
            acctRuleDto = FahAcctRuleUniversalDao.queryRuleDto(srcBillType);
        }
        if (null == acctRuleDto) {
            acctRuleDto = new FahAcctRuleUniversalDTO();
        }
        Long id = FahFormUtils.getLongValue(model, "id");
        if (null == id || 0 == id) {
            id = DB.genLongId("t_fah_acctrule_universal");
        }
        acctRuleDto.setId(id);
        return acctRuleDto;
    }

    /**
     * Read-modify-write: loads the DTO, lets it apply the new dynamic field data against the old
     * value id, and stores it back so the change survives the request.
     */
    public static void addDynFieldData(IFormView view, DynamicExtractFieldValueSetData data, Object oldValId) {
        IDataModel model = view.getModel();
        IPageCache pageCache = view.getPageCache();
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto(model, pageCache);
        acctRuleDto.addDynFieldData(data,oldValId);
        cacheAcctRuleDto(pageCache, acctRuleDto);
    }




    public static String getSrcBillType(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getView().getModel();
        return getSrcBillType(model);
    }

    public static String getSrcBillType(IDataModel model) {
        // Returns the raw srcbilltype_id value cast to String. A blank result makes
        // initAcctRuleDto skip the database lookup.
        return (String) model.getValue("srcbilltype_id");
    }

    public static String getCurrentEvtNodeId(IFormView view) {
        TreeView treeview = view.getControl("treeviewap");
        return treeview.getTreeState().getFocusNodeId();
    }

    public static Long getEvtRuleId(IDataModel model) {
        return FahFormUtils.getLongValue(model, "evtrule");
    }

    public static Long getSelectedAcctPurpose(IDataModel model) {
        // Uses the current row of accountpurpose_entry, and gives 0 when that row has no account
        // purpose.
        int row = model.getEntryCurrentRowIndex("accountpurpose_entry");
        DynamicObject accountPurpose = (DynamicObject) model.getValue("accountpurpose", row);
        return null == accountPurpose ? 0L : accountPurpose.getLong("id");
    }

    public static Long getLineTypeId(IDataModel model, int row) {
        DynamicObject lineType = (DynamicObject) model.getValue("bizevtlinetype", row);
        return lineType == null ? 0L : lineType.getLong("id");
    }

    public static String getLineTypeName(IDataModel model, int row) {
        DynamicObject lineType = (DynamicObject) model.getValue("bizevtlinetype", row);
        return lineType == null ? "" : lineType.getString("name");
    }

    /**
     * Sets a flag that isSwitchNode reports as true until finishSwitchNode removes it.
     */
    public static void setSwitchNode(IPageCache pageCache) {
        pageCache.put("SWITCH_NODE", "1");
    }

    public static void finishSwitchNode(IPageCache pageCache) {
        pageCache.remove("SWITCH_NODE");
    }

    public static boolean isSwitchNode(IPageCache pageCache) {
        String s = pageCache.get("SWITCH_NODE");
        return "1".equals(s);
    }

    public static String getBizDimFldByDescFld(String key) {
        // Requires key to begin with the 9-character prefix biz_desc_, since only that length is
        // cut off: biz_desc_f1 gives f1.
        return key.substring("biz_desc_".length());
    }

    public static Long getBizDimGrpId(IDataModel model, int row) {
        DynamicObject dimGrp = (DynamicObject) model.getValue("bizbizdimgrp", row);
        return dimGrp == null ? 0L : dimGrp.getLong("id");
    }

    public static String getBizDimGrpName(IDataModel model, int row) {
        DynamicObject dimGrp = (DynamicObject) model.getValue("bizbizdimgrp", row);
        return dimGrp == null ? "" : dimGrp.getString("name");
    }

    public static Long getBizDimVal(IDataModel model, int row, String descKey) {
        // Maps a description field to its value field in the same row: biz_desc_f1 reads
        // biz_val_f1.
        String bizDimFld = getBizDimFldByDescFld(descKey);
        return FahFormUtils.getLongValue(model, "biz_val_" + bizDimFld, row);
    }


    /**
     * Stores both field lists as JSON arrays with duplicate flex names removed. The getters below
     * turn them into sets and return an empty set when nothing was cached.
     */
    public static void cacheAllBizDimFld(IPageCache pageCache, List<AsstactType> allBizDims) {
        //描述字段
        Object[] array = allBizDims.stream().map(b -> "biz_desc_" + b.getFlexName()).distinct().toArray();
        pageCache.put("BIZ_DIM_ALL_DESC_FLDS", FahSerializeHelper.toJsonString(array));

        //数值字段
        array = allBizDims.stream().map(b -> "biz_val_" + b.getFlexName()).distinct().toArray();
        pageCache.put("BIZ_DIM_ALL_VAL_FLDS", FahSerializeHelper.toJsonString(array));
    }

    public static Set<String> getAllBizDimDescFld(IPageCache pageCache) {
        String str = pageCache.get("BIZ_DIM_ALL_DESC_FLDS");
        return StringUtils.isEmpty(str) ? Collections.emptySet() : new HashSet<>(FahSerializeHelper.fromJsonArrayString(str, String.class));
    }

    public static Set<String> getAllBizDimValFld(IPageCache pageCache) {
        String str = pageCache.get("BIZ_DIM_ALL_VAL_FLDS");
        return StringUtils.isEmpty(str) ? Collections.emptySet() : new HashSet<>(FahSerializeHelper.fromJsonArrayString(str, String.class));
    }

    public static void cacheBizDim(IPageCache pageCache, Long lineTypeId, Long bizDimGrpId, String bizDimFld, FahEvtLineBizDim bizDim) {
        // The key joins the two ids and the field name with underscores: ids 100 and 5 with field
        // f1 give key 100_5_f1. getBizDim builds its key the same way, so reads match writes.
        pageCache.put(lineTypeId + "_" + bizDimGrpId + "_" + bizDimFld, FahSerializeHelper.toJsonString(bizDim));
    }

    public static FahEvtLineBizDim getBizDim(IPageCache pageCache, Long lineTypeId, Long bizDimGrpId, String bizDimFld) {
        String str = pageCache.get(lineTypeId + "_" + bizDimGrpId + "_" + bizDimFld);
        return StringUtils.isEmpty(str) ? null : FahSerializeHelper.fromJsonString(str, FahEvtLineBizDim.class);
    }

    /**
     * Collects description field names for the dimensions used by the given lines and skips lines
     * with no dimension group. Null or empty input gives an empty set.
     */
    public static Set<String> getCurPageAllBizDimDescFld(List<FahEvtRuleLine> evtRuleLines) {
        if (evtRuleLines == null || evtRuleLines.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> showFld = new HashSet<>(16);
        for (FahEvtRuleLine evtRuleLine : evtRuleLines) {
            if (CollectionUtils.isEmpty(evtRuleLine.getBizDimGrp())) {
                continue;
            }
            Collection<FahEvtLineBizDim> bizDimGrp = evtRuleLine.getBizDimGrp().values();
            for (FahEvtLineBizDim bizDim : bizDimGrp) {
                String fldNumber = "biz_desc_" + bizDim.getFlexFiled();
                showFld.add(fldNumber);
            }
        }
        return showFld;
    }

    /**
     * Without a cached element, returns a new bizdimentry element with an empty item list instead
     * of null.
     */
    public static EntryElement getEntryElement(IPageCache cache) {
        String cachedElement = cache.get("entry_entity_elementbizdimentry");
        if (cachedElement == null) {
            EntryElement entryElement = new EntryElement("bizdimentry");
            entryElement.setItems(new ArrayList<>(1));
            return entryElement;
        } else {
            return SerializationUtils.deSerializeFromBase64(cachedElement);
        }
    }

    /**
     * Returns null when cacheEntryElement stored no item of that name.
     */
    public static Element getEntryElementItem(IPageCache cache, String itemName) {
        String str = cache.get("entry_entity_element_item" + itemName);
        if (str == null) {
            return null;
        } else {
            return SerializationUtils.deSerializeFromBase64(str);
        }
    }


    /**
     * Produces the entry columns in a fixed order: line type, source entry and business dimension
     * combination. Then, for each dimension, a text description field is followed by a big integer
     * value field, both captioned with the dimension name. Two dimensions yield seven elements.
     */
    public static List<Element> getElements(List<AsstactType> allBizDims) {
        List<Element> bizDimEntryElements = new ArrayList<>(16);
        BaseDataElement lineType = new BaseDataElement("bizevtlinetype", ResManager.loadKDString("行类型", "FahAcctRuleUniversalUtil_0", "fi-ai-formplugin"), "fah_evt_linetype", "bizdimentry", false, false);
        lineType.setDisplayProp("name");
        TextElement srcEntry = new TextElement("bizsrcentry", ResManager.loadKDString("来源单据体", "FahAcctRuleUniversalUtil_1", "fi-ai-formplugin"), "bizdimentry", false);
        BaseDataElement bizDimGrp = new BaseDataElement("bizbizdimgrp", ResManager.loadKDString("业务维度组合", "FahAcctRuleUniversalUtil_2", "fi-ai-formplugin"), "fah_biz_dim_combine", "bizdimentry", false, false);
        bizDimGrp.setDisplayProp("name");
        bizDimEntryElements.add(lineType);
        bizDimEntryElements.add(srcEntry);
        bizDimEntryElements.add(bizDimGrp);
        for (AsstactType bizDim : allBizDims) {
            String fldNumber = "biz_desc_" + bizDim.getFlexName();
            TextElement element = new TextElement(fldNumber, bizDim.getName(), "bizdimentry", false, 50, 1);
             String fldValNumber = "biz_val_" + bizDim.getFlexName();
            BigIntElement valElement = new BigIntElement(fldValNumber, bizDim.getName(), "bizdimentry", false, "left", false);
            bizDimEntryElements.add(element);
            bizDimEntryElements.add(valElement);
        }
        return bizDimEntryElements;
    }

    /**
     * Stores the entry element and, under its own key, each item, so getEntryElementItem can read
     * one item without deserializing the whole entry. Items stored by an earlier call that are no
     * longer present keep their old keys.
     */
    public static void cacheEntryElement(IPageCache cache, EntryElement entryElement) {
        cache.put("entry_entity_elementbizdimentry", SerializationUtils.serializeToBase64(entryElement));
        for (Element item : entryElement.getItems()) {
            cache.put("entry_entity_element_item" + item.getName(), SerializationUtils.serializeToBase64(item));
        }
    }


    /**
     * Returns a new mutable map on every call, empty when nothing was cached. Changes to it are
     * kept only after updateEvtRuleDynCache or one of the add or remove methods writes the map
     * back.
     */
    public static Map<String, FahEvtRuleDynDTO> getEvtRuleDynCache(IPageCache pageCache) {
        String eventRuleDynDTOMapCache = pageCache.get("eventRuleDynDTOMap");
        Map<String, FahEvtRuleDynDTO> eventRuleDynDTOMap;
        if (StringUtils.isNotBlank(eventRuleDynDTOMapCache)) {
            eventRuleDynDTOMap = FahSerializeHelper.fromJsonString(eventRuleDynDTOMapCache, new TypeReference<Map<String, FahEvtRuleDynDTO>>() {
            });
        } else {
            eventRuleDynDTOMap = new HashMap<>(4);
        }
        return eventRuleDynDTOMap;
    }

    public static FahEvtRuleDynDTO getEvtRuleDynCache(IPageCache pageCache, String nodeId) {
        Map<String, FahEvtRuleDynDTO> cache = getEvtRuleDynCache(pageCache);
        return cache.get(nodeId);
    }


    /**
     * Replaces the whole stored map. batchAddEvtRuleDynCache instead merges into it, and the new
     * entries win on duplicate node ids.
     */
    public static void updateEvtRuleDynCache(IPageCache pageCache, Map<String, FahEvtRuleDynDTO> evtRuleDynCache) {
        pageCache.put("eventRuleDynDTOMap", FahSerializeHelper.toJsonString(evtRuleDynCache));
    }

    public static void batchAddEvtRuleDynCache(IPageCache pageCache, Map<String, FahEvtRuleDynDTO> evtRuleDynCache) {
        Map<String, FahEvtRuleDynDTO> cache = getEvtRuleDynCache(pageCache);
        cache.putAll(evtRuleDynCache);
        pageCache.put("eventRuleDynDTOMap", FahSerializeHelper.toJsonString(cache));
    }

    /**
     * Each single-node method reads, edits and rewrites the entire map, so removing an unknown
     * node id rewrites the map unchanged.
     */
    public static void addEvtRuleDynCache(IPageCache pageCache, String nodeId, FahEvtRuleDynDTO evtRuleDyn) {
        Map<String, FahEvtRuleDynDTO> cache = getEvtRuleDynCache(pageCache);
        cache.put(nodeId, evtRuleDyn);
        pageCache.put("eventRuleDynDTOMap", FahSerializeHelper.toJsonString(cache));
    }

    public static void removeEvtRuleDynCache(IPageCache pageCache, String nodeId) {
        Map<String, FahEvtRuleDynDTO> cache = getEvtRuleDynCache(pageCache);
        cache.remove(nodeId);
        pageCache.put("eventRuleDynDTOMap", FahSerializeHelper.toJsonString(cache));
    }

}
