/*
 * Drives the edit form for a mapping setup that pairs one or more source data types, called
 * factors, with one destination data type, row by row in the "entryentity" grid. The grid's
 * columns are not fixed. Each factor picked in the "ai_accountfactorlistf7" modal becomes a
 * "fieldmapentry" row with a generated field key. reBuildModelAndGrid then retypes the matching
 * entry properties and sends new column metadata to the client. Whenever the factors or the
 * destination change, the current data entity is serialized, the entry rows are deleted, the grid
 * is redrawn, and setSouceData replays the old values into new rows. The page cache carries state
 * between events: "inited" for the first getEntityType pass, DS_FIELDS for the current column
 * list, and "ignoreMaxRow" for the save-time row limit.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.formplugin.importhandler.BaseDataMapTypeImportHandler;
import kd.fi.ai.util.AiDynamicObjectSerializeUtil;
import kd.fi.ai.util.BaseDataMappingUtil;
import kd.fi.ai.util.DateUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

/**
 * 基础资料映射配置表单插件
 */
public class BasedataMappingEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
    /** 组织实体Id */
    private static final String BOS_ORG = "bos_org";
    /** 行政组织结构 */
    private static final String BOS_ADMINORG_STRUCTURE = "bos_adminorg_structure";
    /**
     * Value of the "type" field that selects rule mode, compared case-insensitively. The three
     * keys below name field groups whose visibility afterBindData and propertyChanged switch.
     */
    private static final String Rule = "rule";
    private final static String RuleField = "rulemappingfield";
    private final static String CustomField = "custommappingfield";
    private final static String PluginField = "pluginmappingfield";

    /** 页面缓存中复制id的key */
    private final static String KEY_AI_BDMCOPYID = "ai_bdm_copyid";
    /** 缓存动态字段信息key */
    private final static String DS_FIELDS = "DSFields";
    /**
     * Alignment value applied to every dynamically built column and its text.
     */
    private static final String CENTER = "center";

    /**
     * 数据绑定完成后，根据类型设置字段组可见性
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs first so the destination column's lookup filter is set whatever the record state.
        // It only acts when the destdatamapping property currently points at the cash flow item
        // entity.
        this.glCashFlowVersion();
        IDataModel model = this.getModel();
        OperationStatus stat = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(stat)) {
            // View status only disables saving here; registerListener also skips the click and F7
            // listeners in that status.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_save"});
        }

        // 取单据id
        Long id = 0L;
        // An id of 0 marks an unsaved record. When the page cache holds a value under
        // KEY_AI_BDMCOPYID, that id is used instead, so the copy is handled like an existing
        // record below.
        Object objId = model.getValue("id");
        if(objId != null){
            id = (Long)objId;
        }
        if(null != id && id.longValue() == 0){
            Object idPk = this.getPageCache().get(KEY_AI_BDMCOPYID);
            if(idPk != null){
                id = Long.parseLong(idPk.toString());
            }
        }

        // 根据类型显示字段组
        if(null != id && id.longValue() == 0){
            // 新增状态，根据类型显示
            this.getView().setVisible(false, PluginField, CustomField);
            // In a new record the plugin group stays hidden and the custom group follows the
            // "bycustom" checkbox.
            Boolean bycustom = (Boolean)model.getValue("bycustom");
            this.getView().setVisible(bycustom, CustomField);
        }else {
            // 复制、或编辑本身，根据数据隐藏字段
            String type = (String)model.getValue("type");
            // For an existing record only rule type shows the rule group. Any other type value
            // shows the plugin group alone.
            if(Rule.equalsIgnoreCase(type)){
                this.getView().setVisible(false, PluginField);
                Boolean bycustom = (Boolean)model.getValue("bycustom");
                this.getView().setVisible(bycustom, CustomField);
            }else {
                this.getView().setVisible(false, RuleField, CustomField);
            }
        }

        // factorvalue holds comma-separated source entity numbers as written by generateFactor.
        // For example, "a,b" is split, each part is resolved to a name, and the names are joined
        // again with commas into factorname.
        String factorValue = (String) this.getModel().getValue("factorvalue");
        if (StringUtils.isNotEmptyEx(factorValue)) {
            String[] factorValues = factorValue.split(",");
            String[] factorNames = FahEntityMetaHelper.batchGetFactorName(factorValues);
            String nameStr = StringUtils.join(factorNames, ",");
            this.getModel().setValue("factorname", nameStr);
        }

        int entryRowCount = getModel().getEntryRowCount("entryentity");
        // The limit comes from a system parameter with default 100000. A non-numeric value makes
        // parseInt throw NumberFormatException.
        String maxRowstr = SysParamConfig.get("BasedataMappingEntryMaxRows", "100000");
        // 最大行数限制
        int maxRow = Integer.parseInt(maxRowstr);
        // A record that already has more rows than the limit when loaded sets this flag.
        // beforeDoOperation then lets it be saved, and the flag lasts for the page's lifetime.
        if (entryRowCount > maxRow) {
            // 标识不进行行限制校验
            this.getPageCache().put("ignoreMaxRow", "ignoreMaxRow");
        }
    }

    /**
     * 操作执行之前监听事件
     * @param args 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Only "save" is checked; every other operation passes through unchanged.
        switch (key)
        {
            case "save":
                // Without the flag, rows are counted at save time. With the default limit, 100001
                // rows cancel the save and show a tip that carries the limit value.
                String ignoreMaxRow = this.getPageCache().get("ignoreMaxRow");
                if (ignoreMaxRow == null) {
                    String maxRowstr = SysParamConfig.get("BasedataMappingEntryMaxRows", "100000");
                    // 最大行数限制
                    int maxRow = Integer.parseInt(maxRowstr);
                    int entryRowCount = getModel().getEntryRowCount("entryentity");
                    if (entryRowCount > maxRow) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("配置分录行数超过%1$s行，请拆分成多个配置。", "VchTemplateEdit_120", "fi-ai-formplugin", Integer.valueOf(maxRow)));

                        // Leaves the method once the save is cancelled, so nothing else runs for
                        // this operation.
                        return;
                    }
                }
                break;
        }
    }

    /**
     * 注册控件事件
     * @param e
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OperationStatus stat = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.VIEW.equals(stat)) {
            // The click listener on factorname opens the factor picker, and the F7 listener on
            // destbasedata lets beforeF7Select add its filters.
            this.addClickListeners(new String[]{"factorname"});
            BasedataEdit destBaseDataEdit = (BasedataEdit)this.getView().getControl("destbasedata");
            destBaseDataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 设置原始数据
     * @param dataStr 序列化后数据值
     * @param typeStr 序列化后类型
     * @param idList id集合
     */
    public void setSouceData(String dataStr, String typeStr ,List<Long> idList){
        // Both strings come from serializing the data entity before its entry rows were deleted.
        // Without either one, no rows are rebuilt and the grid stays empty.
        if(null == dataStr || null == typeStr)
            return;

        DynamicObjectType type = (DynamicObjectType)SerializationUtils.deSerializeFromBase64(typeStr);
        DynamicObject editdata = AiDynamicObjectSerializeUtil.deserialize(dataStr, type);
        IDataModel model = this.getModel();

        // The snapshot's fieldmapentry lists the field key of every factor column, so values are
        // copied column by column using those keys, where the key still belongs to the same entity.
        DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
        Map<String, String> curKeys = new HashMap<>();
        for (DynamicObject cur : model.getEntryEntity("fieldmapentry")) {
            curKeys.put(cur.getString("fieldkey"), cur.getString("entityid"));
        }
        List<DSField> list = new ArrayList<>();
        for(DynamicObject map : mapdatas){
            if (!Objects.equals(map.getString("entityid"), curKeys.get(map.getString("fieldkey")))) {
                continue;
            }
            DSField ds = new DSField();
            ds.setDataType(map.getString("datatype"));
            ds.setEntityId(map.getString("entityid"));
            ds.setFieldKey(map.getString("fieldkey"));
            ds.setFieldName(new LocaleString(map.getString("fieldname")));
            list.add(ds);
        }

        DynamicObjectCollection coll = editdata.getDynamicObjectCollection("entryentity");
        if(null != coll && coll.size() > 0){
            // Creates one new row per snapshot row. index[i] pairs snapshot row i with its new
            // row, and i advances once per snapshot row.
            int[] index = model.batchCreateNewEntryRow("entryentity", coll.size());
            int i = 0;
            DynamicObjectType collType = coll.getDynamicObjectType();
            for(DynamicObject row : coll){
                for(DSField field : list){
                    String fieldKey = field.getFieldKey();
                    // A key listed in fieldmapentry but absent from the snapshot's row type is
                    // skipped, so it does not fail on the lookup.
                    if (collType.getProperty(fieldKey) != null) {
                        DynamicObject fieldData = row.getDynamicObject(fieldKey);
                        if(null != fieldData) {
                            // Only the id is set; the model resolves the referenced object through
                            // the property type that setFactorColumnMeta just set. A null cell in
                            // the snapshot leaves the new cell empty.
                            model.setValue(fieldKey, fieldData.getLong("id"), index[i]);
                        }
                    }
                }
                // 更新目标基础资料字段值
                if(!idList.isEmpty()) {
                    model.setValue("destdatamapping", idList.get(i), index[i]);
                }
                i ++;
            }
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Only the factorname field opens the picker; other clicked controls are ignored here.
        if ("factorname".equals(control.getKey())) {
            this.showFactorList();
        }
    }

    private void showFactorList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_accountfactorlistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The current factors are passed to the picker, keyed by entityid and serialized under the
        // custom parameter "info". With no factor rows the parameter is not set.
        DynamicObjectCollection fieldmapentry = this.getModel().getEntryEntity("fieldmapentry");
        if (null != fieldmapentry && fieldmapentry.size() != 0) {
            Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
            FactorInfo info = null;

            for(DynamicObject dyn : fieldmapentry){
                info = new FactorInfo();
                // datatype is parsed with parseInt, so a non-numeric value throws. Type 0 takes
                // the entity's name from its number, type 1 takes a name using entityid converted
                // to a long, and any other type uses the stored fieldname.
                info.setBDType(Integer.parseInt(dyn.getString("datatype")));
                info.setSrcEntityNumber((String)dyn.getString("entityid"));
                info.setSrcPropKey(dyn.getString("entityid"));

                String fieldname;
                if(0 == info.getBDType()){
                    fieldname = FahEntityMetaHelper.getEntityName(info.getSrcEntityNumber());
                }else if(1 == info.getBDType()){
                    fieldname = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(info.getSrcEntityNumber()));
                }else {
                    fieldname = dyn.getString("fieldname");
                }
                info.setSrcEntityName((String)fieldname);
                info.setFactorName((String)fieldname);
                // Rows sharing the same entityid overwrite each other, so only the last one
                // reaches the picker.
                factorInfoMap.put(dyn.getString("entityid"), info);
            }
            showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
        }

        // The action id must match the check in closedCallBack, or the picker's result is ignored.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        Object ret = event.getReturnData();
        // A null return, as when the picker closes without data, leaves the model unchanged.
        if ("ai_accountfactorlistf7".equals(event.getActionId()) && null != ret) {
            List<Map<String, String>> factorItems = (List)ret;
            // More than 10 items are rejected with a message, and nothing in the model is changed.
            if (factorItems.size() > 10) {
                this.getView().showMessage(ResManager.loadKDString("目前最多支持10个源数据。", "BasedataMappingEdit_2", "fi-ai-formplugin"));
                return;
            }
            this.generateFactor(factorItems);

        }
    }

    /**
     * 因子设置
     * @param factorItems
     */
    private void generateFactor(List<Map<String, String>> factorItems) {
        // The flow is: build a DSField list, write the names and values, snapshot the entity,
        // rewrite fieldmapentry, keep the destination ids, delete the rows, retype and redraw,
        // then replay the snapshot.
        IDataModel model = this.getModel();
        StringBuilder entityNumber = new StringBuilder();
        StringBuilder entityName = new StringBuilder();
        // Overwritten by each item's "fbdtype". Only values "0" and "1" receive a field key or
        // feed the per-type value lists.
        String bdType = "0";
        StringBuilder baseDataEntity = new StringBuilder();
        StringBuilder asstDataEntity = new StringBuilder();
        List<DSField> fields = new ArrayList<>(factorItems.size());
        //初始化序号
        int i = 0;
        //初始化序号
        int j = 0;
        //获取字段映射
        Map<String, String> fieldMaps = getFieldMap(factorItems);
        // Each picked item supplies fsrcentitynumber, fsrcentityname and fbdtype. Every item is
        // added to the combined name and value lists, whatever its type.
        for (Map<String, String> map : factorItems) {
            String srcentitynumber = map.get("fsrcentitynumber");
            String srcentityname = map.get("fsrcentityname");
            entityNumber.append(srcentitynumber).append(",");
            entityName.append(srcentityname).append(",");
            bdType = map.get("fbdtype");
            DSField dsField = new DSField();
            dsField.setDataType(bdType);
            dsField.setEntityId(srcentitynumber);

            // A factor that already had a column keeps its old field key, so its cell values
            // survive the replay in setSouceData. Only newly picked factors get a generated key.
            if (fieldMaps.get(srcentitynumber) == null) {
                String fieldKey = "";
                // Counters i and j number base data and assistant keys separately and skip keys
                // still held by kept factors. Example: kept {A: srcdatamapping0} and new factor C
                // with i=0. srcdatamapping0 is taken, so C gets srcdatamapping1 and i ends at 2. A
                // type other than "0" or "1" leaves the key unset.
                if ("0".equals(bdType)) {
                    baseDataEntity.append(srcentitynumber).append(",");
                    //设置字段标识
                    fieldKey = "srcdatamapping" + i;
                    //判断字段编码是否重复，重复则递增字段序号
                    while (fieldMaps.containsValue(fieldKey)) {
                        fieldKey = "srcdatamapping" + (++i);
                    }
                    dsField.setFieldKey(fieldKey);
                    i++;
                } else if ("1".equals(bdType)) {
                    asstDataEntity.append(srcentitynumber).append(",");
                    //设置字段标识
                    fieldKey = "assistsouce" + j;
                    //判断字段编码是否重复，重复则递增字段序号
                    while (fieldMaps.containsValue(fieldKey)) {
                        fieldKey = "assistsouce" + (++j);
                    }
                    dsField.setFieldKey(fieldKey);
                    j++;

                }

            } else {
                if ("0".equals(bdType)) {
                    baseDataEntity.append(srcentitynumber).append(",");
                } else if ("1".equals(bdType)) {
                    asstDataEntity.append(srcentitynumber).append(",");
                }
                dsField.setFieldKey(fieldMaps.get(srcentitynumber));
            }

            dsField.setFieldName(new LocaleString(srcentityname));
            fields.add(dsField);
        }

        // Each builder ends with a comma that is cut off, so "a,b," becomes "a,b". An empty
        // selection leaves factorname and factorvalue as they were.
        if (factorItems.size() > 0) {
            model.setValue("factorname", entityName.substring(0, entityName.length() - 1));
            model.setValue("factorvalue", entityNumber.substring(0, entityNumber.length() - 1));
        }

        // Base data and assistant entity numbers are also stored apart, in factorvalue_base and
        // factorvalue_asst.
        if (baseDataEntity.length() > 0) {
            model.setValue("factorvalue_base", baseDataEntity.substring(0, baseDataEntity.length() - 1));
        } else {
            model.setValue("factorvalue_base", null);
        }

        if (asstDataEntity.length() > 0) {
            model.setValue("factorvalue_asst", asstDataEntity.substring(0, asstDataEntity.length() - 1));
        } else {
            model.setValue("factorvalue_asst", null);
        }
        // The snapshot must be taken before fieldmapentry and the entry rows are rewritten,
        // because setSouceData rebuilds the rows from it.
        DynamicObject oriEntity = model.getDataEntity(true);
        // 序列化
        String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
        String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());

        this.saveFactorDataToModel(fields);
        // 保存数据id，后续用于数据设置
        List<Long> idList = getNotChangeBaseDataIds("destdatamapping");
        // Rows are cleared before the entry properties are retyped and the grid columns are
        // replaced.
        model.deleteEntryData("entryentity");
        // 目标基础资料类型
        DynamicObject desttype= (DynamicObject) this.getModel().getValue("destbasedata");
        this.reBuildModelAndGrid(fields, model.getDataEntityType(), desttype, true);
        // 设置原始数据
        this.setSouceData(dataStr, typeStr, idList);
    }

    /**
     * Returns the existing entityid to fieldkey pairs, but only for entities that are still
     * selected. Example: existing {A: srcdatamapping0, B: srcdatamapping1} with selection {A, C}
     * gives {A: srcdatamapping0}. Removing through keySet().retainAll changes the map itself.
     */
    private Map<String, String> getFieldMap(List<Map<String, String>> factorItems) {
        Map<String, String> factors = new HashMap<>(16);
        DynamicObjectCollection fieldMaps = this.getModel().getEntryEntity("fieldmapentry");
        for (DynamicObject fieldMap : fieldMaps) {
            factors.put(fieldMap.getString("entityid"), fieldMap.getString("fieldkey"));
        }
        Set<String> fields = new HashSet<>(16);
        for (Map<String, String> factorItem : factorItems) {
            fields.add(factorItem.get("fsrcentitynumber"));
        }
        factors.keySet().retainAll(fields);
        return factors;
    }

    /**
     * 生成的因子数据保持到因子分录中
     * @param refList 因子列表
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        IDataModel model = this.getModel();
        // Replaces every factor row, so the row order of fieldmapentry follows refList.
        model.deleteEntryData("fieldmapentry");
        for (DSField field : refList) {
            int rowIndex = model.createNewEntryRow("fieldmapentry");
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }

    /**
     * 根据所选值重建模型
     * @param list
     * @param mainEntityType
     */
    private void reBuildModelAndGrid(List<DSField> list,
                                     MainEntityType mainEntityType,
                                     DynamicObject desttype,
                                     boolean rebuildGrid) {
        // Order matters: the properties are retyped before the grid is drawn. The list is then
        // cached so propertyChanged can redraw without rebuilding it.
        this.setFactorColumnMeta(list, mainEntityType);
        this.drawGrid(list, mainEntityType, desttype, rebuildGrid);
        // Stored as JSON under DS_FIELDS and read back as DSField objects when destbasedata
        // changes.
        this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }

    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, DynamicObject asstacttype, boolean rebuildGrid) {
        // Column order is the sequence column, then one column per factor in list order, then the
        // destination column when one can be built.
        List<Map<String, Object>> cols = new ArrayList();
        // 序号列
        cols.add(this.createSeqColumn());
        if (refList != null) {
            Iterator refIt = refList.iterator();
            while(refIt.hasNext()) {
                DSField ref = (DSField)refIt.next();
                Map<String, Object> col = this.createBaseDataColumn(ref);
                cols.add(col);
            }
        }

        Map<String, Object> assCol = createAssTypeColumn(mainEntityType, asstacttype);
        if(assCol != null) {
            cols.add(assCol);
        }

        // With rebuildGrid false the columns are computed but never sent to the client. Every
        // caller here passes true.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            // Sends the new column set to the entryentity grid on the client through its
            // createGridColumns method.
            clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{meta});
        }

    }


    /**
     * 构造序号列
     * @return 列信息
     */
    private Map<String, Object> createSeqColumn() {
        Map<String, Object> col = new HashMap();
        col.put("dataIndex", "seq");
        // The sequence column is 60 wide and fixed in place when the grid pages.
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "BasedataMappingEdit_1", "fi-ai-formplugin")));
        col.put("type", "numberfield");
        col.put("isColPageFixed", true);
        return col;
    }

    private Map<String,Object> createBaseDataColumn(DSField ds){
        // The column is described as an entry field, and its client column map is taken from
        // createColumns.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign(CENTER);
        f7Field.setTextAlign(CENTER);
        f7Field.setAlignSelf(CENTER);
        f7Field.setWidth(new LocaleString("300"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        String displayProp = "number,name";//基础资料显示属性
        if("0".equals(ds.getDataType())) {
            BasedataField basedata = new BasedataField();
            // The administrative org structure entity is shown through bos_org, and its column
            // type is changed to "org" below.
            if (BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(ds.getEntityId())) {
                basedata.setBaseEntityId(BOS_ORG);
            } else {
                basedata.setBaseEntityId(ds.getEntityId());
            }

            basedata.setKey(ds.getFieldKey());
            basedata.setDisplayProp(displayProp);
            f7Field.setField(basedata);
        } else {
            // Any data type other than "0" is treated as assistant data, with entityId used as
            // both the type id and the parent id.
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            asstData.setDisplayProp(displayProp);
            f7Field.setField(asstData);
        }

        // Only the first generated column map is kept, and it is the one added to the grid.
        Map<String,Object> map = (Map) f7Field.createColumns().get(0);
        if(BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(ds.getEntityId())) {
            map.put("type","org");
        }
        return map;
    }

    /**
     * 目标基础资料映射列
     * @param mainEntityType 实体类型
     * @param asstacttype 基础资料信息
     * @return 列信息
     */
    private Map<String,Object> createAssTypeColumn(MainEntityType mainEntityType, DynamicObject asstacttype) {
        // With no destination chosen, drawGrid adds no destination column.
        if(asstacttype == null){
            return null;
        }

        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(asstacttype.getString("name")));
        f7Field.setFieldTextAlign(CENTER);
        f7Field.setTextAlign(CENTER);
        f7Field.setAlignSelf(CENTER);
        f7Field.setWidth(new LocaleString("300"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        // Besides building the column, this retypes the destdatamapping property on the shared
        // entity type, so its values load as the chosen entity.
        EntryProp entry = (EntryProp)mainEntityType.getProperty("entryentity");
        String entityNumber = asstacttype.getString("number");
        String displayProp = "number,name";

        // A destination without a number yields no column and leaves the property's type
        // unchanged.
        if(entityNumber != null){
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(entityNumber);
            basedata.setKey("destdatamapping");
            basedata.setDisplayProp(displayProp);
            f7Field.setKey("destdatamapping");
            f7Field.setField(basedata);
            BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("destdatamapping");
            prop.setBaseEntityId(entityNumber);
            prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
            return (Map) f7Field.createColumns().get(0);
        }else {
            return null;
        }
    }

    private void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType) {
        // This changes the property types on the entity type that is passed in. Each factor key
        // must exist as a property of the entry row type, or the cast result is null.
        EntryProp entry = (EntryProp)mainEntityType.getProperty("entryentity");
        BasedataProp prop;
        AssistantProp prop2;
        Iterator factorIt = refList.iterator();
        while(factorIt.hasNext()) {
            DSField field = (DSField)factorIt.next();
            if("0".equals(field.getDataType())){
                prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // The administrative org structure is stored as bos_org, matching the column built
                // in createBaseDataColumn.
                if (BOS_ADMINORG_STRUCTURE.equalsIgnoreCase(field.getEntityId())) {
                    prop.setBaseEntityId(BOS_ORG);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(BOS_ORG));
                } else if (StringUtils.isNotBlank(field.getEntityId())) {
                    // A failure to load the entity type is shown as a tip, and the loop goes on
                    // with the next factor.
                    try {
                        prop.setBaseEntityId(field.getEntityId());
                        prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                    } catch (Exception e) {
                        this.getView().showTipNotification(e.getMessage());
                    }
                }
            }else if("1".equals(field.getDataType())){
                // Assistant properties take entityId as both their parent id and their type id.
                prop2 = (AssistantProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop2.setAsstParentId(field.getEntityId());
                prop2.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * 数据导入完成后，分录的基础资料字段值设置
     * @param e 事件对象
     */
    public void afterImportData(ImportDataEventArgs e) {
        // 将业务数据设置到模型中
        (new BaseDataMapTypeImportHandler()).setSourceDataToModel(this.getModel(), getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();

        // Switching to rule type shows the rule group and shows the custom group per "bycustom".
        // Any other type shows only the plugin group.
        if(prop.getName().equals("type")){
            if("rule".equalsIgnoreCase(change[0].getNewValue().toString())){
                this.getView().setVisible(false, PluginField, CustomField);
                this.getView().setVisible(true, RuleField);
                this.getView().setVisible((Boolean)this.getModel().getValue("bycustom"), CustomField);
            }else{
                this.getView().setVisible(false, RuleField, CustomField);
                this.getView().setVisible(true, PluginField);
            }
        }else if(prop.getName().equals("bycustom")){
            // change[0]的是值是点击后的值
            this.getView().setVisible((Boolean)change[0].getNewValue(), CustomField);
        }else if (prop.getName().equals("destbasedata")) {
            /* 选择目标基础资料后，基础资料字段映射列设置，字段映射列数据格式设置 */
            String dsFields = this.getPageCache().get(DS_FIELDS);
            // When the cache is empty the list stays null; drawGrid then draws only the sequence
            // and destination columns.
            List<DSField> dsFieldList = null;
            if (StringUtils.isNotEmptyEx(dsFields)) {
                dsFieldList = SerializationUtils.fromJsonStringToList(dsFields, DSField.class);
            }
            // Uses the same snapshot, delete, redraw and replay steps as generateFactor. An empty
            // id list is passed, so the old destination values are not restored under the new
            // destination type.
            DynamicObject oriEntity = this.getModel().getDataEntity(true);
            // 序列化
            String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
            String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());
            this.getModel().deleteEntryData("entryentity");
            // setFactorColumnMeta is not called here, so the factor columns keep their types;
            // createAssTypeColumn retypes only the destination property.
            this.drawGrid(dsFieldList, this.getModel().getDataEntityType(), (DynamicObject) this.getModel().getValue("destbasedata"), true);
            // 设置原始数据
            this.setSouceData(dataStr, typeStr, Collections.EMPTY_LIST);
            // 现金流项目过滤
            this.glCashFlowVersion();
        }

    }

    /**
     * Reads each row's id through the name plus "_id" property, for example destdatamapping_id,
     * cast to Long and kept in row order.
     */
    private List<Long> getNotChangeBaseDataIds(String name){
        int count = getModel().getEntryRowCount("entryentity");
        List<Long> idList = new ArrayList<Long>(count);
        for(int i = 0; i < count; i ++){

            idList.add((Long) getModel().getValue(name + "_id", i));
        }

        return idList;
    }


    /**
     * 设置列，列的显示data源, 数据源都必须通过此事件设置
     * @param e 事件对象
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The first call loads the saved record by its pk, because the model has no data yet.
        // Later calls build the columns from the current model's fieldmapentry.
        if( this.getPageCache().get("inited") == null){
            MainEntityType entitytype = e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter)this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            if(pk != null){
                // Loaded by the form's pk and entity name. The factor list is built from the
                // stored fieldmapentry rows.
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection("fieldmapentry");
                List<DSField> list = new ArrayList<>();
                for(DynamicObject map : mapdatas){
                    DSField sd = new DSField();
                    sd.setDataType(map.getString("datatype"));
                    sd.setEntityId(map.getString("entityid"));
                    sd.setFieldKey(map.getString("fieldkey"));
                    // Type "0" takes the entity's display name. Other types look up the name in
                    // bos_assistantdatagroup by id, and an empty name is used when no row is
                    // found.
                    if ("0".equals(sd.getDataType())) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd.getEntityId());
                        LocaleString displayName = dataEntityType.getDisplayName();
                        sd.setFieldName(displayName);
                    } else {
                        DynamicObject obj = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name",
                            new QFilter[]{new QFilter("id", "=", ObjectConverterFactory.getLong(sd.getEntityId()))});
                        String name = Optional.ofNullable(obj).map(o -> o.getString("name")).orElse("");
                        sd.setFieldName(new LocaleString(name));
                    }
                    list.add(sd);
                }
                this.reBuildModelAndGrid(list, entitytype, editdata.getDynamicObject("destbasedata"), true);
                // The original entity type is returned after its properties were changed in place.
                e.setNewEntityType(entitytype);
            }
            // Set even when there is no pk, so a new record uses the model branch on every later
            // call.
            this.getPageCache().put("inited", "true");
        }else{
            // 目标基础资料
            DynamicObject asstacttype = (DynamicObject) this.getModel().getValue("destbasedata");
            DynamicObjectCollection mapdatas = this.getModel().getEntryEntity("fieldmapentry");
            List<DSField> list = new ArrayList<>();
            for(DynamicObject map : mapdatas){
                DSField sd = new DSField();
                sd.setDataType(map.getString("datatype"));
                sd.setEntityId(map.getString("entityid"));
                sd.setFieldKey(map.getString("fieldkey"));
                if ("0".equals(sd.getDataType())) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd.getEntityId());
                    LocaleString displayName = dataEntityType.getDisplayName();
                    sd.setFieldName(displayName);
                } else {
                    DynamicObject obj = QueryServiceHelper.queryOne("bos_assistantdatagroup", "name",
                        new QFilter[]{new QFilter("id", "=", ObjectConverterFactory.getLong(sd.getEntityId()))});
                    String name = Optional.ofNullable(obj).map(o -> o.getString("name")).orElse("");
                    sd.setFieldName(new LocaleString(name));
                }
                // Rows with a blank entityid are left out here, so they get no column and no
                // retyping.
                if(StringUtils.isNotBlank(map.getString("entityid"))) {
                    list.add(sd);
                }
            }
            MainEntityType entitytype = e.getOriginalEntityType();
            this.reBuildModelAndGrid(list, entitytype, asstacttype,true);
            e.setNewEntityType(entitytype);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Only the destination data type field receives the filters from BaseDataMappingUtil.
        if (StringUtils.isEquals(fieldKey, "destbasedata")) {
            QFilter[] baseDataFilters = BaseDataMappingUtil.getFilters();
            beforeF7SelectEvent.setCustomQFilters(Arrays.asList(baseDataFilters));
        }
    }

    /**
     * 现金流项目按结束日期过滤
     */
    private void glCashFlowVersion() {
        String baseEntityId = "gl_cashflowitem";
        // The destdatamapping control must be backed by a BasedataProp, whose base entity id may
        // have been changed by createAssTypeColumn.
        BasedataEdit control = (BasedataEdit) this.getControl("destdatamapping");
        String id = ((BasedataProp) control.getProperty()).getBaseEntityId();
        if (StringUtils.isEquals(id, baseEntityId)) {
            //只可以选择当前版本的现金流项目
            QFilter endDateFilter = new QFilter("enddate", "=", DateUtil.getEndDate());
            control.setQFilter(endDateFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // After marknormal or save, refresh reloads the form, which calls afterBindData and the
        // grid rebuild again.
        if ("marknormal".equals(operateKey) || "save".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
