/*
 * Drives an edit form whose grid columns are generated at runtime: one column per chosen factor
 * and one account column per chosen account table. The chosen factors live in fieldmapentry and
 * the tables in acctmapentry. getEntityType and reBuildModelAndGrid turn them into properties on a
 * cloned entity type and into grid controls. The page cache carries the serialized data, the
 * "inited" flag and pending row deletions between requests. Each grid row is stored as one saved
 * entryentity row per account table, and loadData folds those saved rows back into grid rows.
 * Factor or table changes go through rebuildDataEntity, which caches the data, rebuilds the type
 * and recreates the data so afterCreateNewData can restore it.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.formplugin.importhandler.AccountMapTypeImportHandler;
import kd.fi.ai.formplugin.service.AccountMapTypeService;
import kd.fi.ai.util.AiDynamicObjectSerializeUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.ai.util.DynamicModifyViewAndModelUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

/**
 * Registers itself as the F7 listener for account columns, the multi-table field and auxiliary
 * factor columns, so beforeF7Select sees all three kinds of lookup.
 */
public class AccountMapTypeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Page cache key for the serialized data entity that rebuildDataEntity stores and
     * afterCreateNewData reads; its presence sends afterCreateNewData down the restore path
     * instead of the default-book path.
     */
    private static final String ORIGINAL_ENTITY = "originalEntity";
    /**
     * Page cache key for the Base64-serialized entity type that goes with ORIGINAL_ENTITY; the
     * data is deserialized against this type because it carries the dynamic columns.
     */
    private static final String ORIGINAL_TYPE = "originalType";
    /**
     * Prefix of generated account column keys (accfieldshow0, accfieldshow1, ...); with "show"
     * removed it is also the name of the account field on each saved row.
     */
    private static final String ACCFIELDSHOW = "accfieldshow";
    /**
     * Prefix of generated auxiliary-data factor column keys; columns with this prefix get an
     * AssistantEdit in onGetControl.
     */
    private static final String ASSTFACTORSHOW = "asstfactorshow";
    /**
     * Prefix of generated base-data factor column keys; removing "show" gives the matching field
     * on saved rows, e.g. basefactorshow0 becomes basefactor0.
     */
    private static final String BASEFACTORSHOW = "basefactorshow";
    /**
     * 前端分录key
     **/
    private static final String ENTRY_SHOWENTITY = "entryentityshow";

    /**
     * Entry pairing each chosen account table (entryaccttable) with its generated column key
     * (acctfieldkey); every mapping of accounts to columns is read from it.
     */
    private static final String ENTRY_ACCTMAPENTRY = "acctmapentry";

    /**
     * Page cache key under which reBuildModelAndGrid keeps the JSON of the factor list it last
     * built.
     */
    private static final String DS_FIELDS = "DSFields";

    /**
     * 实际保存分录key
     **/
    private static final String ENTRY_SAVEENTITY = "entryentity";
    /**
     * 影响因素F7
     **/
    private static final String Key_FactorF7 = "factorname";

    /**
     * Comma-joined entity ids of all chosen factors in selection order; afterLoadData turns it
     * back into names for factorname.
     */
    private static final String Key_FactorValue = "factorvalue";

    /**
     * Comma-joined entity ids of only the factors whose data type is "0".
     */
    private static final String Key_FactorValue_BaseData = "factorvalue_basedata";

    /**
     * Comma-joined entity ids of only the factors whose data type is "1".
     */
    private static final String Key_FactorValue_AsstData = "factorvalue_asstdata";
    /**
     * Entry holding each chosen factor: datatype, entityid, fieldname and the generated fieldkey.
     */
    private static final String ENTRY_FIELDMAPENTRY = "fieldmapentry";
    /**
     * Multi-select account table field; changing it regenerates the account columns in
     * propertyChanged.
     */
    private static final String KEY_MULACCTTABLE = "mulaccttable";

    /**
     * Supplies runtime controls for the generated column keys, which are not in the designed form.
     * The prefix checks run before the account-key lookup, so a key starting with basefactorshow
     * or asstfactorshow never becomes an AccountEdit. Every control is bound to the grid entry so
     * its edits land on the current grid row.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Set<String> accFieldKeySet = new HashSet<>();
        // If reading acctmapentry throws, the set stays empty and account columns get no control
        // from this method.
        try {
            accFieldKeySet = getAcctTableFieldKeyFromModel();
        } catch (Exception ex) {

        }

        if (key.startsWith(BASEFACTORSHOW)) {
            BasedataEdit fieldEdit = new BasedataEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            e.setControl(fieldEdit);
        } else if (key.startsWith(ASSTFACTORSHOW)) {
            AssistantEdit fieldEdit = new AssistantEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            // Only auxiliary factor columns route their lookups through beforeF7Select, where the
            // use-org list may be replaced.
            fieldEdit.addBeforeF7SelectListener(this);
            e.setControl(fieldEdit);
        } else if (accFieldKeySet.contains(key)) {
            AccountEdit fieldEdit = new AccountEdit();
            fieldEdit.setKey(e.getKey());
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey(ENTRY_SHOWENTITY);
            e.setControl(fieldEdit);
        }

    }

    /**
     * Collects the account column keys from acctmapentry; duplicates collapse, and iteration
     * follows the HashSet, not the entry order.
     */
    private Set<String> getAcctTableFieldKeyFromModel() {
        Set<String> fieldKeySet = new HashSet<>();
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        for (DynamicObject map : acctMapdatas) {
            fieldKeySet.add(map.getString("acctfieldkey"));
        }
        return fieldKeySet;
    }

    /**
     * Collects the factor column keys from fieldmapentry; this set's iteration order fixes the
     * column order that loadData feeds to TableValueSetter.
     */
    private Set<String> getFactorFieldKeyFromModel() {
        Set<String> fieldKeySet = new HashSet<>();
        DynamicObjectCollection acctMapdatas = this.getModel().getEntryEntity(ENTRY_FIELDMAPENTRY);
        for (DynamicObject map : acctMapdatas) {
            fieldKeySet.add(map.getString("fieldkey"));
        }
        return fieldKeySet;
    }

    /**
     * The factor name click opens the factor picker, so it is wired only outside view mode.
     * Account columns get their F7 listener each time listeners are registered, because their keys
     * come from the model.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OperationStatus stat = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.VIEW.equals(stat)) {
            addClickListeners(Key_FactorF7);
        }

        Set<String> accFieldKeySet = new HashSet<>();
        try {
            accFieldKeySet = getAcctTableFieldKeyFromModel();
            this.getModel().updateCache();
        } catch (Exception ex) {

        }
        // Controls are fetched by the generated keys; a key that has no control yet is skipped.
        for (String accFieldKey : accFieldKeySet) {
            BasedataEdit accFieldEdit = (BasedataEdit) this.getControl(accFieldKey);
            if (accFieldEdit != null) {
                accFieldEdit.addBeforeF7SelectListener(this);
            }
        }
        // The multi-table field gets the listener so beforeF7Select can block it once the saved
        // rows exceed 1000.
        BasedataEdit mulaccttableEdit = (BasedataEdit) this.getControl(KEY_MULACCTTABLE);
        mulaccttableEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Import checks and the mapping of imported rows onto the model are handed to
     * AccountMapTypeImportHandler, with a fresh instance per event.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        new AccountMapTypeImportHandler().beforeImporChecktData(e);
    }

    public void afterImportData(ImportDataEventArgs e) {
        new AccountMapTypeImportHandler().setSourceDataToModel(getModel(), this.getView(), e);
    }

    /**
     * Only the save operation is intercepted; handleSaveAccountMap cancels it and runs its own
     * save, so the platform's default save never writes the grid entity.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // 界面内维护科目表、影响因素
        switch (key) {
            case "save":
                handleSaveAccountMap(args);
                break;
            default:
                break;
        }

    }

    /**
     * Grid rows are rebuilt from the saved rows after every load, because the grid entry itself is
     * filled only by loadData or afterCreateNewData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        loadData();
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            // In view mode the batch, map and save toolbar items are disabled in addition to the
            // read-only status.
            getView().setEnable(Boolean.FALSE, "advconbaritemap4", "advconbaritemap11", "advconbaritemap21", "batchfillentry", "bar_save");
        }
        // 返显名称
        String factorValue = (String) getModel().getValue("factorvalue");
        // factorname is rebuilt from the ids in factorvalue, e.g. "a,b" becomes two names joined
        // with a comma, in the same order.
        if (StringUtils.isNotEmptyEx(factorValue)) {
            String[] factorValues = factorValue.split(",");
            String[] factorNames = FahEntityMetaHelper.batchGetFactorName(factorValues);
            String nameStr = StringUtils.join(factorNames, ",");
            getModel().setValue("factorname", nameStr);
        }
    }

    /**
     * 加载分录数据
     */
    public void loadData() {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        Set<String> fieldKeySet = getFactorFieldKeyFromModel();
        Set<String> accFieldKeySet = getAcctTableFieldKeyFromModel();
        // Maps account table id to its column key, so each saved account can be routed into the
        // column of its table.
        Map<Long, String> accFieldMap = getAcctTableFieldMapFromModel();
        DynamicObjectCollection saveEntity = model.getEntryEntity(ENTRY_SAVEENTITY);

        if (null != saveEntity && !saveEntity.isEmpty()) {
            // 序号重新赋值为库中最新值。通过是否为0来判断数据是否已经更新。
            if (saveEntity.get(0).getInt("rowindex") == 0) {
                Long id = (Long) model.getValue("id");
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(id, "ai_accountmaptype");
                DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    entrys.get(i).set("rowindex", i + 1);
                }
                SaveServiceHelper.save(new DynamicObject[]{dyn});
                saveEntity = entrys;
            }
        }

        // With no saved entry, the grid is created from the still empty setter.
        if (null == saveEntity) {
            model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, vs);
            model.endInit();
            return;
        }

        // Factor keys take the first column indexes and account keys follow: with factor
        // basefactorshow0 and table key accfieldshow0 the indexes are 0 and 1. fieldKeyMap lets
        // each row array be filled by key.
        int fieldColIndex = 0;
        Map<String, Integer> fieldKeyMap = new HashMap<>(16);
        for (String fieldKey : fieldKeySet) {
            // 获取列索引
            vs.addField(fieldKey);
            fieldKeyMap.put(fieldKey, fieldColIndex++);
        }
        for (String accFieldKey : accFieldKeySet) {
            vs.addField(accFieldKey);
            fieldKeyMap.put(accFieldKey, fieldColIndex++);
        }
        Set<Integer> indexSet = new HashSet<>();
        // Despite its name, rows is the column count: one slot per factor key and account key in
        // each row array.
        int rows = fieldKeySet.size() + accFieldKeySet.size();
        for (DynamicObject saveRow : saveEntity) {
            int rowIndex = saveRow.getInt("rowindex");
            Object[] rowVal = new Object[rows];
            for (String fieldKey : fieldKeySet) {
                // Saved factor values are read from the field that drops "show" and adds "_id":
                // basefactorshow0 reads basefactor0_id.
                rowVal[fieldKeyMap.get(fieldKey)] = saveRow.get(fieldKey.replace("show", "") + "_id");
            }
            // The saved account is read from accfield, the same field handleSaveAccountMap writes.
            DynamicObject acct = saveRow.getDynamicObject(ACCFIELDSHOW.replace("show", ""));
            if (acct != null) {
                // The account's table picks the column; an account whose table is no longer in
                // acctmapentry adds nothing to the grid.
                String accFieldKey = accFieldMap.get(acct.get("accounttable_id"));
                if (accFieldKey != null) {
                    long acctId = acct.getLong("id");
                    rowVal[fieldKeyMap.get(accFieldKey)] = acctId;
                    // Saved rows that share a rowindex fold into one grid row: the first adds the
                    // row, and later ones only set their account column at rowIndex - 1. E.g.
                    // rowindex 1 with tables A and B gives one grid row holding both accounts.
                    // This requires rowindex to be 1-based and to follow the order in which grid
                    // rows are added.
                    if (indexSet.contains(rowIndex)) {
                        vs.set(accFieldKey, acctId, rowIndex - 1);
                    } else {
                        vs.addRow(rowVal);
                        indexSet.add(rowIndex);
                    }
                }
            } else {
                // A saved row without an account always adds a grid row that carries only its
                // factor values.
                vs.addRow(rowVal);
                indexSet.add(rowIndex);
            }
        }
        model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, vs);
        model.endInit();

        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_SHOWENTITY);
        // The limit comes from the system parameter AccountMapTypeEntryMaxRows, with a default of
        // 100000.
        String maxRowstr = SysParamConfig.get("AccountMapTypeEntryMaxRows", "100000");
        int maxRow = Integer.parseInt(maxRowstr);
        // When loaded data already exceeds the limit, the ignoreMaxRow flag lets
        // handleSaveAccountMap skip its row check, so such a bill can still be saved.
        if (entryRowCount > maxRow) {
            this.getPageCache().put("ignoreMaxRow", "ignoreMaxRow");
        }
    }

    /**
     * 保存科目转换
     */
    private void handleSaveAccountMap(BeforeDoOperationEventArgs args) {
        // A save already cancelled by another handler is left alone.
        if (args.isCancel()) {
            return;
        }
        // The platform save is always cancelled here; the entity is saved below through
        // OperationServiceHelper once the grid rows have been converted.
        args.setCancel(true);
        BaseShowParameter baseparam = (BaseShowParameter) getView().getFormShowParameter();
        String formId = baseparam.getFormId();
        // 数据交换前处理
        DynamicObject saveObj = getModel().getDataEntity(true);
        // 装载显示分录数据，映射保存分录数据
        DynamicObjectCollection showEntity = saveObj.getDynamicObjectCollection(ENTRY_SHOWENTITY);

        // 检查分录行数限制
        String ignoreMaxRow = this.getPageCache().get("ignoreMaxRow");
        // The row limit check is skipped when loadData has set ignoreMaxRow.
        if (ignoreMaxRow == null) {
            String maxRowstr = SysParamConfig.get("AccountMapTypeEntryMaxRows", "100000");
            int maxRow = Integer.parseInt(maxRowstr);
            if (showEntity != null && showEntity.size() > maxRow) {
                getView().showTipNotification(ResManager.loadKDString("配置分录行数超过%1$s行，请拆分成多个配置。", "VchTemplateEdit_120", "fi-ai-formplugin", maxRow));
                return;
            }
        }

        DynamicObjectCollection saveEntity = saveObj.getDynamicObjectCollection(ENTRY_SAVEENTITY);
        // Saved rows are regenerated from the grid on every save; none of the previous saved rows
        // survive.
        saveEntity.clear();
        Set<String> fieldKeySet = getFactorFieldKeyFromModel();
        Set<String> accFieldKeySet = getAcctTableFieldKeyFromModel();

        // saveValMap is reused for each grid row and cleared first, so values from the previous
        // row can't carry over.
        Map<String, Object> saveValMap = new HashMap<>(16);
        int seq = 1;
        if (showEntity != null) {
            for (DynamicObject showRow : showEntity) {
                saveValMap.clear();
                for (String fieldKey : fieldKeySet) {
                    Object value = showRow.get(fieldKey);
                    saveValMap.put(fieldKey, value);
                }
                // Each grid row yields one saved row per account column, whether or not that
                // column holds an account. E.g. 2 grid rows with tables on accfieldshow0 and
                // accfieldshow1 give 4 saved rows, seq 1 to 4, each carrying its grid row's factor
                // values. With no account tables, a grid row yields no saved rows.
                for (String accFieldKey : accFieldKeySet) {
                    DynamicObject row = saveEntity.addNew();
                    row.set("seq", seq++);
                    for (String fieldKey : fieldKeySet) {
                        // basefactorshow0 is written to basefactor0, the naming that loadData
                        // reads back.
                        String saveFieldKey = fieldKey.replace("show", "");
                        row.set(saveFieldKey, saveValMap.get(fieldKey));
                    }
                    DynamicObject accVal = showRow.getDynamicObject(accFieldKey);
                    if (accVal != null) {
                        String accField = ACCFIELDSHOW.replace("show", "");
                        row.set(accField, accVal);
                        // Both the reference and its _id are set on the saved row.
                        row.set(accField + "_id", accVal.getLong("id"));
                    }
                }
            }
        }
        DynamicObject originObj = null;
        long pkId = saveObj.getLong("id");
        // For an existing bill the stored object is reloaded and the form data is copied onto it.
        // copyDynamicObjectData walks the target's properties and skips the grid entry, so only
        // fields of the stored type are written. A new bill (id 0) is saved as the form object
        // itself.
        if (pkId != 0) {
            // 更新
            originObj = BusinessDataServiceHelper.loadSingle(pkId, formId);
            // 赋值数据
            copyDynamicObjectData(saveObj, originObj);
        } else {
            // 新数据
            originObj = saveObj;
        }

        Save save = (Save) args.getSource();
        OperateOption option = save.getOption();
        // The save operation's own options are reused so the caller's settings still apply; a
        // fresh option is created when there are none.
        option = option == null ? OperateOption.create() : option;
        OperationResult result = OperationServiceHelper.executeOperate("save", formId,
                new DynamicObject[]{originObj}, option);
        // On failure the result is shown only when it asks to be shown.
        if (!result.isSuccess()) {
            if (result.isShowMessage()) {
                getView().showOperationResult(result);
            }
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountMapTypeEdit_6", "fi-ai-formplugin", new Object[0]));
            List<Object> pkIdList = result.getSuccessPkIds();
            // The new primary key is written back, so a new bill counts as existing at the next
            // save.
            getModel().setValue("id", pkIdList.get(0));

            // abnormalscan is read back from the stored row so the form shows the value left there
            // after the save.
            DynamicObject[] objects = BusinessDataServiceHelper.load("ai_accountmaptype",
                    "abnormalscan", new QFilter[]{new QFilter("id", "=", pkIdList.get(0))});
            if(objects!=null&&objects.length>0) {
                getModel().setValue("abnormalscan", objects[0].get("abnormalscan"));
            }
            // Marking the data unchanged keeps the form from treating the just-saved state as
            // unsaved edits.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 数据赋值
     */
    @SuppressWarnings("unchecked")
    public void copyDynamicObjectData(DynamicObject from, DynamicObject to) {
        // Walks the target's properties, so a property that only the source has is never copied;
        // each target property is read from the source by name.
        DataEntityPropertyCollection propColl = to.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            // The grid entry is skipped because it is derived from the saved rows and filled
            // separately by loadData or afterCreateNewData.
            if (ENTRY_SHOWENTITY.equals(propName)) {
                continue;
            }
            // Plain entry collections are replaced wholesale: the target is cleared and each
            // source row is copied recursively into a new row, so nested entries are handled the
            // same way.
            if (prop instanceof DynamicCollectionProperty && !(prop instanceof DynamicLocaleProperty)) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);
                toColl.clear();
                for (DynamicObject fromRow : fromColl) {
                    DynamicObject toRow = toColl.addNew();
                    copyDynamicObjectData(fromRow, toRow);
                }
            } else if (prop instanceof DynamicLocaleProperty) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);
                toColl.clear();
                // Locale collections copy values by position, not by name: the i-th target
                // property takes the i-th source property, so both types must list their
                // properties in the same order.
                DataEntityPropertyCollection fromPropColl = fromColl.getDynamicObjectType().getProperties();
                DataEntityPropertyCollection toPropColl = toColl.getDynamicObjectType().getProperties();
                for (DynamicObject fromRow : fromColl) {
                    DynamicObject toRow = toColl.addNew();
                    for (int i = 0; i < toPropColl.size(); i++) {
                        IDataEntityProperty toProp = (IDataEntityProperty) toPropColl.get(i);
                        IDataEntityProperty fromProp = (IDataEntityProperty) fromPropColl.get(i);
                        toRow.set(toProp, fromRow.get(fromProp));
                    }
                }
            } else {
                // Simple and reference properties copy the source value as it is.
                to.set(propName, from.get(propName));
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();

        // The factor picker is refused once the saved entry holds more than 1000 rows, because a
        // factor change rebuilds and reloads all form data.
        if (c.getKey().equals(Key_FactorF7)) {
            if (this.getModel().getEntryRowCount("entryentity") > 1000) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前数据处理量超过1000行，请通过导出导入数据方式添加影响因素或科目表。", "AccountMapTypeEdit_7",
                                "fi-ai-formplugin", new Object[0]));
                return;
            }
            this.showFactorList();
        }
    }

    /**
     * 复制
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter param = (BillShowParameter) getView().getFormShowParameter();
        // The source bill is reloaded from storage by the pk in the show parameter rather than
        // taken from the copied model.
        DynamicObject copyFrom = BusinessDataServiceHelper.loadSingle(param.getPkId(), "ai_accountmaptype");
        DataEntityPropertyCollection propColl = copyFrom.getDataEntityType().getProperties();
        // Row primary keys in every top-level collection are cleared so the copied rows are
        // inserted as new rows and do not point at the source's rows.
        for (IDataEntityProperty prop : propColl) {
            if (prop instanceof DynamicCollectionProperty) {
                clearEntryPkValue(copyFrom, prop.getName());
            }
        }

        copyDynamicObjectData(copyFrom, getModel().getDataEntity(true));
        // loadData then rebuilds the grid from the copied saved rows.
        loadData();
        // The identity fields are cleared last so the copy saves as a new bill with its own number
        // and name.
        getModel().setValue("id", null);
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        getModel().setValue("masterid", null);
    }

    /**
     * 新增
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String dataStr = this.getPageCache().get(ORIGINAL_ENTITY);
        // A cached ORIGINAL_ENTITY means this creation comes from rebuildDataEntity, so the prior
        // data is restored into the rebuilt type; otherwise it is a plain new bill and only the
        // book defaults are set.
        if (dataStr != null) {
            String typeStr = this.getPageCache().get(ORIGINAL_TYPE);
            this.getPageCache().remove(ORIGINAL_ENTITY);
            this.getPageCache().remove(ORIGINAL_TYPE);
            DynamicObjectType type = (DynamicObjectType) SerializationUtils.deSerializeFromBase64(typeStr);
            DynamicObject editdata = AiDynamicObjectSerializeUtil.deserialize(dataStr, type);

            IDataModel model = this.getModel();

            // 影响因素
            DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection(ENTRY_FIELDMAPENTRY);
            // fieldmapentry and acctmapentry are rewritten first from the cached data, which
            // already holds the new factor and table choices.
            List<DSField> list = new ArrayList<>();
            for (DynamicObject map : mapdatas) {
                DSField ds = new DSField();
                ds.setDataType(map.getString("datatype"));
                ds.setEntityId(map.getString("entityid"));
                ds.setFieldKey(map.getString("fieldkey"));
                ds.setFieldName(new LocaleString(map.getString("fieldname")));
                list.add(ds);
            }
            saveFactorDataToModel(list);

            // 科目表
            DynamicObjectCollection acctMapdatas = editdata.getDynamicObjectCollection(ENTRY_ACCTMAPENTRY);
            List<AcctTableField> acctTblist = new ArrayList<>();
            for (DynamicObject map : acctMapdatas) {
                AcctTableField field = new AcctTableField();
                DynamicObject acctTb = map.getDynamicObject("entryaccttable");
                field.setAcctTableId(acctTb.getLong("id"));
                field.setAcctTableName(acctTb.getString("name"));
                field.setFieldKey(map.getString("acctfieldkey"));
                acctTblist.add(field);
            }
            saveAcctTableMapToModel(acctTblist);

            // The grid rows are taken before the copy, because copyDynamicObjectData skips the
            // grid entry and these rows must be replayed by hand.
            DynamicObjectCollection coll = editdata.getDynamicObjectCollection(ENTRY_SHOWENTITY);

            copyDynamicObjectData(editdata, model.getDataEntity(true));

            // Maps each table id to its new column key, so accounts follow their table even when
            // column keys shift. E.g. with A on accfieldshow0 and B on accfieldshow1, reselecting
            // B alone moves B's accounts to accfieldshow0 and drops A's.
            Map<Long, String> tableKeyMap = new HashMap<>(16);
            for (AcctTableField acctTableField : acctTblist) {
                tableKeyMap.put(acctTableField.getAcctTableId(), acctTableField.getFieldKey());
            }

            if (coll != null && coll.size() > 0) {
                // One grid row is created per cached row; index[i] gives the position of the new
                // row.
                int[] index = model.batchCreateNewEntryRow(ENTRY_SHOWENTITY, coll.size());
                int i = 0;
                DynamicObjectType collType = coll.getDynamicObjectType();
                DataEntityPropertyCollection props = collType.getProperties();
                for (DynamicObject row : coll) {
                    for (DSField field : list) {
                        String fieldKey = field.getFieldKey();
                        // A factor column is replayed only if the cached row type had it, so newly
                        // added factors start empty.
                        if (collType.getProperty(fieldKey) != null) {
                            DynamicObject fieldData = row.getDynamicObject(fieldKey);
                            if (fieldData != null) {
                                model.setValue(fieldKey, fieldData.getLong("id"), index[i]);
                            }
                        }
                    }
                    for (IDataEntityProperty prop : props) {
                        String propName = prop.getName();
                        // Every account property of the cached type is scanned, skipping its _id
                        // companion, and each account is placed by its accounttable_id rather than
                        // by its old key.
                        if (propName.startsWith(ACCFIELDSHOW) && !propName.endsWith("_id")) {
                            DynamicObject fieldData = row.getDynamicObject(propName);
                            if (fieldData != null) {
                                long acctTabId = fieldData.getLong("accounttable_id");
                                String fieldKey = tableKeyMap.get(acctTabId);
                                if (fieldKey != null) {
                                    model.setValue(fieldKey, fieldData.getLong("id"), index[i]);
                                }
                            }
                        }
                    }
                    i++;
                }
            }

            // The cache update and view refresh push the rebuilt model and grid to the client.
            model.updateCache();
            this.getView().updateView();
        } else {
            // The org comes from the orgID cache entry written on an org change, and otherwise
            // from createorg_id.
            Long currentSignOrgId = 0L;
            if (this.getPageCache().get("orgID") != null) {
                currentSignOrgId = Long.valueOf(this.getPageCache().get("orgID"));
            } else {
                currentSignOrgId = Long.parseLong(getModel().getValue("createorg_id") + "");
            }
            DynamicObject book = getMainBook(currentSignOrgId);
            // If that org has no matching book, the value of the org field is tried instead.
            if (book == null) {
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (org != null) {
                    book = getMainBook(org.getLong("id"));
                }
            }
            // Book type and account table default from the book that was found; with no book, both
            // keep their values.
            if (book != null) {
                this.getModel().setValue("booktype", book.getLong("bookstype.id"));
                this.getModel().setValue("accttable", book.getLong("accounttable.id"));
            }
        }
    }

    /**
     * Uses queryOne, so it returns the first book of the org whose book type has accounttype "1",
     * or null when none matches.
     */
    private DynamicObject getMainBook(Long currentSignOrgId) {
        // 过滤主账簿
        QFilter orgFilter = new QFilter("org", "=", currentSignOrgId);
        QFilter typeFilter = new QFilter("bookstype.accounttype", "=", "1");
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,bookstype.id,accounttable.id,org.id",
                new QFilter[]{orgFilter, typeFilter});
        return book;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = getView().getModel();
        Object ret = e.getReturnData();
        // Only results from the factor picker are handled; a null return changes nothing.
        if (ret != null && e.getActionId().equals("ai_accountfactorlistf7")) {
            List<Map<String, String>> factorItems = (List<Map<String, String>>) ret;
            // A selection of more than 10 factors is rejected whole, and the current factors stay
            // untouched.
            if (factorItems.size() > 10) {
                this.getView().showMessage(ResManager.loadKDString("目前支持最多10个影响因素。", "AccountMapTypeEdit_8", "fi-ai-formplugin", new Object[0]));
                return;
            }
            this.getModel().updateCache();
            String entityNumber = "";
            String entityName = "";
            String fbdtype = "0";
            String baseDataEntity = "";
            String asstDataEntity = "";

            List<DSField> fields = new ArrayList<>(10);
            int i = 0, j = 0;
            // Factors that stay selected keep their column key; fieldMaps holds entityid to
            // fieldkey for them.
            Map<String, String> fieldMaps = getFieldMap(factorItems);
            for (Map<String, String> map : factorItems) {
                entityNumber += map.get("fsrcentitynumber") + ",";
                entityName += map.get("fsrcentityname") + ",";
                // fbdtype "0" factors are collected as base data and "1" as auxiliary data; the
                // split fills factorvalue_basedata and factorvalue_asstdata.
                fbdtype = map.get("fbdtype");
                if ("0".equals(fbdtype)) {
                    baseDataEntity += map.get("fsrcentitynumber") + ",";
                } else if ("1".equals(fbdtype)) {
                    asstDataEntity += map.get("fsrcentitynumber") + ",";
                }
                DSField field = new DSField();
                String entity = map.get("fsrcentitynumber");
                field.setDataType(fbdtype);
                field.setEntityId(entity);
                String fieldF;
                if (fieldMaps.get(entity) != null) {
                    field.setFieldKey(fieldMaps.get(entity));
                } else {
                    // A new factor takes the lowest free number for its prefix, skipping keys held
                    // by kept factors, and the counter moves past each number it assigns so new
                    // factors don't collide. E.g. with X kept on basefactorshow0 and new base-data
                    // Y and Z, Y gets basefactorshow1 and Z gets basefactorshow2.
                    fieldF = "";
                    if ("0".equals(fbdtype)) {
                        while (fieldMaps.containsValue((fieldF = BASEFACTORSHOW + i))) {
                            i++;
                        }
                        field.setFieldKey(fieldF);
                        i++;
                    } else if ("1".equals(fbdtype)) {
                        while (fieldMaps.containsValue((fieldF = ASSTFACTORSHOW + j))) {
                            j++;
                        }
                        field.setFieldKey(fieldF);
                        j++;
                    }
                }

                field.setFieldName(new LocaleString(map.get("fsrcentityname")));
                fields.add(field);
            }

            // The trailing comma is cut only when something was appended.
            if (factorItems.size() > 0) {
                entityNumber = entityNumber.substring(0, entityNumber.length() - 1);
                entityName = entityName.substring(0, entityName.length() - 1);
            }
            if (baseDataEntity.endsWith(",")) {
                baseDataEntity = baseDataEntity.substring(0, baseDataEntity.length() - 1);
            }
            if (asstDataEntity.endsWith(",")) {
                asstDataEntity = asstDataEntity.substring(0, asstDataEntity.length() - 1);
            }
            // The name and id strings are written first, then the factor entry, and the entity is
            // rebuilt with the current account tables so both sets of columns survive.
            model.setValue("factorname", entityName);
            model.setValue("factorvalue", entityNumber);
            model.setValue(Key_FactorValue_BaseData, baseDataEntity);
            model.setValue(Key_FactorValue_AsstData, asstDataEntity);
            saveFactorDataToModel(fields);
            List<AcctTableField> acctFieldList = getAcctTableFieldFromModel();
            // 重建实体
            rebuildDataEntity(fields, acctFieldList);
        }
    }

    /**
     * 重建实体
     */
    private void rebuildDataEntity(List<DSField> dsList, List<AcctTableField> accTabList) {
        IDataModel model = getModel();
        DynamicObject oriEntity = model.getDataEntity(true);
        // The current data and its type are serialized into the page cache, where
        // afterCreateNewData reads them back to refill the new model.
        String dataStr = AiDynamicObjectSerializeUtil.serialize(oriEntity, oriEntity.getDynamicObjectType());
        this.getPageCache().put(AccountMapTypeEdit.ORIGINAL_ENTITY, dataStr);
        String typeStr = SerializationUtils.serializeToBase64(oriEntity.getDynamicObjectType());
        this.getPageCache().put(AccountMapTypeEdit.ORIGINAL_TYPE, typeStr);

        // 加载动态属性-影响因素及科目表
        reBuildModelAndGrid(dsList, accTabList, getModel().getDataEntityType(), true);

        // Creating new data on the rebuilt type discards the current rows; the restore relies on
        // afterCreateNewData finding ORIGINAL_ENTITY.
        model.beginInit();
        model.createNewData(new DynamicObject(model.getDataEntityType()));
        model.endInit();
    }

    /**
     * 显示影响因素界面
     */
    private void showFactorList() {
        IDataModel model = getModel();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_accountfactorlistf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // With bill types chosen, the picker gets EntitySet, the entities shared by all chosen
        // bill types plus mapped base data; with none, no such list is passed.
        DynamicObjectCollection billTypes = (DynamicObjectCollection) this.getModel().getValue("billtypes");
        if (billTypes != null && billTypes.size() > 0) {
            Set<String> propEntitys = getPropEntitysAll(billTypes);
            showParameter.setCustomParam("EntitySet", SerializationUtils.toJsonString(propEntitys));
        }

        DynamicObjectCollection fieldmapentry = model.getEntryEntity(ENTRY_FIELDMAPENTRY);
        // The current factors are passed under info, so the picker receives the existing choice.
        buildInfoParam(showParameter, fieldmapentry);
        // The callback id matches the one closedCallBack checks.
        CloseCallBack closeCallBack = new CloseCallBack(this, "ai_accountfactorlistf7");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 回显页面
     */
    private void buildInfoParam(FormShowParameter showParameter, DynamicObjectCollection fieldmapentry) {
        // Nothing is passed when no factors exist. Entries are keyed by entityid, so of two
        // factors on the same entity only the last is kept.
        if (fieldmapentry.size() != 0) {
            Map<Object, FactorInfo> factorInfoMap = new HashMap<>();
            FactorInfo info = null;
            for (DynamicObject dyn : fieldmapentry) {
                info = new FactorInfo();
                info.setBDType(Integer.parseInt(dyn.getString("datatype")));
                info.setSrcEntityNumber(dyn.getString("entityid"));
                // The entity id also serves as the source property key.
                info.setSrcPropKey(dyn.getString("entityid"));
                String fieldname = null;
                // Names come from entity metadata by number for type 0, by numeric id for type 1,
                // and otherwise from the stored fieldname.
                if (0 == info.getBDType()) {
                    fieldname = FahEntityMetaHelper.getEntityName(info.getSrcEntityNumber());
                } else if (1 == info.getBDType()) {
                    fieldname = FahEntityMetaHelper.getEntityName(ObjectConverterFactory
                            .getLong(info.getSrcEntityNumber()));
                } else {
                    fieldname = dyn.getString("fieldname");
                }

                info.setSrcEntityName(fieldname);
                info.setFactorName(fieldname);
                factorInfoMap.put(dyn.getString("entityid"), info);
            }
            showParameter.setCustomParam("info", GLUtil.toSerializedString(factorInfoMap));
        }

    }

    /**
     * 适用单据类型可多选，取交集
     */
    private Set<String> getPropEntitysAll(DynamicObjectCollection billTypes) {
        Set<String> propEntitys = null;
        // With several bill types the result is their intersection, built with retainAll on the
        // first set; e.g. {a,b,c} and {b,c,d} give {b,c}. An empty collection yields null.
        if (billTypes.size() == 1) {
            propEntitys = DapUtil.getBillPropEntitys(((DynamicObject) billTypes.get(0))
                    .getString("fbasedataid_id"));
        } else if (billTypes.size() > 1) {
            for (DynamicObject billType : billTypes) {
                Set<String> propEntitysTmp = DapUtil
                        .getBillPropEntitys(billType.getString("fbasedataid_id"));
                if (propEntitys == null) {
                    propEntitys = propEntitysTmp;
                } else {
                    propEntitys.retainAll(propEntitysTmp);
                }
            }
        }
        // Every destination entity of ai_basedatamapping is added to any non-null result, even an
        // empty intersection, so mapped base data is always offered.
        if (propEntitys != null) {
            // 获取基础资料序转映射取基础资料
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_basedatamapping",
                    "id,destbasedata.id", null, null)) {

                for (Row dataMap : ds) {
                    propEntitys.add(dataMap.getString("destbasedata.id"));
                }
            }
        }

        return propEntitys;
    }

    /**
     * 清除非适用单据中包含的影响因素
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String pName = e.getProperty().getName();
        IDataModel model = getModel();
        // Only a change of billtypes is checked; the old ids are kept so that answering No can
        // restore them.
        if ("billtypes".equals(pName)) {
            DynamicObjectCollection oldValue = (DynamicObjectCollection) ((ChangeData[]) e.getChangeSet())[0].getOldValue();
            List<String> ovl = new ArrayList<>();
            for (DynamicObject dyn : oldValue) {
                ovl.add(dyn.getString("fbasedataid_id"));
            }
            Object[] newValue = null;
            // The new value arrives either as an id array or as a map keyed by id, and both become
            // an id array.
            if (((ChangeData[]) e.getChangeSet())[0].getNewValue() instanceof Object[]) {
                newValue = (Object[]) ((ChangeData[]) e.getChangeSet())[0].getNewValue();
            } else {
                Map<String, DynamicObject> newValueColl = (HashMap<String, DynamicObject>) ((ChangeData[]) e.getChangeSet())[0]
                        .getNewValue();
                if (newValueColl != null) {
                    newValue = newValueColl.keySet().toArray();
                }
            }
            // An empty new selection deletes nothing and shows no prompt.
            if (newValue != null && newValue.length > 0) {
                Map<Integer, String> basRow = new HashMap<>();
                List<Integer> auxiliaryRowIndex = new ArrayList<>();
                // 基础资料与辅助资料行索引
                DynamicObjectCollection fieldmapentry = model.getEntryEntity(ENTRY_FIELDMAPENTRY);
                // Rows are split by datatype: "0" rows are kept with their entity id, and all
                // other rows are treated as auxiliary.
                for (int i = 0; i < fieldmapentry.size(); i++) {
                    if (fieldmapentry.get(i).getString("datatype").equals("0")) {
                        basRow.put(i, fieldmapentry.get(i).getString("entityid"));
                    } else {
                        auxiliaryRowIndex.add(i);
                    }
                }

                List<Integer> deleteRows = new ArrayList<>();
                Set<String> aftPropEntitys = null;
                aftPropEntitys = getpropEntitys(newValue);
                // All auxiliary rows are marked for deletion when the allowed set lacks
                // bos_assistantdatagroup, and a base-data row is marked when its entity is not in
                // the set. A null set marks nothing.
                if (auxiliaryRowIndex.size() != 0 && aftPropEntitys != null
                        && !aftPropEntitys.contains("bos_assistantdatagroup")) {
                    deleteRows.addAll(auxiliaryRowIndex);
                }

                for (Map.Entry<Integer, String> ety : basRow.entrySet()) {
                    if (aftPropEntitys != null && !aftPropEntitys.contains(basRow.get(ety.getKey()))
                    ) {
                        deleteRows.add(ety.getKey());
                    }
                }
                // Row indexes and old ids go to the page cache because confirmCallBack runs on a
                // later request.
                getPageCache().put("deleteRows", GLUtil.toSerializedString(deleteRows));
                getPageCache().put("oldValue", GLUtil.toSerializedString(ovl));

                // The prompt appears only when at least one row would be removed.
                if (deleteRows != null && deleteRows.size() > 0) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("修改适用单据类型后，将删除单据范围外的影响因素，是否确认修改？", "AccountMapTypeEdit_9",
                                    "fi-ai-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeBilltypes"));
                }
            }
        }
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        if ("changeBilltypes".equals(messageBoxClosedEvent.getCallBackId())) {
            String result = messageBoxClosedEvent.getResult().name();
            if (result.equals("Yes")) {
                String deleteRowsStr = this.getPageCache().get("deleteRows");
                List<Integer> deleteRows = (List<Integer>) GLUtil.fromSerializedString(deleteRowsStr);
                // Indexes are sorted and deleted from the highest down, so each deletion leaves
                // the smaller indexes in place; e.g. [3, 0, 1] deletes 3, then 1, then 0.
                Collections.sort(deleteRows);
                for (int i = deleteRows.size() - 1; i >= 0; i--) {
                    model.deleteEntryRow(ENTRY_FIELDMAPENTRY, deleteRows.get(i));
                }
                DynamicObjectCollection col = model.getEntryEntity(ENTRY_FIELDMAPENTRY);
                StringBuilder actorName = new StringBuilder();
                StringBuilder actorNumber = new StringBuilder();
                StringBuilder baseDataEntity = new StringBuilder();
                StringBuilder asstDataEntity = new StringBuilder();
                String type = "";
                String fieldname = null;
                // The name, id and per-type strings are rebuilt from the remaining rows, with the
                // same naming rules as buildInfoParam.
                for (DynamicObject dyn : col) {
                    actorNumber.append(dyn.getString("entityid")).append(',');
                    type = dyn.getString("datatype");
                    if ("0".equals(type)) {
                        fieldname = FahEntityMetaHelper.getEntityName(dyn.getString("entityid"));
                        baseDataEntity.append(dyn.getString("entityid")).append(',');
                    } else if ("1".equals(type)) {
                        fieldname = FahEntityMetaHelper.getEntityName(ObjectConverterFactory
                                .getLong(dyn.getString("entityid")));
                        asstDataEntity.append(dyn.getString("entityid")).append(',');
                    } else {
                        fieldname = dyn.getString("fieldname");
                    }
                    actorName.append(fieldname).append(',');
                }
                // actorName and actorNumber grow together, so one length check trims both.
                if (actorNumber.length() > 0) {
                    actorNumber.deleteCharAt(actorNumber.length() - 1);
                    actorName.deleteCharAt(actorName.length() - 1);
                }
                if (baseDataEntity.length() > 0) {
                    baseDataEntity.deleteCharAt(baseDataEntity.length() - 1);
                }
                if (asstDataEntity.length() > 0) {
                    asstDataEntity.deleteCharAt(asstDataEntity.length() - 1);
                }

                model.setValue(Key_FactorF7, actorName.toString());
                model.setValue(Key_FactorValue, actorNumber.toString());
                model.setValue(Key_FactorValue_BaseData, baseDataEntity.toString());
                model.setValue(Key_FactorValue_AsstData, asstDataEntity.toString());

            } else if (result.equals("No")) {
                // 恢复原适用单据类型
                String oldValueStr = this.getPageCache().get("oldValue");
                // Answering No puts back the bill types captured in beforePropertyChanged.
                List<String> oldValue = (List<String>) GLUtil.fromSerializedString(oldValueStr);
                model.setValue("billtypes", oldValue.toArray());
            }
        }
    }

    private Set<String> getpropEntitys(Object[] fbasedataid) {

        Set<String> propEntitys = null;
        // Same intersection as getPropEntitysAll, but over raw ids.
        if (fbasedataid.length == 1) {
            propEntitys = DapUtil.getBillPropEntitys(fbasedataid[0].toString());
        } else if (fbasedataid.length > 1) {
            for (Object billType : fbasedataid) {
                Set<String> propEntitysTmp = DapUtil
                        .getBillPropEntitys(billType.toString());
                if (propEntitys == null) {
                    propEntitys = propEntitysTmp;
                } else {
                    propEntitys.retainAll(propEntitysTmp);
                }
            }
        }
        // Unlike getPropEntitysAll, mapped base data is used only when there is no intersection at
        // all, and only if ai_basedatamapping has rows; otherwise the result stays null.
        if (null == propEntitys) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_basedatamapping",
                    "id,destbasedata.id", null, null)) {
                if (ds.hasNext()) {
                    propEntitys = new HashSet<>(8);
                    for (Row dataMap : ds) {
                        propEntitys.add(dataMap.getString("destbasedata.id"));
                    }
                }
            }
        }
        return propEntitys;
    }

    /**
     * 准备数据实体
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The platform's type is cloned so the dynamic properties go onto a copy used by this
            // form.
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1.getMessage());
        }

        // The first call builds columns from the stored bill because the model isn't loaded yet,
        // and later calls build them from the model's own entries. A new bill with no pk keeps the
        // platform type on the first call.
        if (this.getPageCache().get("inited") == null) {
            BaseShowParameter baseparam = (BaseShowParameter) getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            if (pk != null) {
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, newMainType.getName());
                DynamicObjectCollection mapdatas = editdata.getDynamicObjectCollection(ENTRY_FIELDMAPENTRY);
                List<DSField> list = new ArrayList<>();
                for (DynamicObject map : mapdatas) {
                    DSField sd = new DSField();
                    sd.setDataType(map.getString("datatype"));
                    sd.setEntityId(map.getString("entityid"));
                    sd.setFieldKey(map.getString("fieldkey"));

                    // Base-data factors are named by the entity's display name, auxiliary ones
                    // through the numeric entity id, and others by the stored fieldname.
                    if (sd.getFieldKey().startsWith(BASEFACTORSHOW)) {
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd.getEntityId());
                        sd.setFieldName(dataEntityType.getDisplayName());
                    } else if (sd.getFieldKey().startsWith(ASSTFACTORSHOW)) {
                        String name = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(sd
                                .getEntityId()));
                        sd.setFieldName(new LocaleString(name));
                    } else {
                        sd.setFieldName(new LocaleString(map.getString("fieldname")));
                    }

                    list.add(sd);
                }

                DynamicObjectCollection acctMapdatas = editdata.getDynamicObjectCollection(ENTRY_ACCTMAPENTRY);
                List<AcctTableField> acctTblist = new ArrayList<>();
                for (DynamicObject map : acctMapdatas) {
                    AcctTableField field = new AcctTableField();
                    DynamicObject acctTb = map.getDynamicObject("entryaccttable");
                    // A table row with no account table produces no column.
                    if (acctTb == null) {
                        continue;
                    }
                    field.setAcctTableId(acctTb.getLong("id"));
                    field.setAcctTableName(acctTb.getString("name"));
                    field.setFieldKey(map.getString("acctfieldkey"));
                    acctTblist.add(field);
                }

                // 加载动态属性-影响因素
                reBuildModelAndGrid(list, acctTblist, newMainType, true);

                e.setNewEntityType(newMainType);
            }
            // The flag is set even when there is no pk, so every later call takes the model path.
            this.getPageCache().put("inited", "true");
        } else {
            // Later calls pass false to reBuildModelAndGrid, so the grid columns aren't sent to
            // the client again; only the type and the server-side controls are rebuilt.
            List<DSField> list = getDsFieldFromModel();
            List<AcctTableField> acctTblist = getAcctTableFieldFromModel();
            // 加载动态属性-影响因素及科目表
            reBuildModelAndGrid(list, acctTblist, newMainType, false);
            e.setNewEntityType(newMainType);
        }
    }

    private List<DSField> getDsFieldFromModel() {
        DynamicObjectCollection mapdatas = getModel().getEntryEntity(ENTRY_FIELDMAPENTRY);
        List<DSField> list = new ArrayList<>();
        for (DynamicObject map : mapdatas) {
            DSField sd = new DSField();
            sd.setDataType(map.getString("datatype"));
            sd.setEntityId(map.getString("entityid"));
            sd.setFieldKey(map.getString("fieldkey"));
            if (sd.getFieldKey().startsWith(BASEFACTORSHOW)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sd
                        .getEntityId());
                sd.setFieldName(dataEntityType.getDisplayName());
            } else if (sd.getFieldKey().startsWith(ASSTFACTORSHOW)) {
                String name = FahEntityMetaHelper.getEntityName(ObjectConverterFactory.getLong(sd
                        .getEntityId()));
                sd.setFieldName(new LocaleString(name));
            } else {
                sd.setFieldName(new LocaleString(map.getString("fieldname")));
            }

            // Rows with a blank entity id produce no column.
            if (StringUtils.isNotBlank(map.getString("entityid"))) {
                list.add(sd);
            }
        }
        return list;
    }

    /**
     * Unlike the map version, a row without an account table is still listed, with only its field
     * key.
     */
    private List<AcctTableField> getAcctTableFieldFromModel() {
        DynamicObjectCollection acctMapdatas = getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        List<AcctTableField> acctTblist = new ArrayList<>();
        for (DynamicObject map : acctMapdatas) {
            AcctTableField field = new AcctTableField();
            DynamicObject acctTb = map.getDynamicObject("entryaccttable");
            if (acctTb != null) {
                field.setAcctTableId(acctTb.getLong("id"));
                field.setAcctTableName(acctTb.getString("name"));
            }
            field.setFieldKey(map.getString("acctfieldkey"));
            acctTblist.add(field);
        }
        return acctTblist;
    }

    /**
     * Table id to column key; rows without a table are skipped, and a table listed twice keeps its
     * last key.
     */
    private Map<Long, String> getAcctTableFieldMapFromModel() {
        DynamicObjectCollection acctMapdatas = getModel().getEntryEntity(ENTRY_ACCTMAPENTRY);
        Map<Long, String> accFieldMap = new HashMap<>(16);
        for (DynamicObject map : acctMapdatas) {
            DynamicObject acctTb = map.getDynamicObject("entryaccttable");
            if (acctTb != null) {
                accFieldMap.put(acctTb.getLong("id"), map.getString("acctfieldkey"));
            }
        }
        return accFieldMap;
    }

    private void reBuildModelAndGrid(List<DSField> list, List<AcctTableField> acctTbList, MainEntityType mainEntityType, boolean rebuildGrid) {
        // 加载模型
        try {
            // Adds the factor and account properties to the grid entry of the given type; a
            // failure is shown as a tip and the grid is still drawn.
            DynamicModifyViewAndModelUtil.rebuildEntityType(mainEntityType, ENTRY_SHOWENTITY, list, acctTbList);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }

        // 重新构造分录控件
        drawGrid(list, acctTbList, mainEntityType, rebuildGrid);
        // Property indexes are rebuilt after the properties are added, so lookups by name see the
        // new columns.
        mainEntityType.createPropIndexsNoCache();
        this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
    }


    /**
     * 数据改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        String pName = prop.getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        IDataModel model = getModel();

        // A cleared org also clears the book type and skips the cache; a set org is cached as
        // orgID for afterCreateNewData.
        if ("org".equalsIgnoreCase(pName)) {
            DynamicObject newAcctOrg = (DynamicObject) changeData.getNewValue();
            if (newAcctOrg == null) {
                model.setValue("booktype", null);
                return;
            }
            this.getPageCache().put("orgID", newAcctOrg.getPkValue().toString());
        } else if ("accttable".equalsIgnoreCase(pName)) {
            // Changing the account table clears the accfieldshow value on every grid row.
            int entryCount = model.getEntryRowCount(ENTRY_SHOWENTITY);
            for (int i = 0; i < entryCount; i++) {
                model.setValue(ACCFIELDSHOW, null, i);
            }
        } else if ("booktype".equalsIgnoreCase(pName)) {
            // A new book type looks up the org's book of that type and takes its account table;
            // with no match both fields are set to 0. Without an org or a book type nothing happens.
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null && changeData.getNewValue() != null) {
                QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
                DynamicObject newBookType = (DynamicObject) changeData.getNewValue();
                QFilter typeFilter = new QFilter("bookstype", "=", newBookType.getPkValue());
                DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
                        "id,bookstype.id,accounttable.id", new QFilter[]{orgFilter, typeFilter});
                if (books != null && books.size() > 0) {
                    model.setValue("accttable", ((DynamicObject) books.get(0)).getLong("accounttable.id"));
                    model.setValue("booktype", ((DynamicObject) books.get(0)).getLong("bookstype.id"));
                } else {
                    model.setValue("accttable", 0L);
                    model.setValue("booktype", 0L);
                }
            }
        } else if (Key_FactorF7.equals(pName)) {
            // Clearing the factor name removes all factors: the entry is emptied, the type is
            // rebuilt with account columns only, and the grid is reset to one blank row.
            if (StringUtils.isBlank(changeData.getNewValue())) {
                List<DSField> list = new ArrayList<>();

                saveFactorDataToModel(list);
                // 重新加载实体,清空动态属性及分录
                List<AcctTableField> acctList = getAcctTableFieldFromModel();
                reBuildModelAndGrid(list, acctList, getModel().getDataEntityType(), true);
                model.deleteEntryData(ENTRY_SHOWENTITY);
                model.createNewEntryRow(ENTRY_SHOWENTITY);
            }
        } else if ("mulaccttable".equals(pName)) {
            // Account column keys follow selection order from accfieldshow0 upward, so a table can
            // get a new key; afterCreateNewData moves its accounts by table id. An empty selection
            // removes all account columns.
            List<AcctTableField> acctTbList = new ArrayList<>();
            DynamicObjectCollection mulaccttable = (DynamicObjectCollection) changeData.getNewValue();
            int accStartIndex = 0;
            for (DynamicObject accttable : mulaccttable) {
                AcctTableField field = new AcctTableField();
                DynamicObject acctTb = accttable.getDynamicObject("fbasedataid");
                long acctTabId = acctTb.getLong("id");
                field.setAcctTableId(acctTabId);
                String fieldKey = ACCFIELDSHOW + (accStartIndex++);
                field.setFieldKey(fieldKey);
                field.setAcctTableName(acctTb.getString("name"));
                acctTbList.add(field);
            }
            saveAcctTableMapToModel(acctTbList);
            rebuildDataEntity(getDsFieldFromModel(), acctTbList);
        }
    }

    private void saveAcctTableMapToModel(List<AcctTableField> acctList) {
        // 保存结构到单据体
        IDataModel model = this.getModel();
        // The entry is replaced, not merged: the old rows are deleted before one row per table is
        // added.
        model.deleteEntryData(ENTRY_ACCTMAPENTRY);
        for (AcctTableField acctTableField : acctList) {
            int rowIndex = model.createNewEntryRow(ENTRY_ACCTMAPENTRY);
            model.setValue("entryaccttable", acctTableField.getAcctTableId(), rowIndex);
            model.setValue("acctfieldkey", acctTableField.getFieldKey(), rowIndex);
        }
    }

    /**
     * 保存影响因素到模型各个列
     */
    private void saveFactorDataToModel(List<DSField> refList) {
        // 保存结构到单据体
        IDataModel model = this.getModel();
        // Factors get the same full replacement; an empty list leaves fieldmapentry empty.
        model.deleteEntryData(ENTRY_FIELDMAPENTRY);
        for (DSField field : refList) {
            int rowIndex = model.createNewEntryRow(ENTRY_FIELDMAPENTRY);
            model.setValue("datatype", field.getDataType(), rowIndex);
            model.setValue("entityid", field.getEntityId(), rowIndex);
            model.setValue("fieldname", field.getFieldName(), rowIndex);
            model.setValue("fieldkey", field.getFieldKey(), rowIndex);
        }
    }

    /**
     * 构建分录控件
     */
    private void drawGrid(List<DSField> refList, List<AcctTableField> acctTbList, MainEntityType mainEntityType, boolean rebuildGrid) {
        // 重建界面分录控件
        List<Map<String, Object>> cols = new ArrayList<>();
        // 增加序号列
        Map<String, Object> seqColumn = createSeqColumn();
        // The sequence column always comes first, ahead of the generated columns.
        cols.add(seqColumn);

        EntryAp entryAp = DynamicModifyViewAndModelUtil.createDynamicEntryAp(ENTRY_SHOWENTITY, refList, acctTbList);
        List<Map<String, Object>> newColumns = (List<Map<String, Object>>) entryAp.createControl().get("columns");
        cols.addAll(newColumns);

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_SHOWENTITY);
        List<Control> items = entryGrid.getItems();
        // The grid's server-side controls are replaced by the generated ones, each bound to this
        // view so that value changes reach the model.
        items.clear();
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // 添加新控件
            fieldEdit.setView(getView());
            items.add(fieldEdit);
        }

        // 重新创建分录列
        if (rebuildGrid) {
            // Column metadata for the client-side createGridColumns call; rk and seq map to "rk"
            // and "fseq".
            Map<String, Object> meta = new HashMap<>();
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            // 调用客户端方法创建分录列
            IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(ENTRY_SHOWENTITY, "createGridColumns", meta);
        }
    }

    /**
     * 生成序号列（使用数字编辑器）
     */
    private Map<String, Object> createSeqColumn() {
        // Builds a 60-wide number column bound to seq and flagged isColPageFixed.
        Map<String, Object> col = new HashMap<>();
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号", "AccountMapTypeEdit_3",
                "fi-ai-formplugin", new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * F7选择前控制：科目列、多科目表、辅助资料影响因素
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        // For account columns the list is limited to leaf accounts of that column's table with
        // allowed account types, under base-data control for createorg; with no table for the key,
        // the lookup is cancelled.
        if (key != null && key.startsWith(ACCFIELDSHOW)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            List<AcctTableField> acctTableFieldList = getAcctTableFieldFromModel();
            Long acctTableId = getAcctTableByFieldKey(acctTableFieldList, key);
            if (acctTableId == null) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请选择科目表。", "AccountMapTypeEdit_10",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }

            AccountMapTypeService typeService = new AccountMapTypeService();
            // When budget accounts aren't enabled, the tree also hides the account types that
            // AccountMapTypeService reports.
            if (!DapBuildVoucherCommonUtil.getOpenBudgetAccount()) {
                showParameter.getTreeFilterParameter().getQFilters()
                        .add(new QFilter("accounttype", "not in", typeService.getAccountType()));
            }
            List<QFilter> qFilters = filterParam.getQFilters();
            qFilters.add(new QFilter("accounttable", "=", acctTableId));
            qFilters.add(new QFilter("isleaf", "=", true));
            qFilters.add(new QFilter("accounttype", "in", typeService.getAccountTypeIds(acctTableId)));

            Long createorg = (Long) this.getModel().getValue("createorg_id");
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createorg));
        }
        if (KEY_MULACCTTABLE.equals(key)) {
            // The multi-table lookup is blocked once the saved rows exceed 1000, because changing
            // tables rebuilds all data.
            if (this.getModel().getEntryRowCount(ENTRY_SAVEENTITY) > 1000) {
                event.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前数据处理量超过1000行，请通过导出导入数据方式添加影响因素或科目表。", "AccountMapTypeEdit_7",
                                "fi-ai-formplugin", new Object[0]));
                return;
            }
        }
        // For auxiliary factor columns, when ai_accountmaptype has no main org, the use-org list
        // is replaced by the single id -1.
        if (key != null && key.startsWith(ASSTFACTORSHOW)) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("ai_accountmaptype");
            // 实体无主组织时，不按使用组织过滤
            if (StringUtils.isEmptyEx(mainEntityType.getMainOrg())) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getUseOrgIds().clear();
                showParameter.getUseOrgIds().add(-1L);
            }
        }

    }

    /**
     * The first entry whose field key equals the column key wins; null means no table is mapped.
     */
    private Long getAcctTableByFieldKey(List<AcctTableField> acctTableFieldList, String key) {
        for (AcctTableField acctTableField : acctTableFieldList) {
            if (acctTableField != null && acctTableField.getFieldKey().equals(key)) {
                return acctTableField.getAcctTableId();
            }
        }
        return null;
    }

    /**
     * E.g. current X→basefactorshow0 and Y→basefactorshow1 with new picks X and Z give {X:
     * basefactorshow0}, so Y's key becomes free for reuse.
     */
    private Map<String, String> getFieldMap(List<Map<String, String>> factorItems) {
        Map<String, String> factors = new HashMap<>(16);
        DynamicObjectCollection fieldMaps = this.getModel().getEntryEntity(ENTRY_FIELDMAPENTRY);
        for (DynamicObject fieldMap : fieldMaps) {
            factors.put(fieldMap.getString("entityid"), fieldMap.getString("fieldkey"));
        }
        Set<String> fieldS = new HashSet<>(16);
        for (Map<String, String> factorItem : factorItems) {
            fieldS.add(factorItem.get("fsrcentitynumber"));
        }

        factors.keySet().retainAll(fieldS);
        return factors;
    }

    /**
     * 复制时清除主键值
     */
    private void clearEntryPkValue(DynamicObject entity, String entryKey) {
        // Empty or missing collections are left as they are.
        DynamicObjectCollection coll = entity.getDynamicObjectCollection(entryKey);
        if (coll == null || coll.isEmpty()) {
            return;
        }
        ISimpleProperty prop = coll.getDynamicObjectType().getPrimaryKey();
        for (DynamicObject row : coll) {
            row.set(prop, null);
        }
    }

    /**
     * 标记正常之后刷新界面跟新视图
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // After marknormal, only abnormalscan is read again and the form is marked unchanged, so
        // the flag updates without a full reload.
        if ("marknormal".equals(operateKey)) {
            DynamicObject[] objects = BusinessDataServiceHelper.load("ai_accountmaptype",
                    "abnormalscan", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
            if(objects!=null&&objects.length>0) {
                this.getModel().setValue("abnormalscan", objects[0].get("abnormalscan"));
                this.getModel().setDataChanged(false);
            }
        }
    }
}
