/*
 * Drives the editing, temp-table bookkeeping and saving of an event dispatch scheme form. The form
 * has a fixed set of value zones, and a 1-based entrySeq selects the matching slot (entrySeq - 1)
 * in the parallel key arrays of FahEventDispatchSchemeConstant. Each show* method opens a modal
 * form whose CloseCallBack key the matching callBack* method parses back into the same entrySeq.
 * Row additions, edits and deletions are tracked per bill area as serial-number sets in the page
 * cache, and updateTempData turns them into ADD/UPDATE/DELETE records under the page's batch id.
 * beforeSave flushes every zone, serializes a save DTO into cfgjson and then runs the save checks,
 * while checkDuplicate and showDuplicateMessage report and display duplicate conditions per org
 * and zone.
 */
package kd.fi.v2.fah.formplugin.eventcenter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.DataChangeTypeEnum;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.dto.acctruleuniversal.FahDispatchSchemeSaveDTO;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchRuleData;
import kd.fi.v2.fah.models.event.dispatch.EventGenRuleGrp;
import kd.fi.v2.fah.services.DuplicateDispatchChecker;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Stateless static helpers. All working state lives in the IDataModel and the IPageCache passed
 * in, so every method must be given the same page's model and cache.
 */
public class FahEventDispatchSchemeOpUtil {

    private static final Log log = LogFactory.getLog(FahEventDispatchSchemeInitUtil.class);

    /**
     * getEntrySeq turns the clicked key into the 1-based zone sequence, which picks "billarea"+seq
     * and "conditionfldval"+seq. The popup is told the source bill group, the zone's bill area,
     * its current condition JSON and a zero-based INDEX.
     */
    public static void showConditionSetting(AbstractFormPlugin plugin, IFormView view, IDataModel model, String condFldKey) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(condFldKey, "conditionfld");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_cond_setting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        String value = (String) model.getValue("billarea" + entrySeq);
        String condFldVal = (String) model.getValue("conditionfldval" + entrySeq);
        parameter.setCustomParam("group", srcBillNumber);
        parameter.setCustomParam("billarea", value);
        // INDEX is zero-based (entrySeq 2 sends 1), matching the positional get that
        // updateFieldSetting later does on the aggregate field setting.
        parameter.setCustomParam("INDEX", entrySeq - 1);
        parameter.setCustomParam("conditionfldval", condFldVal);
        // The callback key is the clicked key itself, so on close callBackConditionSetting can
        // recover the same entrySeq from it.
        parameter.setCloseCallBack(new CloseCallBack(plugin, condFldKey));
        view.showForm(parameter);
    }

    /**
     * Applies the condition popup's result to one zone. The returned JSON is deserialized and
     * stamped with this zone's value setting type, then merged into the aggregate "fieldsetting".
     * Temp rows for removed fields are deleted, and only then are the grid's dynamic properties
     * and rows rebuilt from the new DispatchZoneInfo.
     */
    public static void callBackConditionSetting(IFormView view, IDataModel model, IPageCache cache, String condFldKey, String returnData) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(condFldKey, "conditionfld");
        DispatchZoneInfo zoneInfo = (DispatchZoneInfo) FahSerializeHelper.fromJsonString(returnData, DispatchZoneInfo.class);
        // The type is taken from the page field, not from the returned JSON, so whatever the page
        // holds overrides the popup's value.
        String type = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_TYPE_S[entrySeq - 1]);
        zoneInfo.setType(type);
        updateFieldSetting(model, zoneInfo);
        // 处理旧数据
        String oldValue = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1]);
        dealingOldSetting(FahFormUtils.getPKId(model), FahEventDispatchSchemeDataUtil.getBatchId(cache), FahSerializeHelper.fromJsonString(oldValue, DispatchZoneInfo.class), zoneInfo);

        // 动态属性设置
        FahEventDispatchSchemeInitUtil.syncEntryTypeProps(view, cache, zoneInfo);
        // 设置条件字段结果
        FahEventDispatchSchemeInitUtil.buildSingleEntry(view, model, cache, zoneInfo);

        // Refreshes only this zone's entry grid, picked by entrySeq - 1.
        view.updateView(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
    }

    /**
     * Replaces the field settings and type of one zone inside the aggregate "fieldsetting" JSON
     * and writes the aggregate back. The zone is located by zoneInfo.getIndex() as a position in
     * the aggregate, not by zone name.
     */
    public static void updateFieldSetting(IDataModel model, DispatchZoneInfo zoneInfo) {
        DispatchZoneFieldSettingInfo fieldSettingInfo = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);

        if (fieldSettingInfo != null) {
            // 更新指定区域的DispatchZoneInfo
            DispatchZoneInfo dispatchZoneInfo = fieldSettingInfo.get(zoneInfo.getIndex());
            dispatchZoneInfo.setFieldSettings(zoneInfo.getFieldSettings());
            dispatchZoneInfo.setType(zoneInfo.getType());
            List<DispatchFieldInfo> fieldSettings = zoneInfo.getFieldSettings();
            // A zone counts as enabled only when it has at least one field setting. An empty or
            // null list disables it, which canNewEntry later uses to limit the zone to one row.
            dispatchZoneInfo.setEnable(fieldSettings != null && !fieldSettings.isEmpty());
        }

        model.setValue("fieldsetting", FahSerializeHelper.toJsonString(fieldSettingInfo));
    }

    // 已取消的分录表数据，清理临时表
    private static void dealingOldSetting(Long pkId, String batchId, DispatchZoneInfo oldInfo, DispatchZoneInfo newInfo) {
        if (oldInfo == null) {
            return;
        }
        Set<String> deletedZoneSet = new HashSet<>(1);
        Map<String, Set<String>> deletedDBfieldMap = new HashMap<>(1);

        if (newInfo == null || newInfo.getFieldSettings() == null || newInfo.getFieldSettings().isEmpty()) {
            deletedZoneSet.add(oldInfo.getZone());
        } else {
            // 根据条件字段比较更新的字段是否存在
            Set<String> newDBFldSet = new HashSet<>(8);
            if (newInfo.getFieldSettings() != null && !newInfo.getFieldSettings().isEmpty()) {
                for (DispatchFieldInfo fieldSetting : newInfo.getFieldSettings()) {
                    newDBFldSet.add(fieldSetting.getDbfield());
                }
            }
            if (oldInfo.getFieldSettings() != null && !oldInfo.getFieldSettings().isEmpty()) {
                for (DispatchFieldInfo oldFieldSetting : oldInfo.getFieldSettings()) {
                    if (!newDBFldSet.contains(oldFieldSetting.getDbfield())) {
                        // The map is keyed by the old zone, so if the zone itself changed, the
                        // dropped fields are removed under the zone they were stored with.
                        deletedDBfieldMap.computeIfAbsent(oldInfo.getZone(), o -> new HashSet<>(1)).add(oldFieldSetting.getDbfield());
                    }
                }
            }
        }
        // 删除已失效的数据
        FahDispatchRuleDaoImpl.deleteDataByZoneAndDbFields(pkId, deletedZoneSet, deletedDBfieldMap, batchId);
    }

    /**
     * Opens the bill-area picker with the source bill group and the whole aggregate field setting
     * JSON. The fixed callback key "fieldsettingview" routes the result to callBackDispBillArea.
     */
    public static void showDispBillArea(AbstractFormPlugin plugin, IFormView view, IDataModel model) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_disp_bill_area");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        String value = (String) model.getValue("fieldsetting");
        parameter.setCustomParam("group", srcBillNumber);
        parameter.setCustomParam("fieldsetting", value);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "fieldsettingview"));
        view.showForm(parameter);
    }

    /**
     * Applies the bill-area picker result. Returned zones are matched to the page's zones by
     * position (the i-th returned zone goes to KEY_BILL_AREA_S[i]), so the result must not list
     * more zones than that array holds. Then the raw JSON and the generated display text are
     * stored.
     */
    public static void callBackDispBillArea(IFormView view, IDataModel model, IPageCache cache, String returnData) {
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        LinkedHashMap<String, String> entryName = FahEventDispatchSchemeDataUtil.getEntryName(srcBillNumber);
        DispatchZoneFieldSettingInfo info = FahSerializeHelper.fromJsonString(returnData, DispatchZoneFieldSettingInfo.class);
        // 取值区域对应的单据分录主键有更新
        int i = 0;
        for (DispatchZoneInfo dispatchZoneInfo : info) {
            String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[i]);
            // Only zones that already have a bill area are relabeled. A slot with a null bill area
            // keeps null, though the counter still advances so later positions stay aligned.
            if (billArea != null) {
                String newZone = dispatchZoneInfo.getZone();
                // Example: billarea1 was X and the picker returns Y. billarea1 becomes Y and its
                // caption control becomes entryName.get(Y), the name of that entry in the source
                // bill.
                if (!billArea.equals(newZone)) {
                    // 设置新的取值区域
                    model.setValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[i], newZone);
                    // 更新动态属性
                    String apKey = FahEventDispatchSchemeConstant.KEY_BILL_AREA_AP_S[i];
                    String title = entryName.get(newZone);
                    view.updateControlMetadata(apKey, Collections.singletonMap("text", new LocaleString(title)));
                }
            }
            i++;
        }
        // The raw returned JSON replaces "fieldsetting" as is, and the readable summary is
        // regenerated from the parsed form of the same data.
        model.setValue("fieldsetting", returnData);
        model.setValue("fieldsettingview", FahEventDispatchSchemeInitUtil.generateShowText(srcBillNumber, info));
    }

    /**
     * Opens either the detail of the event rule group already set on the selected row of this
     * zone, or a multi-select F7 of event generation rules when none is set. The two callback keys
     * differ ("event_scheme_set"+seq and "event_rule_f7_select"+seq), so the close handler can
     * tell which path returned.
     */
    public static void showEventScheme(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache cache,
                                       String evtSchemeKey) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(evtSchemeKey, "event_scheme_set");
        int selectedRow = FahEventDispatchSchemeDataUtil.getSelectedRow(view, FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        // With no selected row there is nothing to bind the result to, so no form opens.
        if (selectedRow < 0) {
            return;
        }
        String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq - 1]);
        String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        String eventSchemeId = (String) model.getValue("event_scheme_id" + entrySeq, selectedRow);

        FormShowParameter parameter;
        if (StringUtils.isNotEmpty(eventSchemeId)) {
            // 跳转到详情
            parameter = new BillShowParameter();
            parameter.setFormId("fah_evt_disp_en");
            // The group comes from the page cache, so unsaved changes made through earlier
            // callbacks are shown. It is stamped with its id, this zone's bill area and the
            // scheme's own pk before being passed as JSON.
            EventGenRuleGrp schemeEntryData = EventDispatchSchemeUtils.getSchemeEntryData(cache, ObjectConverterFactory.getLong(eventSchemeId));
            schemeEntryData.setId(ObjectConverterFactory.getLong(eventSchemeId));
            schemeEntryData.setValueZone(billArea);
            Long pkId = FahFormUtils.getPKId(model);
            schemeEntryData.setDispatchId(pkId);
            parameter.setCustomParam("sourceBill", srcBillNumber);
            parameter.setCustomParam("PARAM_DISP_EN_DATA", FahSerializeHelper.toJsonString(schemeEntryData));
            parameter.setCloseCallBack(new CloseCallBack(plugin, "event_scheme_set" + entrySeq));
        } else {
            // 弹出F7
            parameter = new ListShowParameter();
            parameter.setFormId("bos_templatetreelistf7");
            ((ListShowParameter) parameter).setLookUp(true);
            ((ListShowParameter) parameter).setBillFormId("fah_evt_gen_rule");
            ((ListShowParameter) parameter).setMultiSelect(true);
            // F7 rows are limited to rules whose source entry equals this zone's bill area and
            // whose group is the current source bill.
            QFilter qFilter = new QFilter("sourceentry", "=", billArea);
            qFilter.and("group", "=", srcBillNumber);
            ((ListShowParameter) parameter).getListFilterParameter().setFilter(qFilter);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.setCloseCallBack(new CloseCallBack(plugin, "event_rule_f7_select" + entrySeq));
        }
        // Both branches open modally. This is set after the branch because the parameter type
        // differs between them.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * Handles the detail form's return. The edited group is first put into the page cache, so
     * beforeSave later sends it via getAllSchemeEntryData, and then its id and full name are
     * written to the selected row. A null result leaves everything unchanged.
     */
    public static void callBackEventScheme(IFormView view, IDataModel model, IPageCache cache, String evtSchemeKey, String returnData) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(evtSchemeKey, "event_scheme_set");
        EventGenRuleGrp entry = FahSerializeHelper.fromJsonString(returnData, EventGenRuleGrp.class);
        if (entry != null) {
            EventDispatchSchemeUtils.cacheSchemeEntryData(cache, entry);
            int selectedRow = FahEventDispatchSchemeDataUtil.getSelectedRow(view, FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
            // Without a selected row the cache is still updated, but no row is rewritten.
            if (selectedRow >= 0) {
                model.setValue("event_scheme_id" + entrySeq, entry.getId(), selectedRow);
                model.setValue("event_scheme_set" + entrySeq, EventDispatchSchemeUtils.getFullName(entry), selectedRow);
            }
            view.updateView(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        }
    }

    /**
     * Handles the F7 return. The picked primary keys are collected into a set (duplicates
     * collapse, and each key must be a Long). cacheSchemeEntryData builds and caches a group for
     * this scheme's pk from them, and the group's id and cached full name are written to the
     * selected row.
     */
    public static void callBackEventSchemeF7(IFormView view, IDataModel model, IPageCache cache, String evtSchemeF7Key,
                                             ListSelectedRowCollection returnData) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(evtSchemeF7Key, "event_rule_f7_select");
        Set<Long> evtRulePks = new HashSet<>(returnData.size());
        for (ListSelectedRow row : returnData) {
            evtRulePks.add((Long) row.getPrimaryKeyValue());
        }
        Long pkId = FahFormUtils.getPKId(model);
        EventGenRuleGrp entry = EventDispatchSchemeUtils.cacheSchemeEntryData(cache, pkId, evtRulePks);
        int selectedRow = FahEventDispatchSchemeDataUtil.getSelectedRow(view, FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        if (selectedRow >= 0) {
            model.setValue("event_scheme_id" + entrySeq, entry.getId(), selectedRow);
            model.setValue("event_scheme_set" + entrySeq,
                    EventDispatchSchemeUtils.getFullName(cache, entry.getId()), selectedRow);
        }
        view.updateView(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
    }

    /**
     * Flushes every zone in order, seq 1 up to the length of KEY_BILL_AREA_S. Zones without a
     * condition value are skipped inside updateTempData.
     */
    public static void updateAllTempData(IDataModel model, IPageCache cache, Long orgId, boolean clearCache) {
        for (int i = 0; i < FahEventDispatchSchemeConstant.KEY_BILL_AREA_S.length; i++) {
            updateTempData(model, cache, orgId, 1 + i, clearCache);
        }

    }

    /**
     * Turns the cached change sets of one zone into temp-table records. Rows whose serial is in
     * the ADD set get fresh ids; rows in the EDIT set keep their entry_pk; DELETE map entries with
     * a non-zero pk become DELETE records. A null orgId, an entrySeq below 1 or an empty condition
     * value means nothing is written. Records are grouped by change type and inserted together
     * with the zone's field infos.
     */
    public static void updateTempData(IDataModel model, IPageCache cache, Long orgId, int entrySeq, boolean clearCache) {
        if (orgId == null || entrySeq < 1) {
            return;
        }
        String fldValue = (String) model.getValue(
                FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S[entrySeq - 1]);
        if (StringUtils.isEmpty(fldValue)) {
            return;
        }
        DispatchZoneInfo zoneInfo = (DispatchZoneInfo) FahSerializeHelper.fromJsonString(
            fldValue, DispatchZoneInfo.class);
        List<DispatchFieldInfo> fieldInfos = zoneInfo.getFieldSettings();
        // The change sets are keyed by the zone stored in the condition JSON, the same bill area
        // the other methods use when filling them.
        String billArea = zoneInfo.getZone();
        // 差异表
        Set<Integer> addSet = FahEventDispatchSchemeDataUtil.getChangedSerialNumSet(cache, "ADD_SERIALNUMS", billArea);
        Set<Integer> editSet = FahEventDispatchSchemeDataUtil.getChangedSerialNumSet(cache, "EDIT_SERIALNUMS", billArea);
        Map<DataChangeTypeEnum, List<EventDispatchRuleData>> tempData = new HashMap<>();

        List<EventDispatchRuleData> addData = new LinkedList<>();
        List<EventDispatchRuleData> editData = new LinkedList<>();
        List<EventDispatchRuleData> deleteData = new LinkedList<>();

        // 新增数据:生成ID值
        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        // One id is fetched per serial in the ADD set, in a single sequence call, and they are
        // used in row order by the add branch below. Example: ADD {5,6} fetches two ids; the first
        // matching row takes id[0] and the next takes id[1].
        Long[] id = (Long[]) sReader.getSequences(new Long[addSet.size()], "fah_evt_disp_rule", addSet.size());
        Long pkId = FahFormUtils.getPKId(model);
        String batchId = FahEventDispatchSchemeDataUtil.getBatchId(cache);

        DynamicObjectCollection entryEntity = model.getEntryEntity(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        int index = 0;
        for (DynamicObject obj : entryEntity) {

            Integer serialNumber = obj.getInt("serialnumber" + entrySeq);
            // Rows that were neither added nor edited since the last flush are left out entirely,
            // so unchanged rows produce no temp record.
            if (!addSet.contains(serialNumber) && !editSet.contains(serialNumber)) {
                continue;
            }
            EventDispatchRuleData data = new EventDispatchRuleData();
            if (fieldInfos != null) {
                // The input key holds one value per field info, in fieldInfos order.
                // insertTempData receives the same fieldInfos, so positions line up.
                List<Object> input = new ArrayList<>(fieldInfos.size());
                for (DispatchFieldInfo fieldInfo : fieldInfos) {
                    // Row property names are "dispatch_" + dbfield + seq, e.g. dbfield "f1" in
                    // zone 2 reads "dispatch_f12".
                    Object rawValue = obj.get("dispatch_" + fieldInfo.getDbfield() + entrySeq);
                    if (fieldInfo.isRefData()) {
                        // Reference-data fields are stored through getNumberFromModel rather than
                        // as the raw property value.
                        input.add(FahDispatchRefDataHelper.getNumberFromModel(rawValue));
                    } else {
                        input.add(rawValue);
                    }
                }
                data.setInParamKey(input);
            }
            data.setDispatchId(pkId);
            data.setSerialNumber(serialNumber);
            data.setOrgId(orgId);
            data.setValueZone(billArea);
            data.setEffectDate(obj.getDate("effectdate" + entrySeq));
            Date expiredate = obj.getDate("expiredate" + entrySeq);
            if (expiredate != null) {
                // Only the expire date goes through DateValueUtils.appendTime(…, true); the effect
                // date is stored as read, and a null expire date leaves the field unset.
                data.setExpireDate(DateValueUtils.appendTime(expiredate, true));
            }
            data.setDispGrp(obj.getLong("event_scheme_id" + entrySeq));
            data.setBatchId(batchId);
            // Boolean row flags are stored as "1"/"0" strings.
            data.setEnable(obj.getBoolean("enable_en" + entrySeq) ? "1" : "0");
            data.setNeedGenEvt(obj.getBoolean("need_gen_evt" + entrySeq) ? "1" : "0");
            data.setStatus("A");
            data.setRuleNote(obj.getString("rulenote" + entrySeq));

            // The ADD check comes first, so a serial found in both sets is written as an ADD with
            // a new id. updateSerialNumber keeps the sets apart by not marking added serials as
            // edited.
            if (addSet.contains(serialNumber)) {
                data.setId(id[index]);
                index++;
                data.setChangeType(DataChangeTypeEnum.ADD.getCode());
                addData.add(data);
            } else {
                // Edited rows reuse their persisted key from entry_pk, so the temp record refers
                // to the existing rule row.
                data.setId((ObjectConverterFactory.getLong((obj.getString("entry_pk" + entrySeq)))));
                data.setChangeType(DataChangeTypeEnum.UPDATE.getCode());
                editData.add(data);
            }
        }

        // DELETE map entries are serial -> entry_pk as cached by deleteEntry. A null or zero pk is
        // skipped, so only rows with a real key yield DELETE records.
        Map<Integer, Long> deleteMap = FahEventDispatchSchemeDataUtil.getDelChangedSerialNumSet(cache, "DELETE_SERIALNUMS", billArea);
        for (Map.Entry<Integer, Long> entry : deleteMap.entrySet()) {
            Object value = entry.getValue();
            if (value != null && Long.parseLong(value.toString()) != 0L) {
                EventDispatchRuleData data = new EventDispatchRuleData();
                data.setId(Long.parseLong(value.toString()));
                // Delete records carry an empty input key, disabled flags and a zero group, since
                // only the id and location identify what to remove.
                data.setInParamKey(new LinkedList<>());
                data.setDispatchId(pkId);
                data.setSerialNumber(entry.getKey());
                data.setOrgId(orgId);
                data.setValueZone(billArea);
                data.setBatchId(batchId);
                data.setEnable("0");
                data.setNeedGenEvt("0");
                data.setStatus("A");
                data.setChangeType(DataChangeTypeEnum.DELETE.getCode());
                data.setDispGrp(0L);
                deleteData.add(data);
            }
        }

        // Only non-empty groups enter the map, and the DAO is not called at all when the zone has
        // no changes.
        if (!addData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.ADD, addData);
        }
        if (!editData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.UPDATE, editData);
        }
        if (!deleteData.isEmpty()) {
            tempData.put(DataChangeTypeEnum.DELETE, deleteData);
        }

        if (!tempData.isEmpty()) {
            FahDispatchRuleDaoImpl.insertTempData(fieldInfos, tempData);
        }
        // beforeSave and dupEntryRowClick pass true, so after a flush the zone's change tracking
        // starts empty and the same rows are not written twice.
        if (clearCache) {
            clearChangedSetCache(cache, billArea);
        }
    }

    /**
     * The three change-set cache keys are the prefix plus the bill area, so each bill area is
     * tracked and cleared on its own.
     */
    private static void clearChangedSetCache(IPageCache cache, String billArea) {
        cache.remove("ADD_SERIALNUMS" + billArea);
        cache.remove("EDIT_SERIALNUMS" + billArea);
        cache.remove("DELETE_SERIALNUMS" + billArea);
    }

    /**
     * Must run while the selected rows still exist in the grid, because it reads their serial and
     * entry_pk. Each selected row's serial -> entry_pk goes into the zone's DELETE map. The
     * org/zone maximum serial is then lowered past deleted trailing serials, so the next newEntry
     * can reuse them.
     */
    public static void deleteEntry(IFormView view, IDataModel model, IPageCache cache, String opKey) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(opKey, "deleteentry");
        String keyEntryEntity = FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1];
        EntryGrid entryGrid = (EntryGrid) view.getControl(keyEntryEntity);
        int[] selectRows = entryGrid.getSelectRows();
        String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq - 1]);
        // 缓存删除行的PK列表
        Map<Integer, Long> deleteMap = FahEventDispatchSchemeDataUtil.getDelChangedSerialNumSet(cache, "DELETE_SERIALNUMS", billArea);
        DynamicObjectCollection entryEntity = model.getEntryEntity(keyEntryEntity);
        for (int selectRow : selectRows) {
            deleteMap.put(entryEntity.get(selectRow).getInt("serialnumber" + entrySeq), entryEntity.get(selectRow).getLong("entry_pk" + entrySeq));
        }
        FahEventDispatchSchemeDataUtil.cacheChangedSerialNumSet(cache, "DELETE_SERIALNUMS", billArea, deleteMap);

        // 删除前处理逻辑：定位机构区域最大的流水号，如果不存在下一个流水号，则更新
        List<Integer> sortIndex = Arrays.stream(selectRows)
                .boxed()
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        Long orgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(cache);
        // The maximum serial is cached per org and bill area under "orgId$billArea", e.g. org 1001
        // and area X give "1001$X".
        String serialNumberKey = orgId + "$" + billArea;
        int orgMaxSerialNumber = FahEventDispatchSchemeDataUtil.getOrgZoneMaxSerialNumber(cache, serialNumberKey);
        Set<Integer> serialNumberSet = FahEventDispatchSchemeDataUtil.getSerialNumberSet(cache, billArea);
        //判断新的最新一笔的流水号用于更新
        for (int rowIndex : sortIndex) {
            int serialnumber = Integer.parseInt((String) model.getValue("serialnumber" + entrySeq, rowIndex));
            // Example: max 7 with rows holding serials 6 and 7 selected, and neither in
            // serialNumberSet. Serial 7 equals the max, so the max becomes 6; serial 6 then equals
            // it, so the max becomes 5. A serial found in serialNumberSet stops the lowering at
            // that value.
            if (orgMaxSerialNumber == serialnumber && !serialNumberSet.contains(serialnumber)) {
                --serialnumber;
                orgMaxSerialNumber = serialnumber;
            }
        }
        FahEventDispatchSchemeDataUtil.cacheOrgZoneMaxSerialNumber(cache, serialNumberKey, orgMaxSerialNumber);
    }

    /**
     * A zone without enabled condition fields may hold only one row, so a second new row is
     * refused with a tip. A zone already holding 100 rows is refused with a tip as well.
     */
    public static boolean canNewEntry(IFormView view, IDataModel model, String opKey) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(opKey, "newentry");
        DynamicObjectCollection entryEntity = model.getEntryEntity(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        DispatchZoneInfo zoneInfo = FahEventDispatchSchemeDataUtil.getDispatchZoneInfo(model, entrySeq);
        if (!zoneInfo.getEnable() && !entryEntity.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("所属分流区域未启用条件字段，不允许新增多行分流条件。",
                    "FahEventDispatchSchemeOpUtil_0", "fi-ai-formplugin", new Object[0]));
            return false;
        }

        if (entryEntity.size() >= 100) {
            view.showTipNotification(ResManager.loadKDString("每个取值区域最大数量不能超过100行。",
                    "FahEventDispatchSchemeOpUtil_1", "fi-ai-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Gives the new row the next serial for the tree org and zone and records it as added. A
     * negative cached maximum is treated as 0, so the first row gets 1. Example: cached max 4
     * gives the row serial 5, caches 5 and adds 5 to the zone's ADD set.
     */
    public static void newEntry(IFormView view, IDataModel model, IPageCache cache, String opKey) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(opKey, "newentry");
        Long orgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(cache);
        String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq - 1]);
        String serialNumberKey = orgId + "$" + billArea;
        int maxserialnumber = FahEventDispatchSchemeDataUtil.getOrgZoneMaxSerialNumber(cache, serialNumberKey);
        if (maxserialnumber < 0) {
            maxserialnumber = 0;
        }
        ++maxserialnumber;
        FahEventDispatchSchemeDataUtil.cacheOrgZoneMaxSerialNumber(cache, serialNumberKey, maxserialnumber);

        Set<Integer> set = FahEventDispatchSchemeDataUtil.getChangedSerialNumSet(cache, "ADD_SERIALNUMS", billArea);
        set.add(maxserialnumber);
        FahEventDispatchSchemeDataUtil.cacheChangedSerialNumSet(cache, "ADD_SERIALNUMS", billArea, set);

        // The serial is written without a row index, so it lands on the model's current row, the
        // one just created.
        model.setValue("serialnumber" + entrySeq, maxserialnumber);
        view.updateView(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
    }

    /**
     * Merges each zone's condition JSON into the aggregate read from the model (or a new one), a
     * zone replacing the one with the same index, and stores it as "fieldsetting". The loop stops
     * at the first empty condition value, e.g. zones 1–2 filled and zone 3 empty means zone 4 is
     * never read.
     */
    public static void updateFieldSetting(IDataModel model) {
        DispatchZoneFieldSettingInfo fieldSettingInfo = FahEventDispatchSchemeDataUtil.getFieldSettingInfo(model);
        if (fieldSettingInfo == null) {
            fieldSettingInfo = new DispatchZoneFieldSettingInfo();
        }
        for (String keyConditionFldVal : FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_VAL_S) {
            String value = (String) model.getValue(keyConditionFldVal);
            if (StringUtils.isEmpty(value)) {
                break;
            }
            DispatchZoneInfo dispatchZoneInfo = FahSerializeHelper.fromJsonString(value, DispatchZoneInfo.class);
            fieldSettingInfo.add(dispatchZoneInfo);
        }
        model.setValue("fieldsetting", FahSerializeHelper.toJsonString(fieldSettingInfo));
    }

    /**
     * Save preparation in a fixed order. First the aggregate field setting is refreshed and every
     * zone's pending changes are flushed to the temp table, clearing their caches. Then the DTO is
     * built from the batch id, the cached own-org list, every cached event rule group and the
     * filtered per-org condition data, and stored in "cfgjson". The validation chain runs last, so
     * the temp rows and cfgjson are already written when it returns false.
     */
    public static boolean beforeSave(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache pageCache) {
        Long orgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(pageCache);
        updateFieldSetting(model);
        updateAllTempData(model, pageCache, orgId, true);

        // 包装参数传给后端处理
        FahDispatchSchemeSaveDTO saveDTO = new FahDispatchSchemeSaveDTO();
        saveDTO.setBatchId(FahEventDispatchSchemeDataUtil.getBatchId(pageCache));
        String orgCache = (String)pageCache.get("OWN_ORG_LIST_CACHE");
        // The org list is read from the page cache as a Base64-serialized object, the form used by
        // the other OWN_ORG_LIST_CACHE readers.
        List<MappingValueTypeOrg> orgList = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(orgCache);
        saveDTO.setOrgs(orgList);
        Map<Long, EventGenRuleGrp> allSchemeEntryData = EventDispatchSchemeUtils.getAllSchemeEntryData(pageCache);
        saveDTO.getEventGenRuleGrps().addAll(allSchemeEntryData.values());

        String entryConditionDataCache = (String)pageCache.get("entry_condition_data");
        if (StringUtils.isNotEmpty(entryConditionDataCache)) {
            Map<Long, Map<String, Long>> entryConditionData = (Map<Long, Map<String, Long>>) SerializationUtils.deSerializeFromBase64(entryConditionDataCache);
            // Entry condition data is kept only for orgs still in the org list, e.g. cached orgs
            // {1,2} with current orgs {2,3} keep only 2. The filtered map is also written back to
            // the cache, so later saves see the reduced data.
            Set<Long> validOrg = new HashSet<>(orgList.size());
            for (MappingValueTypeOrg org : orgList) {
                validOrg.add(org.getId());
            }
            Map<Long, Map<String, Long>> filteredEntryConditionData = new HashMap<>(entryConditionData.size());
            for (Map.Entry<Long, Map<String, Long>> entry : entryConditionData.entrySet()) {
                if (entry != null && validOrg.contains(entry.getKey())){
                    filteredEntryConditionData.put(entry.getKey(), entry.getValue());
                }
            }
            saveDTO.setEntryConditionData(filteredEntryConditionData);
            pageCache.put("entry_condition_data", SerializationUtils.serializeToBase64(filteredEntryConditionData));
        }

        model.setValue("cfgjson", FahSerializeHelper.toJsonString(saveDTO));
        return validateSave(plugin, view, model, pageCache);
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own message: license,
     * number and date rules, the copy-from-system confirmation, then the duplicate-org check.
     */
    private static boolean validateSave(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache pageCache) {
        return LicenseUtil.checkFahLicenseWithTips(view)
                && validateCanSave(view, model, pageCache)
                && validateCopyCanSave(plugin, view, model, pageCache)
                && validateDupOrg(view, model, pageCache);
    }

    /**
     * Rejects a number that is not letters, digits and underscores, or one already used by another
     * master id. It then asks the DAO for temp rows of this scheme and batch with invalid date
     * ranges, keyed "orgId$zone" with the offending serials, and lists each in an operation-result
     * popup.
     */
    private static boolean validateCanSave(IFormView view, IDataModel model, IPageCache pageCache) {
        // 校验编码只能为字母、数字、下划线
        String number = (String) model.getValue("number");
        if (!isNumberMatch(number)) {
            view.showTipNotification(
                    ResManager.loadKDString("编码只能由字母、数字和下划线组成。",
                            "EventRuleSaveValidator_1", "fi-ai-opplugin",
                            new Object[0]));
            return false;
        } else {
            if (FahDispatchRuleDaoImpl.isNumberExist(number, FahFormUtils.getMasterId(model))) {
                view.showTipNotification(ResManager.loadKDString("“编码”已存在。",
                        "FahEventDispatchSchemePlugin_05", "fi-ai-formplugin",
                        new Object[0]));
                return false;
            }
        }

        // 校验结束日期大于开始日期
        Map<String, Set<Integer>> timeIllegal = FahDispatchRuleDaoImpl.queryTimeIllegalTempData(FahFormUtils.getPKId(model),
                FahEventDispatchSchemeDataUtil.getBatchId(pageCache));
        if (!timeIllegal.isEmpty()) {
            // The org id is the part of each key before "$". The set lets one query fetch names
            // for all affected orgs.
            Set<Long> orgIds = timeIllegal.keySet().stream().map(s -> ObjectConverterFactory.getLong(s.split("\\$")[0])).collect(
                    Collectors.toSet());
            Map<Long, PairTuple<String, String>> nameNumberMap = new MappingValueDaoImpl().queryOrgNameNumberMap(orgIds);
            StringBuilder errorMsg = new StringBuilder();

            StringBuilder errorMsgBody = new StringBuilder();
            for (Map.Entry<String, Set<Integer>> entry : timeIllegal.entrySet()) {
                String[] split = entry.getKey().split("\\$");
                Long orgId = ObjectConverterFactory.getLong(split[0]);
                // The pair's value is used as the org name. The same pair is read as value = name
                // and key = number in checkDuplicate.
                String orgName = nameNumberMap.get(orgId).getValue();
                String zoneName = EventDispatchSchemeUtils.findFieldNameByNumber(
                        FahEventDispatchSchemeDataUtil.getSrcBillNumber(model),
                        split[1]);
                StringBuilder seralNumStr = new StringBuilder();
                for (Integer integer : entry.getValue()) {
                    seralNumStr.append(integer).append('、');
                }
                // Serials are joined with "、" and the trailing separator is dropped, e.g. {3,5}
                // gives "3、5".
                if (seralNumStr.length() > 0) {
                    seralNumStr.deleteCharAt(seralNumStr.lastIndexOf("、"));
                }
                errorMsgBody.append(
                        String.format(ResManager.loadKDString("组织：%1$s；取值区域：%2$s；流水号："
                                        + "%3$s。",
                                "FahEventDispatchSchemePlugin_19", "fi-ai-formplugin",
                                new Object[0]), orgName, zoneName, seralNumStr))
                        .append("\r\n");
            }
            // The first format argument is a line break, so the per-org lines start on a new line
            // inside the wrapping sentence.
            errorMsg.append(String.format(
                    ResManager.loadKDString(
                            "以下“组织”及“取值区域内”存在“结束日期”小于“开始日期”的数据，请修改（%1$s%2$s）。",
                            "FahEventDispatchSchemePlugin_20", "fi-ai-formplugin",
                            new Object[0]), "\r\n", errorMsgBody));

            // 弹出错误信息
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("title", ResManager.loadKDString("保存失败", "FahValMapEdit_35",
                    "fi-ai-formplugin", new Object[0]));
            parameters.setCustomParam("errorMsg", errorMsg.toString());
            view.showForm(parameters);
            return false;
        }
        return true;
    }

    /**
     * Whole-string match with at least one character: "ab_1" passes, while "ab-1" and "" fail.
     */
    private static boolean isNumberMatch(String number) {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
        return pattern.matcher(number).matches();
    }

    /**
     * One-shot flag: returns true only once after the user confirmed disabling the copied preset
     * scheme, and removes the flag so a later save asks again.
     */
    static boolean systemConfirm(IFormView view, IDataModel model, IPageCache pageCache) {
        String confirmResult = (String) pageCache.get("CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY");
        if (MessageBoxResult.Yes.name().equals(confirmResult)) {
            pageCache.remove("CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY");
            return true;
        }
        return false;
    }

    /**
     * Applies only to enabled schemes created by copying. If the copy source is a system preset
     * that is still enabled, the user is asked whether to disable it, and false stops this save. A
     * Yes is handled by systemConfirm(MessageBoxResult, …), which disables the source, sets the
     * flag and reruns save, so this check passes on the second pass.
     */
    static boolean validateCopyCanSave(AbstractFormPlugin plugin, IFormView view, IDataModel model,
            IPageCache pageCache) {

        boolean enable = ObjectConverterFactory.getBoolean(model.getValue("enable"), true);
        if (!enable) {
            return true;
        }

        if (FahFormUtils.isCopy(view) && !systemConfirm(view, model, pageCache)) {
            Long copyId = FahFormUtils.getCopyId(view);
            DynamicObject scheme = FahDispatchRuleDaoImpl.queryDispatchScheme(copyId);
            if (scheme != null) {
                boolean isSystem = scheme.getBoolean("issystem");
                boolean isEnable = scheme.getBoolean("enable");
                if (isSystem && isEnable) {
                    String billName = FahEventDispatchSchemeDataUtil.getSrcBillName(model);
                    view.showConfirm(String.format(ResManager.loadKDString("当前单据类型“%1$s”"
                                    + "已有预置数据，是否禁用原有数据？",
                            "FahEventDispatchSchemeOpUtil_7", "fi-ai-formplugin",
                            new Object[0]), billName), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CP_FROM_SYSTEM_CONFIRM_CALL_BACK", plugin));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For enabled schemes, looks for other records binding any of this scheme's orgs to the same
     * source bill, excluding its own master id. A copied scheme gets a tip to disable the
     * original; otherwise the error names the conflicting org numbers and the numbers of the
     * schemes holding them. Any hit returns false.
     */
    public static boolean validateDupOrg(IFormView view, IDataModel model,
            IPageCache pageCache) {

        boolean enable = ObjectConverterFactory.getBoolean(model.getValue("enable"), true);
        if (!enable) {
            return true;
        }

        // 查询是否存在相同组织、相同规则
        List<MappingValueTypeOrg> orgList = FahEventDispatchSchemeDataUtil.getOwnOrgList(pageCache);
        DynamicObjectCollection collection = FahDispatchRuleDaoImpl.queryDuplicateRecord(orgList, FahEventDispatchSchemeDataUtil.getSrcBillNumber(model),
                FahFormUtils.getMasterId(model));
        if (!collection.isEmpty()) {
            if (FahFormUtils.isCopy(view)) {
                String billName = FahEventDispatchSchemeDataUtil.getSrcBillName(model);
                view.showTipNotification(String.format(ResManager.loadKDString("当前单据类型“%1$s”已有启用数据，请先禁用原数据。",
                    "FahEventDispatchSchemeOpUtil_8", "fi-ai-formplugin", new Object[0]), billName));
            } else {
                // 组织已存在
                Set<String> orgs = collection.stream().map(o -> o.getString("ownorg.number")).collect(Collectors.toSet());
                Set<Long> schemeIds = collection.stream().map(o -> o.getLong("maptype")).collect(Collectors.toSet());
                DynamicObjectCollection schemes = QueryServiceHelper.query("fah_evt_dispatch_scheme", "number",
                        new QFilter[] {new QFilter("id", "in", schemeIds)});
                Set<String> schemeNums = schemes.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                String orgStr = String.join(",", orgs);
                String schemeStr = String.join(",", schemeNums);
                view.showErrorNotification(String.format(ResManager.loadKDString("组织“%1$s”已适用于分流规则“%2$s”中，不能再设为适用组织。",
                    "FahEventDispatchSchemeOpUtil_9", "fi-ai-formplugin", new Object[0]), orgStr, schemeStr));
            }
            return false;
        }
        return true;
    }

    /**
     * Only Yes acts: it disables the copy source record and re-invokes save. Any other answer
     * leaves the save stopped.
     */
    public static void systemConfirm(MessageBoxResult result, IFormView view, IDataModel model, IPageCache pageCache) {
        if (result == MessageBoxResult.Yes) {
            // 禁用复制记录
            Long copyId = FahFormUtils.getCopyId(view);
            FahDispatchRuleDaoImpl.switchEnable(Collections.singletonList(copyId), "0");
            // 通知继续保存
            pageCache.put("CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY", MessageBoxResult.Yes.name());
            view.invokeOperation("save");
        }
    }

    /**
     * Reacts only when the zone's condition field is cleared. The zone's field settings are reset
     * in init mode between beginInit and endInit, and the condition fields and entry grid are then
     * refreshed explicitly.
     */
    public static void propConditionFld(IFormView view, IDataModel model, IPageCache pageCache, String propertyName,
            ChangeData[] changeSet) {
        Object newValue = changeSet[0].getNewValue();
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(propertyName, "conditionfld");
        if (StringUtils.isEmpty(newValue)) {
            model.beginInit();
            // 重置取值结果
            resetFieldSettingData(view, model, pageCache, entrySeq);
            model.endInit();
            view.updateView("conditionfld" + entrySeq);
            view.updateView("conditionfldval" + entrySeq);
            view.updateView(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        }
    }

    /**
     * Clears one zone's condition fields while keeping its value setting type. It updates the
     * aggregate "fieldsetting", deletes the zone's temp rows, updates the parent-element cache and
     * rebuilds the grid. It does nothing when the zone has no stored condition JSON.
     */
    public static void resetFieldSettingData(IFormView view, IDataModel model, IPageCache pageCache, int entrySeq) {
        String oldValue = (String) model.getValue("conditionfldval" + entrySeq);
        if (StringUtils.isNotEmpty(oldValue)) {
            DispatchZoneInfo zoneInfo = FahSerializeHelper.fromJsonString(oldValue, DispatchZoneInfo.class);
            zoneInfo.setFieldSettings(new ArrayList<>(4));
            String type = model.getValue(FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_TYPE_S[entrySeq - 1]).toString();
            zoneInfo.setType(type);
            updateFieldSetting(model, zoneInfo);
            // 已取消的分录表数据，清理临时表
            dealingOldSetting(FahFormUtils.getPKId(model), FahEventDispatchSchemeDataUtil.getBatchId(pageCache), FahSerializeHelper.fromJsonString(oldValue, DispatchZoneInfo.class), zoneInfo);
            // 更新pageCache
            FahEventDispatchSchemeDataUtil.updateParentElementCache(pageCache, zoneInfo, FahEventDispatchSchemeDataUtil.getSrcBillNumber(model));
            // 展示界面
            FahEventDispatchSchemeInitUtil.buildSingleEntry(view, model, pageCache, zoneInfo);
        }
    }

    /**
     * Marks the changed row's serial as edited for the next flush, unless UPDATE_FLAG holds
     * "false" (a missing flag counts as on). Example: serial 3 not in ADD joins EDIT; serial 8 in
     * ADD is left alone, since it is written as an ADD anyway.
     */
    public static void updateSerialNumber(IFormView view, IDataModel model, IPageCache pageCache, String entryNumber,
            ChangeData[] changeSet) {
        String updateFlag = (String) pageCache.get("UPDATE_FLAG");
        int rowIndex = changeSet[0].getRowIndex();
        if (!"false".equals(updateFlag)) {
            int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(entryNumber, "entryentity");
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryNumber);
            int serialNumber = entryEntity.get(rowIndex).getInt("serialnumber" + entrySeq);
            String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[entrySeq - 1]);
            Set<Integer> addSet = FahEventDispatchSchemeDataUtil.getChangedSerialNumSet(pageCache, "ADD_SERIALNUMS", billArea);
            Set<Integer> editSet = FahEventDispatchSchemeDataUtil.getChangedSerialNumSet(pageCache, "EDIT_SERIALNUMS", billArea);
            // 更新差异表
            if (addSet == null || !addSet.contains(serialNumber)) {
                editSet.add(serialNumber);
            }
            FahEventDispatchSchemeDataUtil.cacheChangedSerialNumSet(pageCache, "EDIT_SERIALNUMS", billArea, editSet);
        }
    }

    /**
     * Runs the duplicate checker on this scheme's pk. The result maps "orgId$zone" to groups of
     * serials sharing conditions, and any previous result is dropped first. In init mode it only
     * stores and displays the result, or collapses every duplicate panel when empty, and returns
     * whether duplicates exist.
     */
    public static boolean checkDuplicate(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache pageCache, boolean isInit) {

        pageCache.remove("DUP_CHECK_RESULT");
        // 执行查重，查重结果Map为空，则提示为无重复数据
        DuplicateDispatchChecker checker = new DuplicateDispatchChecker();
        Map<String, List<Set<Integer>>> checkResultMap = checker.checkDuplicate(FahFormUtils.getPKId(model));
        if (isInit) {
            if (!checkResultMap.isEmpty()) {
                // 保存重复项
                pageCache.put("DUP_CHECK_RESULT", SerializationUtils.serializeToBase64(checkResultMap));
                // 展示 分流区域重复项
                showAllDuplicateMessage(plugin, view, model, pageCache, ObjectConverterFactory.getString(model.getValue("org_id")));
            } else {
                // 隐藏 分流区域重复项
                for (int i = 0; i < FahEventDispatchSchemeConstant.KEY_SPLIT_CONTAINER_AP_S.length; i++) {
                    SplitContainer splitContainer = (SplitContainer) plugin.getControl(FahEventDispatchSchemeConstant.KEY_SPLIT_CONTAINER_AP_S[i]);
                    splitContainer.setCollapse(FahEventDispatchSchemeConstant.KEY_SPLIT_PANEL_AP_S[i], true);
                }
            }
            // Returns true when duplicates were found, and false when the panels were collapsed.
            return !checkResultMap.isEmpty();
        } else {
            // No duplicates: hide the duplicate tabs, set every entry's check status to "C", and
            // store "0" as the scheme status both in the database and on the form.
            if (checkResultMap.isEmpty()) {
                view.setVisible(Boolean.FALSE, FahEventDispatchSchemeConstant.KEY_TAB_AP_S);
                FahDispatchRuleDaoImpl.updateEntryCheckStatus(FahFormUtils.getPKId(model), "C", null, null, null);
                FahDispatchRuleDaoImpl.updateCheckStatus(FahFormUtils.getPKId(model), "0");
                model.setValue("checkstatus", "0");
                return false;
            } else {
                // Duplicates found: the scheme status becomes "1" and the result is cached for
                // showDuplicateMessage. For the orgs the user may access, all entries are first
                // reset to "C", then each duplicate org/zone's serials are set to "A".
                FahDispatchRuleDaoImpl.updateCheckStatus(FahFormUtils.getPKId(model), "1");
                model.setValue("checkstatus", "1");
                pageCache.put("DUP_CHECK_RESULT", SerializationUtils.serializeToBase64(checkResultMap));
                // 根据权限精确提示，并删除差异表中的数据
                Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(model);
                Set<Long> orgSet = PermUtils.getAllPermOrgs(createOrgId, pageCache.get("OWN_ORG_LIST_CACHE"), true, "fah_evt_dispatch_scheme", FahFormUtils.getPKId(model));
                if (!orgSet.isEmpty()) {
                    FahDispatchRuleDaoImpl.updateEntryCheckStatus(FahFormUtils.getPKId(model), "C", orgSet, null, null);
                    Map<Long, PairTuple<String, String>> nameNumberMap = new MappingValueDaoImpl().queryOrgNameNumberMap(orgSet);
                    Map<String, String> valueZoneInfoMap = EventDispatchSchemeUtils.getValueZoneInfoMap(FahEventDispatchSchemeDataUtil.getSrcBillNumber(model));
                    StringBuilder errorMsg = new StringBuilder();
                    for (Map.Entry<String, List<Set<Integer>>> entry : checkResultMap.entrySet()) {
                        String[] split = entry.getKey().split("\\$");
                        Long orgId = ObjectConverterFactory.getLong(split[0]);
                        String valueZone = split[1];
                        PairTuple<String, String> orgNumberName = nameNumberMap.get(orgId);
                        errorMsg.append("\r\n")
                                .append(String.format(
                                        ResManager.loadKDString("组织：%1$s（%2$s）；单据区域：%3$s（%4$s）",
                                                "FahEventDispatchSchemeOpUtil_2", "fi-ai-formplugin", new Object[0]),
                                        orgNumberName.getValue(), orgNumberName.getKey(),
                                        valueZoneInfoMap.get(valueZone), valueZone));

                        Set<Integer> serialNumbers = new HashSet<>(16);
                        // Groups are flattened into one serial set per org and zone, e.g.
                        // [{2,5},{7}] gives {2,5,7}, which is marked in one update.
                        entry.getValue().forEach(serialNumbers::addAll);
                        Set<Long> orgs = new HashSet<>(1);
                        orgs.add(orgId);
                        FahDispatchRuleDaoImpl.updateEntryCheckStatus(FahFormUtils.getPKId(model), "A", orgs, valueZone, serialNumbers);
                    }

                    if (!isInit) {
                        String errorMsgResult = String.format(ResManager.loadKDString(
                                        "分流区域维护的分流条件存在重复项：%1$s。",
                                        "FahEventDispatchSchemeOpUtil_3", "fi-ai-formplugin", new Object[0]),
                                errorMsg);
                        // A single message lists every duplicate org (name and number) with its
                        // zone name and key.
                        view.showMessage(errorMsgResult);
                    }
                }
                return true;
            }
        }
    }

    /**
     * Refreshes the duplicate panel of every zone for the given org.
     */
    public static void showAllDuplicateMessage(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache pageCache, String orgIdStr) {
        for (int i = 0; i < FahEventDispatchSchemeConstant.KEY_BILL_AREA_S.length; i++) {
            showDuplicateMessage(plugin, view, model, pageCache, orgIdStr, i);
        }
    }

    /**
     * Fills one zone's duplicate grid for the selected org. The grid is always emptied first; the
     * "root" node, a missing cached result or no entry for "orgId$zone" collapse the panel.
     * Otherwise one row per serial group shows its serials joined by commas, e.g. [{2,5},{7,9}]
     * gives "2,5" and "7,9".
     */
    public static void showDuplicateMessage(AbstractFormPlugin plugin, IFormView view, IDataModel model, IPageCache pageCache, String orgIdStr, int idx) {
        String billArea = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_BILL_AREA_S[idx]);
        // 清空表
        model.deleteEntryData(FahEventDispatchSchemeConstant.KEY_DUP_ENTRY_S[idx]);
        SplitContainer splitContainer = (SplitContainer) plugin.getControl(FahEventDispatchSchemeConstant.KEY_SPLIT_CONTAINER_AP_S[idx]);
        if ("root".equals(orgIdStr)) {
            splitContainer.setCollapse(FahEventDispatchSchemeConstant.KEY_SPLIT_PANEL_AP_S[idx], true);
            return;
        }
        // 机构不为空且为非根节点
        String cache = (String) pageCache.get("DUP_CHECK_RESULT");
        if (StringUtils.isEmpty(cache)) {
            splitContainer.setCollapse(FahEventDispatchSchemeConstant.KEY_SPLIT_PANEL_AP_S[idx], true);
            return;
        }
        Map<String, List<Set<Integer>>> checkResultMap = (Map<String, List<Set<Integer>>>) SerializationUtils.deSerializeFromBase64(
                cache);
        String key = orgIdStr + "$" + billArea;
        List<Set<Integer>> serialNumsList = checkResultMap.get(key);
        if (serialNumsList == null || serialNumsList.isEmpty()) {
            splitContainer.setCollapse(FahEventDispatchSchemeConstant.KEY_SPLIT_PANEL_AP_S[idx], true);
            return;
        }

        view.setVisible(Boolean.TRUE, new String[] {FahEventDispatchSchemeConstant.KEY_TAB_AP_S[idx]});
        splitContainer.setCollapse(FahEventDispatchSchemeConstant.KEY_SPLIT_PANEL_AP_S[idx], false);
        // Rows are created for every group, while empty groups are skipped when filling, so each
        // empty group leaves one blank row at the end.
        model.batchCreateNewEntryRow(FahEventDispatchSchemeConstant.KEY_DUP_ENTRY_S[idx], serialNumsList.size());
        int index = 0;
        for (Set<Integer> serialNumbers : serialNumsList) {
            if (serialNumbers.isEmpty()) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (Integer integer : serialNumbers) {
                sb.append(integer).append(',');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            model.setValue(FahEventDispatchSchemeConstant.KEY_SERIAL_NUMS_S[idx], sb.toString(), index);
            ++index;
        }
    }

    /**
     * Handles a click in a zone's duplicate grid for the tree org. Pending edits of the zone are
     * first flushed to the temp table and its change sets cleared; then the zone grid is rebuilt.
     * Row -1 rebuilds all rows with add enabled; any other row shows only that group's serials
     * with add disabled.
     */
    public static void dupEntryRowClick(IFormView view, IDataModel model, IPageCache cache, String key, int row) {
        // 保存临时数据，并根据行号设置分录
        Long orgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(cache);
        // Without a tree org there is nothing to flush or filter, so the click is ignored.
        if (orgId == null) {
            return;
        }
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "dupentry");
        updateTempData(model, cache, orgId, entrySeq, true);
        DispatchZoneInfo dispatchZoneInfo = FahEventDispatchSchemeDataUtil.getDispatchZoneInfo(model, entrySeq);

        if (row == -1) {
            view.setEnable(Boolean.TRUE, new String[] {FahEventDispatchSchemeConstant.BTN_ADD_ROW_S[entrySeq - 1]});
            FahEventDispatchSchemeInitUtil.buildEntryEntity(view, model, cache, orgId, dispatchZoneInfo, FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1], null);
        } else {
            view.setEnable(Boolean.FALSE, new String[] {FahEventDispatchSchemeConstant.BTN_ADD_ROW_S[entrySeq - 1]});
            // The serial list is read without a row index, i.e. from the duplicate grid's current
            // row, e.g. "2,5" becomes {2,5}.
            String s = (String) model.getValue(FahEventDispatchSchemeConstant.KEY_SERIAL_NUMS_S[entrySeq - 1]);
            String[] serialNums = s.split(",");
            Set<Integer> serialNumSet = Arrays.stream(serialNums).map(ObjectConverterFactory::getInteger).collect(Collectors.toSet());
            FahEventDispatchSchemeInitUtil.buildEntryEntity(view, model, cache, orgId, dispatchZoneInfo, FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1], serialNumSet);
        }
    }

    /**
     * Opens the universal accounting rule of the source bill, focused on the current row's event
     * rule group. It stops with a tip when the row has no group id, when the id does not convert
     * to a Long, or when the cached group has no target rules.
     */
    public static void viewEvtRule(IFormView view, IDataModel model, IPageCache pageCache, String key) {
        int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "evtruleview");
        int rowIndex = model.getEntryCurrentRowIndex(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S[entrySeq - 1]);
        String value = (String) model.getValue("event_scheme_id" + entrySeq, rowIndex);
        if (StringUtils.isEmpty(value)) {
            view.showTipNotification(
                    ResManager.loadKDString("未配置规则，无法查看。", "FahEventDispatchSchemeOpUtil_5", "fi-ai-formplugin",
                            new Object[0]));
            return;
        }
        Long evtSchemeId = ObjectConverterFactory.getLong(value);
        if (evtSchemeId == null) {
            view.showTipNotification(ResManager.loadKDString("配置规则已失效，请重新配置。",
                    "FahEventDispatchSchemeOpUtil_6", "fi-ai-formplugin", new Object[0]));
            return;
        }
        EventGenRuleGrp schemeEntryData = EventDispatchSchemeUtils.getSchemeEntryData(pageCache, ObjectConverterFactory.getLong(evtSchemeId));
        if (schemeEntryData.getTargetEvtGenRules() == null || schemeEntryData.getTargetEvtGenRules().isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("未配置规则，无法查看。", "FahEventDispatchSchemeOpUtil_5", "fi-ai-formplugin",
                            new Object[0]));
            return;
        }

        String billNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(model);
        Long billId = FahAcctRuleUniversalDao.getUniversalAcctRuleId(billNumber);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(billId);
        parameter.setFormId("fah_acctrule_universal");
        // Only the first target rule of the group is passed to the opened form.
        parameter.setCustomParam("param_even_rule_id", schemeEntryData.getTargetEvtGenRules().get(0));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    public static void newEvtRule(IFormView view, IDataModel model, IPageCache pageCache, String key) {

    }

    /**
     * 在分流规则启用前，校验组织是否已存在于其他启用的分流规则中
     * @param schemeIds 分流规则ID列表
     * @return 校验结果，key为分流规则ID，value为错误信息（若有重复则有值，否则为null）
     */
    public static Map<Long, String> validateEnableOrgDuplicate(List<Long> schemeIds) {
        // Callers get an empty map for a null or empty id list, and no entry for schemes without
        // conflicts.
        Map<Long, String> errorMap = new HashMap<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return errorMap;
        }

        // 查询待启用的分流规则
        DynamicObjectCollection schemeInfos = QueryServiceHelper.query(
            "fah_evt_dispatch_scheme",
            "id,group,masterid",
            new QFilter[] {new QFilter("id", "in", schemeIds)});

        // 查询这些分流规则对应的组织
        DynamicObjectCollection orgInfos = QueryServiceHelper.query(
            "fah_valmap_type_org",
            "maptype,ownorg,ownorg.name,ownorg.number",
            new QFilter[] {new QFilter("maptype", "in", schemeIds)});

        // 按分流规则分组组织
        Map<Long, List<MappingValueTypeOrg>> schemeOrgMap = new HashMap<>();
        // Groups org rows by scheme id (maptype) and builds a MappingValueTypeOrg from each org's
        // id, name and number. This is the list shape queryDuplicateRecord takes in
        // validateDupOrg.
        for (DynamicObject orgInfo : orgInfos) {
            Long schemeId = orgInfo.getLong("maptype");
            MappingValueTypeOrg org = new MappingValueTypeOrg("", "");
            org.setId(orgInfo.getLong("ownorg"));
            org.setName(orgInfo.getString("ownorg.name"));
            org.setNumber(orgInfo.getString("ownorg.number"));
            schemeOrgMap.computeIfAbsent(schemeId, k -> new ArrayList<>()).add(org);
        }

        // 对每个分流规则校验组织重复性
        for (DynamicObject schemeInfo : schemeInfos) {
            Long schemeId = schemeInfo.getLong("id");
            String billNo = schemeInfo.getString("group");
            Long masterId = schemeInfo.getLong("masterid");
            List<MappingValueTypeOrg> orgList = schemeOrgMap.get(schemeId);

            // Schemes with no org rows have nothing to conflict with and get no entry.
            if (orgList != null && !orgList.isEmpty()) {
                // 查询是否与其他启用的规则存在重复组织
                DynamicObjectCollection duplicates = FahDispatchRuleDaoImpl.queryDuplicateRecord(
                    orgList, billNo, masterId);
                if (!duplicates.isEmpty()) {
                    // 有重复，收集重复的组织和规则信息
                    Set<String> orgNames = duplicates.stream()
                        .map(o -> o.getString("ownorg.name"))
                        .collect(Collectors.toSet());
                    Set<Long> conflictSchemeIds = duplicates.stream()
                        .map(o -> o.getLong("maptype"))
                        .collect(Collectors.toSet());

                    // 查询冲突规则的编码
                    DynamicObjectCollection conflictSchemes = QueryServiceHelper.query(
                        "fah_evt_dispatch_scheme",
                        "number",
                        new QFilter[] {new QFilter("id", "in", conflictSchemeIds)});
                    Set<String> schemeNums = conflictSchemes.stream()
                        .map(o -> o.getString("number"))
                        .collect(Collectors.toSet());

                    String orgStr = String.join(",", orgNames);
                    String schemeStr = String.join(",", schemeNums);
                    String errorMsg = String.format(
                        ResManager.loadKDString("组织“%1$s”已适用于分流规则“%2$s”中，不能启用。",
                            "FahEventDispatchSchemeOpUtil_10", "fi-ai-formplugin", new Object[0]),
                        orgStr, schemeStr);
                    // The message joins the conflicting org names and scheme numbers with commas
                    // and is stored under the scheme id being enabled.
                    errorMap.put(schemeId, errorMsg);
                }
            }
        }

        return errorMap;
    }

}
