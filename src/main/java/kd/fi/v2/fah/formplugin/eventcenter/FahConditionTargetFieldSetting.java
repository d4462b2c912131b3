/*
 * Edits the output target rows of one multi-condition record, stored in table
 * t_fah_MulCondition_Out under the fid passed as the targetfield parameter. The condition_usage
 * parameter picks one of four layouts: account-rule and reverse-add-assist rows pick a target
 * field and an assist account type, event-line rows pick an event line type, and bill-field rows
 * pick a field of the source bill entry through a modal field tree. On new data, the combo items
 * and visible columns are set for that usage, then any stored rows are loaded into the grid.
 * Saving is validated in beforeDoOperation; afterDoOperation then replaces all stored rows for the
 * fid, tells the parent whether any row was written and closes the view.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahReverseDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 目标字段设置
 */
@Deprecated
public class FahConditionTargetFieldSetting extends AbstractFormPlugin {

    /**
     * Form key of this page, handed to the field-picker parameter builder together with the
     * targetfield1 key.
     */
    private static final String FAH_TARGETFIELD_SET = "fah_targetfield_set";
    /**
     * Entry grid with one row per stored output target; grid order becomes fseq when saving.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String KEY_TARGETFIELD = "targetfield";
    private static final String KEY_TARGETFIELD1 = "targetfield1";
    /**
     * Companion of targetfield1: holds the chosen field key that is saved, while targetfield1
     * shows the display name.
     */
    private static final String KEY_TARGETFIELDVAL1 = "targetfieldval1";
    private static final String KEY_ASSTACTTYPE = "asstacttype";
    /**
     * Event line type column; its id is saved into the same fAsstactTypeId column that holds
     * assist account type ids for the other usages.
     */
    private static final String KEY_EVT_LINE_TYPE = "evtlinetype";
    private static final String BTN_DELETE_CODE = "deleteentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only targetfield1 gets a click listener, because clicking it opens the bill field tree
        // rather than editing in place.
        this.addClickListeners("targetfield1");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ( (Control)evt.getSource() ).getKey();
        switch (key) {
            case "targetfield1":
                showBillFieldTree();
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the one given to CloseCallBack in showBillFieldTree, so only the field
        // tree's result is handled here.
        switch (actionId) {
            case "targetfield1":
                this.showTargetField(closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] change = e.getChangeSet();
        switch (key) {
            case KEY_TARGETFIELD:
                // Only the first change is read. The assist type cell on that row is enabled just
                // for the two assist-type targets, which matches what setFieldValue does when
                // loading.
                String traget = (String)change[0].getNewValue();
                int rowIndex = change[0].getRowIndex();
                BasedataEdit asstacttype = (BasedataEdit)this.getView().getControl(KEY_ASSTACTTYPE);
                if ( (FahTargetFieldEnum.ASSTACCTTYPE.getNumber().equalsIgnoreCase(traget)) || (FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE.getNumber().equalsIgnoreCase(traget)) ) {
                    asstacttype.setEnable(null, true, rowIndex);
                } else {
                    this.getModel().setValue(KEY_ASSTACTTYPE, null, rowIndex);
                    asstacttype.setEnable(null, false, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: combo items are set first, then initTargetField toggles the columns and
        // fills rows from the table.
        this.initTargetFieldComboList();
        this.initTargetField();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        // Only validation happens here. The actual write runs in afterDoOperation, so cancelling
        // here prevents any delete or insert.
        if ("save_donothing".equalsIgnoreCase(key)) {
            // The issystem parameter marks preset data, which this page refuses to save.
            boolean isSystem = ObjectConverterFactory.getBoolean(this.getView().getFormShowParameter().getCustomParam("issystem"));
            if (isSystem) {
                this.getView().showTipNotification(ResManager.loadKDString("预置数据不能修改。", "FahConditionTargetFieldSetting_7", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Empty means some row lacks its target value for a usage that has one; see
            // isEntryEmpty.
            if (isEntryEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未填写数据。", "FahConditionTargetFieldSetting_1", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            FahMulConditionUsageEnum usageEnum = getUsageEnum();
            String usageCode = ObjectConverterFactory.getString(this.getView().getFormShowParameter().getCustomParam("condition_usage"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Reverse-add-assist rows each need a target field and an assist type. Each pair must
            // be unique on the page, and the pairs are also checked against stored configs.
            if (usageEnum == FahMulConditionUsageEnum.REVERSE_ADD_ASST) {
                if (!entryEntity.isEmpty()) {
                    Set<String> repeatParamSet = new HashSet(entryEntity.size());
                    Set<String> tagParamSet = new HashSet(entryEntity.size());
                    Set<Long> asstParamSet = new HashSet(entryEntity.size());
                    Map<Long, String> asstName = new HashMap(entryEntity.size());
                    for (DynamicObject entry : entryEntity) {
                        String targetField = entry.getString("targetfield");
                        if (targetField == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("目标字段不允许为空。", "FahConditionTargetFieldSetting_8", "fi-ai-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        String asstactType = entry.getString("asstacttype");
                        if (asstactType == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("核算维度不允许为空。", "FahConditionTargetFieldSetting_9", "fi-ai-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                        long asstAcctTypeId = entry.getDynamicObject("asstacttype").getLong("id");
                        // The key is the target number followed by the type id as text; for
                        // example, a target number followed by 100 repeated on two rows is a
                        // duplicate pair.
                        if (repeatParamSet.contains(targetField + asstAcctTypeId)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("存在重复的配置组合【目标字段“%1$s”+核算维度“%2$s”】，请检查当前目标字段配置。",
                                "FahConditionTargetFieldSetting_10", "fi-ai-formplugin", new Object[0]),
                                new Object[] {FahTargetFieldEnum.findByNumber(targetField).getName(), entry.getDynamicObject("asstacttype").getString("name")}));
                            args.setCancel(true);
                            return;
                        }
                        // Names are kept by id so that a conflict found in the database can be
                        // reported with a readable assist type name.
                        asstName.put(asstAcctTypeId, entry.getDynamicObject("asstacttype").getString("name"));
                        tagParamSet.add(targetField);
                        asstParamSet.add(asstAcctTypeId);
                        repeatParamSet.add(targetField + asstAcctTypeId);
                    }
                    String billType = ObjectConverterFactory.getString(this.getView().getFormShowParameter().getCustomParam("sourceBill"));
                    String billEntity = ObjectConverterFactory.getString(this.getView().getFormShowParameter().getCustomParam("entryNumber"));
                    // Asks for stored pairs that clash with the collected targets and types for
                    // the same source bill, entry and usage, passing the current fid along.
                    List<PairTuple<String, Long>> asstPairList =
                        FahReverseDao.getInstance().getAsstPairList(this.getTargetField(), billType, billEntity, usageCode, tagParamSet, asstParamSet);
                    // Only the first conflicting pair is reported.
                    if (!asstPairList.isEmpty()) {
                        PairTuple<String, Long> pairTuple = (PairTuple)asstPairList.get(0);
                        this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("已存在相同来源单据+单据分录+用途+目标字段“%1$s”+核算维度“%2$s”的配置组合，请检查其他条件取值配置。", "FahConditionTargetFieldSetting_11", "fi-ai-formplugin", new Object[0]),
                            new Object[] {FahTargetFieldEnum.findByNumber((String)pairTuple.getKey()).getName(), asstName.get(pairTuple.getValue())}));
                        args.setCancel(true);
                        return;
                    }
                }
            } else if (usageEnum == FahMulConditionUsageEnum.EVT_LINE_CONDITION) {
                // Each row needs an event line type, and each type id may appear only once;
                // Set.add returning false marks a repeat.
                Set<Long> evtLineTypeIdSet = new HashSet(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject evtLineType = entry.getDynamicObject("evtlinetype");
                    if (null == entry.getDynamicObject("evtlinetype")) {
                        this.getView().showTipNotification(ResManager.loadKDString("事件行类型不允许为空。", "FahConditionTargetFieldSetting_4", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    if (!evtLineTypeIdSet.add(evtLineType.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("事件行类型重复。", "FahConditionTargetFieldSetting_5", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        } else if ("deleteentry".equals(key) && inValidDelete()) {
            showNotAllowedDeleteTips();
            args.setCancel(true);
        }
    }

    /**
     * Builds the refusal text. Account-rule usage names the account rule entity, event-line usage
     * names the event generation rule entity, and every other usage uses a fixed caption resource.
     */
    protected void showNotAllowedDeleteTips() {
        String srcRuleType;
        switch (getUsageEnum()) {
            case ACCOUNT_RULE:
                srcRuleType = "fah_acctrule";
                break;
            case EVT_LINE_CONDITION:
                srcRuleType = "fah_evt_gen_rule";
                break;
            default:
                srcRuleType = null;
        }

        // The entity's display name comes from metadata in the current locale.
        String srcRuleTypeName =
            null == srcRuleType ? ResManager.loadKDString("F7新增", "FahConditionTargetFieldSetting_6", "fi-ai-formplugin", new Object[0])
                : MetadataServiceHelper.getDataEntityType(srcRuleType).getDisplayName().getLocaleValue();

        String tips = String.format(ResManager.loadKDString("此行数据来自%s，不允许删除。", "FahConditionTargetFieldSetting_3", "fi-ai-formplugin", new Object[0]), srcRuleTypeName);
        this.getView().showTipNotification(tips);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        // Reached only when beforeDoOperation let the save pass.
        if ("save_donothing".equalsIgnoreCase(arg.getOperateKey())) {
            // saveData returns the first new entry id, or null when the grid was empty, so the
            // parent receives true only when at least one row was written.
            Long pk = this.saveData();
            // Clearing the changed flag stops the close below from treating the edits as unsaved.
            this.getModel().setDataChanged(false);
            this.getView().returnDataToParent(pk != null);
            this.getView().close();
        }
    }

    /**
     * Reads condition_usage on every call. An absent or unknown code throws, which stops every
     * hook that depends on it.
     */
    private FahMulConditionUsageEnum getUsageEnum() {
        String usageCode = (String)this.getView().getFormShowParameter().getCustomParam("condition_usage");
        FahMulConditionUsageEnum usage = FahMulConditionUsageEnum.parseByCode(usageCode);
        if (null == usage) {
            throw new KDBizException("no usage");
        }
        return usage;
    }

    /**
     * The targetfield parameter is the fid of the stored rows. When it is absent the result is 0,
     * which callers treat as no stored record to load or delete.
     */
    private long getTargetField() {
        Long targetField = ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("targetfield"));
        return targetField == null ? 0 : targetField;
    }

    /**
     * Returns true on the first row missing its target: targetfield for account-rule and
     * reverse-add-assist usage, targetfield1 for bill-field usage. Event-line rows never count as
     * empty here, since they are checked in beforeDoOperation. An empty grid returns false.
     */
    private boolean isEntryEmpty() {
        FahMulConditionUsageEnum usage = getUsageEnum();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject obj : entryEntity) {
            switch (usage) {
                case ACCOUNT_RULE:
                case REVERSE_ADD_ASST:
                    String targetFiled = obj.getString("targetfield");
                    if (StringUtils.isEmpty(targetFiled)) {
                        return true;
                    }
                    break;
                case BILL_FIELD:
                    if (StringUtils.isEmpty(obj.getString("targetfield1"))) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Account-rule usage lists every target except the event line one; event-line usage lists only
     * that one; reverse-add-assist usage lists the two assist-type targets; bill-field usage gets
     * an empty list because its column is hidden.
     */
    private void initTargetFieldComboList() {
        List<ComboItem> items = new ArrayList(FahTargetFieldEnum.values().length);
        FahMulConditionUsageEnum usage = getUsageEnum();
        switch (usage) {
            case ACCOUNT_RULE:
                for (FahTargetFieldEnum value : FahTargetFieldEnum.values()) {
                    if (value != FahTargetFieldEnum.EVT_LINE_CONDITION) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(value.getName()));
                        comboItem.setValue(value.getNumber());
                        items.add(comboItem);
                    }
                }
                break;
            case EVT_LINE_CONDITION:
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(FahTargetFieldEnum.EVT_LINE_CONDITION.getName()));
                comboItem.setValue(FahTargetFieldEnum.EVT_LINE_CONDITION.getNumber());
                items.add(comboItem);
                break;
            case REVERSE_ADD_ASST:
                comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(FahTargetFieldEnum.ASSTACCTTYPE.getName()));
                comboItem.setValue(FahTargetFieldEnum.ASSTACCTTYPE.getNumber());
                items.add(comboItem);
                comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE.getName()));
                comboItem.setValue(FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE.getNumber());
                items.add(comboItem);
                break;
        }
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl(KEY_TARGETFIELD);
        comboEdit.setComboItems(items);
    }

    private void initTargetField() {
        FahMulConditionUsageEnum usage = getUsageEnum();
        switch (usage) {
            case EVT_LINE_CONDITION:
                // Each usage shows only its own columns: the event line type alone, the picked
                // bill field alone, or by default the target field with the assist type.
                this.getView().setVisible(false, new String[] {KEY_TARGETFIELD, KEY_ASSTACTTYPE, KEY_TARGETFIELD1,});
                this.getView().setVisible(true, new String[] {KEY_EVT_LINE_TYPE});
                break;
            case BILL_FIELD:
                this.getView().setVisible(false, new String[] {KEY_TARGETFIELD, KEY_ASSTACTTYPE, KEY_EVT_LINE_TYPE});
                this.getView().setVisible(true, new String[] {KEY_TARGETFIELD1});
                break;
            default:
                this.getView().setVisible(false, new String[] {KEY_TARGETFIELD1, KEY_EVT_LINE_TYPE});
                this.getView().setVisible(true, new String[] {KEY_TARGETFIELD, KEY_ASSTACTTYPE});
                break;
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long targetField = this.getTargetField();
        // Stored rows are loaded only for an existing record. The source bill's main entity is
        // resolved here so bill-field keys can be turned into display names.
        if (targetField != 0) {
            String sourceBill = (String)parameter.getCustomParam("sourceBill");
            MainEntityType entityType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
            this.setFieldValue(targetField, usage, entityType);
        }
    }

    /**
     * Rebuilds the grid from the table in stored order, fseq then fentryid, adding one row per
     * record. How fOutputTargetField and fAsstactTypeId are read depends on usage and mirrors how
     * saveData writes them.
     */
    void setFieldValue(long targetField, FahMulConditionUsageEnum usage, MainEntityType entityType) {
        // 赋值
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fOutputTargetField,fAsstactTypeId from t_fah_MulCondition_Out where fid = ? order by fseq, fentryid", new Object[] {targetField});
        // Try-with-resources closes the data set even if filling a row throws.
        try (DataSet dataSet = DB.queryDataSet("FahConditionTargetFieldSetting", FAHCommonConstant.AI, sql);) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                int index = this.getModel().createNewEntryRow("entryentity");
                String outputTargetField = row.getString("fOutputTargetField");
                FahTargetFieldEnum fieldType;
                switch (usage) {
                    case EVT_LINE_CONDITION:
                        // For event-line usage, the id column holds the event line type id.
                        this.getModel().setValue(KEY_EVT_LINE_TYPE, row.getLong("fAsstactTypeId"), index);
                        break;
                    case BILL_FIELD:
                        // The stored key is looked up on the main entity. If it is not found, null
                        // is passed in place of a display name, but the key itself is still kept
                        // in targetfieldval1.
                        IDataEntityProperty property = entityType.findProperty(outputTargetField);
                        String displayName = MultiLangUtil.getStringFromLocaleString(property != null ? property.getDisplayName() : null);
                        this.getModel().setValue(KEY_TARGETFIELD1, displayName, index);
                        this.getModel().setValue(KEY_TARGETFIELDVAL1, outputTargetField, index);
                        break;

                    default:
                        // An unknown number leaves the target empty and the assist type cell
                        // disabled.
                        fieldType = FahTargetFieldEnum.findByNumber(outputTargetField);
                        this.getModel().setValue(KEY_TARGETFIELD, fieldType != null ? fieldType.getNumber() : null, index);
                        BasedataEdit asstacttype = (BasedataEdit)this.getView().getControl(KEY_ASSTACTTYPE);
                        // Only the two assist-type targets load the stored type id and keep the
                        // cell editable.
                        if (fieldType == FahTargetFieldEnum.ASSTACCTTYPE) {
                            this.getModel().setValue(KEY_ASSTACTTYPE, row.getLong("fAsstactTypeId"), index);
                            asstacttype.setEnable(null, true, index);
                        } else if (fieldType == FahTargetFieldEnum.CASHITEM_ASSTACCTTYPE) {
                            this.getModel().setValue(KEY_ASSTACTTYPE, row.getLong("fAsstactTypeId"), index);
                            asstacttype.setEnable(null, true, index);
                        } else {
                            asstacttype.setEnable(null, false, index);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Replaces rather than merges: all rows under the fid are deleted first, then every grid row
     * is inserted with a new entry id from the sequence, using fseq 1, 2, 3 in grid order. For
     * three rows with reserved ids s0, s1 and s2, the rows get fseq 1 to 3 and s0 is returned. An
     * empty grid returns null after the delete has already run.
     */
    private Long saveData() {
        FahMulConditionUsageEnum usage = getUsageEnum();
        SequenceReader sReader = new SequenceReader(FAHCommonConstant.AI);
        long targetField = this.getTargetField();
        String outputTargetEntity = (String)this.getView().getFormShowParameter().getCustomParam("targetentity");
        // 删除原有记录
        if (targetField != 0) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("delete from t_fah_MulCondition_Out where fid = ?", new Object[] {targetField});
            DB.execute(FAHCommonConstant.AI, sql);
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        // 保存数据
        if (!entryentity.isEmpty()) {
            Long[] sequences = new Long[entryentity.size()];
            // One id per row is reserved in a single call.
            sequences = (Long[])sReader.getSequences(sequences, "t_fah_MulCondition_Out", entryentity.size());
            String sql =
                "insert into t_fah_MulCondition_Out (fEntryId,fid,fseq,fOutputTargetField,fOutputTargetEntity,fAsstactTypeId) values(?,?,?,?,?,?)";
            List<Object[]> params = new LinkedList();
            int index = 0;
            for (DynamicObject entry : entryentity) {
                long asstAcctTypeId;
                String targetFldVal;
                switch (usage) {
                    case ACCOUNT_RULE:
                    case REVERSE_ADD_ASST:
                        // A row without an assist type is stored with 0.
                        asstAcctTypeId = entry.getDynamicObject(KEY_ASSTACTTYPE) == null ? 0 : entry.getDynamicObject(KEY_ASSTACTTYPE).getLong("id");
                        targetFldVal = entry.getString(KEY_TARGETFIELD);
                        break;
                    case EVT_LINE_CONDITION:
                        // beforeDoOperation has already required an event line type on every row
                        // for this usage.
                        asstAcctTypeId = entry.getDynamicObject(KEY_EVT_LINE_TYPE).getLong("id");
                        // The target column stores the fixed event line number, while the type id
                        // goes into the id column.
                        targetFldVal = FahTargetFieldEnum.EVT_LINE_CONDITION.getNumber();
                        break;
                    default:
                        // Bill-field rows store the picked field key and no type id.
                        asstAcctTypeId = 0;
                        targetFldVal = entry.getString(KEY_TARGETFIELDVAL1);
                        break;
                }
                Object[] param = new Object[] {sequences[index], targetField, index + 1, targetFldVal, outputTargetEntity, asstAcctTypeId};
                params.add(param);
                index++;
            }
            // All inserts go out in one batch.
            DB.executeBatch(FAHCommonConstant.AI, sql, params);
            return sequences[0];
        }
        return null;
    }

    /**
     * 展示目标字段
     */
    public void showTargetField(Object returnData) {
        // The result is read as a String array: element 0 is the field key saved into
        // targetfieldval1, and element 1 is the name shown in targetfield1. Null means the picker
        // closed without a choice.
        if (returnData != null) {
            String[] fldData = (String[])returnData;
            IDataModel model = this.getModel();
            FahMulConditionUsageEnum usageEnum = getUsageEnum();
            // For bill-field usage, the key must be a property of the entry named by entryNumber.
            // A field from elsewhere is rejected with a tip and nothing is set.
            if (usageEnum == FahMulConditionUsageEnum.BILL_FIELD) {
                IFormView view = this.getView();
                FormShowParameter parameter = view.getFormShowParameter();
                String sourceBill = (String)parameter.getCustomParam("sourceBill");
                String entryNumber = (String)parameter.getCustomParam("entryNumber");
                MainEntityType entityType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
                EntityType entryType = (EntityType)entityType.getAllEntities().get(entryNumber);
                DynamicProperty property = entryType.getProperty(fldData[0]);
                if (property == null) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("不允许选择单据分录“%1$s”之外的字段。", "FahConditionTargetFieldSetting_2", "fi-ai-formplugin", new Object[0]),
                            entryType.getDisplayName()));
                    return;
                }
            }
            // The values are set without a row index.
            model.setValue(KEY_TARGETFIELDVAL1, fldData[0]);
            model.setValue(KEY_TARGETFIELD1, fldData[1]);
        }
    }

    /**
     * Opens fah_billfieldtree as a modal form with a JSON picker parameter for the source bill.
     * The close callback uses targetfield1 as its action id, so closedCallBack routes the result
     * to showTargetField.
     */
    private void showBillFieldTree() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        String sourceBill = (String)parameter.getCustomParam("sourceBill");
        String entryNumber = (String)parameter.getCustomParam("entryNumber");
        DVFPropWinInputParam dvfPropWinInputParam =
            ExtractFieldUtils.buildDVFPropWinInputParam(null, null, FAH_TARGETFIELD_SET, KEY_TARGETFIELD1, sourceBill, entryNumber);
        // When the built parameter carries an entry list, the list is narrowed to entryNumber
        // alone; a null parameter or list skips this step.
        Optional.ofNullable(dvfPropWinInputParam).map(DVFPropWinInputParam::getMainEntityInfo).map(DVFEntityFilterInfo::getEntryNumbers).ifPresent((entries) -> {
            entries.clear();
            entries.add(entryNumber);
        });
        ExtractFieldUtils.setNoFilter(dvfPropWinInputParam);
        String param = FahSerializeHelper.toJsonString(dvfPropWinInputParam);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        showParameter.setCustomParam("param", param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_TARGETFIELD1));
        view.showForm(showParameter);
    }

    /**
     * True only when the page was opened from an F7 new, meaning is_f7_click_new is the text
     * "true", and the current row is the first one. That first row is the row the delete guard
     * protects.
     */
    private boolean inValidDelete() {
        String is_f7_click_new = (String)this.getView().getFormShowParameter().getCustomParam("is_f7_click_new");
        int curRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        return ("true".equals(is_f7_click_new) && (0 == curRow ? true : false));
    }
}
