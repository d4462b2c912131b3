/*
 * A form plugin for editing a universal accounting rule. It adds custom entry controls and clones
 * the entity type so that extra entry properties can be registered. It also wires click, tree,
 * row, F7 and quick-add listeners. On save or publish, it validates the optional custom data
 * plugin and copies the header fields and the current node's edits into a DTO. It then prunes
 * unreferenced dynamic field data, caches the DTO and serializes it into cfgjson. After a
 * successful save or publish, the DTO's history pairs are rebuilt from its event rule infos and
 * cached again; after newentry, a rule line is added and the business dimension entry is rebuilt.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.IFahCustomXLADataSource;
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
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheKey;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.FahAcctRuleUniversalConstant;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahCpEvtRuleDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleLine;
import kd.fi.v2.fah.dto.acctruleuniversal.FahRuleBatchFillFieldEnum;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalAmtUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalCheckRefUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalEntryUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetCommon;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.DynFieldValueSetUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener {

    /**
     * Public page cache key names, so other classes can share the same cache slots.
     */
    public static final String CACHE_ACCT_RULE_UNIVERSAL = "acct_rule_universal";
    public static final String CACHE_EVENT_RULEDYNDTO_MAP = "eventRuleDynDTOMap";

    //region fld
    private static final String CACHE_CURRENTNODEID = "CurrentNodeId";

    private static final String CACHE_CURRENT_ACCTPURPOSE = "currentAcctPurpose";

    private static final String CACHE_SWITCHACCOUNT_NEWDATA = "switchaccount_newdata";

    private static final String CACHE_SWITCHACCOUNT_ROWINDEX = "switchaccount_rowindex";

    private static final String CACHE_CHANGERELATIONACCOUNTDESC = "changerelationaccountdesc";

    private static final String CACHE_CHANGERELATIONACCOUNTID = "changerelationaccountid";

    //endregion
    /**
     * Control keys that beforeClick tests first: a click on any of them is cancelled whenever
     * checkAccountPurpose returns true. The set is static, so every plugin instance shares it.
     */
    private static final Set<String> acctFields = new HashSet<>(64);

    static {
        // Keys collected here are all registered as click listeners in registerListener; the set
        // has no other use in the class, so a new clickable rule field needs its key added here.
        acctFields.add("vouchertype");
        acctFields.add("fcreator");
        acctFields.add("attachment");
        acctFields.add("referenceinformation");
        acctFields.add("extendfield");
        acctFields.add("amount_base");
        acctFields.add("relation");
        acctFields.add("entry_condition");
        acctFields.add("account");
        acctFields.add("assgrp");// 多辅助资料
        acctFields.add("summary");
        acctFields.add("cashflowitem"); // 现金流量
        acctFields.add("cashflowmainitem");
        acctFields.add("cashflowsupitem");
        acctFields.add("cashflowitemassgrp");// 多现金流量
        acctFields.add("quantity");
        acctFields.add("measurement");
        acctFields.add("unitprice");
        acctFields.add("biznumber");
        acctFields.add("expiredate");
        acctFields.add("ebizdate");
        acctFields.add("otherfield");
        acctFields.add("lineextendfield");
        acctFields.add("comassist");  // 核算维度
        acctFields.add("isneedmerge");  // 是否允许合并汇总
        acctFields.add("amountreverse");
        acctFields.add("entrydcreverse");
        acctFields.add("orgmapping"); // 跨组织映射

        // Each multi-amount code c adds two keys, "entry_amount" + c and "entry_currency" + c, so
        // the amount and currency columns of every code get click listeners.
        for (String code : FahMultiAmountEnum.getCodes()) {
            acctFields.add("entry_amount" + code);
            acctFields.add("entry_currency" + code);
        }
    }


    @Override
    public void initialize() {
        super.initialize();

        // Must run in initialize so the custom control key exists before controls are requested in
        // onGetControl.
        this.getView().addCustomControls(new String[]{"bizdimentry"});
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);

        // The "isInit" flag in the page cache survives later setView calls for the same page, so
        // the entry metadata is built and cached only on the first call.
        boolean isNeedInit = StringUtils.isEmpty(getPageCache().get("isInit"));
        if (isNeedInit) {
            FahAcctRuleUniversalUtil.createAndCacheEntryAp(getView(), getPageCache());
        }

        this.getPageCache().put("isInit", "true");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The original entity type is cloned rather than modified, so the extra properties
            // only reach this form's copy; a clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()));
        }

        // Registration relies on what createAndCacheEntryAp put in the page cache during setView,
        // so that call must come first.
        FahAcctRuleUniversalUtil.registerEntryProp(getPageCache(), newMainType);

        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        FahAcctRuleUniversalUtil.onGetBizDimControls(getView(), getModel(), getPageCache(), e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(new String[]{"btn_copy", "btn_add", "btn_edit", "btn_delete"});
        addClickListeners(new String[]{"btn_add_acct", "btn_del_acct", "btn_copy_acct",});
        addClickListeners(new String[]{"labelap_create_disp", "labelap_dispcondition"});

        TreeView tree = getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);

        EntryGrid entryGrid = this.getControl("accountpurpose_entry");
        entryGrid.addRowClickListener(this);

        // Binds clicks for every key in acctFields.
        addClickListeners(acctFields.toArray(new String[0]));

        BasedataEdit billType = this.getControl("srcbilltype");
        billType.addBeforeF7SelectListener(this);

        BasedataEdit lineType = this.getControl("entry_linetype");
        lineType.addBeforeF7SelectListener(this);
        lineType.addBeforeQuickAddNewListener(this);

        addItemClickListeners(new String[]{"advcontoolbarap", "dimbar"});

        // The business dimension description fields come from the page cache, so they are only
        // known after setView has cached the entry metadata.
        String[] bizDimEntryFlds = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(getPageCache()).toArray(new String[0]);
        addClickListeners(bizDimEntryFlds);

        BasedataEdit groupmergerule = this.getControl("groupmergerule");
        groupmergerule.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String key = evt.getItemKey();
        if ("delentry".equals(key)) {
            // Only delentry cancels the default item action; the other keys run their handler and
            // let the platform action go ahead.
            evt.setCancel(true);
            itemClickDelRuleEntry();
        } else if ("copyentryrow".equals(key)) {
            itemClickCopyRuleEntryRow();
        } else if ("batchfillentry".equals(key)) {
            itemClickBatchFillRuleEntry();
        } else if ("fillbyrow".equals(key)) {
            this.itemClickFillBizDimByRow();
        } else if ("fillbycolumn".equals(key)) {
            this.itemClickFillBizDimByColumn();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String keyName = ((FormOperate) args.getSource()).getOperateKey();

        if ("save".equals(keyName) || "publish".equals(keyName)) {

            // The plugin check runs before any DTO change, so a cancelled save leaves the cached
            // DTO and cfgjson untouched.
            if (!this.checkThirdPartyPlugin()) {
                args.setCancel(true);
                return;
            }

            // Sets create_evt_flag to true when a dispatch scheme exists for the source bill type;
            // it never sets it back to false.
            this.setEnableOfCreateEvtFlag();

            FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
            // A missing or zero registration bill id gets a fresh id from DB.genLongId on
            // "fah_regbill"; an existing id is kept across saves.
            if (null == acctRuleDto.getRegBillId() || 0L == acctRuleDto.getRegBillId()) {
                acctRuleDto.setRegBillId(DB.genLongId("fah_regbill"));
            }

            IDataModel model = this.getModel();

            acctRuleDto.setSrcBillType(this.getSrcBillType());

            DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
            if (null != srcBillType) {
                // The source app id is read through the bizappid reference of the selected bill
                // type; with no bill type selected, the DTO's source app stays as it was.
                acctRuleDto.setSrcApp(srcBillType.getString("bizappid.id"));
            }
            acctRuleDto.setSrcBillStatusField((String) model.getValue("srcbillstatusfield"));
            acctRuleDto.setSrcBillOrgField((String) model.getValue("srcbillorgfield"));
            acctRuleDto.setSrcBillStatusVal((String) model.getValue("srcbillstatusval"));
            acctRuleDto.setBookedDateField((String) model.getValue("bookeddatefield"));
            acctRuleDto.setWriteBackField((String) model.getValue("writebackfield"));
            acctRuleDto.setWriteBackPlugin((String) model.getValue("writebackplugin"));
            // Cast straight from the model values, so these fields are expected to hold Boolean
            // values.
            acctRuleDto.setSystem((Boolean) model.getValue("issystem"));
            acctRuleDto.setEnableCustomDataPlugin((Boolean) model.getValue("enablecustomdataplugin"));
            acctRuleDto.setCustomDataPlugin((String) model.getValue("customdatapluginpath"));

            // Flushes the edits of the currently shown node into the DTO before references are
            // collected, so they count toward the kept field data.
            this.updateCurrentPageDataToDto(acctRuleDto, getPageCache().get(CACHE_CURRENTNODEID));

            // Gathers the ids of dynamic field value sets still referenced by any rule detail or
            // event rule across all event rules in the DTO.
            Set<Long> fieldValIds = new HashSet<>(64);

            //按事件规则梳理引用到的字段
            for (FahAcctRuleInfo ruleInfo : acctRuleDto.getEvtRuleInfos().values()) {
                for (FahAcctRuleDetailInfo detailInfo : ruleInfo.getAcctRuleDetailInfos().values()) {
                    FahAcctRuleUniversalUtil.collectDynValData(detailInfo, fieldValIds);
                }
                FahAcctRuleUniversalUtil.collectEvtDynData(ruleInfo, fieldValIds);
            }
            //清除无用字段
            Map<Long, DynamicExtractFieldValueSetData> data = acctRuleDto.getDynFieldData();
            // Drops dynamic field data nobody references; for example, with referenced ids {1, 2}
            // and stored keys {1, 2, 3}, entry 3 is removed. Pruning precedes caching and
            // serialization, so both hold the same trimmed map.
            data.entrySet().removeIf((entry) -> !fieldValIds.contains(entry.getKey()));
            this.cacheAcctRuleDto(acctRuleDto);
            //保存json
            model.setValue("cfgjson", FahSerializeHelper.toJsonString(acctRuleDto));
            FahAcctRuleUniversalUtil.buildBizDimEntry(this, acctRuleDto);
        } else if ("newentry".equals(keyName) && FahFormUtils.getEntryRowCount(getModel(), "accountpurpose_entry") == 0) {
            // 新增分录前必须已有核算目的
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择核算目的。", "FahAcctRuleUniversalPlugin_33", "fi-ai-formplugin")
            );
            // newentry is cancelled while the accounting purpose entry has no rows, since every
            // rule entry needs an accounting purpose.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Read for every operation because both the save/publish branch and the newentry branch
        // update and re-cache it.
        FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();

        switch (operateKey) {
            case "save":
            case "publish":
                if (args.getOperationResult().isSuccess()) {
                    // Clears the dirty flag only on success, so a failed save still prompts about
                    // unsaved changes.
                    this.getModel().setDataChanged(false);

                    // The history pair is rebuilt as two lists in the same order, so position i of
                    // the key list holds an event rule id and position i of the value list holds
                    // the matching acct rule id.
                    acctRuleDto.getHistoryData().getKey().clear();
                    acctRuleDto.getHistoryData().getValue().clear();
                    Map<String, FahAcctRuleInfo> ruleInfos = acctRuleDto.getEvtRuleInfos();
                    for (FahAcctRuleInfo acctRuleInfo : ruleInfos.values()) {
                        acctRuleDto.getHistoryData().getKey().add(acctRuleInfo.getEvtRuleId());
                        acctRuleDto.getHistoryData().getValue().add(acctRuleInfo.getAcctRuleId());
                    }
                    this.cacheAcctRuleDto(acctRuleDto);

                    // 发布成功后检查核算规则录入的源单分录是否与分发规则不一致
                    if ("publish".equals(operateKey)) {
                        // Any exception from the consistency check is swallowed; the publish has
                        // already succeeded and must not appear failed because of this check.
                        try {
                            List<String> changedRules =
                                    FahAcctRuleUniversalEntryUtil.checkSourceEntryConsistencyWithDispatchRule(acctRuleDto);

                            if (!changedRules.isEmpty()) {
                                // Rule names are joined with "、"; for example, ["A", "B"] becomes
                                // "A、B" inside the warning.
                                String ruleNames = String.join("、", changedRules);
                                this.getView().showTipNotification(
                                        FahAcctRuleUniversalEntryUtil.buildSourceEntryChangedWarning(ruleNames)
                                );
                            }
                        } catch (Exception e) {
                            // 静默忽略检查过程中的异常，不影响正常流程
                        }
                    }
                }
                break;
            case "newentry":
                // Runs without checking the operation result; the new rule line is added to the
                // DTO, the dimension entry is rebuilt from it, and the DTO is cached last so the
                // cache holds the new line.
                FahAcctRuleUniversalUtil.newEntryRuleLine(getModel(), acctRuleDto);
                FahAcctRuleUniversalUtil.buildBizDimEntry(this, acctRuleDto);
                this.cacheAcctRuleDto(acctRuleDto);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The tips are set before initPage on every data bind.
        this.initEntryConditionTips();
        this.initPage(true);
    }

    protected void initEntryConditionTips() {
        FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
        Map<String, Object> helperMap;

        // Tips are only shown for the mapping and condition-setting modes; the two modes differ
        // only in the content text, while the title is an empty string under the current language
        // tag.
        if (eventConditionType == FahEventLineConditionTypeEnum.FAH_MAPPING
                || eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING) {

            Lang lang = Lang.get();
            String langTag = lang.toString();

            helperMap = new HashMap<>();
            helperMap.put("type", "text");

            Map<String, String> titleMap = new HashMap<>();
            titleMap.put(langTag, "");
            helperMap.put("title", titleMap);

            Map<String, String> contentMap = new HashMap<>();
            String content = eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING ?
                    ResManager.loadKDString("1.事件行未配置条件，则默认都要生成事件行；2.通过条件获取值\"Y\"、\"N\"，其中\"Y\"表示该事件行类型需要生成事件行，\"N\"表示该事件行类型不生成事件行。",
                            "FahEventRulePlugin_2", "fi-ai-formplugin") :
                    ResManager.loadKDString("1.事件行未配置条件，则默认都要生成事件行；2.通过业财数据映射获取映射值\"Y\"、\"N\"，其中\"Y\"表示该事件行类型需要生成事件行，\"N\"表示该事件行类型不生成事件行。",
                            "FahEventRulePlugin_3", "fi-ai-formplugin");
            contentMap.put(langTag, content);
            helperMap.put("content", contentMap);
        } else {
            // A null tips value is passed for any other condition type, so the entry_condition
            // column gets no helper for those modes.
            helperMap = null;
        }

        EntryGrid entryGrid = this.getControl("entryentity");
        // The tip is set on the entryentity grid, not on accountpurpose_entry.
        entryGrid.setColumnProperty("entry_condition", "tips", helperMap);
    }

    private void setRegBillData(FahAcctRuleUniversalDTO acctRuleDto) {
        // Loads the DTO's header fields back into the model, the reverse of the copy made in
        // beforeDoOperation.
        this.setComboItems(acctRuleDto.getSrcBillType());
        IDataModel model = this.getModel();
        model.setValue("srcbillstatusfield", acctRuleDto.getSrcBillStatusField());
        model.setValue("srcbillorgfield", acctRuleDto.getSrcBillOrgField());
        model.setValue("srcbillstatusval", acctRuleDto.getSrcBillStatusVal());
        model.setValue("bookeddatefield", acctRuleDto.getBookedDateField());
        model.setValue("writebackfield", acctRuleDto.getWriteBackField());
        model.setValue("writebackplugin", acctRuleDto.getWriteBackPlugin());
        model.setValue("issystem", acctRuleDto.isSystem());
        model.setValue("enablecustomdataplugin", acctRuleDto.isEnableCustomDataPlugin());
        model.setValue("customdatapluginpath", acctRuleDto.getCustomDataPlugin());
    }

    private void setVisibleAndEnableOfPage() {
        this.showMultiAmt();
        this.setEnableOfCurrency();
        this.setEnableOfCreateEvtFlag();
        this.setVisibleOfCusPlugin();
        // View status hides both save and publish; any other status only makes publish visible and
        // leaves the save button's visibility unchanged.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, new String[]{"bar_save", "bar_publish"});
        } else {
            this.getView().setVisible(true, new String[]{"bar_publish"});
        }
    }

    /**
     * Returns whether a dispatch scheme exists for the current source bill type; an empty bill
     * type skips the lookup and returns false.
     */
    private boolean setEnableOfCreateEvtFlag() {
        boolean existDispatchScheme = false;
        String srcBillType = this.getSrcBillType();
        if (StringUtils.isNotEmpty(srcBillType)) {
            existDispatchScheme = FahAcctRuleUniversalDao.existDispatchScheme(srcBillType);
            if (existDispatchScheme) {
                this.getModel().setValue("create_evt_flag", true);
            }
        }
        return existDispatchScheme;
    }

    private void setVisibleOfCusPlugin() {
        Object enablePlugin = this.getModel().getValue("enablecustomdataplugin");
        // The path field is shown only while custom data plugins are enabled.
        this.getView().setVisible((Boolean) enablePlugin, new String[]{"customdatapluginpath"});
    }

    /**
     * Package-private; returns true when custom plugins are disabled, or when the configured class
     * loads and can be instantiated as an IFahCustomXLADataSource.
     */
    boolean checkThirdPartyPlugin() {
        String pluginClass = (String) this.getModel().getValue("customdatapluginpath");
        if (Boolean.TRUE.equals(this.getModel().getValue("enablecustomdataplugin"))) {
            if (StringUtils.isEmpty(pluginClass)) {
                getView().showTipNotification(
                        ResManager.loadKDString("启用第三方取数插件的情况下,【第三方取数插件】不允许为空。", "FahRegBillEdit_6", "fi-ai-formplugin")
                );
                return false;
            }

            // Class names outside the "kd." package prefix are rejected before any class loading
            // is tried.
            if (!pluginClass.startsWith("kd.")) {
                getView().showTipNotification(
                        ResManager.loadKDString("第三方取数插件非法。", "FahRegBillEdit_9", "fi-ai-formplugin")
                );
                return false;
            }

            try {
                // Loading and instantiating through the no-arg constructor proves the class exists
                // and implements the interface; a ClassCastException or instantiation failure
                // lands in the generic catch below.
                Class<?> clazz = Class.forName(pluginClass);
                IFahCustomXLADataSource xlaDataSource = (IFahCustomXLADataSource) clazz.newInstance();
                return xlaDataSource != null;
            } catch (ClassNotFoundException e) {
                getView().showTipNotification(
                        ResManager.loadKDString("第三方取数插件未部署。", "FahRegBillEdit_7", "fi-ai-formplugin")
                );
                return false;
            } catch (Exception e) {
                getView().showTipNotification(
                        ResManager.loadKDString("第三方取数插件输入有误，请检查。", "FahRegBillEdit_8", "fi-ai-formplugin")
                );
                return false;
            }
        }

        // Reached only when enablecustomdataplugin is not Boolean.TRUE, including when it is null.
        return true;
    }

    /*
     * Keeps an accounting rule form consistent as the user edits it, through one property change
     * handler that branches on the changed field's name. Most configuration fields come in pairs: a
     * display field and a field named with an "id" suffix. Clearing the display field zeroes the id
     * and hands the old id to cacheData. Setting an id refreshes the display text from
     * getDynFieldValById and getDisplayMsg. Amount, currency and business dimension edits load the
     * rule DTO, let a utility change it, and cache it again. An account or main cash flow item whose
     * first value set is of RELATION type locks the row's assistant group field.
     */
    /*
     * Form plugin for the accounting rule page; besides the form plugin base class, it is also a tree
     * node click, row click, before F7 select and before quick add listener.
     */


    /**
     * Handles every field edit on the form, header and entry rows alike; cases that end in return
     * also skip the business dimension handling after the switch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The base handler runs first, so the plugin's own adjustments come after any inherited
        // behaviour.
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read; the old value, new value and row index
        // all come from that one change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // For header fields the row index from the change set is still passed to setValue calls
        // below, so entry and header fields share one code path.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propName) {
            case "srcbilltype":
                // A source bill type that is emptied while it had a value is restored, and the
                // handler returns before any page cache or page reset; for example, clearing a
                // filled value puts the old value back and redraws only that field.
                if (StringUtils.isBlank(newValue) && StringUtils.isNotBlank(oldValue)) {
                    model.initValue("srcbilltype", oldValue);
                    getView().updateView("srcbilltype");
                    return;
                }
                // The page cache is cleared before initPage(false) rebuilds the page, so the new
                // source bill type does not start from cached data of the previous one.
                clearPageCache();
                this.initPage(false);
                break;
            case "sourceentry":
                handleSourceEntryChanged(model, (String)oldValue, (String)newValue);
                break;
            case "enablecustomdataplugin":
                this.setVisibleOfCusPlugin();
                break;
            case "entry_linetype":
                // Changing the line type clears the row's relation and condition and zeroes the
                // condition id before propChangedLineType runs, so that call sees the row without
                // the old line type's settings.
                model.setValue("relation", null, rowIndex);
                model.setValue("entry_condition", null, rowIndex);
                model.setValue("entry_conditionid", 0L, rowIndex);
                this.propChangedLineType(newValue, oldValue, rowIndex);
                break;

            case "entry_amount":
                // Every amount and currency case follows the same cycle: read the DTO from the
                // view, let the amount utility change it for this row, then write it back to the
                // page cache. Dropping the last step would lose the change for later handlers that
                // read the cached DTO.
                FahAcctRuleUniversalDTO acctRuleDto1 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedAmt(this, acctRuleDto1, newValue, oldValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto1);
                break;

            case "entry_amount1":
                FahAcctRuleUniversalDTO acctRuleDto2 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                // The four extra amount fields map in order to PRESET_AMT_1 through PRESET_AMT_4.
                // Unlike the main amount, they pass no old value to the utility.
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto2, FahMultiAmountEnum.PRESET_AMT_1, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto2);
                break;

            case "entry_amount2":
                FahAcctRuleUniversalDTO acctRuleDto3 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto3, FahMultiAmountEnum.PRESET_AMT_2, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto3);
                break;

            case "entry_amount3":
                FahAcctRuleUniversalDTO acctRuleDto4 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto4, FahMultiAmountEnum.PRESET_AMT_3, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto4);
                break;

            case "entry_amount4":
                FahAcctRuleUniversalDTO acctRuleDto5 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedMultiAmt(this, acctRuleDto5, FahMultiAmountEnum.PRESET_AMT_4, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto5);
                break;

            case "entry_currency":
                FahAcctRuleUniversalDTO acctRuleDto6 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                // The main currency field is tied to ORIGINAL_AMT, while entry_currency1 to
                // entry_currency4 map to the preset amounts in the same order as the amount
                // fields.
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto6, FahMultiAmountEnum.ORIGINAL_AMT, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto6);
                break;

            case "entry_currency1":
                FahAcctRuleUniversalDTO acctRuleDto7 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto7, FahMultiAmountEnum.PRESET_AMT_1, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto7);
                break;

            case "entry_currency2":
                FahAcctRuleUniversalDTO acctRuleDto8 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto8, FahMultiAmountEnum.PRESET_AMT_2, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto8);
                break;

            case "entry_currency3":
                FahAcctRuleUniversalDTO acctRuleDto9 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto9, FahMultiAmountEnum.PRESET_AMT_3, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto9);
                break;

            case "entry_currency4":
                FahAcctRuleUniversalDTO acctRuleDto10 = FahAcctRuleUniversalDataUtil.getAcctRuleDto(this.getView());
                FahAcctRuleUniversalAmtUtil.propChangedCurrency(this, acctRuleDto10, FahMultiAmountEnum.PRESET_AMT_4, newValue, rowIndex);
                FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto10);
                break;

            case "relation":
                // Only clearing the relation needs a check. If the account id is non-zero and its
                // first field value set has RELATION as its get-value type, the clear is refused:
                // a tip is shown, the old relation is put back, and the handler returns.
                if(StringUtils.isBlank(newValue)){
                    Long account =  ObjectConverterFactory.getLong(this.getModel().getValue("accountid"));
                    if(null!= account&&0L!=account){
                        DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(account);
                        if(null!=accountData&&!accountData.getFieldValueSetList().isEmpty()&&ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)accountData.getFieldValueSetList().get(0)).getGetValueType()){
                            this.getView().showTipNotification(ResManager.loadKDString("科目已配置为关联关系携带，请先修改科目配置。", "FahAcctRuleUniversalPlugin_13", "fi-ai-formplugin"));
                            model.setValue("relation", oldValue);
                            return;
                        }
                    }
                    // Once a clear is allowed, relation_data is emptied too, so no relation data
                    // is left behind without its relation.
                    this.getModel().setValue("relation_data", null);
                }
                break;

            case "vouchertype":
            case "fcreator":
            case "attachment":
            case "referenceinformation":
            case "summary":
            case "entry_condition":
                // A non-empty value is a normal edit and needs no work; only clearing resets the
                // id field.
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // The old id is read through propName + "id" before that field is zeroed; for
                // example "summary" reads "summaryid". Swapping the two lines would pass the zero
                // default to cacheData instead of the previous id.
                cacheData(null, ObjectConverterFactory.getLong(model.getValue(propName + "id")));
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "account":
                // Clearing the account is never allowed here: a blank new value writes the old
                // value back.
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // 科目不可为空
                model.setValue(propName, oldValue);
                break;
            case "orgmapping":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                cacheData(null, ObjectConverterFactory.getLong(model.getValue("orgmappingid")));
                model.setValue("orgmappingid", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "orgruletype":
                // Only the value "1" shows the organisation mapping field; any other value, null
                // included, hides it and clears both the mapping text and its id.
                boolean showOrgMapping = "1".equals(ObjectConverterFactory.getString(newValue));
                this.getView().setVisible(showOrgMapping, "orgmapping");
                if (!showOrgMapping) {
                    cacheData(null, ObjectConverterFactory.getLong(model.getValue("orgmappingid")));
                    model.setValue("orgmapping", "");
                    model.setValue("orgmappingid", FahEventConstant.DEFAULT_LONG_ZERO);
                }
                break;
            case "extendfield":
            case "assgrp":
            case "lineextendfield":
            case "comassist":
            case "ebizdate":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Unlike the header cases above, this group reads the id without converting it to
                // Long, and writes both the id and the not-set display text on the changed row.
                cacheData(null, model.getValue(propName + "id"));
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue(propName, getIsNotSetMsg(), rowIndex);
                break;

            case "amountreverse":
                // The amount reversal and the debit/credit reversal flags exclude each other:
                // turning one on switches the other off. Since the other flag is set to false, its
                // own case does nothing more.
                if ((Boolean)newValue) {
                    model.setValue("entrydcreverse", false, rowIndex);
                }
                break;

            case "entrydcreverse":
                if ((Boolean)newValue) {
                    model.setValue("amountreverse", false, rowIndex);
                }
                break;

            case  "amount_base":
                // 金额体系
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // The three ids of the amount base are collected before any of them is zeroed,
                // because after the reset the old values can no longer be read.
                List<Long> oldIds = new ArrayList<>(4);
                oldIds.add(FahFormUtils.getLongValue(model, "amount_baseid"));
                oldIds.add(FahFormUtils.getLongValue(model, "currencyid"));
                oldIds.add(FahFormUtils.getLongValue(model, "exchangerateid"));

                // 修改是id值
                model.setValue("amount_baseid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("exchangerateid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("currencyid", FahEventConstant.DEFAULT_LONG_ZERO);
                // All collected old ids go to batchCacheData in one call, after the three id
                // fields have been zeroed.
                batchCacheData(null, oldIds);
                break;
            case "cashflowitem":  // 清空现金流量项目
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing the cash flow item resets the main item, supplementary item and
                // assistant group ids together, and shows the not-set text instead of leaving the
                // field blank.
                List<Long> oldCFIds = new ArrayList<>(4);
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
                oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
                // 修改是id值
                model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO);
                model.setValue("cashflowitem", getIsNotSetMsg());
                batchCacheData(null, oldCFIds);
                break;
            case "cashflowmainitem":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing only the main item affects just cashflowitemid; the supplementary item
                // and assistant group keep their ids.
                Long oldMainItemId = FahFormUtils.getLongValue(model, "cashflowitemid");
                cacheData(null, oldMainItemId);
                // 修改是id值
                model.setValue("cashflowmainitem", getIsNotSetMsg());
                model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                break;
            case "cashflowitemid":
                // A null or zero main item id shows the not-set text. Any other id shows its
                // configured description, and is then checked for the RELATION type.
                Long newLongVal = ObjectConverterFactory.getLong(newValue);
                boolean mainItemIsRelation = false ;
                if(null==newLongVal||0L==newLongVal){
                    getModel().setValue("cashflowmainitem", getIsNotSetMsg(), rowIndex);

                }else{
                    getModel().setValue("cashflowmainitem", this.getDisplayMsg(this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                    DynamicExtractFieldValueSetData newMainItem = this.getDynFieldValById(newLongVal);
                    // When the main item's first value set is of RELATION type, the assistant
                    // group is disabled on this row. Its old id goes to cacheData, both display
                    // fields show the RELATION description, and the assistant group id is zeroed.
                    if(null!=newMainItem&&CollectionUtils.isNotEmpty(newMainItem.getFieldValueSetList())&&ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)newMainItem.getFieldValueSetList().get(0)).getGetValueType()){
                        mainItemIsRelation = true ;
                        getView().setEnable(false,rowIndex, "cashflowitemassgrp"); // 禁用辅助项
                        cacheData(null, model.getValue("cashflowitemassgrpid",rowIndex));
                        getModel().setValue("cashflowmainitem", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("cashflowitemassgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    }
                }
                // For a main item that is not of RELATION type, the assistant group is enabled
                // again. Its display is reset to not set only when the row has no assistant group
                // id, so an existing configuration stays.
                if(!mainItemIsRelation){
                    Long  oldMainItemAssGrpId  =  (Long)this.getView().getModel().getValue("cashflowitemassgrpid", rowIndex);
                    if(null==oldMainItemAssGrpId || 0L==oldMainItemAssGrpId){
                        getModel().setValue("cashflowitemassgrp", getIsNotSetMsg(), rowIndex);
                        getModel().setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    }
                    getView().setEnable(true,rowIndex, "cashflowitemassgrp");
                }
                break;
            case "cashflowitemassgrpid":
                // A null id counts as zero because of the default passed to getLong, so clearing
                // the id leaves the display field as it is; the text case handles that reset.
                if (0L == ObjectConverterFactory.getLong(newValue, FahEventConstant.DEFAULT_LONG_ZERO)) {
                    break;
                }
                // A non-zero assistant group id is turned into display text through its dynamic
                // field value set.
                model.setValue("cashflowitemassgrp", getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "cashflowsupitemid":
                if (0L == ObjectConverterFactory.getLong(newValue, FahEventConstant.DEFAULT_LONG_ZERO)) {
                    break;
                }
                model.setValue("cashflowsupitem", getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "cashflowitemassgrp":
                // Emptying the assistant group text zeroes its id and puts the not-set text back
                // after the old id is passed to cacheData.
                if (StringUtils.isEmpty(newValue)) {
                    // 清空一些数据
                    cacheData(null, FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
                    model.setValue("cashflowitemassgrp", getIsNotSetMsg(), rowIndex);
                    model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                }
                break;
            case "cashflowsupitem":
                if (StringUtils.isEmpty(newValue)) {
                    cacheData(null, FahFormUtils.getLongValue(model, "cashflowsupitemid"));
                    model.setValue("cashflowsupitem", getIsNotSetMsg(), rowIndex);
                    model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                }
                break;
            case "otherfield":  // 其他要素
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Clearing the other field group collects the five ids of its quantity,
                // measurement, unit price, business number and expiry date settings, before any of
                // them is zeroed.
                List<Long> oldOtherFieldIds = new ArrayList<>(4);
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "quantityid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "measurementid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "expiredateid"));
                model.setValue("quantityid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("measurementid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("unitpriceid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("biznumberid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                model.setValue("expiredateid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                // After the reset the group field is filled with getIsSetMsg, and the old ids go
                // to batchCacheData last.
                model.setValue("otherfield", getIsSetMsg(), rowIndex);
                batchCacheData(null, oldOtherFieldIds);
                break;
            case "quantity":
            case "measurement":
            case "unitprice":
            case "biznumber":
            case "expiredate":
                if (newValue != null && !StringUtils.isEmpty(newValue)) {
                    break;
                }
                // Each of the five sub-fields is reset on its own: its old id is read first, then
                // the not-set text and a zero id are written on the row.
                Long oldCfgId = FahFormUtils.getLongValue(model, propName + "id");
                cacheData(null, oldCfgId);
                model.setValue(propName, getIsNotSetMsg(), rowIndex);
                model.setValue(propName + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                break;
            case "quantityid":
            case "measurementid":
            case "unitpriceid":
            case "biznumberid":
            case "expiredateid":// 其他要素
                // Dropping the last two characters gives the display field for an id field, for
                // example "unitpriceid" becomes "unitprice".
                String propCfgId = propName.substring(0, propName.length() - 2);
                    // A null new id counts as 0 through the default and only resets the display
                    // text; a real id is shown through getDisplayMsg.
                    if (0L == ObjectConverterFactory.getLong(newValue, 0L)) {
                    Long oldCfgId1 = FahFormUtils.getLongValue(model, propName);
                    cacheData(null, oldCfgId1);
                    model.setValue(propCfgId, getIsNotSetMsg(), rowIndex);
                    break;
                }
                model.setValue(propCfgId, getDisplayMsg(
                    this.getDynFieldValById(ObjectConverterFactory.getLong(newValue))), rowIndex);
                break;
            case "accountid":
                // 切换带出核算维度
                Long newLongVal2 = ObjectConverterFactory.getLong(newValue);
                Long oldLongVal2 = ObjectConverterFactory.getLong(oldValue);
                // checkAccountConfig gives a message when switching from the old account to the
                // new one needs the user's agreement; null means the switch goes ahead at once.
                String errorMessage = this.checkAccountConfig(newLongVal2, oldLongVal2, rowIndex);
                if (errorMessage != null) {
                    // The new account id and the row index are stored as JSON in the page cache,
                    // under keys the "switchaccount" confirmation callback can read. The handler
                    // then returns without adjusting the assistant group for this change.
                    this.getPageCache().put("switchaccount_newdata", SerializationUtils.toJsonString(newLongVal2));
                    this.getPageCache().put("switchaccount_rowindex", SerializationUtils.toJsonString(rowIndex));
                    this.getView().showConfirm(errorMessage, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("switchaccount", this), this.getParamMap());
                    return;
                }
                if(null!= newLongVal2 &&0L!= newLongVal2){
                    DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(newLongVal2);
                    // An account whose first value set is of RELATION type disables the row's
                    // assistant group. The old group id goes to cacheData, the RELATION
                    // description is shown, and the id is zeroed.
                    if(null!=accountData&&!accountData.getFieldValueSetList().isEmpty()&& ExtractTypeEnum.RELATION==((DynamicExtractFieldValueSet)accountData.getFieldValueSetList().get(0)).getGetValueType()){
                        getView().setEnable(false,rowIndex,new String[]{"assgrp"});
                        cacheData(null, model.getValue("assgrpid",rowIndex));
                        getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("assgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                        return;

                    }
                }
                // Any other account, or a null or zero account, enables the assistant group again;
                // its text is cleared only when the row has no assistant group id.
                getView().setEnable(true, rowIndex, new String[]{"assgrp"});
                Long assGrpId= FahFormUtils.getLongValue(model, "assgrpid",rowIndex);
                if(null==assGrpId||0L==assGrpId){
                    getModel().setValue("assgrp", null, rowIndex);
                }
                break;
                case "create_evt_flag":
                    // The check runs only when the flag is switched off. If
                    // setEnableOfCreateEvtFlag returns true, a tip says diversion rules exist;
                    // this branch does not put the flag back itself.
                    if (Boolean.FALSE == newValue) {
                    if (this.setEnableOfCreateEvtFlag()) {
                        this.getView().showTipNotification(ResManager.loadKDString("已配置分流规则，无法关闭“按条件创建事件”。",
                                "FahAcctRuleUniversalPlugin_12", "fi-ai-formplugin"));
                    }
                }
                break;
            case "evt_enable":  // 是否启用事件中心单据
                // Turning the event centre bill on or off is left entirely to the utility, which
                // gets this plugin and the new value.
                FahAcctRuleUniversalUtil.propChangeEvtEnable(this, newValue);
                break;
            default:
                break;
        }

        // 普通业务维度
        if (propName.startsWith("biz_desc_")) {
            FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
            FahAcctRuleUniversalUtil.propChangedBizDim(this.getModel(), acctRuleDto, propName, newValue, oldValue,
                rowIndex);
            this.cacheAcctRuleDto(acctRuleDto);
        }

    }

    /*
     * Drives a form for modelling the event rules of one source bill type. Choosing a source bill
     * fills the option lists for bill status, booked date, write-back field, bill org and source entry
     * from that bill's entity metadata. Changing the source entry rebuilds the business org and
     * business date options from the fields of that entry and its parent entities, and clears
     * dependent fields according to how the entry changed. Rule DTOs, the current tree node and
     * pending account data are kept in the page cache under fixed keys, which clearPageCache removes
     * together. beforeClick checks the selected tree node and the source bill before toolbar actions
     * run.
     */
    /*
     * 统一事件规则建模插件
     * 
     */

    /**
     * 处理分录行类型变化
     *
     * @param newValue 新值
     * @param oldValue 原始值
     * @param rowIndex 行号
     */
    private void propChangedLineType(Object newValue, Object oldValue, int rowIndex) {
        // A line type change is ignored while the page cache marks a node switch, so values loaded
        // for another node do not trigger a recalculation.
        if (FahAcctRuleUniversalDataUtil.isSwitchNode(getPageCache())) {
            return;
        }
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
        // newValue may be a base data object or a raw id; the pk is taken in the first case, and
        // both cases are converted to Long.
        Long newLineTypeId = ObjectConverterFactory.getLong(
            newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue);
        Long evtRuleId = getEvtRuleId();
        // The util changes the model row and the DTO in place. The changed DTO is then cached, and
        // only after that is the business dimension entry rebuilt from it.
        FahAcctRuleUniversalUtil.propChangedLineType(getModel(), acctRuleDto, rowIndex, evtRuleId,
            newLineTypeId);
        cacheAcctRuleDto(acctRuleDto);
        FahAcctRuleUniversalUtil.buildBizDimEntry(this, acctRuleDto);
    }

    /**
     * 清空页面缓存
     */
    private void clearPageCache() {
        // Removes every key the page keeps for the rule DTO, the rule map, the current node, the
        // account purpose and pending account switch or relation data; any key left out here would
        // survive into the next load.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("acct_rule_universal");
        pageCache.remove("eventRuleDynDTOMap");
        pageCache.remove("CurrentNodeId");
        pageCache.remove("currentAcctPurpose");
        pageCache.remove("switchaccount_newdata");
        pageCache.remove("switchaccount_rowindex");
        pageCache.remove("changerelationaccountdesc");
        pageCache.remove("changerelationaccountid");
    }

    /**
     * 设置下拉框的下拉选项
     *
     * @param billEntityNum 单据类型。形如gl_voucher
     */
    private void setComboItems(String billEntityNum) {
        // With no source bill there is no metadata to build from, so every combo keeps its current
        // items and values.
        if (StringUtils.isEmpty(billEntityNum)) {
            return;
        }
        IDataModel model = getModel();
        //构造来源单据的单据状态字段，在使用时，先选择，然后再根据具体选中的字段出具体的值
        List<ComboItem> statusFieldComboItems = FahAcctRuleUniversalUtil.buildBillStatusField(billEntityNum);
        ((ComboEdit) getControl("srcbillstatusfield")).setComboItems(statusFieldComboItems);
        //未设置时默认使用单据状态字段
        String defaultField = (String) model.getValue("srcbillstatusfield");
        //从模型中取到的默认值不为空且不为空字符串，则使用
        defaultField = (null != defaultField && !defaultField.isEmpty() ? defaultField : "billstatus");
        model.setValue("srcbillstatusfield", defaultField);
        //组装单据状态下拉框的可选值
        List<ComboItem> statusComboItems = FahAcctRuleUniversalUtil.buildSrcBillStatus(billEntityNum, defaultField);
        ((ComboEdit) getControl("srcbillstatusval")).setComboItems(statusComboItems);

        //记账日期字段
        List<ComboItem> bizDateComboItems =
            ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule_universal",
                "bookeddatefield", billEntityNum, "fah_acctrule_universal");
        ((ComboEdit) getControl("bookeddatefield")).setComboItems(bizDateComboItems);
        //回写状态字段
        List<ComboItem> writeBackFieldComboItems =
            ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule_universal",
                "writebackfield", billEntityNum, "fah_acctrule_universal");
        ((ComboEdit) getControl("writebackfield")).setComboItems(writeBackFieldComboItems);
        //单据组织字段
        List<ComboItem> comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField(
            "fah_acctrule_universal", "srcbillorgfield", billEntityNum,
            "fah_acctrule_universal");
        ((ComboEdit) getControl("srcbillorgfield")).setComboItems(comboItems);
        //回写插件
        model.setValue("writebackplugin",
            FahRegBillDao.getDapWBPlugin(billEntityNum));

        List<ComboItem> items = new ArrayList<>();
        //来源分录
        ComboEdit comboEdit = (ComboEdit) getView().getControl("sourceentry");
        if (StringUtils.isNotEmpty(billEntityNum)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
            // Every entity of the bill is offered, including the header entity. Link entries and
            // entities without an alias are skipped, so a header and one entry, both with aliases,
            // plus one link entry yield two items.
            for (EntityType entityType : mainEntityType.getAllEntities().values()) {
                // 过滤掉关联分录及没有别名的实体
                if (entityType instanceof LinkEntryType || StringUtils.isEmpty(entityType.getAlias())) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                // The entity name becomes the option value, which initBizOrgItems and
                // initDateComboItems later read back as "sourceentry" to find the entity in
                // getAllEntities.
                comboItem.setValue(entityType.getName());
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(null);
        }
    }

    /**
     * 根据来源单据是否为事件单据，设置各币别字段的可编辑性
     */
    private void setEnableOfCurrency() {
        // Builds one field key per multi-amount code, for example code "1" gives
        // "entry_currency1".
        List<String> mulAmt = new ArrayList<>(10);
        for (String code : FahMultiAmountEnum.getCodes()) {
            mulAmt.add("entry_currency" + code);
        }
        //根据当前单据是否是事件单据决定币别字段是否可编辑
        getView().setEnable(Boolean.valueOf(DataModelUtils.isEventBill(getSrcBillType())),
            -1, mulAmt.toArray(new String[0]));
    }

    /**
     * 来源分录项变化
     */
    private void handleSourceEntryChanged(IDataModel model, String oldEntry, String newEntry) {
        // Clearing the entry does nothing: existing options and values stay as they are.
        if (StringUtils.isEmpty(newEntry)) {
            return;
        }
        String billEntityNum = getSrcBillType();
        if (StringUtils.isEmpty(billEntityNum)) {
            return;
        }
        // On the first selection nothing needs clearing. initBizOrgItems then presets bizorg to
        // its first option.
        if (StringUtils.isEmpty(oldEntry)) {
            // 首次选择分录，初始化下拉框，不清空字段
            initBizOrgItems();
            initDateComboItems();
            return;
        }
        // Change type 0 keeps every field, 1 and 2 clear only the cross-entry fields using the
        // current DTO, and any other value clears all entry-related fields.
        int changeType = FahAcctRuleUniversalEntryUtil.getEntryChangeType(billEntityNum, oldEntry, newEntry);
        switch (changeType) {
            case 0:
                // 无需清空字段
                break;
            case 1:
            case 2:
                // 清空跨分录的字段
                FahAcctRuleUniversalEntryUtil.clearCrossEntryFields(model, billEntityNum, newEntry,
                    getAcctRuleDto());
                break;
            default:
                // 清空全部分录相关字段
                FahAcctRuleUniversalEntryUtil.clearAllEntryRelatedFields(model);
                break;
        }
        // 刷新分录提供的字段下拉框，保留原值
        refreshComboKeepValue(model);
    }

    /**
     * 刷新字段下拉框（保留原值）
     */
    private void refreshComboKeepValue(IDataModel model) {
        // 保存原值
        String currentBizOrg = (String) model.getValue("bizorg");
        String currentBizDate = (String) model.getValue("bizdate");

        // 刷新下拉框
        initBizOrgItems();
        initDateComboItems();

        // 恢复原值
        if (StringUtils.isNotEmpty(currentBizOrg)) {
            model.setValue("bizorg", currentBizOrg);
        }
        if (StringUtils.isNotEmpty(currentBizDate)) {
            model.setValue("bizdate", currentBizDate);
        }
    }

    /**
     * 初始化业务组织的下拉值
     */
    private void initBizOrgItems() {
        // Options are built only when both the bill and the entry are set; otherwise the bizorg
        // options are cleared but its value is left as it is.
        String billEntityNum = this.getSrcBillType();
        List<ComboItem> orgItems = new ArrayList<>(4);
        String sourceEntry = (String) getModel().getValue("sourceentry");
        ComboEdit bizorgComboEdit =
            (ComboEdit) this.getView().getControl("bizorg");
        if (StringUtils.isNotEmpty(billEntityNum) && StringUtils.isNotEmpty(sourceEntry)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNum);
            List<IDataEntityProperty> properties = new LinkedList<>();
            // Collects fields from the entry upward: for a sub-entry, its own fields first, then
            // its entry's fields, then the header's.
            this.getALLSelfAndParentFileds(properties,
                (EntityType) mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                // Keeps only org properties and base data properties that point to bos_org or
                // bos_adminorg.
                if (!(property instanceof OrgProp) && !this.isOrgBaseProp(property)) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                StringBuilder caption = new StringBuilder();
                // The caption and the value are both prefixed with the path of the parent
                // entities, so a field name repeated at different levels gets distinct options.
                EventRuleUtils.generateParentCaption(caption, property.getParent());
                comboItem.setCaption(new LocaleString(caption + property.getDisplayName()
                    .toString()));
                StringBuilder value = new StringBuilder();
                EventRuleUtils.generateParentValue(value, property.getParent());
                comboItem.setValue(value + property.getName());
                orgItems.add(comboItem);
            }
            bizorgComboEdit.setComboItems(orgItems);
            if (!orgItems.isEmpty()) {
                // Always selects the first option, replacing the previous value.
                // refreshComboKeepValue puts the old value back afterwards when it is non-empty.
                getModel().setValue("bizorg",
                    orgItems.get(0).getValue());
            }
        } else {
            // 来源单据或来源分录为空时清空业务组织的可选值
            bizorgComboEdit.setComboItems(null);
        }
    }

    /**
     * 初始化业务日期的下拉可选值
     *
     * <pre>根据来源分录及其父实体的日期字段构造下拉选项</pre>
     */
    private void initDateComboItems() {
        String sourcebill = this.getSrcBillType();
        // Unlike initBizOrgItems, this does not clear the bizdate options when the bill is
        // missing. With no entry selected, the options are also left unchanged.
        if (StringUtils.isEmpty(sourcebill)) {
            return;
        }
        // Metadata comes from FahQueryEntitySrcType here, while initBizOrgItems uses
        // EntityMetadataCache.
        MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(sourcebill);
        List<ComboItem> items = new LinkedList<>();
        String sourceEntry = (String) getModel().getValue("sourceentry");
        // 选择分录，根据分录赋值
        if (StringUtils.isNotEmpty(sourceEntry)) {
            List<IDataEntityProperty> properties = new LinkedList<>();
            getALLSelfAndParentFileds(properties,
                (EntityType) mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                if (property instanceof DateTimeProp) {
                    ComboItem comboItem = new ComboItem();
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, property.getParent());
                    String displayName = property.getDisplayName()
                        .toString();
                    // A null display name leaves only the parent prefix as the caption.
                    caption.append(displayName == null ? "" : displayName);
                    comboItem.setCaption(new LocaleString(caption.toString()));
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, property.getParent());
                    comboItem.setValue(value + property.getName());
                    items.add(comboItem);
                }
            }
            ComboEdit bizDateComboEdit =
                (ComboEdit) getView().getControl("bizdate");
            bizDateComboEdit.setComboItems(items);
        }
    }

    /**
     * 判断是不是组织字段
     *
     * @param property 属性
     * @return true or false
     */
    private boolean isOrgBaseProp(IDataEntityProperty property) {
        // Both base entity ids are compared ignoring case.
        return property instanceof BasedataProp && ("bos_org".equalsIgnoreCase(
            ((BasedataProp) property).getBaseEntityId()) || "bos_adminorg"
            .equalsIgnoreCase(((BasedataProp) property).getBaseEntityId()));
    }

    /**
     * 收集实体及其所有父实体的字段
     *
     * @param properties 属性集合
     * @param entityType 实体类型
     */
    private void getALLSelfAndParentFileds(List<IDataEntityProperty> properties, EntityType entityType) {
        // Recursion ends at an entity without a parent. A null entity, such as an entry name not
        // found in getAllEntities, adds nothing.
        if (null != entityType) {
            properties.addAll(entityType.getFields().values());
            if (entityType.getParent() != null) {
                this.getALLSelfAndParentFileds(properties, (EntityType) entityType.getParent());
            }
        }
    }

    /**
     * 获取当前界面的来源单据类型
     *
     * @return 来源单据类型
     */
    protected String getSrcBillType() {
        // Returns the id of the source bill type, which the methods here use as the entity number
        // for metadata lookups.
        return (String) this.getView().getModel().getValue("srcbilltype_id");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
        Long evtRuleId = ObjectConverterFactory.getLong(focusNodeId);
        String key = ((Control) evt.getSource()).getKey();
        // 科目相关控件在核算用途校验为真时取消点击
        if (FahAcctRuleUniversalPlugin.acctFields.contains(key) && this.checkAccountPurpose()) {
            evt.setCancel(true);
            return;
        }
        String srcBillType = this.getSrcBillType();
        switch (key) {
            // 新建事件规则
            case "btn_add":
                if (StringUtils.isBlank(srcBillType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择来源单据。",
                        "FahAcctRuleUniversalPlugin_1", "fi-ai-formplugin"));
                    evt.setCancel(true);
                }
                break;
            // 复制事件规则
            case "btn_copy":
                // A null or 0 id means no real rule node is selected. Otherwise the copy form
                // opens and the return skips everything after the switch.
                if (evtRuleId == null || evtRuleId == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择复制的规则。", "",
                            "fi-ai-formplugin"));
                    evt.setCancel(true);
                } else {
                    FahAcctRuleUniversalUtil.showCPEvtRuleForm(this, evtRuleId);
                    return;
                }
                break;
            // 删除事件规则
            case "btn_delete":
                // Delete checks run in order: empty node, root node, preset rule, use by a
                // dispatch rule entry (evtgenrule), then use by a generated event. The first check
                // that fails shows a tip and cancels the click.
                if (StringUtils.isEmpty(focusNodeId)) {
                    evt.setCancel(true);
                    break;
                }
                if ("root_node_id".equals(focusNodeId)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("根节点不能删除和编辑。",
                            "FahAcctRuleUniversalPlugin_2", "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                FahAcctRuleInfo ruleInfo =
                    this.getAcctRuleDto().getAcctRuleInfo(focusNodeId);
                if (null != ruleInfo && ruleInfo.isSystem()) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置的事件规则不能删除和编辑。",
                        "FahAcctRuleUniversalPlugin_4", "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                boolean existScheme =
                    QueryServiceHelper.exists("fah_evt_disp_en", new QFilter("entryentity.evtgenrule",
                        "=", evtRuleId).toArray());
                if (existScheme) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此事件规则已被分流规则引用，无法删除。", "FahEventGenRuleList_20",
                            "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                boolean existEvt =
                    QueryServiceHelper.exists("fah_event", new QFilter("rule", "=", evtRuleId)
                        .toArray());
                if (existEvt) {
                    getView().showTipNotification(
                        ResManager.loadKDString("此事件规则已被引用生成事件，无法删除。", "FahEventGenRuleList_10",
                            "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                // 删除确认
                ConfirmCallBackListener confirmCallBackListener =
                    new ConfirmCallBackListener("btn_delete", this);
                this.getView().showConfirm(ResManager.loadKDString("删除选中的事件规则后将无法恢复，是否确认删除？",
                    "FahAcctRuleUniversalPlugin_3", "fi-ai-formplugin"), MessageBoxOptions.OKCancel,
                    confirmCallBackListener);
                // The click is cancelled even when every check passes. The deletion is left to the
                // confirmation callback keyed "btn_delete", so the button's default action never
                // runs.
                evt.setCancel(true);
                break;
            // 编辑事件规则
            case "btn_edit":
                // Edit checks only the root node and preset rules; it does not check for an empty
                // node or for references.
                if ("root_node_id".equals(focusNodeId)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("根节点不能删除和编辑。",
                            "FahAcctRuleUniversalPlugin_2", "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                ruleInfo = this.getAcctRuleDto().getAcctRuleInfo(focusNodeId);
                if (null != ruleInfo && ruleInfo.isSystem()) {
                    this.getView().showTipNotification(ResManager.loadKDString("预置的事件规则不能删除和编辑。",
                        "FahAcctRuleUniversalPlugin_4", "fi-ai-formplugin"));
                    evt.setCancel(true);
                }

                break;
            // 添加分流规则
            case "labelap_create_disp":
                if (StringUtils.isBlank(srcBillType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择来源单据。", "FahAcctRuleUniversalPlugin_1",
                        "fi-ai-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                // A dispatch rule needs at least one saved event rule for this bill type. A null
                // result and an empty array both count as none.
                DynamicObject[] eventRule = FahAcctRuleUniversalDao.queryEventRule(srcBillType);
                if (null == eventRule || eventRule.length == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先创建事件规则并保存后，再创建分流规则。", "FahAcctRuleUniversalPlugin_5",
                            "fi-ai-formplugin"));
                    evt.setCancel(true);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /*
     * Runs the accounting-rule editing form, dispatching confirm-dialog results by callback id and
     * routing control clicks by key to handler groups. Its other methods build modal FormShowParameter
     * objects for child setting forms (other fields, cash flow items, cash-flow assist group, extend
     * fields). They pass each child the matching DynamicExtractFieldValueSetData, looked up from the
     * rule DTO by the id stored in a "...id" model field and serialized to Base64. Shared state lives
     * in the page cache and the rule DTO. Code that changes the DTO reads it with getAcctRuleDto,
     * mutates it, then writes it back with cacheAcctRuleDto.
     */
    /*
     * Acts as the form plugin and registers as tree-node-click, row-click, before-F7-select and
     * before-quick-add listener.
     */


    /**
     * Only a Yes answer triggers the action in most branches. "switchaccount" also handles No, and
     * the multi-amount branch forwards the event whatever the result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		TreeView tree = getView().getControl("treeviewap");
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "fillbyrow":
                if (evt.getResult() == MessageBoxResult.Yes) {
                    // The current bizdimentry row is read before the DTO is fetched, because
                    // fillBizDimByRow is given that row.
                    int entryCurrentRow =
                            FahFormUtils.getEntryCurrentRow(getModel(), "bizdimentry");
                    FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                    FahAcctRuleUniversalUtil.fillBizDimByRow(this, acctRuleDto,
                            entryCurrentRow);
                    this.cacheAcctRuleDto(acctRuleDto);
                }
                break;
            case "delentry":
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					// The row index is captured first and the grid row is deleted last. The DTO
					// line is removed and the business-dimension entry rebuilt from the DTO before
					// the entryentity row disappears.
					int index = FahFormUtils.getEntryCurrentRow(getModel(), "entryentity");
					FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
					FahAcctRuleUniversalUtil.deleteEntryRuleLine(getModel(), acctRuleDto);
					FahAcctRuleUniversalUtil.buildBizDimEntry(this, acctRuleDto);
					cacheAcctRuleDto(acctRuleDto);
					getModel().deleteEntryRow("entryentity", index);
				}
				break;
			case "switchaccount":
				// The row index and new account id were put in the page cache before the dialog
				// opened. Both are read before the result check because both the Yes and No paths
				// use rowIndex.
				int rowIndex = ObjectConverterFactory.getInteger(getPageCache().get("switchaccount_rowindex"));
				Object newValue = getPageCache().get("switchaccount_newdata");
				if (evt.getResult().equals(MessageBoxResult.Yes)) {
					if (null != newValue) {
						DynamicExtractFieldValueSetData accountData = getDynFieldValById(ObjectConverterFactory.getLong(newValue));
						// An account counts as relation-type when the first entry of its value-set
						// list has get-value type RELATION. The assist-group cell is then locked,
						// shows the RELATION description text, and loses its id. The early return
						// skips clearRelationData.
						if (null != accountData && !accountData.getFieldValueSetList().isEmpty()
								&& ExtractTypeEnum.RELATION == accountData.getFieldValueSetList().get(0).getGetValueType()) {
							getView().setEnable(Boolean.FALSE, rowIndex, "assgrp");
							getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
							getModel().setValue("assgrpid", null, rowIndex);
							return;
						}
					}
					// 非关联核算账户
					getView().setEnable(Boolean.TRUE, rowIndex, "assgrp");
					Long assGrpId = FahFormUtils.getLongValue(getModel(), "assgrpid", rowIndex);
					if (null == assGrpId || 0L == assGrpId) {
						getModel().setValue("assgrp", null, rowIndex);
					}
					clearRelationData(rowIndex);
				} else if (evt.getResult().equals(MessageBoxResult.No)) {
					// On No the account cell is restored to the description and id saved in the
					// page cache. Any pending new value is passed to cacheData with a null first
					// argument.
					String desc = (String)getPageCache().get("changerelationaccountdesc");
					String id = (String)getPageCache().get("changerelationaccountid");
					getModel().setValue("account", desc, rowIndex);
					getModel().setValue("accountid", id, rowIndex);
					if (newValue != null) {
						cacheData(null, newValue);
					}
				}
				break;
            case "btn_delete":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    // The focused node is removed from the tree before its rule data is dropped.
                    // Focus then moves to root_node_id and switchShow(false) is called.
                    String focusNodeId = tree.getTreeState().getFocusNodeId();
                    tree.deleteNode(focusNodeId);
                    this.deleteEvtRule(focusNodeId);
                    TreeNode node = new TreeNode();
                    node.setId("root_node_id");
                    tree.focusNode(node);
                    this.switchShow(false);
                }
            break;
            case "MULTI_AMT_UPDATE_CONFIRM_CALL_BACK":
                // There is no Yes/No check here; mulAmtUpdateConfirmCallBack gets the whole event
                // and decides. The DTO is written back either way.
                FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                FahAcctRuleUniversalAmtUtil.mulAmtUpdateConfirmCallBack(this, acctRuleDto, evt);
                this.cacheAcctRuleDto(acctRuleDto);
            break;
            default:
            break;
        }
	}

    /**
     * Removes the node's dynamic entries from the page cache, then its values from the DTO (null
     * second argument), and re-caches the DTO. It then resets the right-hand data and drops the
     * CurrentNodeId and currentAcctPurpose cache keys, so no stale node or purpose stays selected.
     */
    private void deleteEvtRule(String focusNodeId) {
        // 删除缓存中的分录内容
        FahAcctRuleUniversalDataUtil.removeEvtRuleDynCache(getPageCache(), focusNodeId);
        // 删除分录下的所有行
        FahAcctRuleUniversalDTO ruleDto = getAcctRuleDto();
        FahAcctRuleUniversalUtil.removeDynVals(focusNodeId, null, ruleDto);
        cacheAcctRuleDto(ruleDto);
        // 清盘分录
        resetDataOfRight();
        getPageCache().remove("CurrentNodeId");
        getPageCache().remove("currentAcctPurpose");
    }

    /**
     * Keys are checked against the three constant key sets in order, and the first match handles
     * the click and returns. Only after that are the business-dimension field keys from the page
     * cache tried. Keys found nowhere are ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (FahAcctRuleUniversalConstant.CLICK_WITHOUT_ENTRY_KEY.contains(key)) {
            clickWithOutEntry(key);
            return;
        }
        if (FahAcctRuleUniversalConstant.CLICK_WITH_PUBLIC_ENTRY_KEY.contains(key)) {
            clickWithPublicEntry(key);
            return;
        }
        if (FahAcctRuleUniversalConstant.CLICK_WITH_AMT_ENTRY_KEY.contains(key)) {
            clickWithAmtEntry(key);
            return;
        }
        Set<String> allBizDimFld = FahAcctRuleUniversalDataUtil.getAllBizDimDescFld(getPageCache());
        // 点击了业务维度字段
        if (allBizDimFld.contains(key)) {
            // The source bill type comes from the model and is passed with the DTO to the
            // business-dimension value form.
            String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(getModel());
            FahAcctRuleUniversalUtil.showClickBizDimValForm(this, key, sourceBill,
                    getAcctRuleDto());
            return;
        }
    }

    /**
     * Each of the five keys maps to the value-set data whose id sits in the matching "...id" field
     * of the given model. An id with no match puts a null value under its key. The close callback
     * action id is "fah_otherfieldset".
     */
    protected void showOtherField(String sourceBill, String entryNumber, IDataModel dataModel) {
        FormShowParameter parameter = createFormShowParameter("fah_otherfieldset",
            "fah_otherfieldset", sourceBill, entryNumber);

        Map<Long, DynamicExtractFieldValueSetData> valueSetDatas = getAcctRuleDto().getDynFieldData();
        Map<String, DynamicExtractFieldValueSetData> otherFieldvalueSetMap = new HashMap<>(5);
        otherFieldvalueSetMap.put("quantity",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "quantityid")));
        otherFieldvalueSetMap.put("measurement",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "measurementid")));
        otherFieldvalueSetMap.put("unitprice",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "unitpriceid")));
        otherFieldvalueSetMap.put("biznumber",
            valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "biznumberid")));
        otherFieldvalueSetMap.put("expiredate",
                valueSetDatas.get(FahFormUtils.getLongValue(dataModel, "expiredateid")));
        parameter.setCustomParam("otherFieldvalueSetMap",
            SerializationUtils.serializeToBase64(otherFieldvalueSetMap));
        parameter.setCustomParam("billType", sourceBill);
		// The child receives this page's id, and the current edit field info is forwarded
		// unchanged from this form's own show parameter.
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
		getView().showForm(parameter);
    }

		/**
		 * Looks up one field's data by appending "id", so "quantity" reads "quantityid".
		 * EventRuleUtils then opens the form "fah_otherfieldset" for it.
		 */
		protected void showOtherField2(String sourceBill, String entryNumber, String fieldNum) {
			DynamicExtractFieldValueSetData model = this.getDynFieldValByField(fieldNum + "id");
			EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_otherfieldset",
					fieldNum, sourceBill, entryNumber, model);
		}

    protected void showCashFlowItem(String sourceBill, String entryNumber, IDataModel dataModel) {
        // Uses "cashflowitem" as the close callback action id for all three cash-flow fields.
        FormShowParameter parameter =
                createFormShowParameter("fah_cashflowitem_set",
                    "cashflowitem", sourceBill, entryNumber);

        Map<Long, DynamicExtractFieldValueSetData> cashFlowSetData =
            getAcctRuleDto().getDynFieldData();
        Map<String, DynamicExtractFieldValueSetData> cashFlowMap = new HashMap<>(3);
        cashFlowMap.put("cashflowitem",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowitemid")));
        cashFlowMap.put("cashflowsupitem",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowsupitemid")));
        cashFlowMap.put("cashflowitemassgrp",
            cashFlowSetData.get(FahFormUtils.getLongValue(dataModel, "cashflowitemassgrpid")));
        // The map of three entries (main item, supplementary item, assist group) goes to the child
        // as one Base64 string. Missing ids give null values, as in showOtherField.
        parameter.setCustomParam("cashFlowValueSetDatas", SerializationUtils.serializeToBase64(cashFlowMap));
		parameter.setCustomParam("billType", sourceBill);
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
		parameter.setCustomParam("sourcePageId", getAcctRuleId());
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
        getView().showForm(parameter);
    }

	protected void showCashFlowMainItemOrSupItem(String key, String sourceBill, String entryNumber) {
		// The parameters below go onto this view's own show parameter, not a new one, before
		// EventRuleUtils opens "fah_acctrule_universal".
		FormShowParameter parameter =    getView().getFormShowParameter();
        parameter.setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
        String keyId;
		// Only "cashflowmainitem" selects the main item. Any other key is treated as the
		// supplementary item, using cashflowsupitemid and CASHITEM_SUP.
		if ("cashflowmainitem".equals(key)) {
			keyId = "cashflowitemid";
			parameter.setCustomParam("dyn_param_target_field", FahTargetFieldEnum.CASHITEM_MAIN.getCode());
		} else {
			keyId = "cashflowsupitemid";
			parameter.setCustomParam("dyn_param_target_field", FahTargetFieldEnum.CASHITEM_SUP.getCode());
		}
		// 传递动态策略需要的参数
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));

		DynamicExtractFieldValueSetData valueSetData = this.getDynFieldValByField(keyId);
		// 拓展关系
		this.setRealtionSetPlugin(parameter);
		EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this,
				"fah_acctrule_universal", key,
				sourceBill, entryNumber, valueSetData);
	}

    /**
     * Built by hand rather than through createFormShowParameter, so no "sourcePage" parameter is
     * set. The close callback action id is "cashflowitemassgrp".
     */
    protected void showCashFlowItemAssGrp(String sourceBill, String entryNumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_asstact_set");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "cashflowitemassgrp"));
		showParameter.setCustomParam("sourceBill", sourceBill);
		showParameter.setCustomParam("sourcePageField", "cashflowitemassgrp");
        showParameter.setCustomParam("sourcePageId", getAcctRuleId());
        showParameter.setCustomParam("entryNumber", entryNumber);
        // 动态策略
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        showParameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        // 表示是现金流量项
        showParameter.setCustomParam("cacheKey_isCashFlow", Boolean.TRUE);

        DynamicExtractFieldValueSetData valueSetData =
            getDynFieldValByField("cashflowitemassgrpid");
        // SOURCE_MODEL is only sent when an assist-group value already exists, so a first-time
        // setup opens the child without a model.
        if (null != valueSetData) {
            showParameter.setCustomParam("SOURCE_MODEL",
                SerializationUtils.serializeToBase64(valueSetData));
        }
        // The bill type here comes from getSrcBillType, not from the sourceBill argument.
        showParameter.setCustomParam("billType", this.getSrcBillType());
        showParameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
        showParameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        getView().showForm(showParameter);
    }

    protected void showExtendField(String sourceBill, String entryNumber, String extendFieldNumber) {
		FormShowParameter parameter = createFormShowParameter("fah_extendfield_set",
				extendFieldNumber, sourceBill, entryNumber);
        // "extendfield" is the header region. When sourceBill equals entryNumber the entry is the
        // bill header itself, so entryNumber is sent as null. An example is sourceBill and
        // entryNumber both being the same bill key.
        if ("extendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData extendField =
                this.getDynFieldValByField("extendfieldid");
            if (extendField != null) {
                parameter.setCustomParam("SOURCE_MODEL",
                    SerializationUtils.serializeToBase64(extendField));
            }
            parameter.setCustomParam("region", "head");
            // 表头，entryNumber 为null
            if (null != sourceBill && sourceBill.equals(entryNumber)) {
                parameter.setCustomParam("entryNumber", null);
            }
        } else if ("lineextendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData lineExtendField =
                this.getDynFieldValByField("lineextendfieldid");
            if (lineExtendField != null) {
                parameter.setCustomParam("SOURCE_MODEL",
                    SerializationUtils.serializeToBase64(lineExtendField));
            }
            parameter.setCustomParam("region", "line");
			// 拓展关系
			this.setRealtionSetPlugin(parameter);
        }
		// 传递动态策略需要的参数
		Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
		parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
		parameter.setCustomParam("billType", sourceBill);
		parameter.setCustomParam("DYN_PARAM_acctRulePageId", getView().getFormShowParameter().getPageId());
		parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));

		getView().showForm(parameter);
	}

	// 拓展关系
	private void setRealtionSetPlugin(FormShowParameter fsp) {
		// Reads the account id on the current entry row. Only when that account's first value-set
		// entry is RELATION is function_ext set, to a JSON list holding ExtractModeEnum.RELATION;
		// otherwise the parameter is left unchanged.
		int subindex = this.getEntryCurrentIndex();
		Object account = this.getModel().getValue("accountid", subindex);
		if (account != null) {
			DynamicExtractFieldValueSetData valueSetData = this.getDynFieldValById(ObjectConverterFactory.getLong(account));
			if (valueSetData != null && valueSetData.getFieldValueSetList().get(0).getGetValueType() == ExtractTypeEnum.RELATION) {
				fsp.setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
			}
		}
	}
    private FormShowParameter createFormShowParameter(String formId, String actionId,
        String sourceBill, String entryNumber) {
        // Common modal setup for the child forms. actionId becomes the close callback's action id,
        // for example "cashflowitem". The source page is fixed to "fah_acctrule" and the source
        // page id comes from getAcctRuleId.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setCustomParam("sourcePage",
            "fah_acctrule");
        parameter.setCustomParam("sourcePageId", this.getAcctRuleId());
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        return parameter;
    }

    /**
     * 获取动态字段对应的DynamicExtractFieldValueSetData
     *
     * @param field 字段名
     * @return DynamicExtractFieldValueSetData对象
     */
    protected DynamicExtractFieldValueSetData getDynFieldValByField(String field) {
        // The id is read from the given "...id" field of the view's model. On a hit, the first
        // value-set entry's show name is set from the field with the suffix removed. For example,
        // "cashflowitemassgrpid" takes its name from the "cashflowitemassgrp" value.
        DynamicExtractFieldValueSetData data = getDynFieldValById(FahFormUtils.getLongValue(getView().getModel(), field));
        if (null != data) {
            // 还要设置数据实体的名称
            // field 移除后缀id后和字段名相同
            data.getFieldValueSetList().get(0).setShowName((String) getModel().getValue(FahAcctRuleUniversalUtil.removeSuffixId(field)));
        }
        return data;
    }

	private DynamicExtractFieldValueSetData getDynFieldValByField(String field, int rowIndex) {
		// Same lookup as the one-argument version, but both the id and the show name are read from
		// the given row.
		DynamicExtractFieldValueSetData data = getDynFieldValById(FahFormUtils.getLongValue(getModel(), field, rowIndex));
		if (null != data) {
			// 还要设置数据实体的名称
			// field 移除后缀id后和字段名相同
			data.getFieldValueSetList().get(0).setShowName((String) getModel().getValue(FahAcctRuleUniversalUtil.removeSuffixId(field), rowIndex));
		}
		return data;
	}

    /**
     * 根据id获取DynamicExtractFieldValueSetData
     *
     * @param fieldValId DynamicExtractFieldValueSetData的id
     * @return 对应的DynamicExtractFieldValueSetData
     */
    protected DynamicExtractFieldValueSetData getDynFieldValById(Long fieldValId) {
        // All lookups go through the DTO. An unknown or null id yields whatever getDynFieldVal
        // returns, which the callers above treat as possibly null.
        return getAcctRuleDto().getDynFieldVal(fieldValId);
    }

    protected Long getEvtRuleId() {
        return FahFormUtils.getLongValue(getModel(), "evtrule");
    }

    protected Long getAcctRuleId() {
        // A null or 0 acctrule gets a new id generated for table t_fah_evt_acctrule. The new id is
        // stored in the model, so later calls return the same one. Opening any child form through
        // these builders therefore assigns the id on first use.
        Long acctRuleId = FahFormUtils.getLongValue(getView().getModel(), "acctrule");
        if (null == acctRuleId || 0L == acctRuleId) {
            acctRuleId = DB.genLongId("t_fah_evt_acctrule");
            getView().getModel().setValue("acctrule", acctRuleId);
        }
        return acctRuleId;
    }

    private boolean checkAccountPurpose() {
        // Returns true when the check fails, meaning no purpose is selected (id 0), after showing
        // a tip. Callers should stop on true.
        Long accountPurpose = getSelectedAcctPurpose();
        if (0L == accountPurpose) {
            getView()
                .showTipNotification(ResManager.loadKDString("请先选择核算目的。", "FahAcctRuleUniversalPlugin_6", "fi-ai-formplugin"));
            return true;
        }
        return false;
    }

    private Long getSelectedAcctPurpose() {
        // Reads the purpose on the current row of accountpurpose_entry. An empty cell gives 0L
        // rather than null, so callers compare with 0.
        int row = getModel().getEntryCurrentRowIndex("accountpurpose_entry");
        DynamicObject accountPurpose =
                (DynamicObject) getModel().getValue("accountpurpose", row);
        return 
            null == accountPurpose ? 0L : accountPurpose.getLong("id");
    }

    /*
     * Backs the editing form for a universal accounting rule. The rule being edited is a
     * FahAcctRuleUniversalDTO kept Base64-serialized in the page cache under "acct_rule_universal";
     * the first time it is read, it is loaded by source bill type or created new. When a child dialog
     * closes, closedCallBack branches on the action id and decodes the returned dynamic field value
     * set. It writes a display text and a branch id into paired model fields (name and name+"id"), and
     * swaps the old value set for the new one in the DTO's dynFieldData map, keyed by branch id. Each
     * cache helper reads, mutates and writes back the whole DTO, so a DTO held in a local variable
     * does not see changes made through another helper.
     */
    /*
     * Among the listener interfaces, only the row-click handler has code here; a click on the
     * accounting purpose entry refreshes the detail rules shown for it.
     */


	/**
	 * 刷新规则中间的分录标题
	 */
	private void updateEntryFieldGroupAcctTitle(Long acctPurposeId) {
		// A null or zero id means no purpose is selected, and the header keeps its current text.
		// The id is used only for this check; the name itself comes from the focused entry row.
		if (acctPurposeId == null || acctPurposeId == 0) {
			return;
		}
		// The purpose is read from the row that currently has focus in accountpurpose_entry, not
		// looked up by acctPurposeId.
		int row = this.getModel().getEntryCurrentRowIndex("accountpurpose_entry");
		DynamicObject accountPurpose = (DynamicObject)this.getModel().getValue("accountpurpose", row);
		if (accountPurpose == null) {
			return;
		}
		String acctPurposeName = accountPurpose.getString("name");
		// The number is used when the name is empty, so the header still ends with something that
		// identifies the purpose.
		if (StringUtils.isEmpty(acctPurposeName)) {
			acctPurposeName = accountPurpose.getString("number");
		}
		String newTitle = ResManager.loadKDString("按核算目的配置详细规则：", "FahAcctRuleUniversalPlugin_32",
				"fi-ai-formplugin");
		EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
		// The column header is the localized prefix with the purpose name or number appended.
		entryentity.setColumnProperty("entryfieldgroupacct", "header",
				new LocaleString(newTitle + acctPurposeName));
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent evt) {
		// The base handler runs before any dispatch on the action id.
		super.closedCallBack(evt);
		final String actionId = evt.getActionId();
        final Object returnData = evt.getReturnData();
        // When nothing is returned, no case runs, and neither does the biz_desc_ handling after
        // the switch.
        if (null == returnData) {
            return;
        }

        Long branchId = 0L;
        DynamicExtractFieldValueSetData data = null;
        String dynFldDesc = null;
        Map<String, String> returnDataMap;
        // Map returns carry "dynFldVal", a Base64-serialized value set, and "dynFldDesc", its
        // display text. If no value set decodes, branchId stays 0 and dynFldDesc stays null.
        if (returnData instanceof Map) {
            returnDataMap = (Map<String, String>) returnData;
            data = this.getReturnData(returnDataMap.get("dynFldVal"));
            if (data != null) {
                branchId = data.getBranchId();
                dynFldDesc = returnDataMap.get("dynFldDesc");
            }
        } else {
        	// Non-map returns (a JSON string, or Base64 of an Object[]) are decoded by their own
        	// cases. The empty map makes returnDataMap.get return null for them.
        	returnDataMap = Collections.emptyMap();
		}

        IDataModel model = this.getView().getModel();
        // Loaded once. Cases that change this instance must write it back with cacheAcctRuleDto,
        // or the change is lost.
        FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
        switch (actionId) {
			case "btn_copy":
				// Copy returns a JSON FahCpEvtRuleDTO string, so a map return is ignored here.
				if (returnData instanceof String && StringUtils.isNotBlank(returnData)) {
					FahCpEvtRuleDTO fahCpEvtRuleDTO = (FahCpEvtRuleDTO) FahSerializeHelper.fromJsonString((String)returnData,
							FahCpEvtRuleDTO.class);
					FahAcctRuleUniversalUtil.copyEvtRule(acctRuleDto, fahCpEvtRuleDTO);
					// The copied rule is written back before its tree node is added, so the cache
					// already holds it.
					this.cacheAcctRuleDto(acctRuleDto);
					// 添加事件规则树节点
					FahAcctRuleUniversalUtil.addEvtRuleNode(this, fahCpEvtRuleDTO.getNewRuleNumberName());
				}
				break;
			case "btn_add":
				// 新增规则回传处理
				this.closedCallBack_addNewRule(returnData);
				break;
			case "btn_edit":
				// 修改规则回传
				this.closedCallBack_editRule(returnData);
				break;
			case "btn_add_acct":
				// 新增核算目的
				closedCallBack_addNewAcctPurpose(returnData);
				break;
			case "btn_copy_acct": {
					// 复制核算目的
					this.closedCallBack_copyAcctPurpose(returnData, acctRuleDto);
				}
				break;
			case "vouchertype":
				this.closedCallBack_setVchType(data, branchId);
				break;
			case "fcreator":
			case "attachment":
			case "extendfield":
			case "summary":
				// The old id is read before "<actionId>id" is overwritten, so cacheData can drop
				// the old value set. For example, "summary" updates "summary" and "summaryid".
				// With no data, branchId is 0, and cacheData only removes the old entry, which
				// clears the binding.
				Long oldId = FahFormUtils.getLongValue(model, actionId + "id");
				this.cacheData(data, oldId);
				model.setValue(actionId, dynFldDesc);
				model.setValue(actionId + "id", branchId);
				break;
			case "acctorgmapping#": {
				// The old id comes from the data entity; the description is read straight from
				// returnDataMap, which is null for a non-map return.
				Long orgOldId = model.getDataEntity().getLong("orgmappingid");
				if (data != null) {
					this.cacheData(data, orgOldId);
				}
				model.setValue("orgmapping", returnDataMap.get("dynFldDesc"));
				model.setValue("orgmappingid", branchId);
			}
				break;
			case "entry_amount":
				// The utility mutates the passed DTO in place, so the DTO is cached again right
				// after. The plain key uses the original amount; keys 1 to 4 map to PRESET_AMT_1
				// to PRESET_AMT_4.
				FahAcctRuleUniversalAmtUtil.closeCallBackEntryOriAmt(this, acctRuleDto, data,
						returnDataMap.get("dynFldDesc"));
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount1":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_1, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount2":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_2, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount3":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_3, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_amount4":
				FahAcctRuleUniversalAmtUtil.closeCallBackMultiAmt(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_4, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency":
				// The plain currency key pairs with ORIGINAL_AMT, matching entry_amount.
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.ORIGINAL_AMT, returnDataMap.get("dynFldDesc"),
						data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency1":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_1, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency2":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_2, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency3":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_3, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "entry_currency4":
				FahAcctRuleUniversalAmtUtil.closeCallBackCurrency(this, acctRuleDto,
						FahMultiAmountEnum.PRESET_AMT_4, returnDataMap.get("dynFldDesc"), data);
				FahAcctRuleUniversalDataUtil.cacheAcctRuleDto(this.getPageCache(), acctRuleDto);
				break;
			case "fah_amountset":
				// 金额取数设置
				this.closedCallBack_setAmountSet(returnData);
				break;
			case "relation": {
				List<EvtRuleRelationDetailsDto> detailsDtos = null;
				// An empty return passes null relations to setRelation for the current entry row.
				if (!StringUtils.isEmpty(returnData)) {
					detailsDtos = SerializationUtils.fromJsonStringToList((String)returnData,
							EvtRuleRelationDetailsDto.class);
				}
				this.setRelation(detailsDtos, this.getEntryCurrentIndex());
			}
				break;
			case "entry_condition":
				// 条件取数设置
				this.closedCallBack_setEntryCondition(data, returnData, dynFldDesc, branchId);
				break;
			case "account":
				// 科目规则设置
				this.closedCallBack_setAccount(data, dynFldDesc, branchId);
				break;
			case "assgrp":
				this.cacheData(data, model.getValue("assgrpid"));
				model.setValue("assgrp", dynFldDesc);
				model.setValue("assgrpid", branchId);
				break;
			case "cashflowitem":
				// 现金流量项目设置
				this.closedCallBack_setCashFlowItem(returnData);
				break;
			case "cashflowmainitem": {
					// Only the id field is set; no display text is written. Without data, the id
					// falls back to DEFAULT_LONG_ZERO and dynFieldData is left untouched.
					if (data != null) {
						Long oldMainItemId = FahFormUtils.getLongValue(model, "cashflowitemid");
						this.cacheData(data, oldMainItemId);
						// This main-item case writes cashflowitemid, the same id field the
						// cashflowitem dialog relates to.
						model.setValue("cashflowitemid", data.getBranchId());
					} else {
						model.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "cashflowitemassgrp": {
					if (data != null) {
						Long oldMainItemAssGrpId = FahFormUtils.getLongValue(model,
								"cashflowitemassgrpid");
						this.cacheData(data, oldMainItemAssGrpId);
						model.setValue("cashflowitemassgrpid", data.getBranchId());
					} else {
						model.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "cashflowsupitem": {
					if (data != null) {
						Long oldSupItemId = FahFormUtils.getLongValue(model, "cashflowsupitemid");
						this.cacheData(data, oldSupItemId);
						model.setValue("cashflowsupitemid", data.getBranchId());
					} else {
						model.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO);
					}
				}
				break;
			case "ebizdate":
				this.cacheData(data, model.getValue("ebizdateid"));
				model.setValue("ebizdate", dynFldDesc);
				model.setValue("ebizdateid", branchId);
				break;
            case "fah_otherfieldset": {
                // 其他字段设置，通过序列化/反序列化传值
                final Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                HashMap<String, Long> otherfieldValueSetId = (HashMap<String, Long>) returnDatas[0];
                List<Long> oldOtherFieldIds = new ArrayList<>(8);
                // All five old ids are collected before any id field is overwritten, so
                // batchCacheData can remove every old value set in one pass.
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "quantityid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "measurementid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
                oldOtherFieldIds.add(FahFormUtils.getLongValue(model, "expiredateid"));

                this.batchCacheData((Collection<DynamicExtractFieldValueSetData>) returnDatas[1], oldOtherFieldIds);
                // A field name missing from the map yields null, which is written into that id
                // field.
                model.setValue("quantityid", otherfieldValueSetId.get("quantity"));
                model.setValue("measurementid", otherfieldValueSetId.get("measurement"));
                model.setValue("unitpriceid", otherfieldValueSetId.get("unitprice"));
                model.setValue("biznumberid", otherfieldValueSetId.get("biznumber"));
                model.setValue("expiredateid", otherfieldValueSetId.get("expiredate"));
                model.setValue("otherfield", getIsSetMsg());
            }
            break;
			case "quantity":
			case "measurement":
			case "unitprice":
			case "biznumber":
			case "expiredate":
				// 单个其他字段设置返回
				if (null != data) {
					cacheData(data, model.getValue(actionId + "id"));
					model.setValue(actionId + "id", data.getBranchId());
					model.setValue(actionId, dynFldDesc);
				}
				break;
			case "lineextendfield":
				this.cacheData(data, model.getValue("lineextendfieldid"));
				model.setValue("lineextendfield", dynFldDesc);
				model.setValue("lineextendfieldid", branchId);
				break;
			case "comassist":
				this.cacheData(data, model.getValue("comassistid"));
				model.setValue("comassist", dynFldDesc);
				model.setValue("comassistid", branchId);
				break;
			case "vouchertype#": {
				// Stripping the trailing '#' gives the model field name, so "vouchertype#" becomes
				// "vouchertype".
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfConstant(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
				if (null != data) {
					// When the map return also holds a value set, the reference id of its first
					// entry is used to look up the voucher type's name for display.
					Long id = ((DynamicExtractFieldValueSet) data.getFieldValueSetList().get(0))
						.getRefPropValue();
					if (id == null) {
						// This break leaves the switch, so a missing reference id skips only the
						// name lookup.
						break;
					}
					DynamicObject vouchertype =
							QueryServiceHelper.queryOne("gl_vouchertype",
								"name", new QFilter[] {
									new QFilter("id", "=", id) });
					model.setValue("vouchertype", vouchertype.get("name"));
				}
			}
			break;
			case "fcreator#":
			case "attachment#": {
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfBillField(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
			}
			break;
			case "referenceinformation#":
			case "summary#": {
				final String field1 = actionId.substring(0, actionId.length() - 1);
				final PairTuple<DynamicExtractFieldValueSetData, String> dataTuple1 =
						DynFieldValueSetUtil.convertToDataOfExpression(returnData, this.getAcctRuleId(),
								"fah_acctrule", field1);
				this.handleDirectSet(dataTuple1, field1, branchId);
			}
			break;
			default:
				break;
		}
		// Actions prefixed "biz_desc_" reach this point through the default case. They change the
		// DTO loaded at the start of the method, then write it back.
		if (actionId.startsWith("biz_desc_")) {
			FahAcctRuleUniversalUtil.callBackBizDimValForm(model, actionId, acctRuleDto,
				dynFldDesc, data);
			this.cacheAcctRuleDto(acctRuleDto);
		}
	}

	/**
	 * 通过dataTuple缓存dto，赋值到该字段中
	 */
	protected void handleDirectSet(
			PairTuple<DynamicExtractFieldValueSetData, String> dataTuple, String field,
			Long branchId) {
		// A null tuple means the conversion produced nothing, and the model is left unchanged.
		if (null == dataTuple) {
			return;
		}
		DynamicExtractFieldValueSetData data = dataTuple.getKey();
		IDataModel model = this.getView().getModel();
		// The old id must be read before the setValue below replaces it; otherwise cacheData would
		// remove the new entry instead of the old one.
		Long oldId = FahFormUtils.getLongValue(model, field + "id");
		model.setValue(field, dataTuple.getValue());
		model.setValue(field + "id", data.getBranchId());
		this.cacheData(data, oldId);
	}

	private DynamicExtractFieldValueSetData getReturnData(final String returnData) {
		// A null or empty string gives null, which callers treat as no value set returned.
		if (StringUtils.isEmpty(returnData)) {
			return null;
		}
		final DynamicExtractFieldValueSetData data
		    = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(returnData);
		return data;
	}

	protected FahAcctRuleUniversalDTO initAcctRuleDto() {
		FahAcctRuleUniversalDTO acctRuleDto = null;
		// 查询事件，表单对应编码关系，进行查询
		String srcBillType = this.getSrcBillType();
		if (StringUtils.isNotBlank(srcBillType)) {
			acctRuleDto = FahAcctRuleUniversalDao.queryRuleDto(srcBillType);
		}
		if (null == acctRuleDto) {
			acctRuleDto = new FahAcctRuleUniversalDTO();
		}
		// 如果是首次创建，生成主键
		Long id = FahFormUtils.getLongValue(this.getView().getModel(), "id");
		// A form that has never been saved has id 0 or null, so a new key is generated. The
		// model's id always overrides the id of a DTO loaded from the query.
		if ((null == id) || (0L == id)) {
			id = DB.genLongId("t_fah_acctrule_universal");
		}
		// Nothing is cached here. Until cacheAcctRuleDto runs, every getAcctRuleDto call queries
		// again, and while the model id is 0 each call generates a different id.
		acctRuleDto.setId(id);
		return acctRuleDto;
	}

	protected FahAcctRuleUniversalDTO getAcctRuleDto() {
		// Each call deserializes a separate copy, so mutations to one copy are invisible to others
		// until that copy is cached.
		String dtoCache = this.getPageCache().get("acct_rule_universal");
		FahAcctRuleUniversalDTO acctRuleDto = null;
		if (!StringUtils.isEmpty(dtoCache)) {
			final Object obj = SerializationUtils.deSerializeFromBase64(dtoCache);
			acctRuleDto = (FahAcctRuleUniversalDTO) obj;
		} else {
			acctRuleDto = this.initAcctRuleDto();
		}
		return acctRuleDto;
	}

	private void cacheAcctRuleDto(final FahAcctRuleUniversalDTO acctRuleDto) {
		this.getPageCache().put("acct_rule_universal",
				SerializationUtils.serializeToBase64(acctRuleDto));
	}

	private void batchCacheData(final Collection<DynamicExtractFieldValueSetData> datas, Collection<Long> oldIds) {
        // This is the batch form of cacheData: all old ids are removed first, then the new value
        // sets are added.
        final FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
        final Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
        // A DTO without a dynFieldData map is neither changed nor re-cached.
        if (null != dynFieldData) {
            if (null != oldIds && !oldIds.isEmpty()) {
                // Old ids are removed exactly as given, without the null or 0 filter that
                // cacheData applies.
                oldIds.forEach(dynFieldData::remove);
            }
            if (null != datas && !datas.isEmpty()) {
                for (final DynamicExtractFieldValueSetData data : datas) {
                    // Because removal runs first, a new value set that reuses an old branch id
                    // stays in the map. For example, old ids {5, 7} and a new set with branch 7
                    // leave only 7.
                    dynFieldData.put(data.getBranchId(), data);
                }
            }
            this.cacheAcctRuleDto(acctRuleDto);
        }
	}

	private void cacheData(final DynamicExtractFieldValueSetData data, final Object oldValId) {
		final FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
		final Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
		if (null != dynFieldData) {
			// Model values can come in as any object, so the id is converted to Long before use.
			final Long oldId = ObjectConverterFactory.getLong(oldValId);
			// An old id of 0 or null means the field had no value set, so nothing is removed.
			if ((null != oldId) && (0L != oldId)) {
				dynFieldData.remove(oldId);
			}
			if (null != data) {
				// Entries are keyed by branch id, so a value set with an existing branch id
				// replaces that entry.
				dynFieldData.put(data.getBranchId(), data);
			}
			this.cacheAcctRuleDto(acctRuleDto);
		}
	}

	@Override
	public void entryRowClick(final RowClickEvent evt) {
		final Control ce = (Control) evt.getSource();
		final String entryname = ce.getKey();
		// Clicks on any other entry grid are ignored.
		switch (entryname) {
			case "accountpurpose_entry":
				this.showDetailRuleData();
				break;
			default:
				break;
		}
	}

    /*
     * Renders the accounting rule for the selected event rule node and accounting purpose into the
     * form header and the "entryentity" grid. showDetailRuleData tracks the shown purpose under the
     * page cache key "currentAcctPurpose" and calls cacheCurrentPage to write the previous purpose's
     * rows back into the rule DTO before clearing the model. It then rebuilds one grid row per
     * accounting rule line. Each row is paired by index with an event rule line. It stores raw ids in
     * the "*id" fields and readable descriptions resolved from the DTO's dynamic field values against
     * the source bill metadata.
     */
    /*
     * Form plugin that also registers for tree node clicks, row clicks, F7 selection and quick add-new
     * events on the rule form.
     */


    /**
     * 显示过账规则详情
     */
    private void showDetailRuleData() {
        // 源单据
        String srcBillType = getSrcBillType();
        // Every description below turns a field key into a long name against this entity type, so
        // a source bill type with no metadata leaves the form untouched.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        if (null == mainEntityType) {
            return;
        }
        // 选择的核算用途
        Long selectedAcctPurpose = getSelectedAcctPurpose();
        IDataModel model = this.getView().getModel();
        // A purpose id of zero means nothing is selected, so the method returns before the page
        // cache changes.
        if (0L == selectedAcctPurpose) {
            return;
        }
        String oldAcctPurpose = this.getCurrentAcctPurpose();
        // The old value is read before this write because it names the purpose whose unsaved rows
        // must be kept. The cache is updated even when the purpose is unchanged.
        this.getPageCache().put("currentAcctPurpose", String.valueOf(selectedAcctPurpose));
        // 核算用途相同，无需做任何操作
        if (Objects.equals(oldAcctPurpose, String.valueOf(selectedAcctPurpose))) {
            return;
        }
        FahAcctRuleUniversalDTO ruleDto = this.getAcctRuleDto();
        String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(getView());
        // Must run before clearAcctRuleData, because cacheCurrentPage reads the old purpose's rows
        // from the model that is about to be cleared.
        cacheCurrentPage(ruleDto, focusNodeId, oldAcctPurpose);
        updateEntryFieldGroupAcctTitle(selectedAcctPurpose);

        // Fetched after caching, so it reflects lines merged by cacheCurrentPage.
        FahAcctRuleDetailInfo acctRuleDetailInfo = this.getCurrentAcctRuleDetailInfo(ruleDto,
                focusNodeId, selectedAcctPurpose);
        // Clearing between beginInit and endInit runs as model initialisation rather than as field
        // edits. The views are refreshed explicitly afterwards.
        model.beginInit();
        this.clearAcctRuleData();
        model.endInit();
        this.getView().updateView("acct_baseinfo");
        this.getView().updateView("entryentity");
        // With no rule for this purpose, the form stays blank and the org mapping panel is hidden.
        if (null == acctRuleDetailInfo) {
            this.getView().setVisible(false, "orgmapping");
            return;
        }
        // 记录每行金额字段所属的实体
        Map<Integer, String> entryNumMap = new HashMap<>(4);
        // 核算规则基本信息
        setAcctRulePubInfo(model, acctRuleDetailInfo, ruleDto, mainEntityType);

        // The org mapping panel is shown only when orgruletype holds "1".
        this.getView().setVisible(
                "1".equals(ObjectConverterFactory.getString((model.getValue("orgruletype")))),
                "orgmapping");
        // Emptying the grid makes createNewEntryRow return indexes from zero. This matters because
        // the same index is used to pick the event rule line.
        model.deleteEntryData("entryentity");
        List<FahAcctRuleLine> ruleLines = acctRuleDetailInfo.getRuleLines();
        if (null == ruleLines) {
            return;
        }
        if (ruleLines.isEmpty()) {
            return;
        }
        FahAcctRuleInfo acctRuleInfo = ruleDto.getAcctRuleInfo(focusNodeId);
        List<FahEvtRuleLine> evtRuleLines = acctRuleInfo.getEvtRuleLines();
        for (FahAcctRuleLine ruleLine : ruleLines) {
            int index = model.createNewEntryRow("entryentity");
            // Rows pair by position: the Nth accounting rule line is shown with the Nth event rule
            // line. evtRuleLines must therefore have at least as many entries as ruleLines.
            FahEvtRuleLine evtRuleLine = evtRuleLines.get(index);
            model.setValue("entry_linetype", evtRuleLine.getLineType(), index);
            model.setValue("entry_amountid", evtRuleLine.getAmountOriginal(), index);
            DynamicExtractFieldValueSetData amount = ruleDto.getDynFieldVal(evtRuleLine.getAmountOriginal());
            if (amount != null) {
                // Only the first value set is read, and it is assumed to exist. Its text is a
                // dotted field key path.
                String amountField = amount.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_amount", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), index);
                // Only the first path segment is looked up. If its property's parent is not the
                // main entity, the amount lives on an entry. Example: in "a.b", "a" is resolved
                // and its parent's name is recorded.
                String[] entrys = amountField.split("\\.");
                IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);
                if (prop != null && !(prop.getParent() instanceof MainEntityType)) {
                    // 分录字段
                    IDataEntityType parentProp = prop.getParent();
                    if (parentProp != null) {
                        entryNumMap.put(index, parentProp.getName());
                    } else {
                        entryNumMap.put(index, mainEntityType.getName());
                    }
                } else {
                    entryNumMap.put(index, mainEntityType.getName());
                }
            }
            model.setValue("entry_currencyid", evtRuleLine.getCurrencyOriginal(), index);
            DynamicExtractFieldValueSetData currencyData = ruleDto.getDynFieldVal(evtRuleLine.getCurrencyOriginal());
            if (currencyData != null) {
                String currencyField = currencyData.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), index);
            }

            model.setValue("entry_amountid1", evtRuleLine.getAmount1(), index);
            DynamicExtractFieldValueSetData amount1 = ruleDto.getDynFieldVal(evtRuleLine.getAmount1());
            if (amount1 != null) {
                String desc =
                        FahAcctRuleUtils.getFieldLongName(amount1.getFieldValueSetList().get(0).getTextValue(),
                                mainEntityType);
                getModel().setValue("entry_amount1", desc, index);
            }
            model.setValue("entry_currencyid1", evtRuleLine.getCurrency1(), index);
            DynamicExtractFieldValueSetData currencyData1 = ruleDto.getDynFieldVal(evtRuleLine.getCurrency1());
            if (currencyData1 != null) {
                String currencyField1 = currencyData1.getFieldValueSetList().get(0).getTextValue();
                model.setValue("entry_currency1", FahAcctRuleUtils.getFieldLongName(currencyField1, mainEntityType), index);
            }
            // Fills the relation details for this row from the event rule line.
            setRelation(evtRuleLine.getRelationDetailsDtoList(), index);
            //分录解析条件设置
            model.setValue("entry_conditionid", evtRuleLine.getEntryCondition(), index);
            DynamicExtractFieldValueSetData entry_condition = ruleDto.getDynFieldVal(evtRuleLine.getEntryCondition());
            // The amount field's entry number scopes the entry condition description built on the
            // next line.
            String curAmountEntryNumber = FahAcctRuleUniversalAmtUtil.getAmountEntryNUmber(this, ruleDto, index, false);
            Long evtLineTypeId = evtRuleLine.getLineType();
            FahAcctRuleUniversalUtil.setEntryConditionDesc(getModel(), entry_condition, evtLineTypeId, srcBillType, curAmountEntryNumber, index);
            model.setValue("bizdim", evtRuleLine.getBizDimGrpId(), index);
            // 借贷方向
            model.setValue("dc", ruleLine.getDc(), index);

            // Only the ids are stored here. The matching description fields are filled from the
            // DTO further down.
            model.setValue("amount_baseid", ruleLine.getAmountLocal(), index);
            model.setValue("currencyid", ruleLine.getCurrencyLocal(), index);
            model.setValue("exchangerateid", ruleLine.getExchangeRate(), index);
            DynamicExtractFieldValueSetData amountBaseData = ruleDto.getDynFieldVal(ruleLine.getAmountLocal());
            if (amountBaseData != null) {
                String amountField = amountBaseData.getFieldValueSetList().get(0).getTextValue();
                model.setValue("amount_base", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), index);
            }
            model.setValue("accountid", ruleLine.getAccount(), index);
            model.setValue("assgrpid", ruleLine.getAssgrp(), index);
            model.setValue("summaryid", ruleLine.getSummary(), index);
            model.setValue("cashflowitemid", ruleLine.getCashflowItemId(), index);
            model.setValue("cashflowsupitemid", ruleLine.getCashflowSupItemId(), index);
            model.setValue("cashflowitemassgrpid", ruleLine.getCashflowItemAssgrpId(), index);
            model.setValue("otherfield", ruleLine.getOtherfield(), index);
            model.setValue("quantityid", ruleLine.getQuantity(), index);
            model.setValue("measurementid", ruleLine.getMeasurement(), index);
            model.setValue("unitpriceid", ruleLine.getUnitprice(), index);
            model.setValue("biznumberid", ruleLine.getBiznumber(), index);
            model.setValue("expiredateid", ruleLine.getExpiredate(), index);
            model.setValue("ebizdateid", ruleLine.getEbizdate(), index);
            model.setValue("lineextendfieldid", ruleLine.getLineExtendField(), index);
            model.setValue("comassistid", ruleLine.getComassist(), index);
            // Set when the account comes from a relation. The auxiliary dimension column then
            // shows the relation label instead of "not set".
            boolean accountIsRelation = false;
            DynamicExtractFieldValueSetData accountData = ruleDto.getDynFieldVal(ruleLine.getAccount());
            if (accountData != null) {
                DynamicExtractFieldValueSet valueset = accountData.getFieldValueSetList().get(0);
                // The account description depends on how the value is obtained. A source field
                // shows its long name, a mapping shows the value map group name, and a relation
                // shows the localised relation label. A reference field shows the referenced
                // field's name, and a condition extract shows the condition setting name.
                if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                    model.setValue("account",
                        FahAcctRuleUtils.getFieldLongName(valueset.getTextValue(),mainEntityType),
                            index);
                } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                    // Only the first value set entry's mapping id is used.
                    Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                    if (mapId != null) {
                        DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[] {new QFilter("id", "=", mapId)});
                        // When the mapping record is not found, only the account description
                        // stays unset; the rest of the row is still filled.
                        if (map != null) {
                            model.setValue("account", map.getString("group"), index);
                        }
                    }
                } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()) {
                    // 科目取自关系
                    accountIsRelation = true;
                    model.setValue("account", ExtractTypeEnum.RELATION.getDesc().loadKDString(), index);
                } else if (ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()) {
                    String textValue = valueset.getTextValue();
                    if (StringUtils.isNotEmpty(textValue)) {
                        // The text value holds a numeric reference field id. Non-numeric text
                        // throws NumberFormatException.
                        long referenceFieldId = Long.parseLong(textValue);
                        EvtReferenceFieldDto referenceFieldDto = FahReferenceFieldDao.queryReferenceFieldById(referenceFieldId);
                        if (null != referenceFieldDto) {
                            model.setValue("account", referenceFieldDto.getFieldName(), index);
                        }
                    }
                } else if(ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()) {
                    // 条件取数
                    model.setValue("account", FahConditionSettingUtil.queryConditionSettingName(valueset.getTextValue()), index);
                }
            }
            // 辅助核算维度
            model.setValue("assgrp",
                    ruleDto.getDynFieldVal(ruleLine.getAssgrp()) != null ? getIsSetMsg() :
                        (  accountIsRelation ? ExtractTypeEnum.RELATION.getDesc().loadKDString() : getIsNotSetMsg()),
                    index);
            // Columns like this one show only whether a value is configured, using the shared
            // "set" and "not set" messages.
            model.setValue("lineextendfield",
                    ruleDto.getDynFieldVal(ruleLine.getLineExtendField()) != null ? getIsSetMsg() : getIsNotSetMsg(),
                    index);
            model.setValue("comassist",
                    ruleDto.getDynFieldVal(ruleLine.getComassist()) != null ? getIsSetMsg() :
                    getIsNotSetMsg(), index);
            // Shown as set when any one of the main item, supplementary item or main item
            // auxiliary dimension has a value. The three detail columns below give each part
            // separately.
            model.setValue("cashflowitem",
                    ruleDto.getDynFieldVal(ruleLine.getCashflowItemId()) != null
                            || ruleDto.getDynFieldVal(ruleLine.getCashflowSupItemId()) != null
                            || ruleDto.getDynFieldVal(ruleLine.getCashflowItemAssgrpId()) != null
                            ? getIsSetMsg() : getIsNotSetMsg(), index);

            // 现金流量主项
            model.setValue("cashflowmainitem",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowItemId())), index);

            // 现金流量主项辅助核算
            model.setValue("cashflowitemassgrp",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowItemAssgrpId())),
                    index);

            // 现金流量附加项
            model.setValue("cashflowsupitem",
                    getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getCashflowSupItemId())), index);

            // Overwrites the otherfield id stored earlier in this row with a "set" or "not set"
            // message. It counts quantity, measurement, unit price, business number and expiry
            // date, but not the business date.
            model.setValue("otherfield", ruleDto.getDynFieldVal(ruleLine.getQuantity()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getMeasurement()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getUnitprice()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getBiznumber()) != null
                    || ruleDto.getDynFieldVal(ruleLine.getExpiredate()) != null ? getIsSetMsg()
                            : getIsNotSetMsg(),
                    index);

            model.setValue("quantity", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getQuantity())), index);

            model.setValue("measurement", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getMeasurement())), index);

            model.setValue("unitprice", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getUnitprice())), index);

            model.setValue("biznumber", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getBiznumber())), index);

            model.setValue("expiredate", getDisplayMsg(ruleDto.getDynFieldVal(ruleLine.getExpiredate())), index);
            // The business date shows a condition setting name for condition extracts and a field
            // long name otherwise. An empty value set list leaves the column blank.
            DynamicExtractFieldValueSetData eBizDateData = ruleDto.getDynFieldVal(ruleLine.getEbizdate());
            if (eBizDateData != null) {
                List<DynamicExtractFieldValueSet> fieldValueSetList = eBizDateData.getFieldValueSetList();
                if (!fieldValueSetList.isEmpty()) {
                    DynamicExtractFieldValueSet eBizDateValueSet = fieldValueSetList.get(0);
                    if(ExtractTypeEnum.CONDITION_EXTRACT == eBizDateValueSet.getGetValueType()){
                        model.setValue("ebizdate", FahConditionSettingUtil
                                .queryConditionSettingName(eBizDateValueSet.getTextValue()), index);
                    }else {
                        model.setValue("ebizdate",
                                FahAcctRuleUtils.getFieldLongName(eBizDateValueSet.getTextValue(), mainEntityType),
                            index);
                    }
                }
            }
            // For summaries that are not condition extracts, the expression JSON is deserialised
            // into a VchTplExpression and its translated text is shown. An empty expression leaves
            // the column blank.
            DynamicExtractFieldValueSetData summaryData = ruleDto.getDynFieldVal(ruleLine.getSummary());
            if (summaryData != null) {
                List<DynamicExtractFieldValueSet> summaryValueSetList = summaryData.getFieldValueSetList();
                if (null != summaryValueSetList && !summaryValueSetList.isEmpty()) {
                    DynamicExtractFieldValueSet summaryValueSet = summaryValueSetList.get(0);
                    if(ExtractTypeEnum.CONDITION_EXTRACT == summaryValueSet.getGetValueType()){
                        model.setValue("summary", FahConditionSettingUtil
                                .queryConditionSettingName(summaryValueSet.getTextValue()), index);
                    }else {
                        String expressionValue = summaryValueSet.getExpressionValue();
                        if (StringUtils.isNotEmpty(expressionValue)) {
                            VchTplExpression expression = (VchTplExpression) SerializationUtils
                                .fromJsonString(expressionValue, VchTplExpression.class);
                            model.setValue("summary", expression.getExprTran(), index);
                        }
                    }
                }
            }
            // Flags and line ids are copied last; every row gets them, even when its account's
            // value map is missing.
            model.setValue("isneedmerge", ruleLine.isNeedMerge(), index);
            model.setValue("amountreverse", ruleLine.isAmountReverse(), index);
            model.setValue("entrydcreverse", ruleLine.isEntryDcReverse(), index);
            model.setValue("eventrulelineid", evtRuleLine.getEvtLineId(), index);
            model.setValue("needskipzeroamt", evtRuleLine.isNeedSkipZeroAmt(), index);
            model.setValue("acctlinenote", ruleLine.getAcctLineNote(), index);
            model.setValue("accttrulelineid", ruleLine.getAcctLineId(), index);

        }
        // Builds the business dimension entry once, after all rows exist.
        FahAcctRuleUniversalUtil.buildBizDimEntry(this, ruleDto);
    }

    /**
     * Saves the grid of the previously shown purpose into the DTO, then caches the DTO. When there
     * is no previous purpose, which is the first display, nothing is saved or cached.
     */
    protected void cacheCurrentPage(FahAcctRuleUniversalDTO ruleDto, String selectEvtRuleId,
            String oldAcctPurpose) {
        if (StringUtils.isNotEmpty(oldAcctPurpose)) {
            IDataModel model = this.getView().getModel();
            // The cached purpose is a decimal string written by showDetailRuleData, so it parses
            // back to the same id.
            long oldId = Long.parseLong(oldAcctPurpose);
            // Snapshot of the current grid rows as the old purpose's rule detail.
            FahAcctRuleDetailInfo detailInfo =
                    FahAcctRuleUniversalUtil.convertAcctRuleDetailInfo(oldId, model);
            // If the event rule node has no rule info, nothing is merged, but the DTO is still
            // cached below.
            FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(selectEvtRuleId);
            if (null != ruleInfo) {
                for (Map.Entry<Long, FahAcctRuleDetailInfo> entry : ruleInfo.getAcctRuleDetailInfos()
                        .entrySet()) {
                    FahAcctRuleDetailInfo info = entry.getValue();
                    // The old purpose's own entry is skipped here because the snapshot replaces it
                    // below.
                    if (Objects.equals(info.getAcctPurposeId(), detailInfo.getAcctPurposeId())) {
                        continue;
                    }
                    List<FahAcctRuleLine> oldLines = info.getRuleLines();
                    List<FahAcctRuleLine> newLines = detailInfo.getRuleLines();
                    // A purpose with no lines is treated as having none, so the merge can create
                    // them.
                    if (null == oldLines) {
                        oldLines = new ArrayList<>(newLines.size());
                    }
                    // Other purposes are padded to the snapshot's line count so index pairing with
                    // event rule lines still holds. Example: the old purpose now has 3 rows and
                    // another has 2, so that one gets 3 merged lines. One with 3 or more is left
                    // unchanged.
                    if (oldLines.size() < newLines.size()) {
                        List<FahAcctRuleLine> mergedLines =
                                FahAcctRuleUniversalUtil.getMergedLines(newLines, oldLines);
                        info.setRuleLines(mergedLines);
                    }
                }
                // Replaces any earlier detail stored under the same purpose id.
                ruleInfo.getAcctRuleDetailInfos().put(detailInfo.getAcctPurposeId(), detailInfo);
                // The event rule lines are rebuilt from the model rows. They are shared by every
                // purpose of this node.
                FahAcctRuleUniversalUtil.convertToEvtRuleLines(model, ruleInfo);
            }
            cacheAcctRuleDto(ruleDto);
        }
    }

    /*
     * Lets a user configure account rules on a form: it finds or creates the account rule detail for a
     * selected event rule and account purpose, copies that detail's settings into the form model as
     * raw ids plus readable display text, and resets those fields. Each display text comes from the
     * dynamic extract setting that the DTO keeps under the stored id. The setting's extract type
     * decides which record or helper supplies the text. The F7 handlers narrow the pickers for source
     * bill type, line type and merge rule. Quick-add on the line type field is passed to a utility.
     */
    /*
     * 科目规则配置界面插件
     */



    /**
     * 返回当前的科目规则配置
     *
     * @param ruleDto            科目规则配置DTO
     * @param selectEvtRuleId    选中的事件规则ID
     * @param selectedAcctPurpose 选中的科目用途ID
     * @return 科目规则详细信息
     */
    protected FahAcctRuleDetailInfo getCurrentAcctRuleDetailInfo(FahAcctRuleUniversalDTO ruleDto,
            String selectEvtRuleId, Long selectedAcctPurpose) {
        // If the event rule id is not in the map, ruleInfo is null and the method returns whatever
        // getAcctRuleDetailInfo gave, possibly null, without creating anything.
        FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(selectEvtRuleId);
        FahAcctRuleDetailInfo acctRuleDetailInfo = ruleDto.getAcctRuleDetailInfo(selectEvtRuleId, selectedAcctPurpose);

        // 处理科目用途为空的情况
        if (null == acctRuleDetailInfo && null != ruleInfo) {
            List<FahAcctRuleLine> newLines = null;
            if (!ruleInfo.getAcctRuleDetailInfos().isEmpty()) {
                // 从已有科目映射规则中获取数据
                FahAcctRuleDetailInfo detailInfo = ruleInfo.getAcctRuleDetailInfos().values().iterator().next();
                List<FahAcctRuleLine> ruleLines = detailInfo.getRuleLines();
                if (!ruleLines.isEmpty()) {
                    // Template lines are merged into an empty list sized to match. A template with
                    // no lines leaves newLines null, so nothing is created.
                    newLines = FahAcctRuleUniversalUtil.getMergedLines(ruleLines, new ArrayList<>(ruleLines.size()));
                }
            } else {
                // 按事件规则行生成空的科目规则行
                List<FahEvtRuleLine> evtRuleLines = ruleInfo.getEvtRuleLines();
                if (null != evtRuleLines && !evtRuleLines.isEmpty()) {
                    newLines = new ArrayList<>(evtRuleLines.size());
                    for (int i = 0; i < evtRuleLines.size(); i++) {
                        FahAcctRuleLine newLine = new FahAcctRuleLine(i + 1);
                        newLines.add(newLine);
                    }
                }
            }
            // If neither source produced lines, the DTO is left unchanged and null is returned.
            if (null != newLines) {
                acctRuleDetailInfo = new FahAcctRuleDetailInfo();
                acctRuleDetailInfo.setRuleLines(newLines);
                acctRuleDetailInfo.setAcctPurposeId(selectedAcctPurpose);
                // The new detail is stored under selectedAcctPurpose so later lookups find it. The
                // DTO is handed to cacheAcctRuleDto only after the map has changed.
                ruleInfo.getAcctRuleDetailInfos().put(selectedAcctPurpose, acctRuleDetailInfo);
                cacheAcctRuleDto(ruleDto);
            }
        }
        return acctRuleDetailInfo;
    }

    /**
     * 设置科目规则的基础信息
     */
    private static void setAcctRulePubInfo(IDataModel model, FahAcctRuleDetailInfo acctRuleDetailInfo,
            FahAcctRuleUniversalDTO ruleDto, MainEntityType mainEntityType) {
        // 凭证类型
        model.setValue("vouchertypeid", acctRuleDetailInfo.getVoucherType());
        // The voucher type id is the key into the DTO's dynamic settings. When no setting exists,
        // only the id field is written and the vouchertype display field keeps its old value.
        DynamicExtractFieldValueSetData valueSetData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getVoucherType());
        if (valueSetData != null) {
            // Only the first value set is read, so a setting is assumed to hold at least one.
            DynamicExtractFieldValueSet valueSet = valueSetData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {
                // For a mapping setting, the display text is the group name of the value mapping
                // record; the first entry's mapping id is used.
                Long mapId = ((DynamicExtractFieldValueSetEntry) valueSet.getFieldValueSetEntry().get(0)).getMappingId();
                if (mapId != null) {
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[]{new QFilter("id", "=", mapId)});
                    if (map != null) {
                        model.setValue("vouchertype", map.getString("group"));
                    }
                }
            } else if (ExtractTypeEnum.CONDITION_EXTRACT == valueSet.getGetValueType()) {
                // For a condition extract, the display text is the condition setting's name,
                // looked up from the value set's text.
                model.setValue("vouchertype",
                        FahConditionSettingUtil.queryConditionSettingName(valueSet.getTextValue()));
            } else {
                // Any other type is read as a direct reference to a gl_vouchertype record by id.
                Long id = valueSet.getRefPropValue();
                if (id != null) {
                    DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (vouchertype != null) {
                        model.setValue("vouchertype", vouchertype.get("name"));
                    }
                }
            }

        }
        // 制单人
        model.setValue("fcreatorid", acctRuleDetailInfo.getVchCreator());
        DynamicExtractFieldValueSetData accRuleCreator = ruleDto.getDynFieldVal(acctRuleDetailInfo.getVchCreator());

        // Unlike voucher type, the creator display is always written; it is null when there is no
        // setting or no match.
        String reWriteCreator = null;
        // The Optional chain tolerates a missing setting and a null list, but still takes the
        // first element of a non-null list.
        DynamicExtractFieldValueSet accRuleCreatorVal = Optional.ofNullable(accRuleCreator)
                .map(DynamicExtractFieldValueSetData::getFieldValueSetList)
                .map(list -> list.get(0))
                .orElse(null);
        if (accRuleCreatorVal != null) {
            if (accRuleCreatorVal.getGetValueType() == ExtractTypeEnum.CONSTANT_VALUE) {
                Long id = accRuleCreatorVal.getRefPropValue();
                if (id != null) {
                    DynamicObject bosUser = QueryServiceHelper.queryOne("bos_user", "name",
                            new QFilter[]{new QFilter("id", "=", id)});
                    if (bosUser != null) {
                        reWriteCreator = bosUser.getString("name");
                    }
                }
            } else if (accRuleCreatorVal.getGetValueType() == ExtractTypeEnum.CONDITION_EXTRACT) {
                Object conditionName = FahConditionSettingUtil.queryConditionSettingName(
                        accRuleCreatorVal.getTextValue());
                if (conditionName != null) {
                    reWriteCreator = conditionName.toString();
                }
            } else {
                // Other extraction types get a generated display name that depends on the form's
                // current source bill type.
                reWriteCreator = ExtractFieldUtils.genDynFldCfgDisplayName(accRuleCreatorVal,
                        FahAcctRuleUniversalDataUtil.getSrcBillType(model));
            }
        }
        model.setValue("fcreator", reWriteCreator);
        // 附件
        model.setValue("attachmentid", acctRuleDetailInfo.getAttachment());
        DynamicExtractFieldValueSetData attachData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getAttachment());
        if (attachData != null) {
            DynamicExtractFieldValueSet attachValueSet = attachData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.CONDITION_EXTRACT == attachValueSet.getGetValueType()) {
                model.setValue("attachment",
                        FahConditionSettingUtil.queryConditionSettingName(attachValueSet.getTextValue()));
            } else {
                // Attachment settings that are not condition based are read as a field path and
                // shown by their long name, resolved against mainEntityType.
                model.setValue("attachment",
                        FahAcctRuleUtils.getFieldLongName(attachValueSet.getTextValue(), mainEntityType));
            }
        }
        // 参考信息
        model.setValue("referenceinformationid", acctRuleDetailInfo.getReferenceInformation());
        DynamicExtractFieldValueSetData referenceInformationData = ruleDto.getDynFieldVal(
                acctRuleDetailInfo.getReferenceInformation());
        if (referenceInformationData != null) {
            List<DynamicExtractFieldValueSet> referenceInformationValueSetList =
                    referenceInformationData.getFieldValueSetList();
            // This block also guards against a null or empty value set list, which the voucher
            // type and attachment blocks do not.
            if (null != referenceInformationValueSetList && !referenceInformationValueSetList.isEmpty()) {
                DynamicExtractFieldValueSet referenceInfoValueSet = referenceInformationValueSetList.get(0);
                if (ExtractTypeEnum.CONDITION_EXTRACT == referenceInfoValueSet.getGetValueType()) {
                    model.setValue("referenceinformation",
                            FahConditionSettingUtil.queryConditionSettingName(referenceInfoValueSet.getTextValue()));
                } else {
                    // The expression is stored as JSON and shown by the getExprTran text of the
                    // deserialized VchTplExpression. An empty expression leaves the display
                    // unchanged.
                    String expressionValue = referenceInfoValueSet.getExpressionValue();
                    if (StringUtils.isNotEmpty(expressionValue)) {
                        VchTplExpression expression = SerializationUtils.fromJsonString(expressionValue,
                                VchTplExpression.class);
                        model.setValue("referenceinformation", expression.getExprTran());
                    }
                }
            }
        }
        // 扩展项
        model.setValue("extendfieldid", acctRuleDetailInfo.getExtendField());
        DynamicExtractFieldValueSetData extendFieldData = ruleDto.getDynFieldVal(acctRuleDetailInfo.getExtendField());
        // The extend field shows only a localized set or not-set label, never its content.
        model.setValue("extendfield", extendFieldData != null ? getIsSetMsg() : getIsNotSetMsg());
        // 分录合并规则
        model.setValue("groupmergerule", acctRuleDetailInfo.getGroupMergeRule());
        // 科目分组
        model.setValue("acctgroupid", acctRuleDetailInfo.getAcctGroupId());
        // 凭证公共信息
        model.setValue("acctpublicinfoid", acctRuleDetailInfo.getAcctPublicInfoId());
        // 科目用途备注
        model.setValue("acctpurnote", acctRuleDetailInfo.getAcctPurposeNote());
        // A blank org rule type defaults to "0", matching the value clearAcctRuleData writes.
        // Otherwise the value is trimmed.
        model.setValue("orgruletype",
                StringUtils.isNotBlank(acctRuleDetailInfo.getAcctOrgType()) ? acctRuleDetailInfo.getAcctOrgType().trim()
                        : "0");
        model.setValue("orgmappingid", acctRuleDetailInfo.getAcctOrgMappingId());
        DynamicExtractFieldValueSetData acctOrgMappingData = ruleDto.getDynFieldVal(
                acctRuleDetailInfo.getAcctOrgMappingId());
        // When an org mapping setting exists, the display is always overwritten: the mapping group
        // name, or an empty string if the mapping id is null or the record is not found.
        if (acctOrgMappingData != null) {
            DynamicExtractFieldValueSet valueSet = acctOrgMappingData.getFieldValueSetList().get(0);
            Long mapId = ((DynamicExtractFieldValueSetEntry) valueSet.getFieldValueSetEntry().get(0)).getMappingId();
            if (mapId != null) {
                DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                        new QFilter[]{new QFilter("id", "=", mapId)});
                if (map != null) {
                    model.setValue("orgmapping", map.getString("group"));
                } else {
                    model.setValue("orgmapping", "");
                }
            } else {
                model.setValue("orgmapping", "");
            }
        }
    }

    /**
     * 清空科目规则数据
     */
    protected void clearAcctRuleData() {
        // Resets every field that setAcctRulePubInfo fills. Text fields become empty strings, id
        // fields 0L, merge rule and note null, and org rule type "0". All entryentity rows are
        // then deleted.
        IDataModel model = getModel();
        model.setValue("vouchertype", "");
        model.setValue("vouchertypeid", 0L);
        model.setValue("fcreator", "");
        model.setValue("fcreatorid", 0L);
        model.setValue("attachment", "");
        model.setValue("attachmentid", 0L);
        model.setValue("referenceinformation", "");
        model.setValue("referenceinformationid", 0L);
        model.setValue("extendfield", "");
        model.setValue("extendfieldid", 0L);
        model.setValue("groupmergerule", null);
        model.setValue("acctgroupid", 0L);
        model.setValue("acctpublicinfoid", 0L);
        model.setValue("acctpurnote", null);
        model.setValue("orgmapping", "");
        model.setValue("orgmappingid", 0L);
        model.setValue("orgruletype", "0");
        model.deleteEntryData("entryentity");
    }

    /**
     * Localized label, loaded by resource key, used when a setting is absent.
     */
    private static String getIsNotSetMsg() {
        return ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin",
                new Object[0]);
    }

    /**
     * Localized label used when a setting exists but yields no text of its own.
     */
    private static String getIsSetMsg() {
        return ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin",
                new Object[0]);
    }


    /**
     * 映射字段设置展示格式
     */
    protected String getDisplayMsg(DynamicExtractFieldValueSetData valueSetData) {
        // A null setting or one with no value sets shows the not-set label.
        if (null == valueSetData || CollectionUtils.isEmpty(valueSetData.getFieldValueSetList())) {
            return getIsNotSetMsg();
        }
        // Stamps the current source bill type on every value set before formatting; this changes
        // the caller's object.
        valueSetData.getFieldValueSetList().forEach(valueSet -> valueSet.setBillType(getSrcBillType()));
        String displayMsg = ExtractFieldUtils.getDisplayMsg(valueSetData);
        // An empty formatted text falls back to the set label, so a configured field never shows
        // blank.
        return StringUtils.isEmpty(displayMsg) ? getIsSetMsg() : displayMsg;
    }

    /**
     * 字段F7选单事件
     *
     * @param evt 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The source bill type picker offers only types whose app has deploystatus "2", that are
        // enabled in fah_regbill, and that no universal account rule uses yet.
        if (StringUtils.isEquals(fieldKey, "srcbilltype")) {
            QFilter idDeploy = new QFilter("bizappid.deploystatus", "=", "2");
            evt.addCustomQFilter(idDeploy);
            // 获取启用的对象
            DynamicObjectCollection regBills = QueryServiceHelper.query("fah_regbill", "srcbilltype",
                    new QFilter[]{new QFilter("enable", "=", "1")});
            // With no enabled registrations, an "in" filter over an empty set is added so that the
            // picker lists nothing.
            if (null == regBills || regBills.isEmpty()) {
                evt.addCustomQFilter(new QFilter("number", "in", Collections.emptySet()));
                return;
            }
            // The registered srcbilltype strings are matched against the picker's number field.
            Set<String> regBillTypes = regBills.stream()
                    .map(regBill -> regBill.getString("srcbilltype"))
                    .collect(Collectors.toSet());
            // 排除已经选过的
            DynamicObjectCollection rules = QueryServiceHelper.query("fah_acctrule_universal", "srcbilltype.id", null);
            if (null != rules && !rules.isEmpty()) {
                Set<String> configuredTypes = rules.stream()
                        .map(rule -> rule.getString("srcbilltype.id"))
                        .collect(Collectors.toSet());
                regBillTypes.removeAll(configuredTypes);
            }
            evt.addCustomQFilter(new QFilter("number", "in", regBillTypes));
        }

        if (StringUtils.isEquals(fieldKey, "entry_linetype")) {
            // When checkAccountPurpose returns true, the line type picker is cancelled before it
            // opens.
            if (checkAccountPurpose()) {
                evt.setCancel(true);
                return;
            }
            // Collects the line types already used in entry rows so that each can appear only
            // once.
            DynamicObject entryLinetype = (DynamicObject) getModel().getValue("entry_linetype");
            Long currentId = entryLinetype == null ? null : entryLinetype.getLong("id");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet<>(entryEntity.size());
            for (DynamicObject obj : entryEntity) {
                DynamicObject linetype = obj.getDynamicObject("entry_linetype");
                if (linetype != null) {
                    ids.add(linetype.getLong("id"));
                }
            }
            // The current row's own line type stays selectable; for example, rows holding 1, 2 and
            // 3 while editing the row with 2 exclude only {1, 3}.
            if (currentId != null)
                ids.remove(currentId);

            // This filter replaces any filter already set on the list filter parameter instead of
            // adding a custom filter.
            QFilter filter = new QFilter("id", "not in", ids);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        }
        if (StringUtils.isEquals(fieldKey, "groupmergerule")) {
            // The merge rule picker opens in the bos_listf7 form, limited to rules whose group id
            // equals the selected account purpose.
            ListShowParameter par = (ListShowParameter) evt.getFormShowParameter();
            par.setFormId("bos_listf7");
            evt.getCustomQFilters().add(new QFilter("group.id", "=", getSelectedAcctPurpose()));
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        // The source control's key identifies the field; only line type quick-add is handled, by
        // letting the utility adjust the show parameter.
        String key = ((Control) evt.getSource()).getKey();
        if ("entry_linetype".equals(key)) {
            FahAcctRuleUniversalUtil.quickAddNewLineType(evt.getShowParameter());
        }
    }

    /*
     * Drives a two-pane accounting-rule form: a tree on the left lists the event rules of the current
     * source bill type, and the right side shows and edits the settings of the selected rule. initPage
     * builds the tree, caches the rule DTO and the per-node event-rule DTOs in the page cache, then
     * focuses a node and calls treeNodeClick directly. Each switch first writes the old node's page
     * values back into the cached DTO, clears the right side, then refills it from the DTO for the new
     * node. The page cache is the shared state, with keys such as CurrentNodeId and
     * currentAcctPurpose. Other helpers pass custom parameters to the value-setting and condition
     * forms for amount, currency and entry-condition fields.
     */
    /*
     * treeNodeClick is the single path that changes the right-hand panel; initPage reuses it with a
     * synthetic event, so saving and refreshing always happen in the same order.
     */


    // 初始化页面: 构建事件规则树并定位到焦点节点
    private void initPage(boolean isInitFromOtherPage) {
        // The tree is rebuilt from scratch on every call, so existing nodes are removed before the
        // fixed root id is added again; later code compares node ids against that root id.
        setVisibleAndEnableOfPage();
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("\u4e8b\u4ef6\u89c4\u5219", "FahAcctRuleUniversalPlugin_7",
                "fi-ai-formplugin", new Object[0]));
        root.setId("root_node_id");
        tree.addNode(root);
        tree.expand("root_node_id");

        // The DTO is cached right away so that treeNodeClick, updateCurrentPageDataToDto and
        // showRightData, which all call getAcctRuleDto, work on the same cached copy.
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
        cacheAcctRuleDto(acctRuleDto);
        // 来源单据未注册时, 不显示树工具栏, 也不可保存和发布
        boolean regBillIsNull = null == acctRuleDto.getRegBillId() || 0L == acctRuleDto.getRegBillId().longValue();
        this.getView().setVisible(!regBillIsNull, new String[]{"flex_tree_tools"});
        this.getView().setEnable(Boolean.valueOf(!regBillIsNull), new String[]{"bar_save", "bar_publish"});
        switchShow(!regBillIsNull);
        setRegBillData(acctRuleDto);

        // 已配置的分发方案数量
        String srcBillType = getSrcBillType();
        int schemCount = 0;
        if (StringUtils.isNotBlank(srcBillType)) {
            Map<String, Integer> schemeCount = FahAcctRuleUniversalDao.queryDispSchemeCount(Collections.singletonList(srcBillType));
            if (!schemeCount.isEmpty()) {
                // Only the first map entry is read. With a single bill type queried, that is the
                // count for srcBillType; an empty map leaves the count at 0, and the label then
                // shows the create text.
                schemCount = schemeCount.entrySet().iterator().next().getValue();
            }
        }
        Label label = (Label) this.getControl("labelap_create_disp");
        String labelText = schemCount > 0
                ? ResManager.loadKDString("\u5df2\u914d\u7f6e%s\u6761", "FahAcctRuleUniversalPlugin_10",
                "fi-ai-formplugin", new Object[]{Integer.valueOf(schemCount)})
                : ResManager.loadKDString("\u521b\u5efa\u89c4\u5219", "FahAcctRuleUniversalPlugin_11",
                "fi-ai-formplugin", new Object[0]);
        label.setText(labelText);

        if (StringUtils.isNotBlank(srcBillType)) {
            if (regBillIsNull) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "\u6765\u6e90\u5355\u636e\u672a\u6ce8\u518c\u6216\u5df2\u7981\u7528\uff0c\u8bf7\u68c0\u67e5\u5355\u636e\u63a5\u5165\u6ce8\u518c\u5217\u8868\u3002",
                        "FahAcctRuleUniversalPlugin_9", "fi-ai-formplugin", new Object[0]));
                // The early return leaves the tree with only the root and skips focusing, so
                // treeNodeClick is not called and the right side is not loaded.
                return;
            }
            // 事件规则节点
            DynamicObject[] eventRules = FahAcctRuleUniversalDao.queryEventRule(srcBillType);
            if (null != eventRules) {
                Map<String, FahEvtRuleDynDTO> eventRuleDynDTOMap = FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(this.getPageCache());
                for (DynamicObject eventRule : eventRules) {
                    TreeNode node = new TreeNode();
                    // Node ids are the rule ids as strings; updateCurrentPageDataToDto later calls
                    // Long.parseLong on them, so only the root may have a non-numeric id.
                    String nodeId = String.valueOf(eventRule.get("id"));
                    node.setId(nodeId);
                    ILocaleString nameLocalString = eventRule.getLocaleString("name");
                    String name = null != nameLocalString ? nameLocalString.getLocaleValue() : "";
                    String number = eventRule.getString("number");
                    // The label becomes "name(number)". A rule with no locale name shows as
                    // "(number)" because the name falls back to an empty string.
                    node.setText(name + "(" + number + ")");
                    boolean enable = eventRule.getBoolean("enable");
                    // Enabled rules get the completion icon in green, and disabled ones the other
                    // icon in red.
                    if (enable) {
                        node.setImg("/icons/pc/state/completion34_34.png");
                        node.setColor("#28a745");
                    } else {
                        node.setImg("/icons/pc/state/pc_icon_zz.png");
                        node.setColor("#dc3545");
                    }
                    node.setParentid("root_node_id");
                    root.addChild(node);
                    eventRuleDynDTOMap.put(nodeId, new FahEvtRuleDynDTO(eventRule));
                }
                // The map is changed in place during the loop and written back once afterwards, so
                // getTreeNodeInfo and updateCurrentPageDataToDto can find each node's DTO by id.
                FahAcctRuleUniversalDataUtil.updateEvtRuleDynCache(this.getPageCache(), eventRuleDynDTOMap);
            }
        }

        // 焦点节点: 优先取入参中的事件规则, 否则取第一个子节点, 无子节点时取根节点
        TreeNode focusNode;
        if (null != root.getChildren() && !root.getChildren().isEmpty()) {
            String evtRuleIdFromParam = FahAcctRuleUniversalUtil.getEvtRuleIdFromParam(this.getView());
            // The rule id from the view parameters is used only when the page is opened from
            // another page. If no node matches that id, the first child is used instead.
            if (isInitFromOtherPage && StringUtils.isNotEmpty(evtRuleIdFromParam)) {
                TreeNode evtNode = FahAcctRuleUniversalUtil.findEvtNode(root, evtRuleIdFromParam);
                if (evtNode == null) {
                    focusNode = root.getChildren().get(0);
                } else {
                    focusNode = evtNode;
                }
            } else {
                focusNode = root.getChildren().get(0);
            }
        } else {
            // With no event-rule nodes, the root becomes the focus, and the switchShow call below
            // hides the data panels.
            focusNode = root;
        }
        boolean isRoot = null != focusNode && "root_node_id".equals(focusNode.getId());
        switchShow(!isRoot);
        if (null != focusNode) {
            tree.focusNode(focusNode);
            TreeNodeEvent evt = new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId());
            // focusNode only moves the tree's selection. Calling treeNodeClick directly loads the
            // right side the same way a user click would.
            treeNodeClick(evt);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);

        // The handler's work sits between setSwitchNode and finishSwitchNode. With no early
        // return, the flag is always closed unless an exception is thrown.
        FahAcctRuleUniversalDataUtil.setSwitchNode(this.getPageCache());

        String nodeId = (String) evt.getNodeId();
        // 记录当前节点id
        String oldNodeId = this.getPageCache().get("CurrentNodeId");
        // The previous id is read before the new one is stored, so it can still be used to save
        // the page data of the node being left.
        this.getPageCache().put("CurrentNodeId", nodeId);
        // 点击根节点
        boolean isRoot = StringUtils.isEmpty(nodeId) || nodeId.equals("root_node_id");
        switchShow(!isRoot);

        // The save runs before resetDataOfRight. Reversing the order would clear the page first,
        // and the edits on the node being left would be lost. Clicking the same node again, or the
        // first click when no id is stored yet, saves nothing.
        if (StringUtils.isNotEmpty(oldNodeId) && !oldNodeId.equals(nodeId)) {
            // 先将当前页面的入参传递到DTO中, 这样DTO缓存的数据才是最新的
            FahAcctRuleUniversalDTO ruleDto = getAcctRuleDto();
            updateCurrentPageDataToDto(ruleDto, oldNodeId);
        }

        // 初始化时或者切换事件规则节点时, 需刷新右侧的界面
        if (!isRoot && (null == oldNodeId || !oldNodeId.equals(nodeId))) {
            this.resetDataOfRight();
            showRightData(nodeId);
        }
        FahAcctRuleUniversalDataUtil.finishSwitchNode(this.getPageCache());
    }

    private void resetDataOfRight() {

        IDataModel model = this.getModel();
        // All resets are made between beginInit and endInit, so they are applied as initialization
        // and not as separate user edits.
        model.beginInit();

        // The rule ids are reset to 0 and not null, which matches the 0-means-unset convention
        // used for the registered bill id. evt_enable and evt_issystem are not reset here;
        // showRightData always sets evt_issystem.
        model.setValue("evtrule", Long.valueOf(0L));
        model.setValue("acctrule", Long.valueOf(0L));
        model.setValue("eventclass", (Object) null);
        model.setValue("eventtype", (Object) null);
        model.setValue("sourceentry", (Object) null);
        model.setValue("bizorg", (Object) null);
        model.setValue("bizdate", (Object) null);
        model.setValue("evtheadnote", (Object) null);
        model.deleteEntryData("accountpurpose_entry");
        model.deleteEntryData("bizdimentry");
        // Clearing the cached current purpose makes updateCurrentPageDataToDto skip the purpose
        // detail until a purpose row is selected again.
        getPageCache().remove("currentAcctPurpose");

        clearAcctRuleData();

        model.endInit();

        this.getView().setVisible( Boolean.FALSE, new String[]{"orgmapping"});
        // The entry panel and the dimension entry are refreshed after endInit so the grid matches
        // the emptied model.
        this.getView().updateView("entrypanelap");
        this.getView().updateView("bizdimentry");

    }



    void updateCurrentPageDataToDto(FahAcctRuleUniversalDTO ruleDto, String currentNodeId) {
        IDataModel model = getModel();
        // Only rule nodes are saved. The root and a null id are ignored because they carry no rule
        // data.
        if (!"root_node_id".equals(currentNodeId) && null != currentNodeId) {
            FahAcctRuleInfo ruleInfo = ruleDto.getEvtRuleInfos().get(currentNodeId);
            if (null == ruleInfo) {
                // A rule that has not been saved before starts from a new FahAcctRuleInfo;
                // otherwise the cached one is updated, keeping any purpose details not shown on
                // the page.
                ruleInfo = new FahAcctRuleInfo();
            }
            // 事件规则节点信息
            ruleInfo.setEvtRuleId(Long.parseLong(currentNodeId));
            ruleInfo.setAcctRuleId(getAcctRuleId());
            FahEvtRuleDynDTO evtRuleDynDTO = FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(this.getPageCache()).get(currentNodeId);
            if (null != evtRuleDynDTO) {
                ruleInfo.setEvtRuleNumber(evtRuleDynDTO.getNumber());
                // The rule name is stored as the JSON text of the cached locale name, not as a
                // plain string.
                ruleInfo.setEvtRuleName(FahSerializeHelper.getInstance().toJSONString(evtRuleDynDTO.getName()));
            }
            // 当前页面
            ruleInfo.setEventClass(FahFormUtils.getLongValue(model, "eventclass_id"));
            ruleInfo.setEventType(FahFormUtils.getLongValue(model, "eventtype_id"));
            ruleInfo.setSourceEntry((String)model.getValue("sourceentry"));
            ruleInfo.setBizOrg((String)model.getValue("bizorg"));
            ruleInfo.setBizDate((String)model.getValue("bizdate"));
            // These casts rely on the model holding Boolean and String values for these fields; a
            // value of another type would throw ClassCastException.
            ruleInfo.setEvtEnable((Boolean)model.getValue("evt_enable"));
            ruleInfo.setSystem((Boolean)model.getValue("evt_issystem"));

            ruleInfo.setEvtHeadNote((String)model.getValue("evtheadnote"));
            // 会计用途信息
            String currentAcctPurpose = getCurrentAcctPurpose();
            if (StringUtils.isNotBlank(currentAcctPurpose)) {
                // Only the currently selected purpose is rebuilt from the grid and put into the
                // map under its purpose id, replacing the earlier detail for that id. Details of
                // other purposes stay as cached.
                FahAcctRuleDetailInfo detailInfo = FahAcctRuleUniversalUtil.convertAcctRuleDetailInfo(Long.parseLong(currentAcctPurpose), model);
                ruleInfo.getAcctRuleDetailInfos().put(detailInfo.getAcctPurposeId(), detailInfo);
                FahAcctRuleUniversalUtil.convertToEvtRuleLines(getModel(), ruleInfo);
            }

            // The key is the parsed id turned back into a string. For a node id like "123" this is
            // "123" again, which is the key showRightData later looks up.
            ruleDto.getEvtRuleInfos().put(String.valueOf(ruleInfo.getEvtRuleId()), ruleInfo);
            // The DTO is written back to the cache after every save, so the next getAcctRuleDto
            // call sees the update.
            cacheAcctRuleDto(ruleDto);
        }
    }

    private void showRightData(String nodeId) {
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
        FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(nodeId);
        IDataModel model = getModel();
        // A rule with no saved info leaves the fields cleared by resetDataOfRight and only sets
        // the system flag.
        if (null != acctRuleInfo) {
            // 显示到右侧界面上
            model.setValue("evtrule", acctRuleInfo.getEvtRuleId());
            model.setValue("acctrule", acctRuleInfo.getAcctRuleId());
            model.setValue("eventclass", acctRuleInfo.getEventClass());
            model.setValue("eventtype", acctRuleInfo.getEventType());
            model.setValue("sourceentry", acctRuleInfo.getSourceEntry());
            model.setValue("bizorg", acctRuleInfo.getBizOrg());
            model.setValue("bizdate", acctRuleInfo.getBizDate());
            model.setValue("evt_enable", acctRuleInfo.isEvtEnable());
            model.setValue("evt_issystem", acctRuleInfo.isSystem());
            model.setValue("evtheadnote", acctRuleInfo.getEvtHeadNote());
            // 会计用途
            Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
            if (null != acctRuleDetailInfos && !acctRuleDetailInfos.isEmpty()) {
                for (Map.Entry<Long, FahAcctRuleDetailInfo> acctEntry : acctRuleDetailInfos.entrySet()) {
                    // One purpose row is created per detail entry, in the map's iteration order.
                    // Only the purpose id is set here; the rest of the detail is loaded through
                    // the row-click handling.
                    int newEntryRow = model.createNewEntryRow("accountpurpose_entry");
                    getModel().setValue("accountpurpose", acctEntry.getKey(), newEntryRow);
                }
                EntryGrid entryGrid = (EntryGrid) this.getControl("accountpurpose_entry");
                entryGrid.selectRows(0);
                // Selecting row 0 does not fire the row-click handler, so entryRowClick is called
                // directly to load the first purpose. This block runs only when at least one
                // detail exists, so row 0 always exists.
                entryRowClick(new RowClickEvent(this.getControl("accountpurpose_entry"), 0));
            }
        } else {
            // 默认是非系统级事件规则
            model.setValue("evt_issystem", false);
        }
    }

    // 显示或者隐藏界面
    private void switchShow(boolean isShowData) {
        // The event, accounting and business-dimension panels are shown or hidden together;
        // initPage and treeNodeClick call this with false for the root node.
        this.getView().setVisible(isShowData,
                new String[]{"event_flex", "acct_flex", "bizdim_flex"});
    }

    private FahEvtRuleDynDTO getTreeNodeInfo(String nodeId) {
        // A blank id returns null without touching the cache; an id with no cached DTO also
        // returns null.
        if (StringUtils.isNotBlank(nodeId)) {
            return FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(this.getPageCache()).get(nodeId);
        }
        return null;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 设置成不检测数据变化
        e.setCheckDataChange(false);
    }

    private int getEntryCurrentIndex() {
        // The current row of "entryentity" is the row whose amount or currency field is being set.
        return this.getView().getModel().getEntryCurrentRowIndex("entryentity");
    }

    protected void clickAmtOrCurrency(String clickKey, FahMultiAmountEnum amtEnum, String sourceBill, String entryNumber) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        EntityType entityType = mainEntityType.getAllEntities().get(entryNumber);
        // If the name matches the main entity rather than an entry, entryNumber is set to null, so
        // the forms opened below treat the field as a header field.
        if (entityType instanceof MainEntityType){
            entryNumber = null;
        }
        boolean originalAmtOrCurrency = FahMultiAmountEnum.ORIGINAL_AMT == amtEnum;
        // For the original amount the key is used whole. Otherwise its last character is dropped:
        // with clickKey "abc2", keyPrefix becomes "abc", and the configs are read from "abcid"
        // plus the enum code and from "abcid".
        String keyPrefix = originalAmtOrCurrency ? clickKey : clickKey.substring(0, clickKey.length() - 1);
        int rowIndex = getEntryCurrentIndex();
        DynamicExtractFieldValueSetData fldCfg = getDynFieldValByField(keyPrefix + "id" + amtEnum.getCode(), rowIndex);
        if (!originalAmtOrCurrency) {
            // 准备第二个字段的缓存
            DynamicExtractFieldValueSetData amountFieldCfg = getDynFieldValByField(keyPrefix + "id", rowIndex);
            // 准备第2个字段的参数
            DVFPropWinInputParam param = ExtractFieldUtils.buildDVFPropWinInputParam("fah_evt_gen_rule",
                    clickKey, sourceBill, entryNumber);
            // 获取金额字段的值, 再找到对应的实体, 再找出入参
            String amtField = Optional.ofNullable(amountFieldCfg)
                    .map(DynamicExtractFieldValueSetData::getFieldValueSetList)
                    .map(list -> list.get(0))
                    .map(DynamicExtractFieldValueSetCommon::getTextValue)
                    .orElse("");
            // The entry that owns that field becomes the only entry offered in the second field's
            // window. A field that is not found gives an empty entry name.
            String amtEntry = Optional.ofNullable(mainEntityType.findProperty(amtField))
                    .map(IDataEntityProperty::getParent)
                    .map(IMetadata::getName)
                    .orElse("");
            param.getMainEntityInfo().setEntryNumbers(Collections.singletonList(amtEntry));
            String paramJson = JSON.toJSONString(param);
            // The parameter is set on this view's show parameter before
            // showDynamicExtractFieldForm is called, which opens the value-setting window.
            getView().getFormShowParameter().setCustomParam("param", paramJson);
        }
        // 显示取值设置界面
        EventRuleUtils.showDynamicExtractFieldForm(getView(), getEvtRuleId(), this, "fah_evt_gen_rule", clickKey, sourceBill, entryNumber, fldCfg);

    }

    private void showMultiAmt() {
        int[] multiAmount = ParamUtils.getMultiAmountPos();
        // The configured positions are turned into strings and the original amount's code is
        // always added. With positions {2,3}, the set holds "2", "3" and the original code.
        Set<String> amtSet = Arrays.stream(multiAmount).mapToObj(String::valueOf).collect(Collectors.toSet());
        amtSet.add(FahMultiAmountEnum.ORIGINAL_AMT.getCode());
        List<String> showAmt = new ArrayList<>(10);
        List<String> notShowAmt = new ArrayList<>(10);
        String[] codes = FahMultiAmountEnum.getCodes();
        for (String code : codes) {
            // The amount column and its currency column for each code are always shown or hidden
            // together.
            if (amtSet.contains(code)) {
                // 显示的金额或币别
                showAmt.add("entry_amount" + code);
                showAmt.add("entry_currency" + code);
            } else {
                // 不显示的金额币别
                notShowAmt.add("entry_amount" + code);
                notShowAmt.add("entry_currency" + code);
            }
        }
        // Columns are hidden first and then the wanted ones are shown; each code falls into
        // exactly one of the two lists.
        getView().setVisible(false, notShowAmt.toArray(new String[0]));
        getView().setVisible(true, showAmt.toArray(new String[0]));
    }

    protected void showEntryCondition(String sourceBill, String entryNumber) {
        // 条件
        DynamicExtractFieldValueSetData condition_fieldCfg = getDynFieldValByField("entry_conditionid");
        // 需识别参数是否是条件表达式模式
        FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
        // The condition mode comes from a global setting. The mapping and condition-setting modes
        // share one path and differ only in the extract mode they pass; the expression mode opens
        // a separate condition form, and any other mode does nothing.
        switch (eventConditionType) {
            case FAH_MAPPING:
            case FAH_CONDITION_SETTING:
                ExtractModeEnum extractModeEnum = FahEventLineConditionTypeEnum.FAH_MAPPING == eventConditionType
                        ? ExtractModeEnum.MAPPING : ExtractModeEnum.CONDITION_EXTRACT;
                // The extract mode is sent as a JSON array with one element, not as a bare value.
                String function_ext = JSON.toJSONString(Collections.singletonList(extractModeEnum));
                getView().getFormShowParameter().setCustomParam("function_ext", function_ext);

                String refParamCondition = SerializationUtils.toJsonString(
                        ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
                // 条件用途: 事件条件
                getView().getFormShowParameter()
                        .setCustomParam("condition_usage", FahMulConditionUsageEnum.EVT_LINE_CONDITION.getCode());
                getView().getFormShowParameter()
                        .setCustomParam("dyn_param_target_field", FahTargetFieldEnum.EVT_LINE_CONDITION.getCode());
                // The event line type id is passed under two keys. It can be null when no line
                // type is selected.
                Long evtLineTypeId = FahFormUtils.getLongValue(getModel(), "entry_linetype_id");
                getView().getFormShowParameter().setCustomParam("asstactId", evtLineTypeId);
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field_asst_id", evtLineTypeId);
                getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                // All custom parameters are set on this view before the form is opened, so the
                // condition window is built with the current bill, entry and line type.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), getEvtRuleId(), this,
                        "fah_evt_gen_rule", "entry_condition", sourceBill, entryNumber, condition_fieldCfg);
                break;
            case FAH_EXP:
                // 条件
                this.showConditionForm();
                break;
            default:
                break;
        }
    }

    /*
     * Opens the child dialogs that an accounting-rule form uses to configure an entry row, and writes
     * their results back into the model. Each show method reads the current row, checks that its
     * prerequisites are filled in, and packs the source bill type, saved dynamic extract-field value
     * sets and page ids into custom parameters. It then opens the form with a close callback or the
     * parent page id so the result can be matched to its caller. Saved value sets are looked up by the
     * long ids that the model stores in its *id fields. setRelation and receiveConditionData turn
     * returned data into row values or a newly cached value set, and they cut display text to fixed
     * lengths.
     */
    /*
     * Base of the accounting-rule form plugins. It implements the tree-node, row-click, before-F7 and
     * before-quick-add listener interfaces, and its protected helpers expect the page model to hold
     * the entry fields they read by key.
     */


    /**
     * 条件
     */
    protected void showConditionForm() {
        // 获取单据
        String srcBillType = this.getSrcBillType();
        // The source bill type is passed below as the entity number of the condition editor, so a
        // blank one stops here with a tip instead of opening the form.
        if (StringUtils.isBlank(srcBillType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_condition");
        // The same row index is used to read this row's condition id and to build the page-cache
        // key, so both refer to the same entry row.
        int row = this.getEntryCurrentIndex();
        Long conditionId = FahFormUtils.getLongValue(this.getModel(), "entry_conditionid", row);
        // The default formula is an empty expression serialized to JSON, used when the row has no
        // saved condition.
        String conditionJson = FahSerializeHelper.toJsonString(new VchTplExpression());

        // If a saved value set exists for the row's condition id, its first branch's expression
        // replaces the default; only index 0 is read, so a condition is handled as single-branch
        // here.
        conditionJson = Optional.ofNullable(this.getDynFieldValById(conditionId)).map(v -> v.getFieldValueSetList().get(0).getExpressionValue()).orElse(conditionJson);

        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.setCustomParam("isevent", false);
        showParameter.getCustomParams().put("billEntityNumber", srcBillType);
        showParameter.getCustomParams().put("entitynumber", srcBillType);
        showParameter.getCustomParams().put("sourcebill", srcBillType);
        showParameter.setCustomParam("srcMainEntityType", null);
        showParameter.setCustomParam("build", srcBillType);
        // The cache key combines the template cache key prefix with the row index, so each row
        // hands its own cached template to the editor.
        String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
        showParameter.setCustomParam("ai_vchtemplatecachekey", this.getPageCache().get(cacheKey));
        showParameter.setCustomParam("ai_button_key", "ai_expression-entry_condition");
        // The callback id entry_condition identifies the returned formula as the condition field's
        // result when the modal closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "entry_condition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开关联关系设置页面
     */
    protected void showRelationForm(String sourceBill) {
        // Three checks run before the relation dialog opens: a line type is chosen, it allows
        // carrying accounts forward, and no event rule already claims it.
        DynamicObject lineType = (DynamicObject) this.getModel().getValue("entry_linetype");
        if (null == lineType) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择事件行类型。", "FahEventRulePlugin_15", "fi-ai-formplugin"));
            return;
        }
        if (!lineType.getBoolean("allow_forwardacct")) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许开启【关联携带科目】参数的事件行类型设置关联关系。", "FahEventRulePlugin_17", "fi-ai-formplugin"));
            return;
        }

        // Matches any event generation rule that has a line of this same line type whose relation
        // sub-entry points back to the current event rule; one hit is enough to refuse, and that
        // rule's number and name appear in the tip.
        QFilter qFilter = new QFilter("evtrule_line.relationentity.evtrule_rel", "=", getEvtRuleId()).and(new QFilter("evtrule_line.entry_linetype", "=", lineType.getLong("id")));
        DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,name", qFilter.toArray());
        if (null != rule) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("该事件行类型已被事件规则（%1$s，%2$s）设置为关联关系携带，不允许再关联其它事件规则。", "FahEventRulePlugin_25", "fi-ai-formplugin"), rule.getString("number"), rule.getString("name")));
            return;
        }

        // An id of null or 0 both mean the original-currency amount is not configured, which leads
        // to the error notification in the else branch.
        Long amountId = FahFormUtils.getLongValue(this.getModel(), "entry_amountid");

        if (null != amountId && 0 != amountId) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fah_evt_relationset");
            parameter.setCustomParam("sourcebill", sourceBill);
            parameter.setCustomParam("linetype", lineType.getLong("id"));
            parameter.setCustomParam("evtruleId", this.getEvtRuleId());
            DynamicExtractFieldValueSetData amount = this.getDynFieldValById(amountId);
            // Any exception while reading the first value set's text, such as one from an empty
            // value-set list, is rethrown as a business exception with a fixed message; a null
            // amount just leaves sourcefield unset.
            try {
                if (null != amount) {
                    parameter.setCustomParam("sourcefield", amount.getFieldValueSetList().get(0).getTextValue());
                }

            } catch (Exception e) {
                throw new KDBizException("entry_amountid is null");
            }
            // Saved relation details are re-stamped with the current line type id before being
            // sent, so the dialog sees the row's present line type even if it changed after the
            // data was saved.
            String relationData = (String) this.getModel().getValue("relation_data");
            if (StringUtils.isNotBlank(relationData)) {
                List<EvtRuleRelationDetailsDto> detailsDtos = SerializationUtils.fromJsonStringToList(relationData, EvtRuleRelationDetailsDto.class);
                for (EvtRuleRelationDetailsDto dto : detailsDtos) {
                    dto.setLineType(lineType.getLong("id"));
                }
                parameter.setCustomParam("data", JSON.toJSONString(detailsDtos));
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback id relation identifies this dialog's result when it closes.
            parameter.setCloseCallBack(new CloseCallBack(this, "relation"));
            this.getView().showForm(parameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“金额（原币）”取值。", "FahEventRulePlugin_6", "fi-ai-formplugin"));
        }
    }

    /**
     * 金额（本位币）
     */
    protected void showAmountBase(String sourceBill, String entryNumber, IDataModel dataModel) {

        // The three lookups below read ids from the passed data model, not from this.getModel(),
        // so the caller decides which model supplies currencyid, exchangerateid and amount_baseid.
        FormShowParameter parameter = createFormShowParameter("fah_amountset", "fah_amountset", sourceBill,entryNumber);


        Map<Long, DynamicExtractFieldValueSetData> amountValueSetDatas = this.getAcctRuleDto().getDynFieldData();

        // Keys the three value sets by role; an id missing from the rule's dynamic field map
        // yields a null value, which is serialized along with the rest.
        Map<String, DynamicExtractFieldValueSetData> amountValueSetMap = new HashMap<>(3);
        amountValueSetMap.put("currency", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "currencyid")));
        amountValueSetMap.put("exchangerate", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "exchangerateid")));
        amountValueSetMap.put("amount", amountValueSetDatas.get(FahFormUtils.getLongValue(dataModel, "amount_baseid")));

        parameter.setCustomParam("amountValueSetDatas", SerializationUtils.serializeToBase64(amountValueSetMap));
        parameter.setCustomParam("billType", sourceBill);
        parameter.setCustomParam("isEventBill", DataModelUtils.isEventBill(sourceBill));
        boolean isProfitCenter = FahAcctRuleDaoImpl.isProfitCenterAcct(this.getSelectedAcctPurpose());
        // For a profit-center accounting purpose the suffixed fields entry_amountid1 and
        // entry_currencyid1 are read instead of the original-currency ones, and the tip text below
        // switches the same way.
        String amountIdKey = isProfitCenter ? "entry_amountid1" : "entry_amountid";
        String currencyIdKey = isProfitCenter ? "entry_currencyid1" : "entry_currencyid";
        DynamicExtractFieldValueSetData amountField = getDynFieldValByField(amountIdKey);
        DynamicExtractFieldValueSetData currency = getDynFieldValByField(currencyIdKey);
        // Both the amount and the currency value set must exist, and only their first branch's
        // text value is passed; if either is missing the form is not shown.
        if (null != amountField && null != currency) {
            parameter.setCustomParam("amountField", amountField.getFieldValueSetList().get(0).getTextValue());
            parameter.setCustomParam("currencyField", currency.getFieldValueSetList().get(0).getTextValue());
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(isProfitCenter ?
                    ResManager.loadKDString("请先配置利润中心金额及其币别字段。", "FahAcctRuleUniversalPlugin_34", "fi-ai-formplugin")
                    : ResManager.loadKDString("请先配置原币金额及其币别字段。", "FahAcctRuleUniversalPlugin_35", "fi-ai-formplugin"));
        }
    }

    /**
     * 核算维度组合.
     */
    protected void showAssgrp(String sourceBill, String entryNumber) {
        FormShowParameter parameter = createFormShowParameter("fah_asstact_set", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "assgrp");
        // 获取来源台账字段集合
        List<ComboItem> assgrpComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(assgrpComboItems));
        // A saved assgrp configuration is passed as it stands; only when none exists are account
        // ids derived from the row's account setting and passed instead.
        DynamicExtractFieldValueSetData assgrpid = this.getDynFieldValByField("assgrpid");
        if (assgrpid != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(assgrpid));
        } else {
            // 科目参数
            Long accountId = FahFormUtils.getLongValue(this.getView().getModel(), "accountid");
            // Null and 0 both mean no account is configured, in which case neither SOURCE_MODEL
            // nor dyn_param_acct is set.
            if (null != accountId && 0 != accountId) {
                DynamicExtractFieldValueSetData accountData = this.getDynFieldValById(accountId);
                Set<Long> acctIds = FahAcctRuleUtils.queryAcctIdsByAccount(accountData);
                if (!acctIds.isEmpty()) {
                    // Sorting makes the list ascending whatever order the set iterates in, e.g.
                    // ids {30, 10, 20} are sent as [10, 20, 30]; an empty set sends nothing.
                    List<Long> newAccIds = new ArrayList<>(acctIds).stream().sorted().collect(Collectors.toList());
                    parameter.setCustomParam("dyn_param_acct", SerializationUtils.serializeToBase64(newAccIds));
                }
            }
        }
        
        // Reference-field parameters are built from the same bill type and entry as the combo
        // items, so both describe one source entity.
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.setCustomParam("sourcePageId", getAcctRuleId());
        parameter.setCustomParam("billType", sourceBill);
        // The rule page's id and its current edit-field info are forwarded so the child form can
        // refer back to this page.
        parameter.setCustomParam("DYN_PARAM_acctRulePageId", this.getView().getFormShowParameter().getPageId());
        parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        this.getView().showForm(parameter);
    }

    /**
     * 核算辅助项组合.
     */
    protected void showComAssist(String sourceBill, String entryNumber) {
        // Follows the same steps as showAssgrp, but it has no account-based fallback when
        // comassistid is unset, and it sends the selected accounting purpose instead of the rule
        // id.
        FormShowParameter parameter = createFormShowParameter("fah_comassist_set", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "comassist");
        // 获取来源台账字段集合
        List<ComboItem> comAssistComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(comAssistComboItems));
        DynamicExtractFieldValueSetData comAssistCfg = this.getDynFieldValByField("comassistid");
        if (comAssistCfg != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(comAssistCfg));
        }


        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));

        
        parameter.setCustomParam("billType", sourceBill);
        parameter.setCustomParam("acctpurposeid", this.getSelectedAcctPurpose());
        parameter.setCustomParam("DYN_PARAM_acctRulePageId", this.getView().getFormShowParameter().getPageId());
        parameter.setCustomParam("DYN_PARAM_CurrentEditFieldInfo", this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_CurrentEditFieldInfo"));
        // Runs just before showForm so that whatever setRealtionSetPlugin adds to the parameter is
        // present when the form opens.
        setRealtionSetPlugin(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * 设置事件规则关联关系
     *
     * @param dataList 关联关系明细
     * @param rowIndex 所在行
     */
    protected void setRelation(List<EvtRuleRelationDetailsDto> dataList, int rowIndex) {
        // 规则详情
        if (null != dataList && !dataList.isEmpty()) {
            // 事件规则
            Set<Long> evtRuleIds = dataList.stream().map(EvtRuleRelationDetailsDto::getEventRule).collect(Collectors.toSet());
            // The ids come from a set, so a rule referenced by several details is loaded and
            // listed once.
            DynamicObject[] rules = BusinessDataServiceHelper.load("fah_evt_gen_rule", "number,name", new QFilter("id", "in", evtRuleIds).toArray());

            // Entries are joined as number, full-width comma, name, full-width semicolon, in the
            // order of the loaded array, and the trailing semicolon is then dropped; e.g. rules
            // R1/Alpha and R2/Beta give R1，Alpha；R2，Beta.
            StringBuilder desc = new StringBuilder();
            for (DynamicObject evtRule : rules) {
                desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name"))
                        .append("；");
            }
            String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
            // Text over 255 characters is cut to 252 plus an ellipsis, so a 300-character list is
            // stored as exactly 255 characters.
            if (description.length() > 255) {
                description = description.substring(0, 252) + "...";
            }
            this.getModel().setValue("relation", description, rowIndex);
            // The full detail list is stored as JSON even when the display text was shortened;
            // showRelationForm reads it back from relation_data.
            this.getModel().setValue("relation_data", JSON.toJSONString(dataList), rowIndex);
        } else {
            // A null or empty list clears both the display text and the stored JSON for the row.
            this.getModel().setValue("relation", null, rowIndex);
            this.getModel().setValue("relation_data", null, rowIndex);
        }
    }

    /**
     * Uses the same format and 255-character limit as setRelation but builds from relation
     * sub-entries, skipping those with no linked rule; it returns null for an empty collection and
     * an empty string when no sub-entry has a rule.
     */
    private String buildRelationDisplay(DynamicObjectCollection relationSubEntries) {
        if (CollectionUtils.isEmpty(relationSubEntries)) {
            return null;
        }
        StringBuilder desc = new StringBuilder();
        for (DynamicObject relationSubEntry : relationSubEntries) {
            // 关联规则
            DynamicObject evtRule = relationSubEntry.getDynamicObject("evtrule_rel");
            if (null != evtRule) {
                desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name"))
                        .append("；");
            }
        }
        String description = desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
        if (description.length() > 255) {
            description = description.substring(0, 252) + "...";
        }
        return description;
    }

    /**
     * 接收返回条件值
     *
     * @param vchReturnData 返回条件值
     * @return 分支ID，转换后表达式
     */
    private PairTuple<Long, String> receiveConditionData(String vchReturnData) {
        // These defaults are returned when the dialog sends back no expression: branch id 0 and an
        // empty description, with nothing cached.
        Long branchId = 0L;
        String filterDesc = "";

        VchReturnData retData = SerializationUtils.fromJsonString(String.valueOf(vchReturnData), VchReturnData.class);
        // 表达式
        String filterExpr = retData.getDataStr();

        if (StringUtils.isNotEmpty(filterExpr)) {
            VchTplExpression filterObj = SerializationUtils.fromJsonString(filterExpr, VchTplExpression.class);
            if (filterObj != null) {
                // The description is limited to 1000 characters by getLimitString before it is
                // returned.
                filterDesc = StringUtils.getLimitString(filterObj.getExprDesc(), 1000);

                DynamicExtractFieldValueSet fieldValue = new DynamicExtractFieldValueSet();
                // A new id is generated on every call, so each returned condition becomes a new
                // value set instead of reusing the old id; the same id serves as both the set's id
                // and the branch id.
                branchId = DB.genLongId("fah_dyn_extfld_val");
                fieldValue.setId(branchId);
                fieldValue.setRuleId(this.getEvtRuleId());
                // The set holds one branch at sequence 0 of expression type, which matches
                // showConditionForm reading only the first entry's expression.
                fieldValue.setGetValueType(ExtractTypeEnum.EXPRESSION);
                fieldValue.setExpressionValue(filterExpr);
                fieldValue.setBranchSeq(0);

                DynamicExtractFieldValueSetData fieldValueData = new DynamicExtractFieldValueSetData();
                fieldValueData.setBranchId(branchId);
                fieldValueData.setMultiBranch(false);
                fieldValueData.setFieldValueSetList(Collections.singletonList(fieldValue));

                // The built data is cached together with the row's current entry_conditionid
                // value, and the returned pair gives the caller the new branch id and the
                // description.
                this.cacheData(fieldValueData, this.getModel().getValue("entry_conditionid"));
            }
        }
        return new PairTuple<>(branchId, filterDesc);
    }

    /*
     * Handles the account rule row editor after its sub-pages close: it writes the returned branch ids
     * and descriptions into the current row and passes new and replaced value-set configurations to
     * the caching helpers. When the account moves away from relation-type extraction,
     * checkAccountConfig builds a warning naming the row fields that use relation-carried values, and
     * clearRelationData removes those settings. Every field's configuration is found in the DTO's
     * dynFieldData map, keyed by the Long id stored in the row. The page cache links two steps:
     * closedCallBack_setAccount stores the previous account id and description, and clearRelationData
     * reads the id back, so the callback has to run first.
     */
    /*
     * Form plugin registered for tree-node click, row click, F7 select and quick-add events.
     */


    /**
     * 科目切换时的关联关系校验
     */
    private String checkAccountConfig(Long newData, Long oldData, int currRow) {
        // A null return means no prompt is needed, so a row with no previous or no new account
        // never warns.
        if (newData == null || oldData == null) {
            return null;
        }
        FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
        Map<Long, DynamicExtractFieldValueSetData> valueSetData = acctRuleDto.getDynFieldData();
        // Both account ids are looked up in the shared dynFieldData map. If either has no
        // configuration, nothing is compared, and only the first value set of each decides its
        // extraction type.
        DynamicExtractFieldValueSetData valueSetData_new = valueSetData.get(newData);
        DynamicExtractFieldValueSetData valueSetData_old = valueSetData.get(oldData);
        if (valueSetData_new == null || valueSetData_old == null) {
            return null;
        }
        // 旧的为关联关系，且新的不是关联关系的情况下，判断哪些字段配置了，这些字段配置需要清空
        if (((DynamicExtractFieldValueSet) valueSetData_old.getFieldValueSetList().get(0)).getGetValueType() == ExtractTypeEnum.RELATION
                && ((DynamicExtractFieldValueSet) valueSetData_new.getFieldValueSetList().get(0)).getGetValueType() != ExtractTypeEnum.RELATION) {
            // Collects the localized names of row fields whose configuration contains a RELATION
            // value set, each followed by a comma. Example: quantity and unit price qualify,
            // giving "数量,单价,".
            StringBuilder sbd = new StringBuilder();
            boolean hasRelation = false;// 是否设置过关联关系字段
            // Each check reads the field's id from row currRow and tests it against the same map,
            // so all nine checks look at the same row.
            if (hasConfigRelation("lineextendfieldid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("lineextendfieldid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("comassistid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("comassistid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("quantityid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("quantityid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("measurementid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("measurementid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("unitpriceid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("unitpriceid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("biznumberid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("biznumberid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("expiredateid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("expiredateid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowitemid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("cashflowitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowsupitemid", currRow, valueSetData)) {
                sbd.append(getMessageName().get("cashflowsupitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            // No field relied on relation, so switching the account loses nothing and no warning
            // is built.
            if (hasRelation) {
                String message = ResManager.loadKDString("字段取值已配置为关联关系携带，切换后将清空取值。",
                        "FahAcctRuleEdit_21",
                        "fi-ai-formplugin", new Object[0]);
                // Removes the trailing comma and appends the notice. Example: "数量,单价," has 6
                // chars, substring(0,5) gives "数量,单价", and the message follows.
                return sbd.substring(0, sbd.length() - 1) + message;
            }
        }
        // A relation-to-relation or non-relation switch also ends here with null.
        return null;
    }

    /**
     * 是否配置过关联关系类型
     */
    protected boolean hasConfigRelation(String key, int currRow, Map<Long, DynamicExtractFieldValueSetData> valueSetData) {
        // A null value, or an id with no entry in the map, gives false. Otherwise any value set of
        // type RELATION counts, not just the first as in the account check.
        Object field = getView().getModel().getValue(key, currRow);
        if (field != null) {
            // The model value is converted to Long so it can serve as the map key.
            DynamicExtractFieldValueSetData fieldConfig = valueSetData.get(ObjectConverterFactory.getLong(field));
            if (fieldConfig == null) {
                return false;
            }
            return fieldConfig.getFieldValueSetList().stream().anyMatch(
                    data -> data.getGetValueType() == ExtractTypeEnum.RELATION
            );
        }
        return false;
    }

    /**
     * 获取字段的中文名称
     */
    private static Map<String, String> getMessageName() {
        // A new map is built and its strings loaded on every call. Its keys must match the field
        // keys used in checkAccountConfig, because a missing key makes HashMap.get return null and
        // StringBuilder appends the text "null".
        Map<String, String> result = new HashMap<>(9);
        result.put("lineextendfieldid", ResManager.loadKDString("扩展字段", "FahAcctRuleEdit_12",
                "fi-ai-formplugin", new Object[0]));
        result.put("comassistid", ResManager.loadKDString("公共维度", "FahAcctRuleEdit_13",
                "fi-ai-formplugin", new Object[0]));
        result.put("quantityid", ResManager.loadKDString("数量", "FahAcctRuleEdit_14",
                "fi-ai-formplugin", new Object[0]));
        result.put("measurementid", ResManager.loadKDString("计量单位", "FahAcctRuleEdit_15",
                "fi-ai-formplugin", new Object[0]));
        result.put("unitpriceid", ResManager.loadKDString("单价", "FahAcctRuleEdit_16",
                "fi-ai-formplugin", new Object[0]));
        result.put("biznumberid", ResManager.loadKDString("业务编号", "FahAcctRuleEdit_17",
                "fi-ai-formplugin", new Object[0]));
        result.put("expiredateid", ResManager.loadKDString("到期日", "FahAcctRuleEdit_18",
                "fi-ai-formplugin", new Object[0]));
        result.put("cashflowitemid", ResManager.loadKDString("现金流量", "FahAcctRuleEdit_19",
                "fi-ai-formplugin", new Object[0]));
        result.put("cashflowsupitemid", ResManager.loadKDString("补充资料", "FahAcctRuleEdit_20",
                "fi-ai-formplugin", new Object[0]));
        return result;
    }

    private Map<Integer, String> getParamMap() {
        // Maps the codes 2 and 6 to the localized "取消" and "是" labels.
        Map<Integer, String> hashMap = new HashMap<>(2);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin", new Object[0]));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin", new Object[0]));
        return hashMap;
    }

    /**
     * 当对应科目改变导致的关联关系数据全部清空；并记录相关字段的新缓存值
     *
     * @param currRow 当前行
     */
    protected void clearRelationData(int currRow) {
        // Ids collected in clearIds, together with the configurations kept in needDatas, are
        // passed to batchCacheData in a single call at the end.
        IDataModel model = this.getView().getModel();
        FahAcctRuleUniversalDTO acctRuleCfg = this.getAcctRuleDto();
        List<Long> clearIds = new ArrayList<>(8);
        //科目缓存值
        String accountIdCache = getPageCache().get("changerelationaccountid");
        // An empty cache entry, or one that converts to null, adds nothing.
        if (StringUtils.isNotEmpty(accountIdCache)) {
            Long accountId = ObjectConverterFactory.getLong(accountIdCache);
            if (null != accountId) {
                clearIds.add(accountId);
            }
        }
        List<DynamicExtractFieldValueSetData> needDatas = new ArrayList<>(8);
        Map<Long, DynamicExtractFieldValueSetData> valueSetDatas = acctRuleCfg.getDynFieldData();
        // The extension field and the common dimension keep their non-relation value sets and lose
        // only the RELATION ones. The other fields below are cleared completely.
        if (hasConfigRelation("lineextendfieldid", currRow, valueSetDatas)) {
            Object field = model.getValue("lineextendfieldid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            // Example: value sets [RELATION, SOURCE_FIELD] leave [SOURCE_FIELD], and the config is
            // kept. [RELATION] alone leaves an empty list, and the row shows not-set with id 0.
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            clearIds.add(FahFormUtils.getLongValue(model, "lineextendfieldid"));
            if (newDataList.isEmpty()) {
                model.setValue("lineextendfield", getIsNotSetMsg(), currRow);
                model.setValue("lineextendfieldid", 0L, currRow);
                clearIds.add(FahFormUtils.getLongValue(model, "lineextendfieldid"));
            } else {
                // Replaces the list on the config object taken from dynFieldData, so the DTO's map
                // sees the trimmed list.
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("lineextendfield", getIsSetMsg(), currRow);
                // The row is re-bound to the config's branch id, and the config is queued in
                // needDatas to be cached.
                model.setValue("lineextendfieldid", fieldConfig.getBranchId(), currRow);
                needDatas.add(fieldConfig);
            }
        }
        if (hasConfigRelation("comassistid", currRow, valueSetDatas)) {
            Object field = model.getValue("comassistid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            clearIds.add(FahFormUtils.getLongValue(model, "comassistid"));
            if (newDataList.isEmpty()) {
                model.setValue("comassist", getIsNotSetMsg(), currRow);
                model.setValue("comassistid", 0L, currRow);
            } else {
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("comassist", getIsSetMsg(), currRow);
                model.setValue("comassistid", fieldConfig.getBranchId(), currRow);
                needDatas.add(fieldConfig);
            }
        }
        // These fields are reset outright: any relation value set clears the id to 0L after the
        // old id is recorded.
        if (hasConfigRelation("quantityid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "quantityid"));
            model.setValue("quantityid", 0L, currRow);
        }
        if (hasConfigRelation("measurementid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "measurementid"));
            model.setValue("measurementid", 0L, currRow);
        }
        if (hasConfigRelation("unitpriceid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "unitpriceid"));
            model.setValue("unitpriceid", 0L, currRow);
        }
        if (hasConfigRelation("biznumberid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "biznumberid"));
            model.setValue("biznumberid", 0L, currRow);
        }
        if (hasConfigRelation("expiredateid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "expiredateid"));
            model.setValue("expiredateid", 0L, currRow);
        }

        // 其它字段全部未配置时，显示未设置
        if ((model.getValue("quantityid", currRow) == null || model.getValue("quantityid", currRow).equals(0L)) &&
                (model.getValue("measurementid", currRow) == null || model.getValue("measurementid", currRow).equals(0L)) &&
                (model.getValue("unitpriceid", currRow) == null || model.getValue("unitpriceid", currRow).equals(0L)) &&
                (model.getValue("biznumberid", currRow) == null || model.getValue("biznumberid", currRow).equals(0L)) &&
                (model.getValue("expiredateid", currRow) == null || model.getValue("expiredateid", currRow).equals(0L))) {
            // The combined "other" summary cell shows not-set only when all five ids are null or
            // 0L. One remaining setting keeps the existing text.
            model.setValue("otherfield", getIsNotSetMsg(), currRow);
        }

        // The cash flow item and its assist group id are recorded and cleared together.
        if (hasConfigRelation("cashflowitemid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));
            model.setValue("cashflowitemid", 0L, currRow);
            model.setValue("cashflowitemassgrpid", 0L, currRow);
        }
        if (hasConfigRelation("cashflowsupitemid", currRow, valueSetDatas)) {
            clearIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
            model.setValue("cashflowsupitemid", 0L, currRow);
        }

        // 现金流量相关字段全部未配置时，显示未设置
        if ((model.getValue("cashflowitemid", currRow) == null || model.getValue("cashflowitemid", currRow).equals(0L)) &&
                (model.getValue("cashflowsupitemid", currRow) == null || model.getValue("cashflowsupitemid", currRow).equals(0L)) &&
                (model.getValue("cashflowitemassgrpid", currRow) == null || model.getValue("cashflowitemassgrpid", currRow).equals(0L))) {
            // The cash flow summary is reset only when all three ids are empty. The three cells
            // below are reset separately, each from its own id.
            model.setValue("cashflowitem", getIsNotSetMsg(), currRow);
        }
        // 现金流量主表项目
        if (model.getValue("cashflowitemid", currRow) == null || model.getValue("cashflowitemid", currRow).equals(0L)) {
            model.setValue("cashflowmainitem", getIsNotSetMsg(), currRow);
        }
        // 现金流量辅助核算项,清空主表内容
        if (model.getValue("cashflowitemassgrpid", currRow) == null || model.getValue("cashflowitemassgrpid", currRow).equals(0L)) {
            model.setValue("cashflowitemassgrp", getIsNotSetMsg(), currRow);
        }
        // 补充资料,清空主表内容
        if (model.getValue("cashflowsupitemid", currRow) == null || model.getValue("cashflowsupitemid", currRow).equals(0L)) {
            model.setValue("cashflowsupitem", getIsNotSetMsg(), currRow);
        }
        // Passes the trimmed configurations together with every replaced id, including the old
        // account id.
        batchCacheData(needDatas, clearIds);
    }

    /**
     * 获取当前分录对应的核算目的
     */
    private String getCurrentAcctPurpose() {
        // Reads the value through the view's page cache under "currentAcctPurpose".
        return this.getView().getPageCache().get("currentAcctPurpose");
    }

    /**
     * 关闭现金流量配置页面后的回调
     */
    protected void closedCallBack_setCashFlowItem(Object returnData) {
        IDataModel model = this.getView().getModel();

        // Takes the three current ids before the returned values overwrite them, so they can be
        // passed to batchCacheData as the old ids.
        List<Long> oldCFIds = new ArrayList<>(4);
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemid"));
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowsupitemid"));
        oldCFIds.add(FahFormUtils.getLongValue(model, "cashflowitemassgrpid"));

        // The return value is a Base64-serialized Object[]. Index 0 maps field-key prefixes to
        // Base64 configurations, and index 1 is the text for the cashflowitem summary.
        Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
        List<DynamicExtractFieldValueSetData> cfDatas = new ArrayList<>(4);
        @SuppressWarnings("unchecked")
        Map<String, String> cashFlowMap = (HashMap<String, String>) returnDatas[0];
        // A null map leaves the ids unchanged, but the old ids are still passed on at 318.
        if (null != cashFlowMap) {
            for (Map.Entry<String, String> entry : cashFlowMap.entrySet()) {
                if (StringUtils.isNotEmpty(entry.getValue())) {
                    DynamicExtractFieldValueSetData valueSetData = (DynamicExtractFieldValueSetData) SerializationUtils.deSerializeFromBase64(entry.getValue());
                    // The model field is the key plus "id", so a key named cashflowsupitem would
                    // set cashflowsupitemid. An empty value resets that field to DEFAULT_LONG_ZERO
                    // and caches nothing.
                    model.setValue(entry.getKey() + "id", valueSetData.getBranchId());
                    cfDatas.add(valueSetData);
                } else {
                    model.setValue(entry.getKey() + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                }
            }
        }

        batchCacheData(cfDatas, oldCFIds);
        model.setValue("cashflowitem", returnDatas[1]);
    }

    /**
     * 关闭科目配置页面后的回调
     */
    protected void closedCallBack_setAccount(DynamicExtractFieldValueSetData data, String dynFldDesc, Long branchId) {
        IDataModel model = this.getView().getModel();

        Long accountOldId = FahFormUtils.getLongValue(model, "accountid");
        // Passes 0L as the old id instead of accountOldId. The previous account's id goes to the
        // page cache, where clearRelationData later picks it up.
        this.cacheData(data, 0L);
        // 记录切换前的科目描述和科目ID
        if (model.getValue("account") != null) {
            this.getPageCache().put("changerelationaccountdesc", model.getValue("account").toString());
        }
        this.getPageCache().put("changerelationaccountid", String.valueOf(accountOldId));
        // The description depends on the first value set's type. SOURCE_FIELD, RELATION,
        // REFERENCE_FIELD and CONDITION_EXTRACT use dynFldDesc, and MAPPING uses a group name. Any
        // other type, or null data, leaves the empty string.
        String accountDesc = "";
        if(data != null){
            DynamicExtractFieldValueSet valueset = data.getFieldValueSetList().get(0);
            //源单字段
            if(ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()){
                accountDesc = dynFldDesc;
            }
            // 映射取值
            else if(ExtractTypeEnum.MAPPING == valueset.getGetValueType()){
                // Only the first entry's mapping id is used. A null mapping id leaves the
                // description empty.
                Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                if(mapId != null){
                    // Looks up the mapping type row by id and reads its group name through the
                    // alias "group".
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                            new QFilter[]{new QFilter("id", "=", mapId)});
                    accountDesc = map.getString("group");
                }
            }
            //关联关系取值、引用字段取值、条件取值
            else if(ExtractTypeEnum.RELATION == valueset.getGetValueType() || ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()
                         || ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()){
                accountDesc = dynFldDesc;
            }
        }
        model.setValue("account", accountDesc);
        // The description is written first, then the account id.
        model.setValue("accountid", branchId);
    }

    /**
     * 关闭分录条件配置页面后的回调
     */
    protected void closedCallBack_setEntryCondition(DynamicExtractFieldValueSetData data, Object returnData, String dynFldDesc, Long branchId) {
        IDataModel model = this.getView().getModel();

        // The global condition editor type decides how the returned data is read.
        FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
        switch (eventConditionType) {
            case FAH_CONDITION_SETTING:
            case FAH_MAPPING:
                // dynFldDesc is written first as the fallback. For FAH_CONDITION_SETTING it is
                // replaced by the description built below.
                if (StringUtils.isNotEmpty(dynFldDesc)) {
                    model.setValue("entry_condition", dynFldDesc);
                }
                try {
                    if (eventConditionType == FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING) {
                        // The description is built from the branch id, the configuration, the
                        // event line type, the source bill type and the current amount entry
                        // number.
                        Long evtLineTypeId = FahFormUtils.getLongValue(this.getModel(), "entry_linetype_id");
                        String amountEntryNumber = FahAcctRuleUniversalAmtUtil.getCurAmountEntryNumber(this);
                        String desc = FahConditionSettingUtil.buildEvtLineCdtDesc(branchId, data, evtLineTypeId, this.getSrcBillType(), amountEntryNumber);

                        // 切割超出长度显示情况
                        if (desc != null && desc.length() > 100) {
                            desc = StringUtils.substring(desc, 0, 97) + "...";
                        }
                        model.setValue("entry_condition", desc);
                    }
                } catch (Exception e) {
                    // ignore this exception, 这里即使抛出异常，也不要影响整体流程
                }

                // 缓存
                cacheData(data, model.getValue("entry_conditionid"));
                model.setValue("entry_conditionid", branchId);
                break;
            case FAH_EXP:
                // The FAH_EXP editor returns a String. receiveConditionData turns it into an (id,
                // text) pair. Other return types leave the row unchanged, and data and branchId
                // are not used here.
                Object vchReturnData = returnData;
                if (vchReturnData instanceof String) {
                    PairTuple<Long, String> modelValue = this.receiveConditionData(String.valueOf(vchReturnData));
                    model.setValue("entry_conditionid", modelValue.getKey());
                    model.setValue("entry_condition", modelValue.getValue());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 关闭币别配置页面后的回调
     */
    protected void closedCallBack_setAmountSet(Object returnData) {
        IDataModel model = this.getView().getModel();

        // The return value is a Base64-serialized Object[]. Index 0 maps "currency",
        // "exchangerate" and "amount" to ids, index 1 holds the configurations, and index 2 is the
        // amount description.
        Object[] returnDatas = (Object[]) SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
        @SuppressWarnings("unchecked")
        HashMap<String, Long> valueSetId = (HashMap<String, Long>) returnDatas[0];

        List<Long> oldIds = new ArrayList<>(4);
        oldIds.add(FahFormUtils.getLongValue(model, "amount_baseid"));
        oldIds.add(FahFormUtils.getLongValue(model, "currencyid"));
        oldIds.add(FahFormUtils.getLongValue(model, "exchangerateid"));

        batchCacheData((Collection<DynamicExtractFieldValueSetData>) returnDatas[1], oldIds);
        // A missing key writes a null id into that field.
        model.setValue("currencyid", valueSetId.get("currency"));
        model.setValue("exchangerateid", valueSetId.get("exchangerate"));
        Long amountid = valueSetId.get("amount");
        model.setValue("amount_baseid", amountid);
        // The amount description is updated only when an amount id came back. Currency and
        // exchange rate get no description here.
        if (amountid != null) {
            model.setValue("amount_base", returnDatas[2]);
        }
    }

    /*
     * Applies the results of closed dialogs to an accounting rule form and runs its toolbar actions on
     * rule entry rows and business dimension rows. The dialog results handled are voucher type,
     * account purposes added or copied, and event rules edited or added. Most actions follow one
     * pattern: check the selected row or focused cell, flush the page into the rule DTO from
     * getAcctRuleDto, delegate the change to FahAcctRuleUniversalUtil, then write the DTO back with
     * cacheAcctRuleDto. The page cache key "currentAcctPurpose" carries the source purpose id for
     * copying. Delete and fill-by-row only ask for confirmation; the work runs when the answer comes
     * back under the keys "delentry" and "fillbyrow".
     */
    /*
     * Form plugin that also listens for tree node clicks, entry row clicks, F7 selection and quick add
     * on the rule form.
     */

  protected void closedCallBack_setVchType(DynamicExtractFieldValueSetData data, Long branchId) {
    IDataModel model = getView().getModel();
    // Read before the setValue calls below replace it, so cacheData receives the previous voucher
    // type id.
    Long oldId = model.getDataEntity().getLong("vouchertypeid");
    String voucherTypeDesc = getDisplayMsg(data);
    // With no returned data nothing is cached, but both voucher type fields are still overwritten.
    if (data != null) {
      cacheData(data, oldId);
    }
    model.setValue("vouchertype", voucherTypeDesc);
    model.setValue("vouchertypeid", branchId);
  }

  /**
   * Creates one accountpurpose_entry row per selected row and stores that row's primary key in it;
   * index keeps the first new row, e.g. 2 existing rows and 3 picks give new rows 2, 3 and 4 with
   * index 2.
   */
  protected void closedCallBack_addNewAcctPurpose(Object returnData) {
    // A result that is not a non-empty selection collection, such as a cancelled dialog, leaves
    // the form unchanged.
    if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
      return;
    }
    IDataModel model = this.getView().getModel();
    int index = -1;
    for (ListSelectedRow selectedRow : ((ListSelectedRowCollection) returnData)) {
      int newEntryRow = model.createNewEntryRow("accountpurpose_entry");
      if (index == -1) {
        index = newEntryRow;
      }
      model.setValue("accountpurpose", selectedRow.getPrimaryKeyValue(), newEntryRow);
    }
    // Select the first inserted row.
    EntryGrid entryGrid = (EntryGrid) this.getControl("accountpurpose_entry");
    entryGrid.selectRows(index);
    // Trigger the row click for the first inserted row.
    this.entryRowClick(new RowClickEvent(this.getControl("accountpurpose_entry"), index));
  }

  protected void closedCallBack_copyAcctPurpose(Object returnData, FahAcctRuleUniversalDTO acctRuleDto) {
    if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
      return;
    }
    IDataModel model = this.getView().getModel();
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    String sourceAcctPurposeIdStr = (String) getPageCache().get("currentAcctPurpose");
    // An empty cached value gives a null id, and the source detail is then looked up with a null
    // key.
    Long sourceAcctPurposeId = StringUtils.isEmpty(sourceAcctPurposeIdStr)? null: Long.valueOf(sourceAcctPurposeIdStr);
    FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(currentEvtNodeId);
    if (acctRuleInfo == null) {
      return;
    }
    // Save the current page before copying.
    this.cacheCurrentPage(acctRuleDto, currentEvtNodeId, sourceAcctPurposeIdStr);

    Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
    FahAcctRuleDetailInfo sourceDetailInfo = acctRuleDetailInfos.get(sourceAcctPurposeId);
    if (sourceDetailInfo == null) {
      this.getView().showTipNotification(ResManager.loadKDString("未找到源核算目的的核算信息，无法复制。",
              "FahAcctRuleUniversalPlugin_31", "fi-ai-formplugin", new Object[0]));
      return;
    }
    int index = -1;
    Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
    Long acctRuleId = acctRuleInfo.getAcctRuleId();
    for (ListSelectedRow selectedRow : ((ListSelectedRowCollection) returnData)) {
      // Converted to Long because the detail map is keyed by Long purpose ids.
      Long targetAcctPurposeId = ObjectConverterFactory.getLong(selectedRow.getPrimaryKeyValue());
      int newEntryRow = model.createNewEntryRow("accountpurpose_entry");
      if (index == -1) {
        index = newEntryRow;
      }
      model.setValue("accountpurpose", targetAcctPurposeId, newEntryRow);
      // Entry row created.
      FahAcctRuleDetailInfo newDetailInfo = sourceDetailInfo.copy(dynFieldData, acctRuleId);
      newDetailInfo.setAcctPurposeId(targetAcctPurposeId);
      // Register the copied detail for the target purpose.
      acctRuleDetailInfos.put(targetAcctPurposeId, newDetailInfo);
    }
    // The detail map belongs to acctRuleDto and was changed in place, so caching the DTO once
    // after the loop stores all copies.
    this.cacheAcctRuleDto(acctRuleDto);
    // Clears the source marker after copying; a later copy without a new marker reads an empty
    // value.
    getPageCache().remove("currentAcctPurpose");
    // Select the first inserted row.
    if (index != -1) {
      EntryGrid entryGrid = (EntryGrid) this.getControl("accountpurpose_entry");
      entryGrid.selectRows(index);
      // Trigger the row click for the first inserted row.
      this.entryRowClick(new RowClickEvent(this.getControl("accountpurpose_entry"), index));
    }
  }

  /**
   * Rebuilds the rule from the dialog's JSON, but takes the enable flag from the stored rule info
   * with the same id when one exists, otherwise from the node's cached header, so editing keeps
   * the rule's current enabled state.
   */
  protected void closedCallBack_editRule(Object returnData) {
    // A non-string or blank result means the dialog returned nothing to apply.
    if (!(returnData instanceof String) || !StringUtils.isNotBlank(returnData)) {
      return;
    }
    FahEvtRuleDynDTO ruleDynDTO = (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString((String) returnData, FahEvtRuleDynDTO.class);
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(ruleDynDTO.getId()));
    if (acctRuleInfo != null) {
      ruleDynDTO.setEnable(acctRuleInfo.isEvtEnable());
    } else {
      FahEvtRuleDynDTO cachedNode = FahAcctRuleUniversalDataUtil.getEvtRuleDynCache(this.getPageCache(), String.valueOf(ruleDynDTO.getId()));
      if (cachedNode != null) {
        ruleDynDTO.setEnable(cachedNode.getEnable());
      }
    }
    FahAcctRuleUniversalUtil.editEvtRuleNode(this, Collections.singletonList(ruleDynDTO));
  }

  protected void closedCallBack_addNewRule(Object returnData) {
    if (!(returnData instanceof String) || !StringUtils.isNotBlank(returnData)) {
      return;
    }
    FahEvtRuleDynDTO ruleDynDTO = (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString((String) returnData, FahEvtRuleDynDTO.class);
    ruleDynDTO.setEnable(true);// New rules are enabled by default.
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    String newEvtRuleId = String.valueOf(ruleDynDTO.getId());
    // Reuses stored rule info for this id if it exists, otherwise starts a fresh FahAcctRuleInfo.
    FahAcctRuleInfo acctRuleInfo = Optional.of(acctRuleDto).map(d -> d.getAcctRuleInfo(newEvtRuleId))
            .orElseGet(FahAcctRuleInfo::new);
    acctRuleInfo.setEvtRuleId(ruleDynDTO.getId());
    acctRuleInfo.setEvtEnable(true);
    // Keyed by the string form of the id, the same key form getAcctRuleInfo is called with.
    acctRuleDto.getEvtRuleInfos().put(newEvtRuleId, acctRuleInfo);
    // The DTO holding the new rule is cached before the tree node is added.
    this.cacheAcctRuleDto(acctRuleDto);

    FahAcctRuleUniversalUtil.addEvtRuleNode(this, Collections.singletonList(ruleDynDTO));
  }

  private void itemClickDelRuleEntry() {
    // Refuses when exactly one row is left, so the user cannot remove the last rule entry row this
    // way.
    if (this.getModel().getEntryEntity("entryentity").size() == 1) {
      this.getView().showTipNotification(ResManager.loadKDString("不允许删除所有分录行。", "FahAcctRuleEdit_23", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Only asks for confirmation; the rows are deleted when the OK answer comes back under
    // "delentry". The message warns that data of other account purposes is deleted too.
    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delentry", this);
    this.getView().showConfirm(ResManager.loadKDString("删除后其他核算目的的信息将同步删除，请确认是否删除？",
            "FahAcctRuleUniversalPlugin_0", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
            confirmCallBackListener);
  }

  /**
   * Copies the selected rule entry row.
   */
  private void itemClickCopyRuleEntryRow() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "entryentity");
    // A current row of -1 means no row is selected.
    if (entryCurrentRow == -1 || FahFormUtils.getEntryRowCount(this.getModel(), "entryentity") == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择整行复制的来源分录行。", "FahAcctRuleUniversalPlugin_28", "fi-ai-formplugin", new Object[0]));
      return;
    }
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    // The modified data on the current page needs to be saved to the dto first.
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    // Flushes page edits into the DTO first, so copyEntryRow works from current values and not
    // stale cached ones.
    this.updateCurrentPageDataToDto(acctRuleDto, currentEvtNodeId);
    // copyEntryRow changes acctRuleDto, which is then cached.
    FahAcctRuleUniversalUtil.copyEntryRow(this, acctRuleDto, entryCurrentRow);
    this.cacheAcctRuleDto(acctRuleDto);
  }

  /**
   * Batch Fill Rule Line.
   */
  private void itemClickBatchFillRuleEntry() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "entryentity");
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
    // The focused cell is taken as the source field for the fill.
    String selKey = entryGrid.getEntryState().getFocusField();
    if (entryCurrentRow == -1 || StringUtils.isEmpty(selKey)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("请选择批量填充的来源字段。", "FahAcctRuleUniversalPlugin_14", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Restrict the scope of some fields.
    if (!FahRuleBatchFillFieldEnum.isSupportBatchFill(selKey)) {
      FahRuleBatchFillFieldEnum notSupFld = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      // Falls back to the raw field key when the enum has no entry for it.
      String fldName = (notSupFld == null) ? selKey : notSupFld.getDisplayName();
      this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段“%1$s”不支持批量填充。",
              "FahAcctRuleUniversalPlugin_15", "fi-ai-formplugin", new Object[0]), fldName));
      return;
    }
    // If the selected value of the current field is empty, batch filling is not supported.
    Object selValue = this.getModel().getValue(selKey, entryCurrentRow);
    // A blank or null source value cannot be used as the fill value.
    if (StringUtils.isEmpty(selValue)) {
      FahRuleBatchFillFieldEnum notSupFld = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      String fldName = (notSupFld == null) ? selKey : notSupFld.getDisplayName();
      this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段“%1$s”值为空，不支持批量填充。",
              "FahAcctRuleUniversalPlugin_20", "fi-ai-formplugin", new Object[0]), fldName));
      return;
    }
    String srcBillType = this.getSrcBillType();
    // Currency fields can only be batch filled when the source is an event bill.
    if (selKey.startsWith("entry_currency") && !DataModelUtils.isEventBill(srcBillType)) {
      this.getView().showTipNotification(ResManager.loadKDString("非外部数据的标准单据所有“币种”字段不支持批量填充。",
              "FahAcctRuleUniversalPlugin_16", "fi-ai-formplugin", new Object[0]));
      return;
    }
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    // The modified data on the current page needs to be saved to the dto first.
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    // Flush before filling so rows not yet saved to the DTO are filled from their current values.
    this.updateCurrentPageDataToDto(acctRuleDto, currentEvtNodeId);
    FahAcctRuleUniversalUtil.batchFillEntry(this, acctRuleDto, entryCurrentRow, selKey);
    this.cacheAcctRuleDto(acctRuleDto);
    // The tip depends on the filled field: filling the amount updates all rows and clears
    // amount-related fields in rows with a different source; other fields only reach rows sharing
    // the amount source entry.
    if (FahRuleBatchFillFieldEnum.ENTRY_AMOUNT.getFieldKey().equals(selKey)) {
      this.getView().showTipNotification(ResManager.loadKDString("所有规则行的原币金额字段均已更新，其中来源不同的行中与原币金额相关的字段值已被清空。",
              "FahAcctRuleUniversalPlugin_27", "fi-ai-formplugin", new Object[0]));
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("已将所选内容填充至原币金额来源分录相同的规则行，来源不同的行无法填充。",
              "FahAcctRuleUniversalPlugin_17", "fi-ai-formplugin", new Object[0]));
    }
  }


  /**
   * Checks only that a row is selected; other rows are overwritten only when the Yes answer comes
   * back under "fillbyrow".
   */
  private void itemClickFillBizDimByRow() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "bizdimentry");
    if (entryCurrentRow == -1) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择按行填充的来源分录行。",
              "FahAcctRuleUniversalPlugin_18", "fi-ai-formplugin", new Object[0]));
      return;
    }
    this.getView().showConfirm(ResManager.loadKDString("按行填充操作将覆盖其他行中已配置的业务维度，是否继续执行该操作？",
            "FahAcctRuleUniversalPlugin_21", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener("fillbyrow", this));
  }

  /**
   * Fills the focused business dimension column from the current row into other rows. Checks run
   * in order: row and cell selected, column is a biz_desc_ column, row has a source entry, row has
   * a dimension group, dimension exists in the group, value is set.
   */
  private void itemClickFillBizDimByColumn() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "bizdimentry");
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("bizdimentry");
    String selKey = entryGrid.getEntryState().getFocusField();
    if (entryCurrentRow == -1 || StringUtils.isEmpty(selKey)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("请选择按列填充的业务维度字段。", "FahAcctRuleUniversalPlugin_19", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Only business dimension description columns can be filled by column.
    if (!selKey.startsWith("biz_desc_")) {
      FahRuleBatchFillFieldEnum fillKey = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      String keyName = (fillKey == null) ? selKey : fillKey.getDisplayName();
      this.getView().showTipNotification(
              String.format(ResManager.loadKDString("字段“%1$s”不能按列填充。", "FahAcctRuleUniversalPlugin_29",
                      "fi-ai-formplugin", new Object[0]), keyName));
      return;
    }
    // The row must have a source entry configured.
    Object srcEntry = this.getModel().getValue("bizsrcentry", entryCurrentRow);
    if (StringUtils.isEmpty(srcEntry)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("所选行未配置“金额（原币）”，不能按列填充。", "FahAcctRuleUniversalPlugin_25",
                      "fi-ai-formplugin", new Object[0]));
      return;
    }
    // The row must have a business dimension group.
    Object bidDimGrp = this.getModel().getValue("bizbizdimgrp", entryCurrentRow);
    if (bidDimGrp == null) {
      this.getView().showTipNotification(
              ResManager.loadKDString("所选行不存在业务维度组合，不能按列填充。", "FahAcctRuleUniversalPlugin_22",
                      "fi-ai-formplugin", new Object[0]));
      return;
    }
    // If this business dimension value is non-existent, it cannot be filled in by column.
    String value = (String) this.getModel().getValue(selKey, entryCurrentRow);
    // "-" marks a dimension that is not part of this row's dimension group, as the tip shown says.
    if ("-".equals(value)) {
      String bizDimGrpName = FahAcctRuleUniversalDataUtil.getBizDimGrpName(this.getModel(), entryCurrentRow);
      this.getView().showTipNotification(
              String.format(ResManager.loadKDString("所选业务维度字段在业务维度组合“%1$s”中不存在，不能按列填充。",
                      "FahAcctRuleUniversalPlugin_23", "fi-ai-formplugin", new Object[0]), bizDimGrpName));
      return;
    }
    // Empty values cannot be filled in by column.
    Long bizDimVal = FahAcctRuleUniversalDataUtil.getBizDimVal(this.getModel(), entryCurrentRow, selKey);
    // A zero id counts as empty, the same as null.
    if (bizDimVal == null || bizDimVal == 0) {
      this.getView()
              .showTipNotification(ResManager.loadKDString("所选业务维度字段值为空，不能按列填充。",
                      "FahAcctRuleUniversalPlugin_24", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Unlike the rule entry actions, the page is not flushed into the DTO before this fill.
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    FahAcctRuleUniversalUtil.fillBizDimByColumn(this, acctRuleDto, entryCurrentRow, selKey);
    this.cacheAcctRuleDto(acctRuleDto);
    this.getView().showTipNotification(
            ResManager.loadKDString("已将所选内容填充至来源单据体相同的业务维度行，来源不同的行无法填充。",
                    "FahAcctRuleUniversalPlugin_26", "fi-ai-formplugin", new Object[0]));
  }

    /*
     * Routes button and field clicks on an accounting-rule form to the dialogs that edit each part of
     * the rule. Three handlers split the keys by scope: dynamic event-rule tree nodes and the
     * account-purpose card entry, fields shared by the whole rule and read against the "sourceentry"
     * entry, and fields of the current amount entry. Each handler first drops "function_ext" from this
     * view's own show parameter, then sets "dyn_param", "condition_usage" and target-field codes there
     * before opening a dynamic extract dialog, so those values always describe the latest click. Every
     * popup gets a CloseCallBack whose action id equals the clicked key, and rule state moves through
     * the page cache and the cached rule DTO.
     */
    /*
     * Form plugin that also listens for tree-node clicks, row clicks, F7 selection and quick add; the
     * click handlers below are plain switch dispatchers, and any key they do not list is ignored.
     */


    /**
     * 处理不带分录的按钮点击事件
     *
     * @param key 按钮的唯一标识符
     */
    protected void clickWithOutEntry(String key) {
        IDataModel model = getModel();
        // Built before the switch but only used by "btn_add" and "btn_edit"; the list-based cases
        // build their own ListShowParameter.
        FormShowParameter showParameter = new FormShowParameter();
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        switch (key) {
            case "btn_add":
                showParameter.setFormId("fah_evt_rule_dyn"); // 指定显示的表单
                showParameter.getOpenStyle().setShowType(ShowType.Modal); // 指定表单的显示方式（模态）
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setHasRight(true);
                // The dialog gets the whole serialized map of dynamic event-rule DTOs kept in the
                // page cache, not a single node, so it can see every existing node.
                showParameter.setCustomParam("eventRuleDynDTOMap",getPageCache().get("eventRuleDynDTOMap"));
                // The action id "btn_add" is how the close callback tells a newly added node apart
                // from an edited one.
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_add"));
                getView().showForm(showParameter);
                break;
            case "btn_edit":
                showParameter.setFormId("fah_evt_rule_dyn"); // 指定显示的表单
                showParameter.getOpenStyle().setShowType(ShowType.Modal); // 指定表单的显示方式（模态）
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setHasRight(true);
                TreeView treeview = this.getView().getControl("treeviewap");
                // The node being edited is always the tree's focused node; getTreeNodeInfo turns
                // that node id into the DTO that is sent as JSON under "data".
                FahEvtRuleDynDTO treeNodeInfo = getTreeNodeInfo(treeview.getTreeState().getFocusNodeId());
                showParameter.setCustomParam("data", FahSerializeHelper.toJsonString(treeNodeInfo));
                showParameter.setCustomParam("eventRuleDynDTOMap",getPageCache().get("eventRuleDynDTOMap"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_edit"));
                getView().showForm(showParameter);
                break;
            case "btn_add_acct":
                ListShowParameter para = new ListShowParameter();
                para.setHasRight(true);
                // Look-up mode with multi-select makes the list F7 return the chosen account
                // purposes to the "btn_add_acct" close callback instead of opening them.
                para.setLookUp(true);
                para.setShowTitle(false);
                para.setBillFormId("fah_evt_accountpurpose");
                para.setFormId("bos_listf7");
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                para.getOpenStyle().setInlineStyleCss(css);
                para.getOpenStyle().setShowType(ShowType.Modal);
                //允许多选
                para.setMultiSelect(true);
                ListFilterParameter filterParam = new ListFilterParameter();
                // Only enabled account purposes are offered.
                QFilter filter = new QFilter("enable", "=", "1");
                DynamicObjectCollection accountpurposeEntry = model.getEntryEntity("accountpurpose_entry");
                // Purposes already in the card entry are excluded so none is added twice; for
                // example, rows holding ids 101 and 102 give "enable = 1 and id not in (101,
                // 102)". With an empty or null entry only the enable filter is used, so no empty
                // "not in" list is built.
                if (!(null == accountpurposeEntry || accountpurposeEntry.isEmpty())) {
                    List<Long> accountpurposeIds = new ArrayList<>(accountpurposeEntry.size());
                    for (DynamicObject acct : accountpurposeEntry ) {
                        accountpurposeIds.add(acct.getLong("accountpurpose.id"));
                    }
                    filter.and(new QFilter("id", "not in", accountpurposeIds));
                }
                filterParam.setFilter(filter);
                para.setListFilterParameter(filterParam);
                para.setCloseCallBack(new CloseCallBack(this, "btn_add_acct"));
                getView().showForm(para);

                break;
            case "btn_copy_acct":
                // 复制核算目的
                // 1、对于当前事件规则节点，获取当前已选中的核算目的
                CardEntry copySourceEntry = getControl("accountpurpose_entry");
                // The purpose to copy from is the focused card row; its id is read through the
                // entry's "accountpurpose_id" field.
                int sourceFocusRow = copySourceEntry.getEntryState().getFocusRow();
                Long sourceAcctPurposeId = FahFormUtils.getLongValue(getModel(), "accountpurpose_id", sourceFocusRow);
                // With no focused purpose the user gets a tip and nothing is opened or cached.
                if (null == sourceAcctPurposeId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择要复制的核算目的。", "FahAcctRuleUniversalPlugin_30", "fi-ai-formplugin", new Object[]{}));
                    return;
                }
                // The source purpose id is kept in the page cache as text, since the list dialog
                // only hands back the target purposes and the "btn_copy_acct" callback needs both.
                getPageCache().put("currentAcctPurpose", String.valueOf(sourceAcctPurposeId));
                ListShowParameter copyPara = new ListShowParameter();
                copyPara.setHasRight(true);
                copyPara.setLookUp(true);
                copyPara.setShowTitle(false);
                copyPara.setBillFormId("fah_evt_accountpurpose");
                copyPara.setFormId("bos_listf7");
                StyleCss copyCss = new StyleCss();
                copyCss.setWidth("960");
                copyCss.setHeight("580");
                copyPara.getOpenStyle().setInlineStyleCss(copyCss);
                copyPara.getOpenStyle().setShowType(ShowType.Modal);
                //允许多选
                copyPara.setMultiSelect(true);
                ListFilterParameter copyFilterParam = new ListFilterParameter();
                QFilter copyFilter = new QFilter("enable", "=", "1");
                // Same filter as for adding: enabled purposes that are not already in the entry,
                // which also leaves out the source purpose itself.
                DynamicObjectCollection existAccountpurposeEntry = model.getEntryEntity("accountpurpose_entry");
                if (!(null == existAccountpurposeEntry || existAccountpurposeEntry.isEmpty())) {
                    List<Long> existAccountpurposeIds = new ArrayList<>(existAccountpurposeEntry.size());
                    for (DynamicObject acct : existAccountpurposeEntry ) {
                        existAccountpurposeIds.add(acct.getLong("accountpurpose.id"));
                    }
                    copyFilter.and(new QFilter("id", "not in", existAccountpurposeIds));
                }
                copyFilterParam.setFilter(copyFilter);
                copyPara.setListFilterParameter(copyFilterParam);
                copyPara.setCloseCallBack(new CloseCallBack(this, "btn_copy_acct"));
                getView().showForm(copyPara);
                break;
            case "btn_del_acct":
                // 	1. 对于当前事件规则节点，删除当前选中的核算目的
                CardEntry operEntry = getControl("accountpurpose_entry");
                // Deletion also works on the focused card row; a row with no purpose id is left
                // alone and nothing is cleared.
                int focusRow = operEntry.getEntryState().getFocusRow();
                Long accountPurposeId = FahFormUtils.getLongValue(getModel(), "accountpurpose_id", focusRow);
                if(null == accountPurposeId){
                    return;
                }
                // The purpose id has already been read, because once this row is gone the same
                // index points to another row or to none.
                model.deleteEntryRow("accountpurpose_entry", focusRow);
                // 2. 取消缓存，重新加载数据
                clearAcctRuleData();
                FahAcctRuleUniversalDTO acctRuleDto = getAcctRuleDto();
                String focusNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(getView());
                // Drops the dynamic values stored for this purpose under the focused event node
                // only; other nodes keep their settings for the same purpose.
                FahAcctRuleUniversalUtil.removeDynVals(focusNodeId, accountPurposeId, acctRuleDto);
                // A source purpose remembered by an earlier copy click is forgotten, since it may
                // be the purpose just deleted.
                getPageCache().remove("currentAcctPurpose");
                cacheAcctRuleDto(acctRuleDto);
                break;
            case "labelap_create_disp":
                // Opens the list of dispatch schemes for the current source bill type.
                FahAcctRuleUniversalUtil.showDispSchemeList(getView(),getSrcBillType());
                break;
        }
    }

    /**
     * 处理点击公共变量信息按钮时的逻辑
     *
     * @param key 表示特定操作或事件的键值
     */
    protected void clickWithPublicEntry(String key) {
        IDataModel model = getModel();
        // The event rule id, source bill type and "sourceentry" value form the context of every
        // public field; "sourceentry" serves as the entry number for reference lookups here.
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        String publicNumber = (String) model.getValue("sourceentry");

        // The field being edited is recorded on the view with its bill, rule and entry before any
        // dialog opens, for every key including those the switch ignores.
        FahAcctRuleUniversalCheckRefUtil.addCurrentEditFieldInfo(key, this.getView(), sourceBill, evtRuleId, publicNumber);
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        String refParam;
        String refParamCondition;
        switch (key) {
            case "vouchertype":
                // The reference-field parameters for this bill and entry are serialized to JSON
                // and set on this view's show parameter, together with the ACCOUNT_RULE usage and
                // the target-field code, before the dialog is opened.
                refParam = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParam);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.VOUCHERTYPE.getCode());
                // The current setting is looked up by the field key plus "id", here
                // "vouchertypeid", and handed to the dialog that edits the "vouchertype" field of
                // "fah_acctrule".
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "vouchertype", sourceBill, publicNumber, getDynFieldValByField("vouchertypeid"), true);
                break;
            case "fcreator":
                refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.FCREATOR.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "fcreator", sourceBill, publicNumber, getDynFieldValByField("fcreatorid"), true);
                break;
            case "attachment":
                refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.ATTACHMENT.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "attachment", sourceBill, publicNumber, getDynFieldValByField("attachmentid"), true);
                break;
            case "referenceinformation":
                // Unlike the three cases above, this one and "orgmapping" set no "dyn_param",
                // usage or target-field code before opening the dialog.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "referenceinformation", sourceBill, publicNumber, getDynFieldValByField("referenceinformationid"), true);
                break;
            case "orgmapping":
                // The click key is "orgmapping", but the dialog edits the "acctorgmapping" field
                // while the stored setting is read from "orgmappingid".
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "acctorgmapping", sourceBill, publicNumber, getDynFieldValByField("orgmappingid"), true);
                break;
            case "extendfield":
                // Rule-level extension fields share showExtendField with the line-level
                // "lineextendfield" case, told apart only by the field name passed in.
                showExtendField(sourceBill, publicNumber, "extendfield");
                break;
            case "entry_amount":
                // With no break this case falls into default, which only breaks, so the amount
                // dialog is the sole action.
                clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, publicNumber);
            default:
                break;
        }
    }

    /**
     * 处理金额分录按钮被点击的事件
     *
     * @param key 被点击的按钮标识符
     */
    protected void clickWithAmtEntry(String key) {
        IDataModel model = getModel();
        Long evtRuleId = FahAcctRuleUniversalDataUtil.getEvtRuleId(model);
        String sourceBill = FahAcctRuleUniversalDataUtil.getSrcBillType(model);
        FahAcctRuleUniversalDTO acctRuleDto =  getAcctRuleDto();
        // The entry number is worked out from the plugin and the cached rule DTO instead of a form
        // field, so every amount-entry dialog refers to the amount entry currently shown.
        String entryNumber = FahAcctRuleUniversalAmtUtil.getCurAmountEntryNumber(this, acctRuleDto);
        // Same bookkeeping as for public fields, but keyed by the amount entry number.
        FahAcctRuleUniversalCheckRefUtil.addCurrentEditFieldInfo(key, this.getView(), sourceBill, evtRuleId, entryNumber);
        //清除form级别的自定义参数
        getView().getFormShowParameter().getCustomParams().remove("function_ext");
        DynamicExtractFieldValueSetData condition_fieldCfg;
        Map<String, String> param;
        String refParamCondition;
        switch (key) {
            case "entry_currency":
                // Each amount field and its currency field share one amount slot: "entry_currency"
                // goes with the original amount, "entry_amount1" and "entry_currency1" with preset
                // amount 1, and so on up to 4.
                clickAmtOrCurrency(key, FahMultiAmountEnum.ORIGINAL_AMT, sourceBill, entryNumber);
                break;
            case "entry_amount1":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_currency1":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_1, sourceBill, entryNumber);
                break;
            case "entry_amount2":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_currency2":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_2, sourceBill, entryNumber);
                break;
            case "entry_amount3":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_currency3":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_3, sourceBill, entryNumber);
                break;
            case "entry_amount4":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case "entry_currency4":
                clickAmtOrCurrency(key, FahMultiAmountEnum.PRESET_AMT_4, sourceBill, entryNumber);
                break;
            case "amount_base":
                // The model is passed as well, so the base amount dialog can read values from the
                // current form.
                showAmountBase(sourceBill, entryNumber, model);
                break;
            case "relation":
                showRelationForm(sourceBill);
                break;
            case "entry_condition":
                condition_fieldCfg = getDynFieldValByField("entry_conditionid");
                // Which condition editor opens depends on a global setting read from
                // FahOptimizeControlPanel, not on data of this rule.
                FahEventLineConditionTypeEnum eventConditionType = FahOptimizeControlPanel.getEventConditionType();
                switch (eventConditionType){
                    case FAH_CONDITION_SETTING:
                    case FAH_MAPPING:
                        //映射和条件都视为：条件；然后过滤条件提取和映射提取
                        ExtractModeEnum extractModeEnum = FahEventLineConditionTypeEnum.FAH_MAPPING == eventConditionType ? ExtractModeEnum.MAPPING : ExtractModeEnum.CONDITION_EXTRACT;
                        String function_ext = JSON.toJSONString(Collections.singletonList(extractModeEnum));
                        getView().getFormShowParameter().setCustomParam("function_ext", function_ext);
                        refParamCondition = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber));
                        getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.EVT_LINE_CONDITION.getCode());
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.EVT_LINE_CONDITION.getCode());
                        Long evtLineTypeId = FahFormUtils.getLongValue(this.getModel(), "entry_linetype_id");
                        // The event line type id is set under two keys, "asstactId" and
                        // "dyn_param_target_field_asst_id", so it is present under both names.
                        getView().getFormShowParameter().setCustomParam("asstactId", evtLineTypeId);
                        getView().getFormShowParameter().setCustomParam("dyn_param_target_field_asst_id", evtLineTypeId);

                        getView().getFormShowParameter().setCustomParam("dyn_param", refParamCondition);
                        // This is the only dialog tied to the event rule: it uses getEvtRuleId and
                        // the "fah_evt_gen_rule" form, while other fields use the accounting rule
                        // id and "fah_acctrule".
                        EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getEvtRuleId(), this, "fah_evt_gen_rule", "entry_condition", sourceBill, entryNumber, condition_fieldCfg);
                        break;
                    case FAH_EXP:
                        // Expression mode opens its own condition form with none of the custom
                        // parameters; any other condition type opens nothing.
                        showConditionForm();
                        break;

                }
                break;
            case "account":
                // A filled "relation" field locks the account, so the dialog may only offer the
                // RELATION extract mode; with no relation all modes stay open, since
                // "function_ext" was removed above.
                if (StringUtils.isNotEmpty((String) getModel().getValue("relation"))){
                    //关系锁定的值，只允许使用关系直接获取
                    getView().getFormShowParameter().setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
                }
                param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.ACCOUNT.getCode());
                // Called without the trailing flag that the "summary" (true) and "ebizdate"
                // (false) calls pass.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "account", sourceBill, entryNumber, getDynFieldValByField("accountid"));
                break;
            case "assgrp":
                showAssgrp(sourceBill, entryNumber);
                break;
            case "summary":
                param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.SUMMARY.getCode());
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "summary", sourceBill, entryNumber, getDynFieldValByField("summaryid"), true);
                break;
            case "cashflowitem":
                showCashFlowItem(sourceBill, entryNumber, model);
                break;
            case "cashflowmainitem":
            case "cashflowsupitem":
                // Main and supplementary cash flow items share one handler, which gets the clicked
                // key to tell them apart.
                showCashFlowMainItemOrSupItem(key,sourceBill, entryNumber);
                break;
            case "cashflowitemassgrp":
                showCashFlowItemAssGrp(sourceBill, entryNumber);
                break;
            case "ebizdate":
                // Only the stored "ebizdateid" setting is passed; no reference parameters, usage
                // or target-field code are set first.
                EventRuleUtils.showDynamicExtractFieldForm(getView(), this.getAcctRuleId(), this, "fah_acctrule", "ebizdate", sourceBill, entryNumber, getDynFieldValByField("ebizdateid"), false);
                break;
            case "otherfield":
                showOtherField(sourceBill, entryNumber, model);
                break;
            case "quantity":
            case "measurement":
            case "unitprice":
            case "biznumber":
            case "expiredate":
                // Quantity, measurement, unit price, business number and expiry date share one
                // dialog, which receives the clicked key as the field to edit.
                showOtherField2(sourceBill, entryNumber, key);
                break;
            case "lineextendfield":
                showExtendField(sourceBill, entryNumber, "lineextendfield");
                break;
            case "comassist":
                showComAssist(sourceBill, entryNumber);
                break;
            // Unlisted keys do nothing, though the edit-field info recorded above stays on the
            // view.
            default:
                break;
        }
    }
}
