/*
 * Drives a popup form that configures up to ten dynamic value mappings side by side and returns
 * the result to its parent as a DynamicExtractFieldValueSet JSON string. The mapping types come
 * from the "cacheKey_CurrPageTypeStructIdMap" custom parameter. Each type is turned once into an
 * EntryElement, which getEntityType registers on a cloned entity type, onGetControl turns into
 * controls and afterBindData builds and fills. State shared between requests lives in the page
 * cache as JSON strings under the cacheKey_* keys: field infos, field-to-entry and entry-to-type
 * lookups, type names, and a Base64 map of elements. click, closedCallBack and propertyChanged
 * update the field infos. On OK, returnData turns them into value-set entries and attaches the
 * checkSetting message.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.FahDynMapFieldInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.EntryElement;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.utils.FahValMapInitColumnUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description 动态映射配置
 */
public class FahDynMappingV3EntryEdit extends AbstractFormPlugin implements IFahDynSetting {
    /**
     * 单据标识
     */
    public static final String fah_dyn_mappingv3entry = "fah_dyn_mappingv3entry";
    /**
     * Button keys registered in registerListener: cancel only closes the view, OK first returns
     * data to the parent.
     */
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";

    /**
     * Each prefix is joined to a 1-based slot index to form a control key, so slot 3 uses
     * "mapname3", "toolbar3" and "mentry3", and item keys such as "showmap3" or "showownorg3".
     */
    private static final String prefix_mapName = "mapname";
    private static final String prefix_toolbar = "toolbar";
    private static final String prefix_showMap = "showmap";
    private static final String prefix_showOwnOrg = "showownorg";
    private static final String prefix_mapEntry = "mentry";
    /**
     * "m" plus the index names a slot's whole panel; initViewCurrPage hides the panels of slots
     * beyond the number of configured mapping types.
     */
    private static final String prefix_mapAdvPanel = "m";

    /**
     * Page-cache key of a JSON map from page field number to FahDynMapFieldInfo, holding the
     * fields of every configured mapping type; click, closedCallBack, propertyChanged, returnData
     * and checkSetting all read it.
     */
    private static final String cacheKey_needRegListenerFieldMap = "needRegListenerFieldMap";
    /**
     * Page-cache key of a JSON map from element name to entry number, merged across types in
     * buildEntryElement so onGetControl can find which entry owns a field control.
     */
    private static final String cacheKey_fieldNumAndEntryNumMap = "fieldNumAndEntryNumMap";
    /**
     * Page-cache key of a JSON map from entry number (for example "mentry2") to the mapping type
     * id as a string, written in buildEntryElementMap.
     */
    private static final String cacheKey_entryNumMapTypeIdMap = "entryNumMapTypeIdMap";
    /**
     * Page-cache key of the reverse map, from mapping type id string to entry number, written
     * beside the forward map in buildEntryElementMap.
     */
    private static final String cacheKey_mapTypeIdEntryNumMap = "mapTypeIdEntryNumMap";
    /**
     * Page-cache key of the mapping-type display names, keyed by type id string.
     */
    private static final String cacheKey_mapTypeNameMap = "mapTypeNameMap";
    /**
     * Used both as the ThreadCache key and as the page-cache key; the page cache holds the element
     * map serialized to Base64.
     */
    private static final String cacheKey_getEntryElement = "FahDynMappingV3EntryEdit.getEntryElement";

    /**
     * Fixed number of slots; entry numbers, toolbars, name labels and panels are all numbered from
     * 1 to this value.
     */
    public static final int entry_count = 10;
    /**
     * Built once in the static block and shared read-only by all plugin instances.
     */
    private static final Set<String> entryNumSet = new HashSet<>(entry_count);
    private static final List<String> showMapToolBarList = new ArrayList<>(entry_count);

    static {
        // Yields "mentry1" through "mentry10"; these become the custom control keys that
        // onGetControl answers.
        for (int i = 1; i <= entry_count; i++) {
            entryNumSet.add(prefix_mapEntry + i);
        }

        // Yields "toolbar1" through "toolbar10", whose item clicks are routed to itemClick.
        for (int i = 1; i <= entry_count; i++) {
            showMapToolBarList.add(prefix_toolbar + i);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Declares every entry slot as a custom control so that onGetControl is asked to supply
        // it; setView performs the same registration.
        this.getView().addCustomControls(entryNumSet.toArray(new String[0]));
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        this.getView().addCustomControls(entryNumSet.toArray(new String[0]));
    }

    /**
     * 获取实体类型时触发，返回按配置注册了分录属性的动态实体类型
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // The original type is cloned so that the entry properties registered below go only onto
        // the type handed back through setNewEntityType.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a KDException carrying the clone error message.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[0]);
        }

        //根据配置填充动态实体
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = this.getCurrPageMapTypeIdAndStructIdMap();
        // Numbering starts at 1 and follows the LinkedHashMap's insertion order, the same walk
        // buildEntryElementMap uses, so the nth mapping type always owns "mentry" plus n in both
        // places.
        int i = 1;
        for (Long mapTypeId : mapTypeIdAndStructIdMap.keySet()) {
            String entryNum = prefix_mapEntry + i++;
            EntryType entryType = (EntryType) newMainType.getAllEntities().get(entryNum);
            // On the first call in a request this lookup can build and cache every EntryElement,
            // and with them the field and entry lookup maps in the page cache.
            EntryElement entryElement = this.getEntryElementFromCache(String.valueOf(mapTypeId));
            ((EntryElement) entryElement).registerEntryProp(entryType);
        }

        e.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Elements are built before initViewCurrPage, which expects entry rows, labels and combo
        // controls to exist and the field-info cache to be filled.
        this.entryBuild();
        this.initViewCurrPage();
    }

    /**
     * 动态创建控件
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Empty until buildEntryElementMap has stored the map; a key with no mapped type then
        // yields a null id and no control is set.
        Map<String, String> entryNumMapTypeIdMap = this.getEntryNumMapTypeIdMapFromCache();
        //实体配置的动态创建
        if (entryNumSet.contains(e.getKey())) {
            String mapTypeIdStr = entryNumMapTypeIdMap.get(e.getKey());
            EntryElement entryElementFromCache = this.getEntryElementFromCache(mapTypeIdStr);
            if (null != entryElementFromCache) {
                Control control = entryElementFromCache.getControl(this.getView());
                e.setControl(control);
            }
        }
        //实体分录里面控件的动态创建
        Map<String, String> fieldNumAndEntryNumMapAll = this.getFieldNumAndEntryNumMapAllFromCache();
        String entryNum = fieldNumAndEntryNumMapAll.get(e.getKey());
        if (StringUtils.isNotEmpty(entryNum)) {
            String mapTypeIdStr = entryNumMapTypeIdMap.get(entryNum);
            EntryElement entryElementFromCache = this.getEntryElementFromCache(mapTypeIdStr);
            if (entryElementFromCache != null) {
                // Every child is compared, so if several elements share the key, the last one with
                // a non-null control wins.
                for (Element element : entryElementFromCache.getItems()) {
                    if (Objects.equals(e.getKey(), element.getName())) {
                        Control control = element.getControl(this.getView());
                        if (control != null) {
                            e.setControl(control);
                        }
                    }
                }
            }
        }

    }

    public void initViewCurrPage() {
        // Prepares the "operatepanel" area through the IFahDynSetting initView method before the
        // slots are filled.
        this.initView(this.getView(), "operatepanel");
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = this.getCurrPageMapTypeIdAndStructIdMap();

        //隐藏多余的配置分录
        List<String> hideEntryList = new ArrayList<>(entry_count);
        // With three configured types, for example, panels "m4" through "m10" are hidden; with
        // none, all ten are hidden.
        for (int i = mapTypeIdAndStructIdMap.size() + 1; i <= entry_count; i++) {
            hideEntryList.add(prefix_mapAdvPanel + i);
        }
        this.getView().setVisible(false, hideEntryList.toArray(new String[0]));

        List<String> entryNumList = new ArrayList<>(entry_count);
        // Model writes between beginInit and endInit cover labels, rows and defaults; the touched
        // entries are refreshed with updateView only after endInit.
        this.getView().getModel().beginInit();
        Map<String, String> mapTypeNameMap = this.queryMapTypeNameMapFromCache(mapTypeIdAndStructIdMap.keySet());
        int index = 1;
        for (Long mapTypeId : mapTypeIdAndStructIdMap.keySet()) {
            String mapTypeName = mapTypeNameMap.get(String.valueOf(mapTypeId));
            Label mapNameLabel = this.getView().getControl(prefix_mapName + index);
            mapNameLabel.setText(mapTypeName);
            String entryNum = prefix_mapEntry + index;
            entryNumList.add(entryNum);
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(entryNum);
            // Every later write targets row 0, so an empty entry gets one new row first.
            if (entryEntity.size() == 0) {
                this.getView().getModel().createNewEntryRow(entryNum);
            }
            // Row 0's "mapto" field of each slot shows an arrow between the source and target
            // sides.
            this.getView().getModel().setValue(entryNum + "mapto", "→", 0);
            index++;
        }

        Map<String, FahDynMapFieldInfo> needRegListenerFieldMapFromCache = this.getNeedRegListenerFieldMapFromCache();
        // Three kinds of field are pre-filled: target-field choices become combo items,
        // own-organization fields show their queried display name, and output fields show their
        // output display value.
        for (FahDynMapFieldInfo fieldInfo : needRegListenerFieldMapFromCache.values()) {
            if (fieldInfo.isNeedChooseTargetField()) {
                String pageFieldNum = fieldInfo.getPageFieldNum();
                LinkedHashMap<String, String> targetFieldIdNameMap = fieldInfo.getTargetFieldIdNameMap();
                ComboEdit comboEdit = this.getView().getControl(pageFieldNum);
                List<ComboItem> items = new ArrayList<>(4);
                for (Map.Entry<String, String> fieldIdName : targetFieldIdNameMap.entrySet()) {
                    items.add(new ComboItem(new LocaleString(fieldIdName.getValue()), fieldIdName.getKey()));
                }
                comboEdit.setComboItems(items);
                //只有一个可选项时默认选中
                if (items.size() == 1) {
                    String defaultFieldId = items.get(0).getValue();
                    this.getView().getModel().setValue(pageFieldNum, defaultFieldId, 0);
                }
            } else if (fieldInfo.isOwnOrg()) {
                String pageFieldNum = fieldInfo.getPageFieldNum();
                this.getView().getModel().setValue(pageFieldNum, fieldInfo.getOwnOrgDisPlayName(), 0);
            } else if (fieldInfo.getMappingValueType() == MappingValueType.OUTPUT) {
                String pageFieldNum = fieldInfo.getPageFieldNum();
                Object displayValue = fieldInfo.findOutPutFieldDisplayName();
                this.getView().getModel().setValue(pageFieldNum, displayValue, 0);
            }
        }

        //设置默认值，自定义入参中获取
        String valueSetStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_valueSet");
        if (StringUtils.isNotEmpty(valueSetStr)) {
            DynamicExtractFieldValueSet valueSet = JSON.parseObject(valueSetStr, DynamicExtractFieldValueSet.class);
            if (null != valueSet && CollectionUtils.isNotEmpty(valueSet.getFieldValueSetEntry())) {
                //缓存字段
                Map<String, Map<String, FahDynMapFieldInfo>> mapTypeIdAndFieldInfoMap = new HashMap<>(entry_count);
                for (FahDynMapFieldInfo fieldInfo : needRegListenerFieldMapFromCache.values()) {
                    mapTypeIdAndFieldInfoMap
                            .computeIfAbsent(String.valueOf(fieldInfo.getMapTypeId()), k -> new HashMap<>(4))
                            .put(fieldInfo.getMapStructFiledNum(), fieldInfo);
                }
                //设值默认值
                for (DynamicExtractFieldValueSetEntry valueSetEntry : valueSet.getFieldValueSetEntry()) {
                    Long mappingId = valueSetEntry.getMappingId();
                    Map<String, FahDynMapFieldInfo> fieldInfoMap = mapTypeIdAndFieldInfoMap
                            .getOrDefault(String.valueOf(mappingId), Collections.emptyMap());
                    FahDynMapFieldInfo dynMapFieldInfo = fieldInfoMap.get(valueSetEntry.getParam());
                    if (null != dynMapFieldInfo) {
                        String mapEntryNum = dynMapFieldInfo.getMapEntryNum();
                        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(mapEntryNum);
                        // Row 0 exists for every configured slot because the loop above created
                        // it; saved entries whose type or param has no cached field are skipped.
                        DynamicObject row = entryEntity.get(0);
                        String pageFieldNum = dynMapFieldInfo.getPageFieldNum();
                        if (dynMapFieldInfo.getMappingValueType() == MappingValueType.INPUT) {
                            Long refTypeId = dynMapFieldInfo.getRefTypeId();
                            String baseDataType = dynMapFieldInfo.getBaseDataType();
                            DataValueTypeEnum dataValueTypeEnum = dynMapFieldInfo.getDataValueTypeEnum();
                            // For "bos_assistantdata_detail" the reference type id chooses what
                            // the display name is resolved against; for other base data types the
                            // type name itself is used.
                            String refProp = "bos_assistantdata_detail".equals(baseDataType) ? String.valueOf(refTypeId) : baseDataType;
                            DVFPropWinInputParam dvfPropWinInputParam = FahDynMappingV3Util.getDVFPropWinInputParam(this.getView().getFormShowParameter(), dataValueTypeEnum, refProp);
                            String displayName = FahDynMappingV3Util.getMapValueSetEntryFieldCfgDisplayName(valueSetEntry, dvfPropWinInputParam, dynMapFieldInfo);
                            row.set(pageFieldNum, displayName);
                        } else if (dynMapFieldInfo.isNeedChooseTargetField()) {
                            // For target-field fields, the saved target field id is restored as
                            // the combo value text.
                            String targetFieldIdStr = String.valueOf(valueSetEntry.getTargetFieldId());
                            row.set(pageFieldNum, targetFieldIdStr);
                        }
                    }
                }
                //缓存字段
                this.getView().getPageCache().put(cacheKey_needRegListenerFieldMap, JSON.toJSONString(needRegListenerFieldMapFromCache));
            }
        }
        this.getView().getModel().endInit();

        for (String entryNum : entryNumList) {
            // Refreshes each configured entry so values written during init appear on screen.
            this.getView().updateView(entryNum);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_BTNOK, KEY_BTNCANCEL});
        // Toolbars of all ten slots are listened to, including hidden ones.
        this.addItemClickListeners(showMapToolBarList.toArray(new String[0]));
        Map<String, FahDynMapFieldInfo> needRegListenerFieldMapFromCache = this.getNeedRegListenerFieldMapFromCache();
        if (null != needRegListenerFieldMapFromCache && !needRegListenerFieldMapFromCache.isEmpty()) {
            // Click listeners go on every cached field control; only input fields react in click,
            // by opening a field tree.
            this.addClickListeners(needRegListenerFieldMapFromCache.keySet().toArray(new String[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        // After the button switch, the same key is also looked up as a field, so one handler
        // serves both the buttons and the field controls.
        switch (ctlSource.getKey()) {
            case KEY_BTNCANCEL:
                this.getView().close();
                break;
            case KEY_BTNOK:
                // Data is handed back to the parent before the view closes.
                this.returnData();
                this.getView().close();
                break;
            default:

                break;
        }
        Map<String, FahDynMapFieldInfo> fieldInfoMap = this.getNeedRegListenerFieldMapFromCache();
        FahDynMapFieldInfo dynMapFieldInfo = fieldInfoMap.get(ctlSource.getKey());
        if (null != dynMapFieldInfo && MappingValueType.INPUT == dynMapFieldInfo.getMappingValueType()) {
            // closedCallBack later matches the chosen result to the field by using the callback's
            // action id as the page field number.
            FahDynMappingV3Util.showFieldTreeWindow(this.getView(), this, dynMapFieldInfo);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, FahDynMapFieldInfo> fieldInfoMap = this.getNeedRegListenerFieldMapFromCache();
        FahDynMapFieldInfo dynMapFieldInfo = fieldInfoMap.get(actionId);
        // A result is accepted only for an input field and only when it is a String array: element
        // 0 becomes the stored configuration value and element 1 is shown on row 0.
        if (null != dynMapFieldInfo && MappingValueType.INPUT == dynMapFieldInfo.getMappingValueType() && closedCallBackEvent.getReturnData() instanceof String[]) {
            String[] returnDataField = (String[]) closedCallBackEvent.getReturnData();
            dynMapFieldInfo.setCfgFieldNum(returnDataField[0]);
            this.getView().getModel().setValue(dynMapFieldInfo.getPageFieldNum(), returnDataField[1], 0);
            // fieldInfoMap is a fresh parse of the cache, so the changed configuration value is
            // lost unless written back here.
            this.getView().getPageCache().put(cacheKey_needRegListenerFieldMap, JSON.toJSONString(fieldInfoMap));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is checked.
        Object newValue = e.getChangeSet()[0].getNewValue();
        //删除了值
        if (StringUtils.isBlank(newValue)) {
            Map<String, FahDynMapFieldInfo> fieldInfoMap = this.getNeedRegListenerFieldMapFromCache();
            FahDynMapFieldInfo dynMapFieldInfo = fieldInfoMap.get(propName);
            if (null != dynMapFieldInfo && MappingValueType.INPUT == dynMapFieldInfo.getMappingValueType()) {
                dynMapFieldInfo.setCfgFieldNum("");
                this.getView().getPageCache().put(cacheKey_needRegListenerFieldMap, JSON.toJSONString(fieldInfoMap));
            }
        }
    }

    /**
     * 将界面录入的配置内容返回给父页面
     */
    protected void returnData() {
        Map<String, FahDynMapFieldInfo> fieldInfoMap = this.getNeedRegListenerFieldMapFromCache();
        //沿用入参中原有的配置对象，没有则新建
        String valueSetStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_valueSet");
        // Sized for all cached fields, though only input fields add an entry below.
        List<DynamicExtractFieldValueSetEntry> valueSetEntryList = new ArrayList<>(fieldInfoMap.size());
        DynamicExtractFieldValueSet valueSet;
        if (StringUtils.isNotEmpty(valueSetStr)) {
            valueSet = JSON.parseObject(valueSetStr, DynamicExtractFieldValueSet.class);
        } else {
            valueSet = new DynamicExtractFieldValueSet();
        }
        // Any entries from the incoming value set are replaced wholesale; its other properties are
        // kept.
        valueSet.setFieldValueSetEntry(valueSetEntryList);

        // One id is drawn per cached field; since only input fields take one, index stays inside
        // the array.
        long[] entryIds = DB.genLongIds("", fieldInfoMap.size());
        int index = 0;

        String needChooseTargetFieldStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_needChooseTargetField");
        String srcBillType = (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
        // Missing or unparsable "cacheKey_needChooseTargetField" counts as false, and then no
        // target field id is set on the entries.
        boolean needChooseTargetField = ObjectConverterFactory.getBoolean(needChooseTargetFieldStr, false);
        Map<Long, Long> targetFieldIdMap = new HashMap<>();
        // First pass: find the chosen target field per mapping type, read from row 0; a blank or
        // non-numeric selection is converted to 0.
        for (FahDynMapFieldInfo fieldInfo : fieldInfoMap.values()) {
            if (fieldInfo.isNeedChooseTargetField()) {
                String targetFieldIdStr = (String) this.getView().getModel().getValue(fieldInfo.getPageFieldNum(), 0);
                Long targetFieldId = ObjectConverterFactory.getLong(targetFieldIdStr, 0L);
                targetFieldIdMap.put(fieldInfo.getMapTypeId(), targetFieldId);
            }
        }

        for (FahDynMapFieldInfo fieldInfo : fieldInfoMap.values()) {
            //只返回输入的映射源
            if (fieldInfo.getMappingValueType() == MappingValueType.INPUT) {
                DynamicExtractFieldValueSetEntry valueSetEntry = new DynamicExtractFieldValueSetEntry();
                valueSetEntry.setEntryId(entryIds[index++]);
                valueSetEntry.setMappingId(fieldInfo.getMapTypeId());
                if (needChooseTargetField) {
                    // The lookup is by mapping type, so every input entry of a type carries that
                    // type's single target field id.
                    Long targetFieldId = targetFieldIdMap.get(fieldInfo.getMapTypeId());
                    valueSetEntry.setTargetFieldId(targetFieldId);
                }
                valueSetEntry.setSeq(fieldInfo.getSeq());
                String cfgFieldNum = fieldInfo.getCfgFieldNum();
                //配置值为数字id时按引用字段取值，否则按源字段取值
                if (ObjectConverterFactory.getLong(cfgFieldNum) != null) {
                    valueSetEntry.setGetValueType(ExtractTypeEnum.REFERENCE_FIELD);
                } else {
                    valueSetEntry.setGetValueType(ExtractTypeEnum.SOURCE_FIELD);
                }
                valueSetEntry.setOutputDataType(fieldInfo.getDataValueTypeEnum());
                valueSetEntry.setParam(fieldInfo.getMapStructFiledNum());
                // The raw configuration value is kept as text whichever extract type was chosen.
                valueSetEntry.setTextValue(cfgFieldNum);
                valueSetEntry.setBillType(srcBillType);
                valueSetEntryList.add(valueSetEntry);
            }
        }

        // Validation does not stop the return: the message, empty when everything is configured,
        // travels in showName for the parent to act on.
        String errInfo = this.checkSetting();
        valueSet.setShowName(errInfo);
        this.getView().returnDataToParent(JSON.toJSONString(valueSet));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Control ctlSource = (Control) evt.getSource();
        if (ctlSource.getKey().startsWith(prefix_toolbar)) {
            if (evt.getItemKey().startsWith(prefix_showMap)) {
                // "showmap2" becomes "2", which resolves to "mentry2" and then to its mapping type
                // id; every occurrence of the prefix is removed, not just the leading one.
                String index = evt.getItemKey().replace(prefix_showMap, "");
                Long mapTypeId = this.getMapTypeIdByIndex(index);
                // An unmapped slot converts to 0, so no form is opened for it.
                if (null != mapTypeId && 0L != mapTypeId) {
                    this.showMapTypeForm(mapTypeId);
                }
            } else if (evt.getItemKey().startsWith(prefix_showOwnOrg)) {
                String index = evt.getItemKey().replace(prefix_showOwnOrg, "");
                Long mapTypeId = this.getMapTypeIdByIndex(index);
                // Same index resolution as above, for the own-organization list of the slot's
                // mapping type.
                if (null != mapTypeId && 0L != mapTypeId) {
                    this.showMapOwnOrgListForm(mapTypeId);
                }
            }
        }

    }


    private Long getMapTypeIdByIndex(String index) {
        // Resolves a slot index string to the mapping type id stored for "mentry" plus that index,
        // with 0 when the slot is unmapped.
        Map<String, String> entryNumMapTypeIdMapFromCache = this.getEntryNumMapTypeIdMapFromCache();
        String mapEntryNum = prefix_mapEntry + index;
        String mapTypeIdStr = entryNumMapTypeIdMapFromCache.get(mapEntryNum);
        return ObjectConverterFactory.getLong(mapTypeIdStr, 0L);
    }

    private void showMapOwnOrgListForm(long mapTypeId) {
        FahDynMappingV3Util.showMapOwnOrgListForm(this.getView(), mapTypeId);
    }

    private void showMapTypeForm(long mapTypeId) {
        FahDynMappingV3Util.showMapTypeForm(this.getView(), mapTypeId);
    }


    protected void entryBuild() {
        // Builds the controls of each configured type's element in page order; relies on
        // getEntryElementFromCache returning an element for every configured type id.
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = this.getCurrPageMapTypeIdAndStructIdMap();
        for (Long typeId : mapTypeIdAndStructIdMap.keySet()) {
            EntryElement entryElement = getEntryElementFromCache(String.valueOf(typeId));
            entryElement.build(this.getView());
        }
    }

    protected EntryElement getEntryElementFromCache(String mapTypeIdStr) {
        // Two cache levels: ThreadCache keeps the map for the current request, and the page cache
        // keeps it across requests as a Base64 string. When neither holds it, buildEntryElementMap
        // creates it, and that build also fills the field-info, field-to-entry and entry-to-type
        // page caches.
        Map<String, EntryElement> cachedEntryElementMap = (Map<String, EntryElement>) ThreadCache.get(cacheKey_getEntryElement, () -> {
            String entryElementMapStr = this.getPageCache().get(cacheKey_getEntryElement);
            Map<String, EntryElement> entryElementMap;
            if (StringUtils.isEmpty(entryElementMapStr)) {
                entryElementMap = this.buildEntryElementMap();
                this.getPageCache().put(cacheKey_getEntryElement, SerializationUtils.serializeToBase64(entryElementMap));
            } else {
                entryElementMap = (Map<String, EntryElement>) SerializationUtils.deSerializeFromBase64(entryElementMapStr);
            }
            return entryElementMap;
        });
        // Unknown or null ids return null, which onGetControl checks for.
        return cachedEntryElementMap.get(mapTypeIdStr);
    }

    protected EntryElement getEntryElement(Long mapTypeId, Long mapStructId, int index) {
        // The entry number follows the slot index, e.g. index 4 gives "mentry4".
        String entryNum = prefix_mapEntry + index;
        EntryElement entryElement = new EntryElement(entryNum);
        // Building the child elements also records their field infos and their entry numbers in
        // the page cache.
        List<Element> elementList = this.buildEntryElement(mapTypeId, mapStructId, entryNum);
        entryElement.setItems(elementList);
        return entryElement;
    }

    protected List<Element> buildEntryElement(Long mapTypeId, Long mapStructId, String entryNum) {
        String needChooseTargetFieldStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_needChooseTargetField");
        String targetFieldFilterMapStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_targetFieldFilterMap");
        Map<String, String> targetFieldFilterMap;
        if (StringUtils.isNotEmpty(targetFieldFilterMapStr)) {
            // "cacheKey_targetFieldFilterMap" is optional; when absent an empty filter map is
            // passed on.
            targetFieldFilterMap = JSON.parseObject(targetFieldFilterMapStr, new TypeReference<Map<String, String>>() {
            }.getType());
        } else {
            targetFieldFilterMap = Collections.emptyMap();
        }
        Map<String, FahDynMapFieldInfo> fieldInfoMap = new HashMap<>(entry_count);
        boolean needChooseTargetField = ObjectConverterFactory.getBoolean(needChooseTargetFieldStr, false);
        // getElementList_config both returns the elements and fills fieldInfoMap with the field
        // infos of this mapping structure, keyed by page field number.
        List<Element> elementList = FahValMapInitColumnUtil.getElementList_config(mapStructId, entryNum, fieldInfoMap, needChooseTargetField, targetFieldFilterMap);


        for (FahDynMapFieldInfo fieldInfo : fieldInfoMap.values()) {
            // Each field info is stamped with its mapping type id, which restoring defaults,
            // returnData and checkSetting use to group fields by type.
            fieldInfo.setMapTypeId(mapTypeId);
            if (fieldInfo.isOwnOrg()) {
                // One display-name query runs for each own-organization field of the type.
                String ownOrgDisPlayName = FahDynMappingV3Util.queryOwnOrgDisPlayName(mapTypeId);
                fieldInfo.setOwnOrgDisPlayName(ownOrgDisPlayName);
            }
        }

        //所有的页面字段，缓存，方便后续取值，之前的不能删除，因为返回多个配置组的时候
        //后面实例化一个组的时候，是没有之前的字段信息的，后面添值的时候就没有值了
        Map<String, FahDynMapFieldInfo> fieldInfoMapFromCache = this.getNeedRegListenerFieldMapFromCache();
        Map<String, FahDynMapFieldInfo> fieldInfoMapAll = new HashMap<>(entry_count);
        // Cached entries are loaded first and this type's entries second, so on a repeated page
        // field number the newer info wins.
        fieldInfoMapAll.putAll(fieldInfoMapFromCache);
        fieldInfoMapAll.putAll(fieldInfoMap);
        this.getView().getPageCache().put(cacheKey_needRegListenerFieldMap, JSON.toJSONString(fieldInfoMapAll));

        Map<String, String> fieldNumAndEntryNumMap = new HashMap<>(entry_count);
        // Every element of this entry is mapped to the entry's number for onGetControl.
        for (Element element : elementList) {
            fieldNumAndEntryNumMap.put(element.getName(), entryNum);
        }

        Map<String, String> fieldNumAndEntryNumMapAll = new HashMap<>(entry_count);
        Map<String, String> fieldNumAndEntryNumMapCached = this.getFieldNumAndEntryNumMapAllFromCache();
        // Accumulated across types in the same way as the field infos, newer entries overwriting
        // older ones.
        fieldNumAndEntryNumMapAll.putAll(fieldNumAndEntryNumMapCached);
        fieldNumAndEntryNumMapAll.putAll(fieldNumAndEntryNumMap);
        this.getView().getPageCache().put(cacheKey_fieldNumAndEntryNumMap, JSON.toJSONString(fieldNumAndEntryNumMapAll));
        return elementList;
    }

    /**
     * 获取当前页面配置信息
     *
     * @return key：映射类型id，value：映射结构id
     */
    protected LinkedHashMap<Long, Long> getCurrPageMapTypeIdAndStructIdMap() {
        //key：映射类型id，value：映射结构id
        String mapTypeIdAndStructIdMapStr = (String) this.getView().getFormShowParameter().getCustomParam("cacheKey_CurrPageTypeStructIdMap");
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap;
        if (StringUtils.isEmpty(mapTypeIdAndStructIdMapStr)) {
            // Without the custom parameter the page has no slots, and every loop over this map
            // does nothing.
            mapTypeIdAndStructIdMap = new LinkedHashMap<>(0);
        } else {
            mapTypeIdAndStructIdMap = JSON.parseObject(mapTypeIdAndStructIdMapStr, new TypeReference<LinkedHashMap<Long, Long>>() {
            }.getType());
        }
        return mapTypeIdAndStructIdMap;
    }

    protected Map<String, FahDynMapFieldInfo> getNeedRegListenerFieldMapFromCache() {
        //获取缓存的值
        String needRegListenerFieldMapStr = this.getView().getPageCache().get(cacheKey_needRegListenerFieldMap);
        Map<String, FahDynMapFieldInfo> fieldInfoMapFromCache;
        if (StringUtils.isNotEmpty(needRegListenerFieldMapStr)) {
            fieldInfoMapFromCache = JSON.parseObject(needRegListenerFieldMapStr, new TypeReference<Map<String, FahDynMapFieldInfo>>() {
            }.getType());
        } else {
            fieldInfoMapFromCache = new HashMap<>(entry_count);
        }
        return fieldInfoMapFromCache;
    }

    protected Map<String, EntryElement> buildEntryElementMap() {
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = this.getCurrPageMapTypeIdAndStructIdMap();
        // Slots are numbered from 1 in the order of the configured map, matching getEntityType and
        // initViewCurrPage.
        Map<String, EntryElement> entryElementMap = new HashMap<>(mapTypeIdAndStructIdMap.size());
        Map<String, String> entryNumMapTypeIdMap = new HashMap<>(entry_count);
        Map<String, String> mapTypeIdEntryNumMap = new HashMap<>(entry_count);

        int index = 1;
        for (Map.Entry<Long, Long> mapTypeIdAndStructId : mapTypeIdAndStructIdMap.entrySet()) {
            Long mapTypeId = mapTypeIdAndStructId.getKey();
            Long mapStructId = mapTypeIdAndStructId.getValue();
            EntryElement entryElement = this.getEntryElement(mapTypeId, mapStructId, index++);
            entryElementMap.put(String.valueOf(mapTypeId), entryElement);
            entryNumMapTypeIdMap.put(entryElement.getName(), String.valueOf(mapTypeId));
            mapTypeIdEntryNumMap.put(String.valueOf(mapTypeId), entryElement.getName());
        }
        // Both lookups are rebuilt here, so they describe only the types configured on this page.
        this.getView().getPageCache().put(cacheKey_entryNumMapTypeIdMap, JSON.toJSONString(entryNumMapTypeIdMap));
        this.getView().getPageCache().put(cacheKey_mapTypeIdEntryNumMap, JSON.toJSONString(mapTypeIdEntryNumMap));

        return entryElementMap;
    }

    protected Map<String, String> queryMapTypeNameMapFromCache(Set<Long> mapTypeIdSet) {
        // An empty or null id set returns an empty map without touching the cache or querying.
        if (CollectionUtils.isEmpty(mapTypeIdSet)) {
            return Collections.emptyMap();
        }

        // After the first query the cached names are reused for every later call on this page,
        // whatever id set is passed.
        String mapTypeNameMapStr = this.getView().getPageCache().get(cacheKey_mapTypeNameMap);
        Map<String, String> mapTypeNameMap;
        if (StringUtils.isNotEmpty(mapTypeNameMapStr)) {
            mapTypeNameMap = JSON.parseObject(mapTypeNameMapStr, new TypeReference<Map<String, String>>() {
            }.getType());
        } else {
            mapTypeNameMap = FahDynMappingV3Util.queryMapTypeNameMapByGroup(mapTypeIdSet);
            // The names are stored with SerializationUtils.toJsonString and read back with
            // JSON.parseObject as a map of strings.
            this.getView().getPageCache().put(cacheKey_mapTypeNameMap, SerializationUtils.toJsonString(mapTypeNameMap));
        }
        return mapTypeNameMap;
    }

    protected Map<String, String> getFieldNumAndEntryNumMapAllFromCache() {
        // The key text is the same as cacheKey_fieldNumAndEntryNumMap; the result is always a new
        // mutable map, empty when nothing is cached.
        String fieldNumAndEntryNumMapStr = this.getView().getPageCache().get("fieldNumAndEntryNumMap");
        Map<String, String> fieldNumAndEntryNumMapAll = new HashMap<>(entry_count);
        if (StringUtils.isNotEmpty(fieldNumAndEntryNumMapStr)) {
            Map<String, String> fieldNumAndEntryNumMapCached = JSON.parseObject(fieldNumAndEntryNumMapStr, new TypeReference<Map<String, String>>() {
            }.getType());
            fieldNumAndEntryNumMapAll.putAll(fieldNumAndEntryNumMapCached);
        }
        return fieldNumAndEntryNumMapAll;
    }

    protected Map<String, String> getEntryNumMapTypeIdMapFromCache() {
        // An empty map is returned when buildEntryElementMap has not yet run on this page.
        String entryNumMapTypeIdMapStr = this.getView().getPageCache().get(cacheKey_entryNumMapTypeIdMap);
        Map<String, String> entryNumMapTypeIdMap;
        if (StringUtils.isNotEmpty(entryNumMapTypeIdMapStr)) {
            entryNumMapTypeIdMap = JSON.parseObject(entryNumMapTypeIdMapStr, new TypeReference<Map<String, String>>() {
            }.getType());
        } else {
            entryNumMapTypeIdMap = new HashMap<>(entry_count);
        }
        return entryNumMapTypeIdMap;
    }

    /**
     * 校验设置
     *
     * @return 错误消息
     */
    @Override
    public String checkSetting() {
        // Field infos of all types on the page; unconfigured ones are grouped per mapping type in
        // a TreeMap keyed by seq, so names print in seq order and a repeated seq keeps the last
        // name.
        Map<String, FahDynMapFieldInfo> fieldInfoMap = this.getNeedRegListenerFieldMapFromCache();
        Map<Long, TreeMap<Integer, String>> unConfigFieldMap = new HashMap<>(entry_count);
        for (FahDynMapFieldInfo fieldInfo : fieldInfoMap.values()) {
            // Every type gets a map even when none of its fields are missing; empty maps produce
            // no message below.
            Map<Integer, String> fieldNameMap = unConfigFieldMap.computeIfAbsent(fieldInfo.getMapTypeId(), k -> new TreeMap<>());
            if (fieldInfo.getMappingValueType() == MappingValueType.INPUT) {
                // An input field counts as unconfigured while its stored configuration value is
                // empty.
                if (StringUtils.isEmpty(fieldInfo.getCfgFieldNum())) {
                    fieldNameMap.put(fieldInfo.getSeq(), fieldInfo.getPageFieldName());
                }
            } else {
                if (fieldInfo.isNeedChooseTargetField()) {
                    String targetFieldIdStr = (String) this.getView().getModel().getValue(fieldInfo.getPageFieldNum(), 0);
                    Long targetFieldId = ObjectConverterFactory.getLong(targetFieldIdStr, 0L);
                    // A target-field field counts as unconfigured when row 0 holds no value that
                    // parses to a non-zero long.
                    if (null == targetFieldId || 0L == targetFieldId) {
                        fieldNameMap.put(fieldInfo.getSeq(), fieldInfo.getPageFieldName());
                    }
                }
            }
        }


        StringBuilder errorMsg = new StringBuilder();
        //获取分录名称，类型id key: mapTypeId
        LinkedHashMap<Long, Long> mapTypeIdAndStructIdMap = this.getCurrPageMapTypeIdAndStructIdMap();
        Map<String, String> mapTypeNameMap = this.queryMapTypeNameMapFromCache(mapTypeIdAndStructIdMap.keySet());
        // Messages follow the page's slot order, one line per type with missing fields.
        for (Long mapTypeId : mapTypeIdAndStructIdMap.keySet()) {
            TreeMap<Integer, String> fieldNameMap = unConfigFieldMap.get(mapTypeId);
            if (fieldNameMap != null && fieldNameMap.size() > 0) {
                String mapName = mapTypeNameMap.get(String.valueOf(mapTypeId));
                String pattern1 = ResManager.loadKDString("“%1$s”中，", "FahDynMappingV3EntryEdit_01", "fi-ai-formplugin");
                // For a type "A" with fields "X" and "Y" missing, the output becomes
                // “A”中，“X”、“Y”未配置。 followed by CRLF.
                errorMsg.append(String.format(pattern1, mapName));
                for (String fieldName : fieldNameMap.values()) {
                    String pattern2 = ResManager.loadKDString("“%1$s”、", "FahDynMappingV3EntryEdit_02", "fi-ai-formplugin");
                    errorMsg.append(String.format(pattern2, fieldName));
                }
                //删除末尾的中文顿号
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                String msg = ResManager.loadKDString("未配置。", "FahDynMappingV3EntryEdit_03", "fi-ai-formplugin");
                errorMsg.append(msg).append("\r\n");
            }
        }
        // An empty string means every input and target-field choice is configured.
        return errorMsg.toString();
    }
}
