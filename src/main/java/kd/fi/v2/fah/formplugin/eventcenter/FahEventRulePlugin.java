/*
 * Drives the event-rule bill form: the header picks a source bill (group), a source entry and the
 * org and date fields, and each event line row holds a line type, amount and currency value
 * settings, a condition, a business-dimension group with its dimextract sub-rows and relation
 * sub-rows. Value settings (DynamicExtractFieldValueSetData) live in one EventRuleModelCfgForPage
 * kept Base64-serialized in the page cache, while rows store only their branch ids plus a display
 * text. Clicks open picker forms, closedCallBack caches the returned setting and writes the id and
 * text into the row, and propertyChanged drops settings whose id is cleared or replaced.
 * afterBindData must fill that cache before any click, and beforeDoOperation writes the cached
 * model into cfgjson on save or publish. A second cached set, clickSeqSet, holds the 1-based
 * numbers of event line rows whose dimension sub-rows were already refreshed in this page session.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.enums.PermissonType;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.DataFieldEnum;
import kd.fi.v2.fah.constant.enums.event.EventEntryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetCommon;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfgForPage;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.FahEventRuleUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.FahEvtSameNameTransferUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * @Description: 事件规则单据插件类
 */
public class FahEventRulePlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Page-cache key for the serialized EventRuleModelCfgForPage. Every read goes through
     * getEventRuleModel and every write through cacheEventRuleModel, so all value settings picked
     * on this page share this one entry until they are saved as cfgjson.
     */
    private static final String EVENT_RULE_MODEL = "eventRuleModel";

    /**
     * Key of the event line entry. It is used both as the entry name in the data model and as the
     * key of the EntryGrid control, so row indexes from the grid and from the model refer to the
     * same rows.
     */
    private static final String EVENT_RULE_LINE = "evtrule_line";

    //业务维度分录标识
    private static final String DIM_EXTRACT = "dimextract";
    //业务组织参数
    private static final String BIZ_ORG = "bizorg";

    private static final String BIZ_DATE = "bizdate";

    private static final String BOOKED_DATE = "bookeddate";
    //来源分录
    private static final String SOURCE_ENTRY = "sourceentry";
    //关联关系
    private static final String RELATION = "relation";
    //关联实体
    private static final String RELATION_ENTITY = "relationentity";
    //条件
    private static final String ENTRY_CONDITION = "entry_condition";

    /**
     * Holds the branch id of the condition setting in the page model, while ENTRY_CONDITION holds
     * only its display text; propertyChanged keeps the two in step, and clearing the text also
     * clears this id.
     */
    private static final String ENTRY_CONDITIONID = "entry_conditionid";

    /**
     * Line type basedata field on each event line; ENTRY_LINETYPE_ID below is its id property,
     * read when the default dimension group is looked up and passed to the condition picker.
     */
    private static final String ENTRY_LINETYPE = "entry_linetype";
    private static final String ENTRY_LINETYPE_ID = "entry_linetype_id";

    /**
     * Business-dimension group on an event line. Setting it rebuilds the dimextract sub-rows of
     * that line from the group's entries through updateBizGrpEntry.
     */
    private static final String ENTRY_BIZ_DIM = "bizdim";
    //自定义取值
    private static final String SUB_CUSTOMVALUE = "sub_customvalue";

    /**
     * Branch id companion of SUB_CUSTOMVALUE; the display text and this id are always written as a
     * pair in closedCallBack, clearAmtRelation and the relation branch of propertyChanged.
     */
    private static final String SUB_CUSTOMVALUEID = "sub_customvalueid";
    /**
     * Inner id of a dimension inside its group. afterBindData matches the group's dimensions
     * against the line's stored dimensions by this id to find dimensions added to the group later.
     */
    private static final String SUB_DIMINNERID = "diminnerid";

    /**
     * Source bill basedata field. Its primary key value is used as the bill number for condition
     * forms and display names, and its "number" property as the source bill passed to pickers.
     */
    public static final String KEY_GROUP = "group";

    /**
     * Callback id of the confirm box shown when the original amount moves to another entry; the
     * three page-cache keys below hold the pending branch id, description and serialized setting
     * between showConfirm and mulAmtUpdateConfirmCallBack, and clearMulAmtCache removes them.
     */
    private static final String MULTI_AMT_UPDATE_CONFIRM_CALL_BACK = "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK";
    private static final String MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_ID = "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_ID";
    private static final String MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_VAL = "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_VAL";
    private static final String MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_DESC = "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_DESC";

    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar, the header/sub-entry click fields, and for every multi-amount
        // code both its amount and currency field, so click and closedCallBack receive these keys.
        super.registerListener(e);
        addItemClickListeners("tbmain");
        addItemClickListeners("dimbar");
        this.addClickListeners(BIZ_ORG, "sub_extract", "precalc",
                SUB_CUSTOMVALUE, RELATION,
                ENTRY_CONDITION);
        List<String> mulAmt = new ArrayList<>(10);
        for (String code : FahMultiAmountEnum.getCodes()) {
            mulAmt.add("entry_amount" + code);
            mulAmt.add("entry_currency" + code);
        }
        this.addClickListeners(mulAmt.toArray(new String[0]));
        EntryGrid entryentity = (EntryGrid) this.getControl(EVENT_RULE_LINE);
        // Row clicks on the event line grid go to entryRowClick, which lazily loads the dimension
        // sub-rows of the clicked line.
        entryentity.addRowClickListener(this);

        BasedataEdit basedataEdit = this.getControl(ENTRY_LINETYPE);
        // Limits the line type picker to types not used on any other line: all line type ids in
        // the entry are collected and the current row's own id is taken out again. Example: rows
        // use types 10, 20 and 30 and the current row holds 20, so the list filter becomes id not
        // in {10, 30} and 20 stays selectable.
        basedataEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            DynamicObject entryLinetype = (DynamicObject) this.getModel().getValue(ENTRY_LINETYPE);
            Long currentId = entryLinetype == null ? null : entryLinetype.getLong("id");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            Set<Long> ids = new HashSet<>(entryEntity.size());
            for (DynamicObject obj : entryEntity) {
                DynamicObject lineType = obj.getDynamicObject("entry_linetype");
                if (lineType != null) {
                    ids.add(lineType.getLong("id"));
                }
            }
            if (currentId != null) {
                ids.remove(currentId);
            }
            QFilter filter = new QFilter("id", "not in", ids);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a new bill gets an id from the sequence here; pickers and receiveConditionData tag
        // their settings with getModelId, so the id must exist before any click. The source bill
        // number comes from the parent view's page cache.
        if (this.isNew()) {
            this.getModel().setValue("id", generateNewId());
            String billno = (String) this.getView().getParentView().getPageCache().get("number");
            this.getModel().setValue("group", billno);
            this.initSourceEntryComboItems();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows the dimension add/delete row buttons and hides the account row buttons.
        this.setTabVisible(true);
        Map<String, Object> helperMap;

        // The condition mode decides the column tip: for mapping or condition-setting modes a text
        // tip is built as a map of type, title and content, with title and content keyed by the
        // current language tag; any other mode passes null, which leaves the column without a tip.
        FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
        if (eventConditionType == FahEventLineConditionTypeEnum.FAH_MAPPING || eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING) {
            Lang lang = Lang.get();
            String langTag = lang.toString();
            helperMap = new HashMap<>();
            helperMap.put("type", "text");
            Map<String, String> titleMap = new HashMap<>();
            titleMap.put(langTag, "");
            helperMap.put("title", titleMap);
            Map<String, String> contentMap = new HashMap<>();
            String content = "";
            if (eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING) {
                content = ResManager.loadKDString(
                        "1.事件行未配置条件，则默认都要生成事件行；" +
                                "2.通过条件获取值\"Y\"、\"N\"，其中\"Y\"表示该事件行类型需要生成事件行，" +
                                "\"N\"表示该事件行类型不生成事件行。",
                        "FahEventRulePlugin_2", "fi-ai-formplugin");
            } else {
                content = ResManager.loadKDString(
                        "1.事件行未配置条件，则默认都要生成事件行；" +
                                "2.通过业财数据映射获取映射值\"Y\"、\"N\"，其中\"Y\"表示该事件行类型需要生成事件行，" +
                                "\"N\"表示该事件行类型不生成事件行。",
                        "FahEventRulePlugin_3", "fi-ai-formplugin");
            }
            contentMap.put(langTag, content);
            helperMap.put("content", contentMap);
        } else {
            helperMap = null;
        }
        EntryGrid entryGrid = this.getControl(EVENT_RULE_LINE);
        entryGrid.setColumnProperty(ENTRY_CONDITION, "tips", helperMap);

        // Multi-amount columns are shown or hidden before rows are filled, and the condition
        // column is hidden only in the UN_VISIBLE mode.
        this.showMultiAmt();
        this.getView().setVisible(eventConditionType != FahEventLineConditionTypeEnum.UN_VISIBLE, ENTRY_CONDITION);
        // For a saved bill the stored rule is loaded and the page model is rebuilt from it; an id
        // that is null or 0 means the record is gone, and returning here also skips the combo and
        // toolbar setup further down.
        if (!this.isNew()) {
            final EventRuleModelCfg model = EventRuleUtils.loadEventRuleModelForSetting(getModelId());
            if (null == model || null == model.getId() || Objects.equals(0L, model.getId())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("数据已不存在，可能被其他人删除了。", "FahEventRulePlugin_1", "fi-ai-formplugin"));
                return;
            }
            // collectDynFieldCfgs copies the stored settings into a fresh page model, which is
            // cached at once so later clicks and callbacks find every setting by its branch id.
            EventRuleModelCfgForPage pageModel = new EventRuleModelCfgForPage();
            EventRuleUtils.collectDynFieldCfgs(model, pageModel);
            cacheEventRuleModel(pageModel);
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(model.getSourcePage());
            int index = 0;
            final DynamicObjectCollection lineEntries = getModel().getEntryEntity(EVENT_RULE_LINE);
            String srcBillNumber = ((DynamicObject) getModel().getValue(KEY_GROUP)).getPkValue().toString();
            // For every row and every multi-amount code, the amount and currency id fields are
            // looked up in the page model; a found setting's first value set holds a field path,
            // turned into its long display name in the source entity and written back as the row's
            // text.
            String[] mulAmtCode = Arrays.stream(FahMultiAmountEnum.values()).map(FahMultiAmountEnum::getCode).toArray(String[]::new);
            for (DynamicObject lineRule : lineEntries) {
                for (String code : mulAmtCode) {
                    DynamicExtractFieldValueSetData amount = pageModel.getCollections()
                            .get(lineRule.getLong("entry_amountid" + code));
                    if (amount != null) {
                        String desc = FahAcctRuleUtils.getFieldLongName(
                                amount.getFieldValueSetList().get(0).getTextValue(), mainEntityType);
                        getModel().setValue("entry_amount" + code, desc, index);
                    }
                    DynamicExtractFieldValueSetData currency = pageModel.getCollections()
                            .get(lineRule.getLong("entry_currencyid" + code));
                    if (currency != null) {
                        String desc = FahAcctRuleUtils.getFieldLongName(
                                currency.getFieldValueSetList().get(0).getTextValue(), mainEntityType);
                        getModel().setValue("entry_currency" + code, desc, index);
                    }
                }

                DynamicExtractFieldValueSetData entryCondition = pageModel.getCollections()
                        .get(lineRule.getLong(ENTRY_CONDITIONID));
                // A condition setting that passes checkCfgMatchConditionParam gets its display
                // name rebuilt; otherwise it is removed from the page model and the row's id is
                // cleared by a direct set, so no stale id is saved and no propertyChanged is
                // raised.
                if (EventRuleUtils.checkCfgMatchConditionParam(entryCondition)) {
                    DynamicExtractFieldValueSet valueSet = entryCondition.getFieldValueSetList().get(0);
                    String desc = ExtractFieldUtils.genDynFldCfgDisplayName(valueSet, srcBillNumber);
                    if (StringUtils.isNotEmpty(desc)) {
                        getModel().setValue(ENTRY_CONDITION, desc, index);
                    }
                } else {
                    pageModel.getCollections().removeEx(lineRule.getLong(ENTRY_CONDITIONID));
                    lineRule.set(ENTRY_CONDITIONID, null);
                }
                //表体业务维度
                if (lineRule.getDynamicObject(ENTRY_BIZ_DIM) != null) {
                    this.updateBizGrpEntry(false, index, lineRule.getDynamicObject(ENTRY_BIZ_DIM).getLong("id"));
                } else {
                    Long bizdimid = FahEventRuleCfgDAO.getBizGimId(lineRule.getLong(ENTRY_LINETYPE_ID));
                    if (bizdimid != null && bizdimid != 0) {
                        getModel().setValue(ENTRY_BIZ_DIM, bizdimid, index);
                        this.updateBizGrpEntry(false, index, bizdimid);
                    }
                }
                // The relation text is derived from the relation sub-rows each time, not loaded as
                // stored text.
                DynamicObjectCollection relationSubEntries = lineRule.getDynamicObjectCollection(RELATION_ENTITY);
                String relationDisplay = this.buildRelationDisplay(relationSubEntries);
                lineRule.set(RELATION, relationDisplay);
                index++;

            }
            // The direct row sets above need updateView to reach the grid, and
            // setDataChanged(false) keeps this rebuilding from counting as a user edit, which
            // would otherwise set ischange on the next save.
            this.getView().updateView(EVENT_RULE_LINE);
            this.getView().setVisible(((boolean) getModel().getValue("needacct")), BOOKED_DATE);
            getModel().setDataChanged(false);

            //提示业务维度组合下新增、事件行尚未维护取值的业务维度
            DynamicObjectCollection lines = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            Set<Long> dimGrpIds = new LinkedHashSet<>(lines.size());
            Set<Long> evtLineIds = new LinkedHashSet<>(lines.size());
            Map<Long, String[]> valueMap = new HashMap<>(lines.size());
            for (DynamicObject row : lines) {
                Long bizdimid = row.getLong("bizdim.id");
                if (bizdimid != 0) {
                    dimGrpIds.add(bizdimid);
                    evtLineIds.add(row.getLong("id"));
                    valueMap.put(bizdimid, new String[]{row.getString("entry_linetype.number"), row.getString("entry_linetype.name")});
                }
            }
            // Maps each dimension inner id of the groups to [group id, group number, group name,
            // dimension type number, dimension type name]; the LinkedHashMap keeps the query order
            // for the message.
            Map<Long, Object[]> temp = new LinkedHashMap<>();
            //先查询所有的组合
            try (DataSet rows = FahEventRuleCfgDAO.getAllDimGrp(dimGrpIds)) {
                if (rows != null) {
                    for (Row row : rows) {
                        temp.put(row.getLong(SUB_DIMINNERID), new Object[]{
                                row.getLong("headid")
                                , row.getString("headnumber")
                                , row.getString("headname")
                                , row.getString("BizDimTypeNum")
                                , row.getString("BizDimTypeName")});
                    }
                }
            }
            // Every dimension already stored on one of the lines is removed, so what stays in temp
            // are dimensions added to a group after the lines were set up.
            if (!temp.isEmpty()) {
                //再查询业务维度组合对应业务维度-以及事件行设置后的业务维度组合
                try (DataSet lineDimGrps = FahEventRuleCfgDAO.getAllEvtLineDimGrp(evtLineIds)) {
                    if (lineDimGrps != null) {
                        for (Row row : lineDimGrps) {
                            temp.remove(row.getLong(SUB_DIMINNERID));
                        }
                    }
                }

                if (!temp.isEmpty()) {
                    // Builds one message per line type number: slot 0 is the line type, slot 1 the
                    // group and slot 2 the new dimensions joined by "、". Example: dimensions A and
                    // B are new in group G of line type L, so the message lists L, G and "【A】、【B】"
                    // once.
                    Map<String, List<String>> messageMap = new HashMap<>(temp.size()); //key为事件行编码,value为事件行、组合、业务维度的编码和名称
                    for (Map.Entry<Long, Object[]> entry : temp.entrySet()) {
                        Object[] values = entry.getValue();
                        // values[0] is the group id, the same key valueMap was filled with, so the
                        // lookup returns the line type of a line using that group.
                        String evtLineTypeNumber = valueMap.get(values[0])[0];
                        String evtLineTypeName = valueMap.get(values[0])[1];
                        if (messageMap.get(evtLineTypeNumber) != null) {
                            List<String> valueList = messageMap.get(evtLineTypeNumber);
                            String value = valueList.get(2);
                            value = value + "、【" + values[3] + "," + values[4] + "】";
                            valueList.set(2, value);
                            continue;
                        }
                        List<String> valueList = new LinkedList<>();
                        valueList.add("【" + evtLineTypeNumber + "," + evtLineTypeName + "】");
                        valueList.add("【" + values[1] + "," + values[2] + "】");
                        valueList.add("【" + values[3] + "," + values[4] + "】");
                        messageMap.put(evtLineTypeNumber, valueList);
                    }

                    StringBuilder message = new StringBuilder();
                    for (List<String> entry : messageMap.values()) {
                        message.append(String.format(ResManager.loadKDString(
                                        "事件行类型“%1$s”对应的业务维度组合“%2$s”下新增了业务维度“%3$s”，请维护字段取值。",
                                        "FahEventRulePlugin_12", "fi-ai-formplugin"),
                                entry.get(0), entry.get(1), entry.get(2))).append("\n");
                    }
                    this.getView().showTipNotification(message.toString());
                }
            }

        }
        // For both new and saved bills the first line that has a dimension group is selected, or
        // row 0 when none has one, and entryRowClick is called directly so that line's sub-rows
        // and texts are loaded as if clicked.
        int index = 0;
        boolean selected = Boolean.FALSE;
        final DynamicObjectCollection lineEntries = getModel().getEntryEntity(EVENT_RULE_LINE);
        for (int i = 0; i < lineEntries.size(); i++) {
            final DynamicObject line = (DynamicObject) lineEntries.get(i);
            final DynamicObject bizDim = line.getDynamicObject(ENTRY_BIZ_DIM);
            if (bizDim != null) {
                index = i;
                selected = Boolean.TRUE;
                break;
            }
        }
        int selectedRowIndex = 0;
        if (selected) {
            EntryGrid lineGrid = this.getControl(EVENT_RULE_LINE);
            this.getView().updateView(EVENT_RULE_LINE);
            lineGrid.selectRows(index);
            selectedRowIndex = index;
        }
        entryRowClick(new RowClickEvent(this.getControl(EVENT_RULE_LINE), selectedRowIndex));
        //初始化业务组织
        this.initBizOrgComboItems(true);
        //初始化来源分录
        this.initSourceEntryComboItems();
        //初始化日期字段
        this.initDateComboItems();

        // Currency fields on all multi-amount columns are editable only when the group id is an
        // event bill according to DataModelUtils, set with row index -1.
        List<String> mulAmt = new ArrayList<>(10);
        for (String code : FahMultiAmountEnum.getCodes()) {
            mulAmt.add("entry_currency" + code);
        }
        this.getView().setEnable(DataModelUtils.isEventBill((String) this.getModel().getValue("group_id")),
                -1, mulAmt.toArray(new String[0]));
        // In view status save and publish are hidden; otherwise save is hidden while status is "C"
        // and publish stays visible.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_publish");
        } else {
            boolean barSaveVisible = !"C".equals(this.getModel().getValue("status"));
            this.getView().setVisible(barSaveVisible, "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_publish");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the row index and values come from
        // that one change.
        final String propertyName = e.getProperty().getName();
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // Clearing or changing the original amount also clears the settings that depend on it;
            // see propChangedAmt.
            case "entry_amount":
                this.propChangedAmt(newValue, oldValue, rowIndex);
                break;
            // Emptying a preset amount column drops its setting (unless it is shared with the
            // original amount) and clears its id and currency.
            case "entry_amount1":
                // 金额（原币）1
                this.propChangedMultiAmt("entry_amountid1", "entry_currency1", newValue, rowIndex);
                break;
            case "entry_amount2":
                // 金额（原币）2
                this.propChangedMultiAmt("entry_amountid2", "entry_currency2", newValue, rowIndex);
                break;
            case "entry_amount3":
                // 金额（原币）3
                this.propChangedMultiAmt("entry_amountid3", "entry_currency3", newValue, rowIndex);
                break;
            case "entry_amount4":
                // 金额（原币）4
                this.propChangedMultiAmt("entry_amountid4", "entry_currency4", newValue, rowIndex);
                break;
            // Emptying a currency column drops its setting and clears its id field; see
            // propChangedCurrency.
            case "entry_currency":
                this.propChangedCurrency("entry_currencyid", newValue, rowIndex);
                break;
            case "entry_currency1":
                // 币种1
                this.propChangedCurrency("entry_currencyid1", newValue, rowIndex);
                break;
            case "entry_currency2":
                // 币种2
                this.propChangedCurrency("entry_currencyid2", newValue, rowIndex);
                break;
            case "entry_currency3":
                // 币种3
                this.propChangedCurrency("entry_currencyid3", newValue, rowIndex);
                break;
            case "entry_currency4":
                // 币种4
                this.propChangedCurrency("entry_currencyid4", newValue, rowIndex);
                break;
            // Clearing the condition text clears its id when it holds a non-zero Long, and that id
            // change runs the ENTRY_CONDITIONID branch below, which removes the old setting from
            // the page model.
            case ENTRY_CONDITION:
                if (StringUtils.isEmpty(newValue)) {
                    Object oldCfgId = this.getModel().getValue(ENTRY_CONDITIONID);
                    if (oldCfgId instanceof Long && 0L != (Long) oldCfgId) {
                        this.getModel().setValue(ENTRY_CONDITIONID, null);
                    }
                }
                break;
            case ENTRY_CONDITIONID:
                // Any replacement or clearing of a non-zero condition id removes the setting of
                // the old id from the page model, so replaced conditions are not serialized into
                // cfgjson.
                if (oldValue instanceof Long && 0L != (Long) oldValue) {
                    final EventRuleModelCfgForPage model = this.getEventRuleModel();
                    model.getCollections().removeEx((Long) oldValue);
                    cacheEventRuleModel(model);
                }
                break;
            case "sub_extract":
                // Clearing the sub_extract text removes the setting whose id is in sub_extractid
                // of that row and clears the id.
                if (StringUtils.isEmpty(newValue)) {
                    final EventRuleModelCfgForPage model = this.getEventRuleModel();
                    Long subExtractid = ObjectConverterFactory.getLong(
                            this.getModel().getValue("sub_extractid", rowIndex));
                    model.getCollections().removeEx(subExtractid);
                    this.getModel().setValue("sub_extractid", null);
                    cacheEventRuleModel(model);
                }
                break;
            case SOURCE_ENTRY:
                // A new source entry makes org, date and all line-level amount, currency and
                // condition choices invalid, so they are cleared for every line; the dimension
                // custom values are cleared by direct sets on every line's sub-rows, which raises
                // no propertyChanged, then the org and date combo lists are rebuilt for the new
                // entry with the org defaulting to its first item.
                this.getModel().setValue(BIZ_ORG, null);
                this.getModel().setValue(BIZ_DATE, null);
                this.getModel().setValue(BOOKED_DATE, null);
                for (int i = 0; i < this.getModel().getEntryEntity(EVENT_RULE_LINE).size(); i++) {
                    this.getModel().setValue("entry_amount", null, i);
                    this.getModel().setValue("entry_currency", null, i);
                    this.getModel().setValue(ENTRY_CONDITION, null, i);
                    this.getModel().setValue(ENTRY_CONDITIONID, null, i);
                }
                DynamicObjectCollection eventLines = getModel().getEntryEntity(EVENT_RULE_LINE);
                for (DynamicObject eventLine : eventLines) {
                    DynamicObjectCollection bizdatas = eventLine.getDynamicObjectCollection(DIM_EXTRACT);
                    for (DynamicObject bizdata : bizdatas) {
                        bizdata.set(SUB_CUSTOMVALUE, null);
                        bizdata.set(SUB_CUSTOMVALUEID, null);
                    }
                }
                this.getView().updateView(DIM_EXTRACT);
                this.initBizOrgComboItems(false);
                this.initDateComboItems();
                break;
            case "needacct":
                // Booked date is shown only while needacct is on.
                this.getView().setVisible(((boolean) newValue), BOOKED_DATE);
                break;
            case ENTRY_LINETYPE:
                // A new line type sets the row's dimension group to the group configured for that
                // type, which in turn rebuilds the sub-rows; relation and condition are cleared
                // since they belong to the previous type.
                if (newValue == null) {
                    this.getModel().setValue(ENTRY_BIZ_DIM, null);
                } else {
                    Long id = ((DynamicObject) newValue).getLong("id");
                    this.getModel().setValue(ENTRY_BIZ_DIM, FahEventRuleCfgDAO.getBizGimId(id), rowIndex);
                }

                this.getModel().setValue(RELATION, null);
                this.getModel().setValue(ENTRY_CONDITION, null);
                this.getModel().setValue(ENTRY_CONDITIONID, null);
                break;
            case ENTRY_BIZ_DIM:
                // Clearing the group deletes the sub-rows; a new group rebuilds them from scratch.
                // The row number (index plus one) goes into clickSeqSet so a later click on this
                // row does not load the sub-rows again.
                if (newValue == null) {
                    //删除子单据体
                    this.getModel().deleteEntryData(DIM_EXTRACT);
                } else {
                    updateBizGrpEntry(true, rowIndex, ((DynamicObject) newValue).getLong("id"));
                }
                Set<Integer> clickSeqSet = getClickSeqSet();
                clickSeqSet.add(rowIndex + 1);
                cacheClickSeqSet(clickSeqSet);
                break;
            case "relation":
                // 关联关系
                if (StringUtils.isBlank(newValue)) {
                    // 删除关联实体分录
                    this.getModel().deleteEntryData(RELATION_ENTITY);
                    // 更新缓存
                    DynamicObjectCollection dimEntity = this.getModel().getEntryEntity(DIM_EXTRACT);
                    if (null != dimEntity && !dimEntity.isEmpty()) {
                        EventRuleModelCfgForPage model = this.getEventRuleModel();
                        for (int i = 0; i < dimEntity.size(); i++) {
                            DynamicObject dim = (DynamicObject) dimEntity.get(i);
                            Long customValueId = dim.getLong(SUB_CUSTOMVALUEID);
                            DynamicExtractFieldValueSetData valueSetData = model.getCollections().get(customValueId);
                            if (null != valueSetData
                                    && ExtractTypeEnum.RELATION == valueSetData.getFieldValueSetList().get(0)
                                    .getGetValueType()) {
                                model.getCollections().removeEx(customValueId);
                                this.getModel().setValue(SUB_CUSTOMVALUE, null, i);
                                this.getModel().setValue(SUB_CUSTOMVALUEID, null, i);
                            }
                        }
                        cacheEventRuleModel(model);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_disable":
                // Disable and enable first check the user's permission on fah_evt_gen_rule, then
                // compare the "enable" value ("0" disabled, "1" enabled) to skip a no-op.
                // switchEnable writes to the database at once, independent of save, and the field
                // is then set to match.
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString("没有“事件规则”的“禁用”权限，请联系管理员。",
                            "FahEventGenRuleList_16", "fi-ai-formplugin"));
                    return;
                }
                if ("0".equals(this.getModel().getValue("enable"))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("规则已禁用，无需禁用。", "FahEventRulePlugin_7", "fi-ai-formplugin"));
                    return;
                }
                FahEventRuleCfgDAO.switchEnable(Collections.singletonList(this.getModelId()), "0");
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("禁用成功。", "FahEventRulePlugin_8", "fi-ai-formplugin"));
                this.getModel().setValue("enable", "0");
                break;
            case "bar_enable":
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户没有“启用”权限。",
                            "FahEventGenRuleList_17", "fi-ai-formplugin"));
                    return;
                }
                if ("1".equals(this.getModel().getValue("enable"))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("规则已启用，无需启用。", "FahEventRulePlugin_9", "fi-ai-formplugin"));
                    return;
                }
                FahEventRuleCfgDAO.switchEnable(Collections.singletonList(this.getModelId()), "1");
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("启用成功。", "FahEventRulePlugin_10", "fi-ai-formplugin"));
                this.getModel().setValue("enable", "1");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // orgquery opens the org picker for custom dimension settings; a successful save or
        // publish resets the dirty flag, and publish also disables save.
        if ("orgquery".equals(args.getOperateKey())) {
            this.showOrgTreeForm();
        } else if ("save".equals(args.getOperateKey()) || "publish".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                getModel().setDataChanged(false);
                if ("publish".equals(args.getOperateKey())) {
                    this.getView().setEnable(false, "bar_save");
                }
            }
        }
    }

    /**
     * 分录行点击
     *
     * @param evt -- 事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Row -1 means no row, so nothing is loaded.
        if (evt.getRow() == -1) {
            return;
        }
        IDataModel dataModel = this.getModel();

        Set<Integer> clickSeqSet = getClickSeqSet();
        // For a saved bill, the first click on a line with a dimension group refreshes its
        // sub-rows and fills the preset and custom value texts from the page model, using the
        // source entity for field display names; clickSeqSet keeps later clicks on the same row
        // from repeating this. The group is read from the current row of the model, not by the
        // event's index.
        if (!isNew() && dataModel.getValue(ENTRY_BIZ_DIM) != null && !clickSeqSet.contains(evt.getRow() + 1)) {
            clickSeqSet.add(evt.getRow() + 1);
            updateBizGrpEntry(false, evt.getRow(), ((DynamicObject) dataModel.getValue(ENTRY_BIZ_DIM)).getLong("id"));
            BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> datas = getEventRuleModel().getCollections();
            String srcBillType = (String) this.getModel().getValue("group_id");
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(srcBillType);
            int i = 0;
            for (DynamicObject value : dataModel.getEntryEntity(DIM_EXTRACT)) {
                //预设值
                DynamicExtractFieldValueSetData presetvalue = datas.get(value.getLong("sub_presetvalueid"));
                DynamicExtractFieldValueSetData customvalue = datas.get(value.getLong(SUB_CUSTOMVALUEID));
                dataModel.setValue("sub_presetvalue", presetvalue != null ? FahAcctRuleUtils
                        .getFieldLongName(presetvalue.getFieldValueSetList().get(0).getTextValue(), mainEntityType)
                        : null, i);
                String customValueDesc = this.buildCustomValueDesc(customvalue, mainEntityType);
                dataModel.setValue(SUB_CUSTOMVALUE, customValueDesc, i);
                i++;
            }
            dataModel.setDataChanged(false);
        } else if (dataModel.getValue(ENTRY_BIZ_DIM) != null && !clickSeqSet.contains(evt.getRow() + 1) && evt.getRow() > 0) {
            clickSeqSet.add(evt.getRow() + 1);
            updateBizGrpEntry(false, evt.getRow(), ((DynamicObject) dataModel.getValue(ENTRY_BIZ_DIM)).getLong("id"));
            dataModel.setDataChanged(false);
        }
        this.cacheClickSeqSet(clickSeqSet);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Removes the 1-based numbers of the deleted rows from clickSeqSet; numbers of rows after
        // them are left as they are.
        int[] rowIndexs = e.getRowIndexs();
        Set<Integer> clickSeqSet = getClickSeqSet();
        for (int index : rowIndexs) {
            clickSeqSet.remove(index + 1);
        }
        this.cacheClickSeqSet(clickSeqSet);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate source = (FormOperate) args.getSource();
        String keyName = source.getOperateKey();
        // On save or publish the license is checked, an edit of changed data sets ischange, and
        // the whole cached page model is serialized into cfgjson, which is how picked value
        // settings get stored with the bill.
        if ("save".equals(keyName) || "publish".equals(keyName)) {
            LicenseUtil.checkFahLicenseWithTips(this.getView());
            if (isEdit() && getModel().getDataChanged()) {
                getModel().setValue("ischange", Boolean.TRUE);
            }
            EventRuleModelCfgForPage eventRuleModel = getEventRuleModel();
            getModel().setValue("cfgjson", FahSerializeHelper.toJsonString(eventRuleModel));

        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // A custom value cannot be picked before the original amount has a value; the click is
        // cancelled with a tip.
        if (SUB_CUSTOMVALUE.equals(((Control) evt.getSource()).getKey()) && StringUtils.isEmpty(getModel().getValue("entry_amount"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先配置“事件行上的金额”。", "FahEventRulePlugin_14", "fi-ai-formplugin"));
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Every click needs a source bill. entryNumber starts as the header's source entry;
        // currency and condition clicks replace it with the entry of the chosen amount field so
        // their fields come from the same entry as the amount.
        DynamicObject sourcebillObj = (DynamicObject) getModel().getValue(KEY_GROUP);
        if (sourcebillObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }
        String sourceBill = sourcebillObj.getString("number");
        String entryNumber = (String) getModel().getValue(SOURCE_ENTRY);
        switch (key) {
            case "entry_amount":
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, entryNumber);
                break;
            case "entry_currency":
                entryNumber = this.getAmountEntryNum();
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, entryNumber);
                break;
            case "entry_amount1":
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_currency1":
                // 币种1
                entryNumber = this.getAmountEntryNum();
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_amount2":
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_currency2":
                // 币种2
                entryNumber = this.getAmountEntryNum();
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_amount3":
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_currency3":
                // 币种3
                entryNumber = this.getAmountEntryNum();
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_amount4":
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case "entry_currency4":
                // 币种4
                entryNumber = this.getAmountEntryNum();
                this.clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case ENTRY_CONDITION:
                // Condition pick: the existing setting (with the current text as show name) is
                // passed to the picker. In mapping or condition-setting modes the extract mode,
                // usage, target field, line type id and reference-field params are put on this
                // form's show parameter before the picker opens; FAH_EXP opens the expression form
                // instead, and UN_VISIBLE matches no case.
                entryNumber = this.getAmountEntryNum();
                String conditionShowName = (String) getModel().getValue(ENTRY_CONDITION);
                DynamicExtractFieldValueSetData conditionFieldCfg = getDynamicExtractFieldCfg(ENTRY_CONDITIONID, EventEntryEnum.LINE, conditionShowName);

                FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
                switch (eventConditionType) {
                    case FAH_MAPPING:
                    case FAH_CONDITION_SETTING:
                        ExtractModeEnum extractModeEnum = FahEventLineConditionTypeEnum.FAH_MAPPING == eventConditionType ?
                                ExtractModeEnum.MAPPING : ExtractModeEnum.CONDITION_EXTRACT;
                        String function_ext = JSON.toJSONString(Collections.singletonList(extractModeEnum));
                        getView().getFormShowParameter().setCustomParam("function_ext", function_ext);
                        String refParam = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
                        getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.EVT_LINE_CONDITION.getCode());
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.EVT_LINE_CONDITION.getCode());
                        Long evtLineTypeId = (Long) this.getModel().getValue(ENTRY_LINETYPE_ID);
                        getView().getFormShowParameter().setCustomParam("asstactId", evtLineTypeId);
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field_asst_id", evtLineTypeId);
                        getView().getFormShowParameter().setCustomParam("dyn_param", refParam);
                        EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                                "fah_evt_gen_rule", ENTRY_CONDITION, sourceBill, entryNumber, conditionFieldCfg);
                        break;
                    case FAH_EXP:
                        showConditionForm();
                        break;
                }
                break;
            case SUB_CUSTOMVALUE:
                // Custom value pick: the entry comes from the amount field's entity. The dimension
                // type's datatype chooses the base property: "1" uses valuesource.id, "2"
                // assistanttype.id, "3" and "4" have none; all four turn on mapping, which adds
                // the value type and base property to dyn_param and limits the extract mode to
                // MAPPING.
                entryNumber = this.getEntryNumberOfAmount(sourceBill, entryNumber);
                DynamicObject asstActType = (DynamicObject) getModel().getValue("sub_bizdim");
                String valueType = asstActType.getString("datatype");
                String basePropNumber = null;
                boolean mappingEnable = false;
                switch (valueType) {
                    case "1":
                        basePropNumber = asstActType.getString("valuesource.id");
                        mappingEnable = true;
                        break;
                    case "2":
                        basePropNumber = asstActType.getString("assistanttype.id");
                        mappingEnable = true;
                        break;
                    case "3":
                    case "4":
                        mappingEnable = true;
                        break;
                    default:
                        break;
                }

                // The datatype string is parsed as a Byte to look up the value class passed into
                // the picker's input parameter.
                Class<?> dataType = DataFieldEnum.getAsstActTypeDataType(Byte.valueOf(valueType));
                DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam(basePropNumber, dataType,
                        "fah_evt_gen_rule", SUB_CUSTOMVALUE, sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("param", JSON.toJSONString(param));
                Map<String, String> dynParams = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                if (mappingEnable) {
                    dynParams.put("BIZ_DIM_TYPE_VALUE_TYPE", valueType);
                    dynParams.put("BIZ_DIM_TYPE_VALUE_TYPE_ID", basePropNumber);
                    getView().getFormShowParameter().setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.MAPPING)));
                }
                String refParam = SerializationUtils.toJsonString(dynParams);
                getView().getFormShowParameter().setCustomParam("dyn_param", refParam);
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                        "fah_evt_gen_rule", SUB_CUSTOMVALUE, sourceBill, entryNumber,
                        getDynamicExtractFieldCfg(SUB_CUSTOMVALUEID, EventEntryEnum.DIM,
                                (String) this.getModel().getValue(SUB_CUSTOMVALUE)));
                break;
            case RELATION:
                this.showRelationForm(sourceBill);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // A picker closed without data changes nothing. Relation returns a JSON string, and
        // sub_orgquery returns the selected rows, of which only the first is used to look up the
        // org's custom group names; a null group, or a null or empty first name, ends with no form
        // shown.
        if (null == event.getReturnData()) {
            return;
        }
        final String key = event.getActionId();
        switch (key) {
            case RELATION:
                // 关联关系
                final String returnData = (String) event.getReturnData();
                this.setRelation(returnData);
                return;
            case "sub_orgquery":
                // 组织选择返回，获取该组织的个性化维度
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) event.getReturnData();
                ListSelectedRow row = rowCollection.get(0);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(ENTRY_BIZ_DIM);
                if (null == dynamicObject) {
                    return;
                }
                // 组织自定义维度
                FahBizDimComDao dao = (FahBizDimComDao) DaoFactory.getInstance(FahBizDimComDao.class);
                String[] groupNames = dao.getGroupName((Long) row.getPrimaryKeyValue(), dynamicObject.getLong("id"));
                if (null == groupNames || StringUtils.isEmpty(groupNames[0])) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该组织没有个性化数据。", "FahEventRulePlugin_89", "fi-ai-formplugin"));
                    return;
                }
                showCustomerSetting(new Object[]{row.getPrimaryKeyValue(), row.getNumber(), row.getName(), groupNames[0], groupNames[1]});
                return;
            default:
                break;
        }
        // All other pickers return a map with dynFldVal (Base64-serialized setting) and dynFldDesc
        // (its display text); a non-map result is treated as empty. branchId is 0 when no setting
        // came back, and that 0 is written into the id field.
        Map<String, String> returnData;
        if (event.getReturnData() instanceof Map) {
            returnData = (Map<String, String>) event.getReturnData();
        } else {
            returnData = Collections.emptyMap();
        }
        DynamicExtractFieldValueSetData data = this.getReturnData(returnData.get("dynFldVal"));
        Long branchId;
        if (data == null) {
            branchId = 0L;
        } else {
            branchId = data.getBranchId();
        }
        final IDataModel model = this.getModel();
        switch (key) {
            case "entry_amount":
                this.closeCallBackEntryAmt(key, returnData.get("dynFldVal"), returnData.get("dynFldDesc"), data,
                        branchId);
                break;
            case "entry_amount1":
                this.closeCallBackMultiAmt(FahMultiAmountEnum.PRESET_AMT_1.getCode(), returnData.get("dynFldDesc"), data, branchId);
                break;
            case "entry_amount2":
                this.closeCallBackMultiAmt(FahMultiAmountEnum.PRESET_AMT_2.getCode(), returnData.get("dynFldDesc"), data, branchId);
                break;
            case "entry_amount3":
                this.closeCallBackMultiAmt(FahMultiAmountEnum.PRESET_AMT_3.getCode(), returnData.get("dynFldDesc"), data, branchId);
                break;
            case "entry_amount4":
                this.closeCallBackMultiAmt(FahMultiAmountEnum.PRESET_AMT_4.getCode(), returnData.get("dynFldDesc"), data, branchId);
                break;
            case "entry_currency":
                this.closeCallBackCurrency(FahMultiAmountEnum.ORIGINAL_AMT.getCode(), returnData, data, branchId);
                break;
            case "entry_currency1":
                this.closeCallBackCurrency(FahMultiAmountEnum.PRESET_AMT_1.getCode(), returnData, data, branchId);
                break;
            case "entry_currency2":
                this.closeCallBackCurrency(FahMultiAmountEnum.PRESET_AMT_2.getCode(), returnData, data, branchId);
                break;
            case "entry_currency3":
                this.closeCallBackCurrency(FahMultiAmountEnum.PRESET_AMT_3.getCode(), returnData, data, branchId);
                break;
            case "entry_currency4":
                this.closeCallBackCurrency(FahMultiAmountEnum.PRESET_AMT_4.getCode(), returnData, data, branchId);
                break;
            case ENTRY_CONDITION:
                FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
                switch (eventConditionType) {
                    case FAH_MAPPING:
                    case FAH_CONDITION_SETTING:
                        String conditionDesc = returnData.get("dynFldDesc");
                        if (StringUtils.isNotEmpty(conditionDesc)) {
                            model.setValue(ENTRY_CONDITION, returnData.get("dynFldDesc"));
                        }
                        // The new setting is cached before the id is set, because setting
                        // ENTRY_CONDITIONID removes the setting of the old id from the page model.
                        this.cacheDynamicExtractFieldCfg(data);
                        model.setValue(ENTRY_CONDITIONID, branchId);
                        break;
                    case FAH_EXP:
                        // In expression mode the form returns a JSON string; receiveConditionData
                        // turns it into a new setting and returns its id and description.
                        Object returnObject = event.getReturnData();
                        if (returnObject instanceof String) {
                            PairTuple<Long, String> modelValue = this.receiveConditionData(String.valueOf(returnObject));
                            model.setValue(ENTRY_CONDITIONID, modelValue.getKey());
                            model.setValue(ENTRY_CONDITION, modelValue.getValue());
                        }
                        break;
                }
                break;
            case SUB_CUSTOMVALUE:
                // The text is kept when the picker returns no description, but the id and cached
                // setting are replaced.
                String conditionDesc = returnData.get("dynFldDesc");
                if (StringUtils.isNotEmpty(conditionDesc)) {
                    model.setValue(SUB_CUSTOMVALUE, conditionDesc);
                }
                model.setValue(SUB_CUSTOMVALUEID, branchId);
                this.cacheDynamicExtractFieldCfg(data);
                break;
            default:
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the multi-amount confirm box is handled here.
        if (MULTI_AMT_UPDATE_CONFIRM_CALL_BACK.equals(callBackId)) {
            this.mulAmtUpdateConfirmCallBack(event);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The dirty check is turned off on close, so unsaved edits are dropped without a prompt.
        super.beforeClosed(e);
        // 关闭时不检查数据变化
        e.setCheckDataChange(false);
    }

    protected Long getModelId() {
        return ((Long) this.getModel().getValue("id"));
    }

    private boolean isEdit() {
        // Status checks read the form's show parameter: EDIT marks a saved bill being changed,
        // ADDNEW a new one.
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    private boolean isNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    Long generateNewId() {
        // Takes one id from the "fah_valmap_typenew" sequence on the "ai" route.
        SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
        Long[] id = sReader.getSequences(new Long[1], "fah_valmap_typenew", 1);
        return id[0];
    }

    private void setTabVisible(boolean isTabDimPageap) {
        // true shows the dimension row buttons and hides the account row buttons; false does the
        // opposite.
        if (isTabDimPageap) {
            getView().setVisible(false, "add_acctrow", "delete_acctrow");
            getView().setVisible(true, "add_dimrow", "delete_dimrow");
        } else {
            getView().setVisible(true, "add_acctrow", "delete_acctrow");
            getView().setVisible(false, "add_dimrow", "delete_dimrow");
        }
    }

    /**
     * 显示或隐藏多金额分录
     */
    private void showMultiAmt() {
        // Columns shown are the original amount plus the positions from ParamUtils, matched as
        // strings against the enum codes; every other code's amount and currency columns are
        // hidden. Example: positions {1, 3} show amount and currency 1 and 3 next to the original,
        // and hide 2 and 4.
        int[] multiAmount = ParamUtils.getMultiAmountPos();
        Set<String> amtSet = Arrays.stream(multiAmount).mapToObj(String::valueOf).collect(Collectors.toSet());
        amtSet.add(FahMultiAmountEnum.ORIGINAL_AMT.getCode());
        List<String> showAmt = new ArrayList<>(10);
        List<String> notShowAmt = new ArrayList<>(10);
        String[] codes = FahMultiAmountEnum.getCodes();
        for (String code : codes) {
            if (amtSet.contains(code)) {
                showAmt.add("entry_amount" + code);
                showAmt.add("entry_currency" + code);
            } else {
                notShowAmt.add("entry_amount" + code);
                notShowAmt.add("entry_currency" + code);
            }
        }
        this.getView().setVisible(false, notShowAmt.toArray(new String[0]));
        this.getView().setVisible(true, showAmt.toArray(new String[0]));
    }

    private String buildRelationDisplay(final DynamicObjectCollection relationSubEntries) {
        // Joins "number，name" of each related rule with "；", drops the final separator and cuts
        // anything over 255 characters to 252 plus "...", keeping the result at most 255. An empty
        // or null collection gives null; rows without a related rule give "".
        if (CollectionUtils.isEmpty(relationSubEntries)) {
            return null;
        }
        final StringBuilder desc = new StringBuilder();
        for (final DynamicObject relationSubEntry : relationSubEntries) {
            DynamicObject evtRule = relationSubEntry.getDynamicObject("evtrule_rel");
            if (null != evtRule) {
                desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name")).append("；");
            }
        }
        String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
        if (description.length() > 255) {
            description = description.substring(0, 252) + "...";
        }
        return description;
    }

    /**
     * 业务维度自定义值的组织
     */
    private void showOrgTreeForm() {
        // Opens a modal single-select org tree list over bos_org with rights applied; the choice
        // returns to closedCallBack under "sub_orgquery".
        final ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_org");
        para.setShowTitle(false);
        para.setFormId("bos_orgtreelistf7");
        final StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setCloseCallBack(new CloseCallBack(this, "sub_orgquery"));
        this.getView().showForm(para);
    }

    /**
     * clickSeqSet is stored Base64-serialized; getClickSeqSet returns a new empty set when nothing
     * is cached, so callers must cache the set again after changing it.
     */
    private void cacheClickSeqSet(final Set<Integer> clickSeqSet) {
        this.getPageCache().put("clickSeqSet", SerializationUtils.serializeToBase64(clickSeqSet));
    }

    protected Set<Integer> getClickSeqSet() {
        Set<Integer> clickSeqSet;
        if (!StringUtils.isEmpty(this.getView().getPageCache().get("clickSeqSet"))) {
            clickSeqSet = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("clickSeqSet"));
        } else {
            clickSeqSet = new HashSet<>(5);
        }
        return clickSeqSet;
    }

    private String buildCustomValueDesc(DynamicExtractFieldValueSetData customValue,
                                        MainEntityType mainEntityType) {
        // Builds the display text of a custom value from its first value set: a source field shows
        // its long name, RELATION shows the type's own text, MAPPING its text value, and a
        // reference field loads the configured reference field by the id in the text value. Any
        // other type, or a missing setting, gives null.
        if (null == customValue) {
            return null;
        }
        DynamicExtractFieldValueSet valueSet = customValue.getFieldValueSetList().get(0);
        String customValueDesc;
        switch (valueSet.getGetValueType()) {
            case SOURCE_FIELD:
                customValueDesc = FahAcctRuleUtils
                        .getFieldLongName(valueSet.getTextValue(), mainEntityType);
                break;
            case RELATION:
                customValueDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
                break;
            case MAPPING:
                customValueDesc = valueSet.getTextValue();
                break;
            case REFERENCE_FIELD:
                String textValue = valueSet.getTextValue();
                if (StringUtils.isNotEmpty(textValue)) {
                    Long dvfCfgId = ObjectConverterFactory.getLong(textValue);
                    EvtReferenceFieldDto referenceFieldDto = FahReferenceFieldDao.queryReferenceFieldById(dvfCfgId);
                    customValueDesc = null != referenceFieldDto ? referenceFieldDto.getFieldName() : null;
                } else {
                    customValueDesc = null;
                }
                break;
            default:
                customValueDesc = null;
                break;
        }
        return customValueDesc;
    }

    /**
     * Read-modify-write of the page model: a null setting is ignored, otherwise it is added and
     * the model cached again.
     */
    protected void cacheDynamicExtractFieldCfg(DynamicExtractFieldValueSetData data) {
        if (null == data) {
            return;
        }
        EventRuleModelCfgForPage model = this.getEventRuleModel();
        model.getCollections().add(data);
        this.cacheEventRuleModel(model);
    }

    private void cacheEventRuleModel(EventRuleModelCfgForPage model) {
        this.getPageCache().put(EVENT_RULE_MODEL, SerializationUtils.serializeToBase64(model));
    }

    /**
     * Each call deserializes a new copy, so changes to the returned model are lost unless passed
     * to cacheEventRuleModel; when nothing is cached an empty model is created and cached first.
     */
    private EventRuleModelCfgForPage getEventRuleModel() {
        String modelStr = this.getPageCache().get(EVENT_RULE_MODEL);
        if (StringUtils.isEmpty(modelStr)) {
            EventRuleModelCfgForPage model = new EventRuleModelCfgForPage();
            cacheEventRuleModel(model);
            return model;
        }

        return SerializationUtils.deSerializeFromBase64(modelStr);
    }

    private DynamicExtractFieldValueSetData getDynamicExtractFieldCfg(String fieldId, EventEntryEnum entryType,
                                                                      String showName) {
        // Reads the id field from the selected row of the entry named by entryType and returns
        // that setting from the page model; null or 0 gives null. The show name is set only on the
        // returned copy, not in the cache.
        Object value = this.getModel().getValue(fieldId, getSelectedRow(entryType.getNumber()));
        if (value != null && Long.parseLong(value.toString()) != 0L) {
            DynamicExtractFieldValueSetData model = this.getEventRuleModel().getCollections()
                    .get(ObjectConverterFactory.getLong(value));
            if (model != null) {
                model.getFieldValueSetList().get(0).setShowName(showName);
                return model;
            }
        }
        return null;
    }

    /**
     * The entry holding the original amount field, worked out by FahEventRuleUtils from the group
     * id and the amount setting of the selected line.
     */
    private String getAmountEntryNum() {
        String groupId = (String) this.getModel().getValue("group_id");
        String amountShowName = (String) this.getModel().getValue("entry_amount");
        DynamicExtractFieldValueSetData amountFieldCfg = this.getDynamicExtractFieldCfg(
                "entry_amountid", EventEntryEnum.LINE, amountShowName);
        return FahEventRuleUtils.getAmountEntryNum(groupId, amountFieldCfg);
    }

    /**
     * Uses the entity that owns the original amount's field; with no amount setting the given
     * entry number is returned unchanged.
     */
    private String getEntryNumberOfAmount(String sourceBill, String entryNumber) {
        Long amountid = (Long) this.getModel().getValue("entry_amountid");
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> datas = this.getEventRuleModel()
                .getCollections();
        DynamicExtractFieldValueSetData data = datas.get(amountid);
        if (data != null) {
            String textValue = data.getFieldValueSetList().get(0).getTextValue();
            IDataEntityType dataEntityType = EventRuleUtils.getFieldEntityTypeByField(sourceBill, textValue);
            entryNumber = dataEntityType.getName();
        }
        return entryNumber;
    }

    private void initDateComboItems() {
        String sourcebill = ((DynamicObject) this.getModel().getValue(KEY_GROUP)).getString("number");
        if (StringUtils.isEmpty(sourcebill)) {
            return;
        }
        // Booked date choices: the source bill's registered date field, when it is a date-time
        // property of the main entity, and the same-name-transfer booked date field of the source
        // entry. A field already in the list is not added twice, and the default is the last
        // candidate found, so the transfer field wins. With two or more choices the field is
        // editable, and an empty booked date takes the default.
        MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourcebill);
        String srcDateField = FahRegBillDao.querySrcDate(sourcebill);
        if (!srcDateField.isEmpty()) {
            Set<String> legalBookedDateFieldSet = new HashSet<>(2);
            IDataEntityProperty datePrt = mainEntityType.getAllFields().get(srcDateField);
            String defaultDateField = null;
            List<ComboItem> bookedDateItems = new LinkedList<>();
            if (datePrt instanceof DateTimeProp) {
                ComboItem comboItem = FahFormUtils.buildDateComboItem(datePrt);
                if (null != comboItem) {
                    bookedDateItems.add(comboItem);
                    defaultDateField = comboItem.getValue();
                    legalBookedDateFieldSet.add(defaultDateField);
                }
            }
            String billType = (String) this.getModel().getValue("group_id");
            String srcEntryEntity = (String) this.getModel().getValue(SOURCE_ENTRY);
            String bookDateFieldSNT = FahEvtSameNameTransferUtils.getSameNameTransfer_bookedDateField(billType, srcEntryEntity);
            if (StringUtils.isNotEmpty(bookDateFieldSNT)) {
                EntityType entityType = mainEntityType.getAllEntities().get(srcEntryEntity);
                if (null != entityType) {
                    IDataEntityProperty dateProp = entityType.getProperty(bookDateFieldSNT);
                    ComboItem comboItem = FahFormUtils.buildDateComboItem(dateProp);
                    if (null != comboItem) {
                        defaultDateField = comboItem.getValue();
                        if (legalBookedDateFieldSet.add(defaultDateField)) {
                            bookedDateItems.add(comboItem);
                        }
                    }
                }
            }

            boolean bookedDateFieldEnable = false;
            if (!bookedDateItems.isEmpty()) {
                ComboEdit comboEdit2 = this.getView().getControl(BOOKED_DATE);
                comboEdit2.setComboItems(bookedDateItems);
                if (bookedDateItems.size() >= 2) {
                    //有2个及以上可选项时，记账日期字段可编辑
                    bookedDateFieldEnable = true;
                }

                final String bookedDateField = (String) this.getModel().getValue(BOOKED_DATE);
                // 记账日期字段没有维护时，取默认日期字段
                if (StringUtils.isEmpty(bookedDateField)) {
                    this.getModel().setValue(BOOKED_DATE, defaultDateField);
                }
            }
            //设置记账日期字段是否可编辑
            this.getView().setEnable(bookedDateFieldEnable, BOOKED_DATE);
        }

        // Business date choices are every date-time field of the source entry and its parent
        // entities; captions and values are prefixed with the parent path so fields with the same
        // name in different entities stay apart.
        List<ComboItem> items = new LinkedList<>();
        String sourceEntry = (String) this.getModel().getValue(SOURCE_ENTRY);
        if (StringUtils.isNotEmpty(sourceEntry)) {
            List<IDataEntityProperty> properties = new LinkedList<>();
            // 来源分录及其上级实体的字段
            getALLSelfAndParentFileds(properties, mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                if (property instanceof DateTimeProp) {
                    ComboItem comboItem = new ComboItem();
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, property.getParent());
                    // 子实体或者单据头
                    String displayName = property.getDisplayName().toString();
                    caption.append(displayName == null ? "" : displayName);
                    comboItem.setCaption(new LocaleString(caption.toString()));
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, property.getParent());
                    // 子实体或者单据头
                    comboItem.setValue(value + property.getName());
                    items.add(comboItem);
                }
            }
            ComboEdit comboEdit1 = this.getView().getControl(BIZ_DATE);
            comboEdit1.setComboItems(items);
        }
    }

    private void initBizOrgComboItems(boolean isInit) {
        List<ComboItem> items = new ArrayList<>();
        String sourcebill = ((DynamicObject) this.getModel().getValue(KEY_GROUP)).getString("number");
        String sourceEntry = (String) this.getModel().getValue(SOURCE_ENTRY);
        ComboEdit comboEdit = this.getView().getControl(BIZ_ORG);
        // Org choices are org properties and basedata pointing at bos_org or bos_adminorg in the
        // source entry and its parents. Outside init the first choice is set as the value, since
        // the old one may not exist in the new entry; without bill or entry the list is cleared.
        if (StringUtils.isNotEmpty(sourcebill) && StringUtils.isNotEmpty(sourceEntry)) {
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourcebill);
            List<IDataEntityProperty> properties = new LinkedList<>();
            // 来源分录及其上级实体的字段
            getALLSelfAndParentFileds(properties, mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                if (property instanceof OrgProp || isOrgBaseProp(property)) {
                    ComboItem comboItem = new ComboItem();
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, property.getParent());
                    // 子实体或者单据头
                    comboItem.setCaption(new LocaleString(caption + property.getDisplayName().toString()));
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, property.getParent());
                    comboItem.setValue(value + property.getName());
                    items.add(comboItem);
                }
            }
            comboEdit.setComboItems(items);
            if (!isInit && items.size() > 0) {
                this.getModel().setValue("bizorg", items.get(0).getValue());
            }
        } else {
            comboEdit.setComboItems(null);
        }

    }

    /**
     * Adds the entity's own fields, then walks up the parents recursively. Example: a sub-entry
     * adds its fields, then its entry's, then the header's.
     */
    private void getALLSelfAndParentFileds(List<IDataEntityProperty> properties, EntityType entityType) {
        properties.addAll(entityType.getFields().values());
        if (entityType.getParent() != null) {
            getALLSelfAndParentFileds(properties, (EntityType) entityType.getParent());
        }
    }

    private void initSourceEntryComboItems() {
        List<ComboItem> items = new ArrayList<>();
        String sourcebill = ((DynamicObject) this.getModel().getValue(KEY_GROUP)).getString("number");
        ComboEdit comboEdit = this.getView().getControl(SOURCE_ENTRY);
        // Source entry choices are all entities of the source bill except link entries and
        // entities without an alias; without a bill the list is cleared.
        if (StringUtils.isNotEmpty(sourcebill)) {
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourcebill);
            for (EntityType entityType : mainEntityType.getAllEntities().values()) {
                if (!(entityType instanceof LinkEntryType)
                        && StringUtils.isNotEmpty(entityType.getAlias())) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                    comboItem.setValue(entityType.getName());
                    items.add(comboItem);
                }
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(null);
        }
    }

    private boolean isOrgBaseProp(IDataEntityProperty property) {
        // The base entity id is compared ignoring case.
        return property instanceof BasedataProp
                && ("bos_org".equalsIgnoreCase(((BasedataProp) property).getBaseEntityId()) || "bos_adminorg"
                .equalsIgnoreCase(((BasedataProp) property).getBaseEntityId()));
    }

    private int getSelectedRow(final String entryKey) {
        final EntryGrid entryGrid = this.getView().getControl(entryKey);
        // Takes the first selected row of the grid.
        return entryGrid.getSelectRows()[0];
    }

    private void showCustomerSetting(Object[] selectOrg) {
        // The custom-dimension form is built from the chosen org (id, number, name, two group
        // names), the current sub-rows, the line's group id and this form's status value.
        DynamicObjectCollection entryCollection = getModel().getEntryEntity(DIM_EXTRACT);
        FormShowParameter parameter = FahEventRuleUtils.genCustomFormParam(selectOrg, entryCollection,
                (Long) this.getModel().getValue("bizdim_id"), this.getView().getFormShowParameter().getStatus().getValue());
        this.getView().showForm(parameter);
    }

    private DynamicExtractFieldValueSetData getReturnData(final String returnData) {
        // An empty string gives null; otherwise the Base64 text is deserialized back into a
        // setting.
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        final DynamicExtractFieldValueSetData data = SerializationUtils.deSerializeFromBase64(returnData);
        return data;
    }

    private void showRelationForm(final String sourceBill) {
        // A relation needs a line type that allows forward accounting, must not create a second
        // link for a line type whose rule is already the target of another rule's relation, and
        // needs an original amount setting.
        DynamicObject lineType = ((DynamicObject) this.getModel().getValue(ENTRY_LINETYPE));
        if (null == lineType) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择事件行类型。", "FahEventRulePlugin_15", "fi-ai-formplugin"));
            return;
        } else if (!Boolean.TRUE.equals(lineType.getBoolean("allow_forwardacct"))) {
            getView().showTipNotification(ResManager.loadKDString("只允许开启【关联携带科目】参数的事件行类型设置关联关系。",
                    "FahEventRulePlugin_17", "fi-ai-formplugin"));
            return;
        }
        // Looks for any rule having a relation sub-row pointing at this rule on a line of the same
        // type; a hit blocks setting relations here.
        QFilter qFilter = new QFilter(EVENT_RULE_LINE + '.' + RELATION_ENTITY + '.'
                + "evtrule_rel", "=", this.getModelId())
                .and(new QFilter(EVENT_RULE_LINE + '.' + ENTRY_LINETYPE, "=", lineType.getLong("id")));
        final DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,name", qFilter.toArray());
        if (null != rule) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("该事件行类型已被事件规则（%1$s，%2$s）设置为关联关系携带，不允许再关联其它事件规则。",
                                    "FahEventRulePlugin_25", "fi-ai-formplugin"), rule.getString("number"),
                            rule.getString("name")));
            return;
        }
        Long amountId = (Long) this.getModel().getValue("entry_amountid");
        if (null == amountId || 0 == amountId) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择“金额（原币）”取值。", "FahEventRulePlugin_6", "fi-ai-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_evt_relationset");
        parameter.setCustomParam("sourcebill", sourceBill);
        parameter.setCustomParam("linetype", lineType.getLong("id"));
        parameter.setCustomParam("evtruleId", this.getModelId());
        DynamicExtractFieldValueSetData data = getEventRuleModel().getCollections().get(amountId);
        // The source field of the amount setting goes to the relation form; a failure while
        // reading it becomes a KDBizException.
        try {
            if (null != data) {
                parameter.setCustomParam("sourcefield",
                        data.getFieldValueSetList().get(0).getTextValue());
            }
        } catch (Exception e) {
            throw new KDBizException("entry_amountid is null");
        }

        // Existing relation sub-rows are passed as JSON so the form opens with them filled in.
        DynamicObjectCollection relationSubEntry = this.getModel().getEntryEntity(RELATION_ENTITY);
        if (null != relationSubEntry && !relationSubEntry.isEmpty()) {
            List<EvtRuleRelationDetailsDto> dataList = FahEventRuleUtils.getEvtRuleRelaDataList(relationSubEntry, lineType.getLong("id"));
            parameter.setCustomParam("data", JSON.toJSONString(dataList));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, RELATION));
        this.getView().showForm(parameter);

    }

    private void setRelation(final String returnData) {
        // The returned list replaces all relation sub-rows; a non-zero sub-entry id is put back on
        // the new row so an existing row keeps its id. When the JSON gives null the rows stay
        // deleted and the text is not rebuilt.
        getModel().deleteEntryData(RELATION_ENTITY);

        List<EvtRuleRelationDetailsDto> dataList = SerializationUtils.fromJsonStringToList(returnData,
                EvtRuleRelationDetailsDto.class);
        if (null != dataList) {
            for (EvtRuleRelationDetailsDto dto : dataList) {
                int entryRow = getModel().createNewEntryRow(RELATION_ENTITY);
                getModel().setValue("evtrule_rel", dto.getEventRule(), entryRow);
                getModel().setValue("billtype_rel", dto.getBillType(), entryRow);
                getModel().setValue("relationtype", dto.getRelationType(), entryRow);
                getModel().setValue("relationdetails", dto.getRelationVal(), entryRow);
                Long subEntryId = dto.getSubEntryId();
                DynamicObject row = getModel().getEntryRowEntity(RELATION_ENTITY, entryRow);
                if (null != subEntryId && 0 != subEntryId) {
                    row.set("id", subEntryId);
                }
            }
            DynamicObjectCollection relationSubEntries = getModel().getEntryEntity(RELATION_ENTITY);
            String relationDisplay = this.buildRelationDisplay(relationSubEntries);
            getModel().setValue(RELATION, relationDisplay);
        }
    }

    private void showConditionForm() {
        DynamicObject sourcebillObj = (DynamicObject) this.getModel().getValue(KEY_GROUP);
        if (sourcebillObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        // The expression form gets the existing expression of the current row's condition, or an
        // empty VchTplExpression as JSON when there is none, plus the bill number under several
        // keys and the row's cached template key.
        int row = getModel().getEntryCurrentRowIndex(EVENT_RULE_LINE);
        Long conditionId = (Long) getModel().getValue(ENTRY_CONDITIONID, row);
        String conditionJson = FahSerializeHelper.toJsonString(new VchTplExpression());
        EventRuleModelCfgForPage eventRuleModel = getEventRuleModel();
        conditionJson = Optional.ofNullable(eventRuleModel.get(conditionId))
                .map(valueSetData -> valueSetData.getFieldValueSetList().get(0).getExpressionValue())
                .orElse(conditionJson);
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.setCustomParam("isevent", false);
        showParameter.getCustomParams().put("billEntityNumber", sourcebillObj.getPkValue().toString());
        showParameter.getCustomParams().put("entitynumber", sourcebillObj.getPkValue().toString());
        showParameter.getCustomParams().put("sourcebill", sourcebillObj.getPkValue().toString());
        showParameter.setCustomParam("srcMainEntityType", null);
        showParameter.setCustomParam("build", sourcebillObj.getPkValue().toString());
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
        showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-entry_condition");
        showParameter.setCloseCallBack(new CloseCallBack(this, ENTRY_CONDITION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    protected PairTuple<Long, String> receiveConditionData(String vchReturnData) {
        // Returns (0, "") when no expression comes back. Otherwise a new branch id is taken from
        // DB.genLongId each time, the description is limited to 1000 characters, and a
        // single-branch EXPRESSION setting tagged with this rule id is cached; setting the id
        // afterwards removes the old condition's setting.
        Long branchId = 0L;
        String filterDesc = "";
        VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(String.valueOf(vchReturnData), VchReturnData.class);
        String filterExpr = retData.getDataStr();
        if (StringUtils.isNotEmpty(filterExpr)) {
            VchTplExpression filterObj = (VchTplExpression) SerializationUtils.fromJsonString(filterExpr, VchTplExpression.class);
            if (filterObj != null) {
                filterDesc = StringUtils.getLimitString(filterObj.getExprDesc(), 1000);
                DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();
                branchId = DB.genLongId("fah_dyn_extfld_val");
                fieldValue.setId(branchId);
                DynamicExtractFieldCfg extractFieldCfg = ExtractFieldUtils.loadDynamicExtractFieldCfg(
                        "fah_evt_gen_rule", ENTRY_CONDITION);
                fieldValue.setDynExtFieldCfg(extractFieldCfg);
                fieldValue.setRuleId(this.getModelId());
                fieldValue.setGetValueType(ExtractTypeEnum.EXPRESSION);
                fieldValue.setExpressionValue(filterExpr);
                fieldValue.setBranchSeq(0);

                DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
                fieldValueData.setBranchId(branchId);
                fieldValueData.setMultiBranch(false);
                fieldValueData.setFieldValueSetList(Collections.singletonList(fieldValue));
                this.cacheDynamicExtractFieldCfg(fieldValueData);
            }
        }
        return new PairTuple<>(branchId, filterDesc);
    }

    void clickAmtOrCurrency(String clickKey, FahMultiAmountEnum amtEnum, String sourceBill,
                            String entryNumber) {
        // An entry number that names the main entity itself is passed as null, meaning header
        // fields.
        MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
        EntityType entityType = mainEntityType.getAllEntities().get(entryNumber);
        if (entityType instanceof MainEntityType) {
            entryNumber = null;
        }
        // The original columns use the click key as prefix; preset columns drop the trailing code.
        // Example: "entry_amount2" gives prefix "entry_amount", so its id key is "entry_amountid2"
        // and the original's is "entry_amountid".
        boolean originalAmtOrCurrency = FahMultiAmountEnum.ORIGINAL_AMT == amtEnum;
        String keyPrefix = originalAmtOrCurrency ? clickKey : clickKey.substring(0, clickKey.length() - 1);
        String showName = (String) this.getModel().getValue(clickKey);
        DynamicExtractFieldValueSetData fldCfg = getDynamicExtractFieldCfg(keyPrefix + "id" + amtEnum.getCode(), EventEntryEnum.LINE, showName);

        // For preset columns the picker is limited to the entry that owns the original column's
        // field, read from its setting's text value; with no setting or unknown field the entry
        // name is "".
        if (!originalAmtOrCurrency) {
            DynamicExtractFieldValueSetData amountFieldCfg = getDynamicExtractFieldCfg(keyPrefix + "id", EventEntryEnum.LINE, showName);
            DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam(
                    "fah_evt_gen_rule", clickKey, sourceBill, entryNumber);
            String amtField = Optional.ofNullable(amountFieldCfg)
                    .map(DynamicExtractFieldValueSetData::getFieldValueSetList)
                    .map(list -> list.get(0)).map(DynamicExtractFieldValueSetCommon::getTextValue).orElse("");
            String amtEntry = Optional.ofNullable(mainEntityType.findProperty(amtField))
                    .map(IDataEntityProperty::getParent).map(IMetadata::getName).orElse("");
            param.getMainEntityInfo().setEntryNumbers(Collections.singletonList(amtEntry));
            String paramJson = JSON.toJSONString(param);
            this.getView().getFormShowParameter().setCustomParam("param", paramJson);
        }

        EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                "fah_evt_gen_rule", clickKey, sourceBill, entryNumber, fldCfg);
    }

    void closeCallBackEntryAmt(String key, String fldVal, String fldDesc, DynamicExtractFieldValueSetData data,
                               Long branchId) {
        String oldValue = (String) this.getModel().getValue(key);
        // When the original amount already had a text, the change may need confirmation; otherwise
        // the original is set and then each configured preset position gets the same text, setting
        // and branch id, stopping when no currency could be found for the amount.
        if (StringUtils.isNotEmpty(oldValue)) {
            this.multiAmtUpdateAfterAmtCloseCallBack(fldDesc, oldValue, branchId, fldVal, data);
        } else {
            boolean continueUp = this.updateAmtVal(FahMultiAmountEnum.ORIGINAL_AMT.getIdx(),
                    fldDesc, data, branchId);
            if (continueUp) {
                for (int idx : ParamUtils.getMultiAmountPos()) {
                    updateAmtVal(idx, fldDesc, data, branchId);
                }
            }
        }
    }

    void closeCallBackCurrency(String suffixCode, Map<String, String> returnData, DynamicExtractFieldValueSetData data,
                               Long branchId) {
        IDataModel model = this.getModel();
        // Writes the description and branch id into the currency column for the given code and
        // caches the setting.
        String currencyKey = "entry_currency" + suffixCode;
        String currencyIdKey = "entry_currencyid" + suffixCode;
        model.setValue(currencyKey, returnData.get("dynFldDesc"));
        model.setValue(currencyIdKey, branchId);
        this.cacheDynamicExtractFieldCfg(data);
    }

    private void multiAmtUpdateAfterAmtCloseCallBack(String newValue, String oldValue, Long newAmtId,
                                                     String newDynFldVal, DynamicExtractFieldValueSetData data) {
        // 金额所在分录未变更时无需提示
        boolean changed = isAmtEntryChanged(newValue, oldValue);
        if (changed) {
            int[] multiAmount = ParamUtils.getMultiAmountPos();
            StringBuilder mulAmtName = new StringBuilder();
            MainEntityType entityType = this.getModel().getDataEntityType();
            int i = 0;
            for (int idx : multiAmount) {
                LocaleString localeValue = entityType.findProperty("entry_amount" + idx).getDisplayName();
                if (i == 0) {
                    mulAmtName.append(localeValue);
                } else {
                    mulAmtName.append("、").append(localeValue);
                }
                i++;
            }
            getPageCache().put(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_ID, String.valueOf(newAmtId));
            getPageCache().put(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_DESC, newValue);
            getPageCache().put(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_VAL, newDynFldVal);
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("修改“金额（原币）”字段取值，将会重置“%1$s”字段。确认是否修改？",
                            "FahEventRulePlugin_29", "fi-ai-formplugin"), mulAmtName), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK, this));
        } else {
            this.updateAmtVal(FahMultiAmountEnum.ORIGINAL_AMT.getIdx(), newValue, data, newAmtId);
        }
    }

    /**
     * 金额（原币）分录是否发生变化
     *
     * @param newValue 新值
     * @param oldValue 旧值
     * @return bool
     */
    boolean isAmtEntryChanged(String newValue, String oldValue) {
        // Compares the part before the last dot as the entry. Examples: "a" and "b" are unchanged
        // (both without a dot); "e1.a" and "e1.b" are unchanged; "e1.a" and "e2.a" changed; "a"
        // and "e1.a" changed; a blank value on either side counts as changed.
        boolean changed = true;
        if (StringUtils.isNotBlank(oldValue) && StringUtils.isNotBlank(newValue)) {
            if (!oldValue.contains(".") && !newValue.contains(".")) {
                changed = false;
            } else if (oldValue.contains(".") && newValue.contains(".")) {
                String oldEntry = oldValue.substring(0, oldValue.lastIndexOf("."));
                String newEntry = newValue.substring(0, newValue.lastIndexOf("."));
                changed = !oldEntry.equals(newEntry);
            }
        }
        return changed;
    }

    /**
     * 更新事件行后的业务组合
     *
     * @param isClear  是否先清空业务维度分录
     * @param index    事件行行号
     * @param bizGimId 业务维度组合ID
     */
    private void updateBizGrpEntry(boolean isClear, int index, Long bizGimId) {
        // Loads the group's dimension entries and writes them position by position into the line's
        // sub-rows: existing rows are reused, so their custom values stay, and extra entries are
        // appended. With isClear false, surplus old rows stay; an empty or null result leaves the
        // sub-rows untouched even when isClear is true.
        DynamicObject eventLine = (DynamicObject) getModel().getEntryEntity(EVENT_RULE_LINE).get(index);

        DynamicObject[] datas = FahEventRuleCfgDAO.getDimGrpEntry(bizGimId);    //业务维度组合分录
        if (datas != null && datas.length > 0) {
            DynamicObjectCollection bizdatas = eventLine.getDynamicObjectCollection(DIM_EXTRACT);
            if (isClear) {
                bizdatas.clear();
                //此处刷新
                bizdatas = eventLine.getDynamicObjectCollection(DIM_EXTRACT);
            }

            boolean isAdd;
            DynamicObjectType entryType = getModel().getEntryEntity(DIM_EXTRACT).getDynamicObjectType();
            int i = 0;
            for (DynamicObject data : datas) {
                isAdd = false;

                DynamicObject bizdata;
                if (bizdatas.size() > i && bizdatas.get(i) != null) {
                    bizdata = bizdatas.get(i);
                } else {
                    bizdata = new DynamicObject(entryType);
                    isAdd = true;
                }
                bizdata.set("sub_bizdim", data.getDynamicObject("fbizdimtypeid"));
                bizdata.set("sub_syspreset", data.getString("fissysreserved"));
                bizdata.set("sub_enable", data.getBoolean("fisenabled"));
                bizdata.set("sub_required", data.getBoolean("fIsRequired"));
                bizdata.set(SUB_DIMINNERID, data.getLong("fDimInnerId"));
                bizdata.set("seq", data.getLong("fseq"));
                if (isAdd) {
                    bizdatas.add(bizdata);
                }
                i++;
            }
            this.getView().updateView(DIM_EXTRACT);
        }
    }

    /**
     * 多金额分录的取值项
     *
     * @param suffixCode 后缀编号
     * @param fldDesc    字段描述
     * @param data       取值配置
     * @param branchId   取值配置ID
     */
    void closeCallBackMultiAmt(String suffixCode, String fldDesc, DynamicExtractFieldValueSetData data,
                               Long branchId) {
        // The suffix code is parsed as the numeric position, so only numeric codes reach here.
        int idx = Integer.parseInt(suffixCode);
        this.updateAmtVal(idx, fldDesc, data, branchId);
    }

    /**
     * 更新金额的关联字段
     *
     * @param idx      编号
     * @param fldDesc  字段描述
     * @param data     取值配置
     * @param branchId 取值配置ID
     */
    boolean updateAmtVal(int idx, String fldDesc, DynamicExtractFieldValueSetData data, Long branchId) {
        IDataModel model = this.getModel();
        // Position 0 maps to the unsuffixed original columns; position 2 maps to entry_amount2,
        // entry_amountid2, entry_currency2 and entry_currencyid2.
        String suffix = idx == 0 ? "" : idx + "";

        String amtKey = "entry_amount" + suffix;
        String amtIdKey = "entry_amountid" + suffix;

        String currencyKey = "entry_currency" + suffix;
        String currencyIdKey = "entry_currencyid" + suffix;

        // Text and id go to the current row, then the setting is cached; without a setting the
        // currency is left alone and true is returned.
        model.setValue(amtKey, fldDesc);
        model.setValue(amtIdKey, branchId);
        this.cacheDynamicExtractFieldCfg(data);
        // 没有取值配置时不更新币种字段
        if (data == null) {
            return true;
        }
        String amountField = data.getFieldValueSetList().get(0).getTextValue();
        if (StringUtils.isNotEmpty(amountField)) {
            String groupId = (String) this.getModel().getValue("group_id");
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(groupId);
            // A plain field path is looked up in the source entity; a dotted path like "x.y" takes
            // x as a basedata property of the source entity and y as a property of its base
            // entity. The currency follows from that property.
            if (!amountField.contains(".")) {
                IDataEntityProperty property = mainEntityType.findProperty(amountField);
                return this.updateCurrencyByAmt(property, mainEntityType, currencyKey, currencyIdKey);
            } else {
                String[] number = amountField.split("\\.");
                MainEntityType baseData = EntityMetadataCache.getDataEntityType(
                        ((BasedataProp) mainEntityType.findProperty(number[0])).getBaseEntityId());
                IDataEntityProperty property = baseData.findProperty(number[1]);
                return this.updateCurrencyByAmt(property, baseData, currencyKey, currencyIdKey);
            }
        }
        return true;
    }

    boolean updateCurrencyByAmt(IDataEntityProperty property, MainEntityType mainEntityType, String currencyKey,
                                String currencyIdKey) {
        IDataModel model = this.getModel();
        // Only an amount property gives a currency: its control property names the currency field.
        // With none, the currency columns are cleared, an error is shown and false is returned,
        // which stops the caller from filling further positions.
        if (property instanceof AmountProp) {
            String currencyNumber = ((AmountProp) property).getControlPropName();
            if (StringUtils.isEmpty(currencyNumber)) {
                model.setValue(currencyKey, null);
                model.setValue(currencyIdKey, null);
                getView().showErrorNotification(
                        ResManager.loadKDString("根据“金额字段”找不到“币种字段”，请联系管理员。",
                                "FahEventRulePlugin_16", "fi-ai-formplugin"));
                return false;
            } else {
                // A SOURCE_FIELD setting is built for the currency field; null leaves the currency
                // as it was.
                DynamicExtractFieldValueSetData currencyCfg = FahAcctRuleUtils.getFieldValueCfg(
                        mainEntityType, currencyNumber, this.getModelId(), ExtractTypeEnum.SOURCE_FIELD, "",
                        "fah_evt_gen_rule", currencyKey);
                if (currencyCfg == null) {
                    return true;
                }
                model.setValue(currencyKey, currencyCfg.getFieldValueSetList().get(0).getShowName());
                model.setValue(currencyIdKey, currencyCfg.getBranchId());
                this.cacheDynamicExtractFieldCfg(currencyCfg);
            }

        }
        return true;
    }

    private void mulAmtUpdateConfirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes applies the stashed amount to the original and the preset positions, using the
        // same steps as closeCallBackEntryAmt; the stash is cleared whatever the answer.
        if (event.getResult() == MessageBoxResult.Yes) {
            Long newAmtId = ObjectConverterFactory.getLong(
                    this.getPageCache().get(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_ID));
            String dynDesc = this.getPageCache().get(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_DESC);
            DynamicExtractFieldValueSetData data = this
                    .getReturnData(this.getPageCache().get(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_VAL));
            boolean continueUp = updateAmtVal(FahMultiAmountEnum.ORIGINAL_AMT.getIdx(), dynDesc, data, newAmtId);
            if (continueUp) {
                int[] multiAmount = ParamUtils.getMultiAmountPos();
                for (int idx : multiAmount) {
                    updateAmtVal(idx, dynDesc, data, newAmtId);
                }
            }
        }
        clearMulAmtCache();
    }

    private void clearMulAmtCache() {
        this.getPageCache().remove(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_ID);
        this.getPageCache().remove(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_DESC);
        this.getPageCache().remove(MULTI_AMT_UPDATE_CONFIRM_CALL_BACK_DYN_FLD_VAL);
    }

    void clearAmtRelation(
            BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> extractFieldCfgs) {

        // Every dimension sub-row's custom value setting is removed from the given storage and
        // cleared, then relation and condition are cleared on the current line, because all of
        // them were picked for the old amount.
        for (int i = 0; i < this.getModel().getEntryRowCount(DIM_EXTRACT); i++) {

            Object customValue = this.getModel().getValue(SUB_CUSTOMVALUEID, i);
            if (customValue != null && !(customValue instanceof Integer)) {
                extractFieldCfgs.removeEx((Long) customValue);
                this.getModel().setValue(SUB_CUSTOMVALUE, null, i);
                this.getModel().setValue(SUB_CUSTOMVALUEID, null, i);
            }
        }
        this.getModel().setValue(RELATION, null);
        this.getModel().setValue(ENTRY_CONDITION, null);
        this.getModel().setValue(ENTRY_CONDITIONID, null);
    }

    void clearAmtAndMultiAmt(final int rowIndex,
                             final BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> extractFieldCfgs) {
        // Reads the ids from the given row and removes their settings from the storage; the fields
        // are cleared on the current row. Preset columns are cleared only when their id converts
        // to non-null.
        Long entryAmountId = ObjectConverterFactory.getLong(
                this.getModel().getValue("entry_amountid", rowIndex));
        extractFieldCfgs.removeEx(entryAmountId);
        this.getModel().setValue("entry_amountid", null);
        Long entryCurrencyId = ObjectConverterFactory.getLong(
                this.getModel().getValue("entry_currencyid", rowIndex));
        extractFieldCfgs.removeEx(entryCurrencyId);
        this.getModel().setValue("entry_currency", null);
        this.getModel().setValue("entry_currencyid", null);
        /* 多金额扩展 begin */
        int[] multiAmount = ParamUtils.getMultiAmountPos();
        for (int idx : multiAmount) {
            // 金额（原币）
            Long amtId = ObjectConverterFactory
                    .getLong(this.getModel().getValue("entry_amountid" + idx, rowIndex));
            if (null != amtId) {
                extractFieldCfgs.removeEx(amtId);
                this.getModel().setValue("entry_amount" + idx, null);
                this.getModel().setValue("entry_amountid" + idx, null);
            }
            // 币种
            Long curId = ObjectConverterFactory
                    .getLong(this.getModel().getValue("entry_currencyid" + idx, rowIndex));
            if (null != curId) {
                extractFieldCfgs.removeEx(curId);
                this.getModel().setValue("entry_currency" + idx, null);
                this.getModel().setValue("entry_currencyid" + idx, null);
            }
        }
        /* 多金额扩展 end */
    }

    void amountEntryChanged(String newValue, String oldValue, int rowIndex) {
        // Only a line that already has an id is checked. When its amount entry changed and
        // accounting line rules reference the line, the user is told to check those rules.
        Long lineId = (Long) this.getModel().getValue(EVENT_RULE_LINE + '.' + "id", rowIndex);
        if (null == lineId || 0L == lineId) {
            return;
        }
        boolean changed = isAmtEntryChanged(newValue, oldValue);
        if (changed) {
            boolean existAcctLine = QueryServiceHelper.exists("fah_evt_acctline",
                    new QFilter("eventlineruleid", "=", lineId).toArray());
            if (existAcctLine) {
                DynamicObject entryLineType = (DynamicObject) this.getModel().getValue(ENTRY_LINETYPE, rowIndex);
                String entryLineTypeName = null != entryLineType ? entryLineType.getString("name") : "";
                this.getView().showTipNotification(ResManager.loadKDString(
                        "事件行类型：%s原币金额所在分录发生变化，请检查核算规则配置，否则会影响凭证生成。", "FahEventRulePlugin_28",
                        "fi-ai-formplugin", entryLineTypeName));
            }
        }
    }

    /**
     * 金额变更
     *
     * @param newValue 新值
     * @param oldValue 旧值
     * @param rowIndex 行索引
     */
    void propChangedAmt(Object newValue, Object oldValue, int rowIndex) {
        // An emptied amount clears all amount columns and their dependants; a changed non-null
        // amount clears only the dependants. The storage copy is cached back afterwards, and the
        // entry check runs whenever there was an old value.
        final EventRuleModelCfgForPage amountModel = getEventRuleModel();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> extractFieldCfgs = amountModel
                .getCollections();
        if (StringUtils.isEmpty(newValue)) {
            clearAmtAndMultiAmt(rowIndex, extractFieldCfgs);
            clearAmtRelation(extractFieldCfgs);
        } else if (oldValue != null && !newValue.equals(oldValue)) {
            clearAmtRelation(extractFieldCfgs);
        }
        cacheEventRuleModel(amountModel);
        if (null != oldValue) {
            amountEntryChanged((String) newValue, (String) oldValue, rowIndex);
        }

    }

    /**
     * 币种变更
     *
     * @param key      币种ID字段key
     * @param newValue 新值
     * @param rowIdx   行
     */
    private void propChangedCurrency(String key, Object newValue, int rowIdx) {
        // The setting is dropped only when its id differs from the row's entry_currencyid, so one
        // shared with the original currency stays in the page model; the id field is cleared
        // either way.
        if (StringUtils.isEmpty(newValue)) {
            EventRuleModelCfgForPage model = this.getEventRuleModel();
            Long entryCfgId = ObjectConverterFactory.getLong(this.getModel().getValue(key, rowIdx));
            if (entryCfgId != null && !entryCfgId.equals(this.getModel().getValue("entry_currencyid"))) {
                model.getCollections().removeEx(entryCfgId);
            }
            this.getModel().setValue(key, null);
            this.cacheEventRuleModel(model);
        }
    }

    /**
     * 多金额扩展
     *
     * @param amtIdKey    金额ID字段key
     * @param currencyKey 币种字段key
     * @param newValue    新值
     * @param rowIdx      行
     */
    private void propChangedMultiAmt(String amtIdKey, String currencyKey, Object newValue, int rowIdx) {

        // closeCallBackEntryAmt writes the original amount's branch id into the preset columns
        // too, so a preset setting with the same id as entry_amountid is kept; otherwise it is
        // removed, and the preset id and currency are cleared.
        if (StringUtils.isEmpty(newValue)) {
            EventRuleModelCfgForPage model = this.getEventRuleModel();
            Long entryCfgId = ObjectConverterFactory
                    .getLong(this.getModel().getValue(amtIdKey, rowIdx));
            if (entryCfgId != null && !entryCfgId.equals(this.getModel().getValue("entry_amountid"))) {
                model.getCollections().removeEx(entryCfgId);
            }
            this.getModel().setValue(amtIdKey, null);
            this.getModel().setValue(currencyKey, null);
            this.cacheEventRuleModel(model);
        }

    }

}
