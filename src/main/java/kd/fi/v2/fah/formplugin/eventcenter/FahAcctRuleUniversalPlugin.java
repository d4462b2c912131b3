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
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.IFahCustomXLADataSource;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalEntryUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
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
}
