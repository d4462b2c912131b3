/*
 * Drives the edit form for an accounting rule that is bound to an event rule. A left tree lists
 * the accounting purposes, and the header fields and the entry grid show the settings of whichever
 * purpose is selected. The whole AcctRuleCfg, including every dynamic extract field value set
 * keyed by branch id, is kept serialized in the page cache; each event handler reads it, changes
 * it and writes it back. Clicking a field opens a modal setting form, and closedCallBack stores
 * the returned value set and writes its id and display text into the model. Switching tree nodes
 * or saving copies the model back into the purpose's AcctInfo list, and saving also writes the
 * configuration as JSON into cfgjson.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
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
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.PresetSysFieldEnum;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahAcctRuleDaoImpl;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.dao.event.FahReferenceFieldDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.models.event.acctrule.AcctInfo;
import kd.fi.v2.fah.models.event.acctrule.AcctPurposeCollection;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetEntry;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.FahConditionSettingUtil;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.DynFieldValueSetUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * desc: 核算规则编辑
 */
public class FahAcctRuleEdit extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener {
    /**
     * Control key of the purpose tree. Its node ids are purpose ids as strings, except the fixed
     * top node whose id is root; many handlers compare the cached selection against that id.
     */
    private static final String LEFT_TREE = "treeviewap";
    /**
     * Key of the button that removes the selected purpose. beforeClick always cancels this click
     * and asks for confirmation, and the removal itself runs in confirmCallBack under the callback
     * id deleteNode.
     */
    private static final String BTNDELETE = "btn_delete";
    /**
     * Key of the button that opens the purpose picker through showAcctPurposeForm; the picked rows
     * come back under accountPurposeSelected.
     */
    private static final String BTNADD = "btn_add";
    //当前所在的分组id
    private static final String GROUP_SELECTID = "GROUP_SELECTID";
    //当前分组最大的序号
    private static final String GROUP_MAXSEQ = "GROUP_MAXSEQ";

    /*
     * 初始化左侧核算目的树
     */
    private boolean initLeftTree(boolean isAddNew, AcctRuleCfg acctRuleCfg) {
        // Rebuilds the tree from scratch, so nodes from an earlier load are dropped. The root is
        // added and focused first, so a selection exists even when no purposes follow.
        TreeView tree = getView().getControl(LEFT_TREE);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
        root.setId("root");
        tree.addNode(root);
        tree.focusNode(root);
        tree.expand("root");
        // Hides the rule panels and shows the purpose placeholder; afterBindData calls switchShow
        // again with the returned flag once the configuration is loaded.
        switchShow(false);
        // Cache defaults for a new rule: the root is selected and the next purpose added gets
        // sequence 1.
        getPageCache().put(GROUP_SELECTID, "root");
        getPageCache().put(GROUP_MAXSEQ, "1");
        boolean hasAcctPurpose = false;
        // For an existing rule, each saved purpose becomes a child of root and its id is appended
        // to the cached id list that showAcctPurposeForm uses to hide purposes already picked.
        if (!isAddNew) {
            // The list is read from the cache and written back by cacheSelectedIds after the loop,
            // so appended ids persist only through that final call.
            List<Long> ids = getSelectedIds();
            TreeNode focusNode = null;
            int maxSeq = 0;
            for (AcctPurposeCollection acctGroup : acctRuleCfg.getCollections()) {
                TreeNode node = new TreeNode();
                //核算目的id
                String nodeId = String.valueOf(acctGroup.getAcctPurposeId());
                ids.add(Long.valueOf(nodeId));
                node.setId(String.valueOf(acctGroup.getAcctPurposeId()));
                node.setText(acctGroup.getName());
                node.setParentid("root");
                // The first purpose in collection order becomes the focused node, and finding one
                // is what makes the method return true.
                if (focusNode == null) {
                    focusNode = node;
                    hasAcctPurpose = true;
                }
                tree.addNode(node);
                // maxSeq takes the seq of the last collection in iteration order; if the loop ends
                // on seq 3, GROUP_MAXSEQ becomes 4 for the next purpose added.
                maxSeq = acctGroup.getSeq();
            }
            // With no saved purposes, a detached node carrying the id root is focused, so both the
            // tree and GROUP_SELECTID stay on the root.
            if (null == focusNode) {
                TreeNode node = new TreeNode();
                node.setId("root");
                focusNode = node;
            }
            tree.focusNode(focusNode);
            getPageCache().put(GROUP_SELECTID, focusNode.getId());
            getPageCache().put(GROUP_MAXSEQ,  String.valueOf(maxSeq + 1));
            cacheSelectedIds(ids);
        }
        // True only when at least one purpose was loaded, so it is always false for a new rule.
        return hasAcctPurpose;
    }

    /**
     * Left empty; all setup for a new record happens in afterBindData, keyed on the ADDNEW status.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The configuration is loaded or created before the tree is built, because initLeftTree
        // reads its purpose collections.
        AcctRuleCfg acctRuleCfg = initAcctRuleCfg(isAddNew());
        boolean hasAcctPurpose = initLeftTree(isAddNew(), acctRuleCfg);
        if (isAddNew()) {
            // A new rule takes its id from the t_fah_evt_acctrule sequence right away, because
            // child forms receive this id as sourcePageId and the DynFieldValueSetUtil conversions
            // receive it too, all before the first save.
            long acctRuleId = DB.genLongId("t_fah_evt_acctrule");
            getModel().setValue("id", acctRuleId);
            acctRuleCfg.setId(acctRuleId);
            acctRuleCfg.setEnable("1");
            cacheAcctRuleCfg(acctRuleCfg);
        } else {
            // For an existing rule the configuration is cached first, since updateData and its
            // helpers read settings back through the cache-backed storage.
            DynamicObject eventRule = (DynamicObject)getModel().getValue("eventrule");
            cacheAcctRuleCfg(acctRuleCfg);
            // With isUpdateHead true, updateData refills the header event fields and rebuilds the
            // grid for the purpose focused by initLeftTree.
            updateData(acctRuleCfg, eventRule, true);
            // The name shown is the one stored in the configuration, not the one bound from the
            // record.
            getModel().setValue("name", acctRuleCfg.getName());
        }
        switchShow(hasAcctPurpose);
        // Every setValue above marks the model dirty; clearing the flag keeps an untouched form
        // from counting as changed.
        getModel().setDataChanged(false);
        EntryGrid entry = getView().getControl("entryentity");
        // Pins the line type, original amount and currency columns of the grid.
        entry.setColumnProperty("linetype", "isFixed", true);
        entry.setColumnProperty("amount_original", "isFixed", true);
        entry.setColumnProperty("currency", "isFixed", true);
        // In view mode both save and publish are hidden; otherwise save is hidden only when status
        // is C, and publish stays visible.
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            //查看状态不显示保存/发布按钮
            getView().setVisible(false, "bar_save", "bar_publish");
        } else {
            //状态为C的时候，不展示，其他的直接展示保存按钮
            boolean bar_save_visible = !"C".equals(getModel().getValue("status"));
            getView().setVisible(bar_save_visible, "bar_save");
            getView().setVisible(true, "bar_publish");
        }
    }

    /**
     * Returns an empty configuration with an empty value-set storage for a new rule, or the saved
     * one loaded by the model id. The storage must exist because later code calls
     * getDynamicExtractFieldCfgs without a null check.
     */
    private AcctRuleCfg initAcctRuleCfg(boolean isAddNew) {
        AcctRuleCfg acctRuleCfg;
        if (isAddNew) {
            acctRuleCfg = new AcctRuleCfg();
            acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
        } else {
            acctRuleCfg = FahAcctRuleDaoImpl.loadFromDBById(getAcctRuleId());
        }
        return acctRuleCfg;
    }

    /**
     * Reads the id generated in afterBindData for a new rule or bound from the stored record.
     */
    private Long getAcctRuleId() {
        return (Long) getModel().getValue("id");
    }

    /**
     * True when the form was opened with the ADDNEW status.
     */
    private boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners for the tree buttons and for every field that opens a setting form;
        // click dispatches them by control key.
        this.addClickListeners(BTNDELETE, BTNADD);
        TreeView tree = this.getView().getControl(LEFT_TREE);
        tree.addTreeNodeClickListener(this);
        this.addClickListeners("acctorg", "acctbook", "acctdate", "acctperiod",
            "vouchertype", "fcreator", "bizdate", "attachment"
            , "referenceinformation", "extendfield");
        this.addClickListeners("amount_base", "account", "assgrp", "comassist",
            "summary", "cashflowitem", "otherfield", "lineextendfield", "ebizdate");
        // Toolbar items that add or remove grid rows go to itemClick instead of click.
        this.addItemClickListeners("addentry", "delentry", "advcontoolbarap");

        // 注册分录合并规则的F7选择，按当前核算目的过滤
        BasedataEdit groupmergerule = this.getControl("groupmergerule");
        // beforeF7Select narrows the merge-rule picker to rules of the selected purpose.
        groupmergerule.addBeforeF7SelectListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 新增分录--需要选择当前核算分录中不包含的分录类型
        switch (evt.getItemKey()) {
            case "addentry":
                // Adding offers only the line types of the event rule's lines that are not yet in
                // the grid; when none remain, a tip is shown and no dialog opens.
                Set<Long> addEntryTypes = canAddEntryTypes();
                if (addEntryTypes.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("已经包含全部的事件类型，不可增行。",
                        "FahAcctRuleEdit_22", "fi-ai-formplugin"));
                    return;
                }
                showCanAddEntryRow(addEntryTypes);
                break;
            case "delentry":
                // 删除分录--如果只有一行不能再删除，最少要有一行
                if (getModel().getEntryEntity("entryentity").size() == 1) {
                    getView().showTipNotification(ResManager.loadKDString("不允许删除所有分录行。",
                        "FahAcctRuleEdit_23", "fi-ai-formplugin"));
                    return;
                }
                // Deletes the focused row; the single-row check above means the grid never becomes
                // empty this way.
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().deleteEntryRow("entryentity", rowIndex);
                break;
            default:break;
        }
    }

    /**
     * Opens the modal type picker with the allowed type ids. Its result returns to closedCallBack
     * under acct_add_entry and is passed to addNewEntryRows as a list of line type ids.
     */
    void showCanAddEntryRow(Set<Long> addEntryTypes) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_acctrule_addentry");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "acct_add_entry"));
        parameter.setCustomParam("acct_add_addEntryTypes", addEntryTypes);
        this.getView().showForm(parameter);
    }

    /**
     * 获取可以增行的事件分录类型
     * entryRuleTypes，相关的所有分录中，已经选中的entryRule
     */
    Set<Long> canAddEntryTypes() {
        // Collects the line types already in the grid and the line types of the event rule's
        // lines, then returns the second set minus the first. Example: grid types {1, 2} and event
        // rule types {1, 2, 3} give {3}. Requires the eventrule field to be set, since it is
        // dereferenced directly.
        Set<Long> entryRuleTypes = new HashSet<>(16);
        // 事件类型分录
        Set<Long> eventRuleTypes = new HashSet<>(16);
        // 核算分录配置
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            entryRuleTypes.add(dynamicObject.getLong("linetype.id"));
        }
        // 事件分录的组合
        DynamicObject eventRule = (DynamicObject)getModel().getValue("eventrule");
        DynamicObjectCollection eventRuleEntry = eventRule.getDynamicObjectCollection("evtrule_line");
        for (DynamicObject dynamicObject : eventRuleEntry) {
            eventRuleTypes.add(dynamicObject.getLong("entry_linetype.id"));
        }
        // 剔除已经有的
        eventRuleTypes.removeAll(entryRuleTypes);
        return eventRuleTypes;
    }

    /**
     * 点击的时候不需要保存，所有数据均在缓存中取。
     */
    @Override
    public void click(EventObject evt) {
        // Setting data is taken from the cached configuration, so clicking a field never saves the
        // record.
        super.click(evt);
        String btnName = ((Control) evt.getSource()).getKey();
        // Every click, including the add-purpose button, first needs the source bill; without it a
        // tip is shown and nothing opens.
        DynamicObject sourcebillObj = (DynamicObject)getModel().getValue("sourcebill");
        // 来源单据
        if (sourcebillObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择事件规则。",
                "FahAcctRuleEdit_10", "fi-ai-formplugin"));
            return;
        }
        // The bill number is passed to the setting forms as the entity they offer fields from.
        String sourceBill = sourcebillObj.getString("number");
        // 事件规则的来源分录
        String publicNumber = ((DynamicObject)getModel().getValue("eventrule")).getString("sourceentry");
        // 事件规则ID
        Long eventRuleId = getModel().getDataEntity().getLong("eventrule_id");

        // EntryNumberMap maps a grid row index to the name of the entity holding that row's amount
        // field; setExistField and addNewEntryRows fill it.
        Map<Integer, String> entryNumberMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("EntryNumberMap"));
        String entryNumber = entryNumberMap.get(getModel().getEntryCurrentRowIndex("entryentity"));
        IDataModel dataModel = getModel();
        switch (btnName) {
            case BTNADD:
                showAcctPurposeForm();
                break;
            case "vouchertype":
                // The reference-field parameters are stored on this form's own show parameter
                // under dyn_param before EventRuleUtils opens the setting form with this view.
                String refParam = SerializationUtils.toJsonString(ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, publicNumber));
                getView().getFormShowParameter().setCustomParam("dyn_param", refParam);
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "vouchertype", sourceBill, publicNumber,
                    getDynamicExtractFieldCfg("vouchertypeid", (String)getModel().getValue("vouchertype")), true);
                break;
            case "fcreator":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "fcreator", sourceBill, publicNumber,
                    getDynamicExtractFieldCfg("fcreatorid", (String)getModel().getValue("fcreator")), true);
                break;
            case "attachment":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "attachment", sourceBill, publicNumber,
                    getDynamicExtractFieldCfg("attachmentid", (String)getModel().getValue("attachment")), true);
                break;
            case "amount_base":
                showAmountBase(sourceBill, entryNumber, dataModel);
                break;
            case "account":
                // For the account, when FahEventRuleDao reports a relation for this event rule and
                // the row's line type, RELATION is offered as an extraction mode through
                // function_ext.
                Long lineTypeId = (Long) getModel().getValue("linetype_id");

                if(FahEventRuleDao.checkEvtLineWithRelation(eventRuleId, lineTypeId)) {
                    getView().getFormShowParameter()
                            .setCustomParam("function_ext",
                                    JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
                }
                Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
                // Tags the request with the account-rule condition usage and the account target
                // field code.
                getView().getFormShowParameter().setCustomParam("condition_usage", FahMulConditionUsageEnum.ACCOUNT_RULE.getCode());
                getView().getFormShowParameter().setCustomParam("dyn_param_target_field", FahTargetFieldEnum.ACCOUNT.getCode());

                // The account setting form returns under the callback id account, which
                // closedCallBack handles by keeping the old text and id for a possible restore.
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                        "fah_acctrule", "account", sourceBill, entryNumber, getDynamicExtractFieldCfg("accountid", (String)getModel().getValue("account")));
                break;
            case "assgrp":
                //核算维度
                showAssgrp(sourceBill, entryNumber);
                break;
            case "lineextendfield":
                //扩展字段
                showExtendField(sourceBill, entryNumber, "lineextendfield");
                break;
            case "comassist":
                //公共维度
                showComAssist(sourceBill, entryNumber);
                break;
            case "summary":
                Map<String, String> param2 = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
                getView().getFormShowParameter().setCustomParam("dyn_param", SerializationUtils.toJsonString(param2));
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "summary", sourceBill, entryNumber,
                    getDynamicExtractFieldCfg("summaryid", (String)getModel().getValue("summary")), true);
                break;
            case "referenceinformation":
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "referenceinformation", sourceBill, entryNumber,
                    getDynamicExtractFieldCfg("referenceinformationid", (String)getModel().getValue("referenceinformation")), true);
                break;
            case "extendfield":
                // The header extend field uses the event rule's sourceentry rather than the
                // focused row's entity.
                showExtendField(sourceBill, publicNumber, "extendfield");
                break;
            case "cashflowitem":
                showCashFlowItem(sourceBill, entryNumber, dataModel);
                break;
            case "otherfield":
                showOtherField(sourceBill, entryNumber, dataModel);
                break;
            case "ebizdate":
                // The business date setting form is opened with the final flag false, unlike the
                // other fields here.
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), getAcctRuleId(), this,
                    "fah_acctrule", "ebizdate", sourceBill, entryNumber,
                    getDynamicExtractFieldCfg("ebizdateid", (String)getModel().getValue("ebizdate")), false);
                break;
            default:break;
        }
    }

    /**
     * Gathers the current quantity, unit, unit price, business number and expiry date value sets
     * of the focused row by the ids in the model and sends them base64-serialized under their
     * names; the result returns under fah_otherfieldset.
     */
    private void showOtherField(String sourceBill, String entryNumber, IDataModel dataModel) {
        FormShowParameter parameter = createFormShowParameter("fah_otherfieldset", "fah_otherfieldset", sourceBill, entryNumber);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas = getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> otherFieldvalueSetMap = new HashMap<>(5);
        otherFieldvalueSetMap.put("quantity", valueSetDatas.get((Long) dataModel.getValue("quantityid")));
        otherFieldvalueSetMap.put("measurement", valueSetDatas.get((Long) dataModel.getValue("measurementid")));
        otherFieldvalueSetMap.put("unitprice", valueSetDatas.get((Long) dataModel.getValue("unitpriceid")));
        otherFieldvalueSetMap.put("biznumber", valueSetDatas.get((Long) dataModel.getValue("biznumberid")));
        otherFieldvalueSetMap.put("expiredate", valueSetDatas.get((Long) dataModel.getValue("expiredateid")));
        parameter.setCustomParam("otherFieldvalueSetMap", SerializationUtils.serializeToBase64(otherFieldvalueSetMap));
        //引用字段
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        //区分单据还是事件
        parameter.setCustomParam("billType", sourceBill);
        // Limits the child form to relation extraction when the focused row's account is
        // configured as a relation.
        setRealtionSetPlugin(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * Sends the current currency, exchange-rate and amount value sets, keyed by name, to the
     * amount form; its result returns under fah_amountset as an array of ids, value sets and
     * amount text.
     */
    private void showAmountBase(String sourceBill, String entryNumber, IDataModel dataModel) {
        FormShowParameter parameter = createFormShowParameter("fah_amountset", "fah_amountset", sourceBill, entryNumber);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> amountValueSetDatas = getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> amountValueSetMap = new HashMap<>(3);
        amountValueSetMap.put("currency", amountValueSetDatas.get((Long) dataModel.getValue("currencyid")));
        amountValueSetMap.put("exchangerate", amountValueSetDatas.get((Long) dataModel.getValue("exchangerateid")));
        amountValueSetMap.put("amount", amountValueSetDatas.get((Long) dataModel.getValue("amount_baseid")));
        parameter.setCustomParam("amountValueSetDatas", SerializationUtils.serializeToBase64(amountValueSetMap));
        //区分单据还是事件
        parameter.setCustomParam("billType", sourceBill);
        // isEventBill tells the amount form whether the source bill is an event entity, as decided
        // by DataModelUtils.
        parameter.setCustomParam("isEventBill", DataModelUtils.isEventBill(sourceBill));
        // entry_amount and entry_currency hold the event line's own amount and currency field
        // paths, written when the row was built; they are passed only when filled.
        Object amountField = getModel().getValue("entry_amount");
        if (!StringUtils.isEmpty(amountField)) {
            parameter.setCustomParam("amountField", amountField);
        }
        Object currencyField = getModel().getValue("entry_currency");
        if (!StringUtils.isEmpty(currencyField)) {
            parameter.setCustomParam("currencyField", currencyField);
        }
        this.getView().showForm(parameter);
    }

    /**
     * The cash flow form gets the item, supplementary item and item dimension value sets together
     * and closes under cashflowitem, where all three are replaced at once.
     */
    private void showCashFlowItem(String sourceBill, String entryNumber, IDataModel dataModel) {
        FormShowParameter parameter = createFormShowParameter("fah_cashflowitem_set", "cashflowitem", sourceBill, entryNumber);
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> cashFlowSetData = getAcctRuleCfg().getDynamicExtractFieldCfgs();
        Map<String, DynamicExtractFieldValueSetData> cashFlowMap = new HashMap<>(3);
        cashFlowMap.put("cashflowitem", cashFlowSetData.get((Long) dataModel.getValue("cashflowitemid")));
        cashFlowMap.put("cashflowsupitem", cashFlowSetData.get((Long) dataModel.getValue("cashflowsupitemid")));
        cashFlowMap.put("cashflowitemassgrp", cashFlowSetData.get((Long) dataModel.getValue("cashflowitemassgrpid")));
        parameter.setCustomParam("cashFlowValueSetDatas", SerializationUtils.serializeToBase64(cashFlowMap));
        //区分单据还是事件
        parameter.setCustomParam("billType", sourceBill);
        //引用字段
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        setRealtionSetPlugin(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * Serves both the header extend field and the row extend field; the field number picks the
     * stored setting, the region sent to the form and the callback id.
     */
    private void showExtendField(String sourceBill, String entryNumber, String extendFieldNumber) {
        FormShowParameter parameter = createFormShowParameter("fah_extendfield_set", extendFieldNumber, sourceBill, entryNumber);
        //区分单据还是事件 分录
        if ("extendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData extendField = getDynamicExtractFieldCfg("extendfieldid", null);
            if (extendField != null) {
                parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(extendField));
            }
            parameter.setCustomParam("region", "head");
            // When the entry passed in equals the bill itself, the header setting form gets a null
            // entry number.
            if (null != sourceBill && sourceBill.equals(entryNumber)) {
                //表头扩展字段不传分录标识
                parameter.setCustomParam("entryNumber", null);
            }
        } else if ("lineextendfield".equals(extendFieldNumber)) {
            DynamicExtractFieldValueSetData lineExtendField = getDynamicExtractFieldCfg("lineextendfieldid", null);
            if (lineExtendField != null) {
                parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(lineExtendField));
            }
            parameter.setCustomParam("region", "line");
            // Only the row variant gets the relation restriction, because it depends on the
            // focused row's account.
            setRealtionSetPlugin(parameter);
        }
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.setCustomParam("billType", sourceBill);
        this.getView().showForm(parameter);
    }

    private void showAssgrp(String sourceBill, String entryNumber) {
        // The dimension form receives the candidate fields of the source entity, plus either the
        // stored dimension setting or, when none exists, account ids derived from the row's
        // account setting.
        FormShowParameter parameter = createFormShowParameter("fah_asstact_set", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "assgrp");
        List<ComboItem> assgrpComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "assgrp", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(assgrpComboItems));
        DynamicExtractFieldValueSetData assgrpid = getDynamicExtractFieldCfg("assgrpid", null);
        if (assgrpid != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(assgrpid));
        } else {
            //科目生成核算维度
            Long accountId = (Long)getModel().getValue("accountid");
            // A null or zero account id means the row has no account setting, so no account ids
            // are derived.
            if (null != accountId && 0 != accountId) {
                DynamicExtractFieldValueSetData accountData = getAcctRuleCfg().getDynamicExtractFieldCfgs().get(accountId);
                Set<Long> acctIds = FahAcctRuleUtils.queryAcctIdsByAccount(accountData);
                if (!acctIds.isEmpty()) {
                    // Sorting gives a stable order: {30, 10, 20} is sent as [10, 20, 30].
                    List<Long> newAccIds = new ArrayList<>(acctIds).stream().sorted().collect(Collectors.toList());
                    parameter.setCustomParam("dyn_param_acct", SerializationUtils.serializeToBase64(newAccIds));
                }
            }
        }
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.setCustomParam("billType", sourceBill);
        this.getView().showForm(parameter);
    }

    private void showComAssist(String sourceBill, String entryNumber) {
        FormShowParameter parameter = createFormShowParameter("fah_comassist_set", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("sourcePageField", "comassist");
        List<ComboItem> comAssistComboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_acctrule", "comassist", sourceBill, entryNumber);
        parameter.setCustomParam("source_bill_field_vals", SerializationUtils.serializeToBase64(comAssistComboItems));
        DynamicExtractFieldValueSetData comAssistCfg = getDynamicExtractFieldCfg("comassistid", null);
        if (comAssistCfg != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(comAssistCfg));
        }
        //引用字段
        Map<String, String> param = ReferenceFieldUtil.createReferenceFieldParamV2(sourceBill, entryNumber);
        parameter.setCustomParam("dyn_param", SerializationUtils.toJsonString(param));
        parameter.setCustomParam("billType", sourceBill);
        String selectedNodeId = getPageCache().get(GROUP_SELECTID);
        // The root node maps to purpose id 0, and any other node id is parsed as the purpose id,
        // so node 1001 sends 1001.
        Long acctPurposeId = "root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId);
        parameter.setCustomParam("acctpurposeid", acctPurposeId);
        setRealtionSetPlugin(parameter);
        this.getView().showForm(parameter);
    }

    /**
     * Common modal setup. The action id becomes the callback id that closedCallBack switches on,
     * and sourcePage, sourcePageId, sourceBill and entryNumber tell the child form which rule and
     * entity the setting belongs to.
     */
    private FormShowParameter createFormShowParameter(String formId, String actionId, String sourceBill, String entryNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        parameter.setCustomParam("sourcePage", "fah_acctrule");
        parameter.setCustomParam("sourcePageId", getAcctRuleId());
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        return parameter;
    }


    /**
     * 获取缓存的对象,转换成对应的对象
     */
    private DynamicExtractFieldValueSetData getDynamicExtractFieldCfg(String fieldId,String showName){
        // Looks up a stored value set by the branch id held in a model field; a null or zero id
        // and a missing entry both return null, which callers treat as no existing setting.
        Object value = getModel().getValue(fieldId);
        if (value == null || Long.parseLong(value.toString()) == 0) {
            return null;
        }
        // The value set comes from a freshly deserialized copy of the cached configuration, so
        // setting its show name does not change the cache.
        DynamicExtractFieldValueSetData model = getAcctRuleCfg().getDynamicExtractFieldCfgs().get(ObjectConverterFactory.getLong(value));
        if(model == null){
            return null;
        }
        //展示名称
        model.getFieldValueSetList().get(0).setShowName(showName);
        return model;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The delete click is always cancelled here: a root selection only gets a tip, and any
        // other selection gets a confirmation whose OK leads to the deleteNode branch of
        // confirmCallBack.
        if (BTNDELETE.equals(((Control) evt.getSource()).getKey())) {
            // 不能删除根节点
            if ("root".equals(getPageCache().get(GROUP_SELECTID))) {
                getView().showTipNotification(ResManager.loadKDString("不能删除根节点。",
                    "FahAcctRuleEdit_11", "fi-ai-formplugin"));
                evt.setCancel(true);
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteNode", this);
            this.getView().showConfirm(ResManager.loadKDString("删除核算目的后将同步删除核算规则配置，请确认是否继续？",
                "FahAcctRuleEdit_2", "fi-ai-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            evt.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        TreeView tree = getView().getControl(LEFT_TREE);
        // 删除核算目的节点
        if ("deleteNode".equals(evt.getCallBackId()) && evt.getResult().equals(MessageBoxResult.Yes)) {
            // Removes the selected purpose from the configuration, the tree and the cached id
            // list.
            String nodeId = getPageCache().get(GROUP_SELECTID);
            AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
            acctRuleCfg.removeEx(Long.parseLong(nodeId));
            tree.deleteNode(nodeId);
            List<Long> selectIds = getSelectedIds();
            // The index is taken before removal to pick a neighbour to focus: removing the first
            // id keeps index 0, which now holds the old second id; removing index 2 focuses index
            // 1. With no ids left the root is focused and the panels are hidden.
            int index = selectIds.indexOf(Long.parseLong(nodeId));
            // A Long argument selects List.remove(Object), so the id is removed by value, not by
            // position.
            selectIds.remove(Long.parseLong(nodeId));
            cacheSelectedIds(selectIds);
            TreeNode node = new TreeNode();
            if (selectIds.size() > 0) {
                index = index == 0 ? index : index - 1;
                String focusNodeId = String.valueOf(selectIds.get(index));
                node.setId(focusNodeId);
                tree.focusNode(node);
                getPageCache().put(GROUP_SELECTID, focusNodeId);
            } else {
                node.setId("root");
                tree.focusNode(node);
                getPageCache().put(GROUP_SELECTID, "root");
                switchShow(false);
            }
            cacheAcctRuleCfg(acctRuleCfg);
            // Refills the grid for the newly focused purpose, read from the GROUP_SELECTID just
            // written, without touching the header event fields.
            updateData(acctRuleCfg, (DynamicObject)getModel().getValue("eventrule"), false);
        } else if ("eventRule".equals(evt.getCallBackId())) {
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                AcctRuleCfg acctRuleCfg = new AcctRuleCfg();
                acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
                cacheAcctRuleCfg(acctRuleCfg); //清除核算目的下的所有核算规则配置
                updateData(acctRuleCfg, (DynamicObject)getModel().getValue("eventrule"), true); //清除表头核算规则配置
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
                root.setId("root");
                tree.addNode(root);
                tree.focusNode(root);
                tree.expand("root");
                getPageCache().put(GROUP_SELECTID, "root");
                switchShow(false);
                cacheSelectedIds(new LinkedList<>());
            } else {
                // On cancel, isUpdateValue marks the coming restore so propertyChanged neither
                // asks again nor reloads; the old rule comes from the value cached when the change
                // began.
                getPageCache().put("isUpdateValue", "false");
                getModel().setValue("eventrule", SerializationUtils.deSerializeFromBase64(getPageCache().get("eventRuleOldValue")));
            }
        } else if ("eventRuleIsNull".equals(evt.getCallBackId())) {
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                AcctRuleCfg acctRuleCfg = new AcctRuleCfg();
                acctRuleCfg.setDynamicExtractFieldCfgs(new BaseMutableArrayMapStorage<>());
                cacheAcctRuleCfg(acctRuleCfg); //清除核算目的下的所有核算规则配置
                updateData(acctRuleCfg, (DynamicObject)getModel().getValue("eventrule"), true); //清除表头核算规则配置
                tree.deleteAllNodes();
                TreeNode root = new TreeNode();
                root.setText(ResManager.loadKDString("核算目的", "FahAcctRuleEdit_1", "fi-ai-formplugin"));
                root.setId("root");
                tree.addNode(root);
                tree.focusNode(root);
                tree.expand("root");
                getPageCache().put(GROUP_SELECTID, "root");
                switchShow(false);
                cacheSelectedIds(new LinkedList<>());
            } else {
                getPageCache().put("isUpdateValue", "false");
                getModel().setValue("eventrule", SerializationUtils.deSerializeFromBase64(getPageCache().get("eventRuleOldValue")));
            }
        } else if ("switchaccount".equals(evt.getCallBackId())) {
            // propertyChanged cached the row and the new account id before the prompt; the id was
            // stored as JSON text and is converted back with ObjectConverterFactory.
            int rowIndex = ObjectConverterFactory.getInteger(getPageCache().get("switchaccount_rowindex"));
            Object newValue = getPageCache().get("switchaccount_newdata");
            AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
            if (evt.getResult().equals(MessageBoxResult.Yes)) {
                if (null != newValue) {
                    DynamicExtractFieldValueSetData accountData = acctRuleCfg.getDynamicExtractFieldCfgs().get(ObjectConverterFactory.getLong(newValue));
                    // Yes with a relation account locks the dimension field on that row, shows the
                    // relation description and clears the dimension id.
                    if (null != accountData && !accountData.getFieldValueSetList().isEmpty() &&
                            ExtractTypeEnum.RELATION == accountData.getFieldValueSetList().get(0).getGetValueType()) {
                        //切换的科目设置了关联关系携带
                        getView().setEnable(false, rowIndex,"assgrp");
                        getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                        getModel().setValue("assgrpid", null, rowIndex);
                        return;
                    }
                }
                // Yes with a non-relation account makes dimensions editable again, clears their
                // text only when the row has no dimension setting, and strips relation settings
                // from the row's other fields through clearRelationData.
                getView().setEnable(true, rowIndex,"assgrp");
                //科目存在维度则不能清除
                Long assGrpId = (Long)getModel().getValue("assgrpid", rowIndex);
                if (null == assGrpId || 0 == assGrpId) {
                    getModel().setValue("assgrp", null, rowIndex);
                }
                clearRelationData(rowIndex);
            } else if (evt.getResult().equals(MessageBoxResult.No)) {
                // No restores the account text and id kept when the account setting form closed,
                // and drops the new account's value set from the configuration.
                String desc = getPageCache().get("changerelationaccountdesc");
                String id = getPageCache().get("changerelationaccountid");
                getModel().setValue("account", desc, rowIndex);
                getModel().setValue("accountid", id, rowIndex);
                if (newValue != null) {
                    acctRuleCfg.getDynamicExtractFieldCfgs().removeEx(ObjectConverterFactory.getLong(newValue));
                }
                cacheAcctRuleCfg(acctRuleCfg);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read. The configuration is loaded once here and
        // written back at the end, except on paths that return early.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String key = e.getProperty().getName();
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetData = acctRuleCfg.getDynamicExtractFieldCfgs();
        IDataModel dataModel = getModel();
        switch (key) {
            case "eventrule":
                if (newValue != oldValue) {
                    // The old value is cached first so a cancelled prompt can restore it.
                    getPageCache().put("eventRuleOldValue", SerializationUtils.serializeToBase64(oldValue));
                    if (newValue != null) {
                        // Replacing a set rule asks first, and a first-time set with no restore
                        // pending reloads header and grid directly; clearing the rule always asks.
                        // isUpdateValue is removed afterwards so the next change behaves normally.
                        if (oldValue != null && StringUtils.isEmpty(getPageCache().get("isUpdateValue"))) {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("eventRule", this);
                            this.getView().showConfirm(ResManager.loadKDString("切换事件规则，将清除“核算目的”及“核算规则配置”，确定继续？",
                                "FahAcctRuleEdit_3", "fi-ai-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                        } else if (StringUtils.isEmpty(getPageCache().get("isUpdateValue"))) {
                            updateData(acctRuleCfg, (DynamicObject)newValue, true);
                        }
                    } else {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("eventRuleIsNull", this);
                        this.getView().showConfirm(ResManager.loadKDString("清空事件规则，将清除核算目的及核算规则配置，请确认是否继续？",
                            "FahAcctRuleEdit_4", "fi-ai-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    }
                    getPageCache().remove("isUpdateValue");
                }
                break;
            // For these fields, emptying the text drops the value set whose branch id sits in the
            // matching id field and resets that id to the zero default.
            case "vouchertype":
            case "fcreator":
            case "attachment":
            case "account":
                // 当具体的业务变动时，特殊控制下，被删除的字段
            case "referenceinformation":
            case "summary":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    // key plus id names the id field, for example summary gives summaryid.
                    valueSetData.removeEx(Long.valueOf(String.valueOf(dataModel.getValue(key + "id"))));
                    dataModel.setValue(key + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                }
                break;
            case "accountid":
                //如果新值没有关联关系的关联关系字段，则不管；如果新值有关联关系字段，已经设置核算维度不管，未设置，提示切换几个字段清空数据；
                String errorMessage = checkAccountConfig(newValue, oldValue, rowIndex);
                if (errorMessage != null) {
                    getPageCache().put("switchaccount_newdata", SerializationUtils.toJsonString(newValue));
                    getPageCache().put("switchaccount_rowindex", SerializationUtils.toJsonString(rowIndex));
                    this.getView().showConfirm(errorMessage, "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("switchaccount", this), getParamMap());
                    return;
                }
                // A new relation account always locks the dimension field, drops the dimension
                // value set and shows the relation description.
                if (null != newValue && 0 != (Long)newValue) {
                    DynamicExtractFieldValueSetData accountData = acctRuleCfg.getDynamicExtractFieldCfgs().get((Long)newValue);
                    if (null != accountData && !accountData.getFieldValueSetList().isEmpty()) {
                        if (ExtractTypeEnum.RELATION == accountData.getFieldValueSetList().get(0).getGetValueType()) {
                            //切换的科目变成携带，核算维度无论如何都要禁用掉
                            getView().setEnable(false, rowIndex,"assgrp");
                            valueSetData.removeEx((Long)dataModel.getValue("assgrpid"));
                            getModel().setValue("assgrp", ExtractTypeEnum.RELATION.getDesc().loadKDString(), rowIndex);
                            getModel().setValue("assgrpid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                            cacheAcctRuleCfg(acctRuleCfg);
                            return;
                        }
                    }
                }
                // Any other account leaves dimensions editable and clears their text only when no
                // dimension setting exists.
                getView().setEnable(true, rowIndex,"assgrp");
                //科目存在维度则不能清除
                Long assGrpId = (Long)getModel().getValue("assgrpid", rowIndex);
                if (null == assGrpId || 0 == assGrpId) {
                    getModel().setValue("assgrp", null, rowIndex);
                }
                break;
            case "assgrp":
                // Clearing the dimension text drops its setting, zeroes the id on that row and
                // replaces the empty text with the not-set label.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue(key + "id"));
                    dataModel.setValue(key + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    dataModel.setValue("assgrp", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            case "extendfield":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue(key + "id"));
                    dataModel.setValue(key + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    dataModel.setValue("extendfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            case "lineextendfield":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long) dataModel.getValue(key + "id"));
                    dataModel.setValue(key + "id", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    dataModel.setValue("lineextendfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            case "comassist":
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue(key + "id"));
                    dataModel.setValue("comassistid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    dataModel.setValue("comassist", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            // Amount, exchange rate and currency are set together by the amount form, so clearing
            // the amount text drops all three settings.
            case "amount_base":
                //金额、币别、汇率全部删除
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue("amount_baseid"));
                    valueSetData.removeEx((Long)dataModel.getValue("exchangerateid"));
                    valueSetData.removeEx((Long)dataModel.getValue("currencyid"));
                    dataModel.setValue("amount_baseid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("exchangerateid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("currencyid", FahEventConstant.DEFAULT_LONG_ZERO);
                }
                break;
            case "cashflowitem":
                // The three cash flow settings come from one form, so clearing the label clears
                // all three ids and shows not set.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    //三个核算规则都清空，显示未设置
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowitemid"));
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowsupitemid"));
                    valueSetData.removeEx((Long)dataModel.getValue("cashflowitemassgrpid"));
                    dataModel.setValue("cashflowitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("cashflowsupitemid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("cashflowitemassgrpid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"));
                }
                break;
            case "otherfield":
                // The five other-field settings come from one form and are cleared together.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    valueSetData.removeEx((Long)dataModel.getValue("quantityid"));
                    valueSetData.removeEx((Long)dataModel.getValue("measurementid"));
                    valueSetData.removeEx((Long)dataModel.getValue("unitpriceid"));
                    valueSetData.removeEx((Long)dataModel.getValue("biznumberid"));
                    valueSetData.removeEx((Long)dataModel.getValue("expiredateid"));
                    dataModel.setValue("quantityid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("measurementid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("unitpriceid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("biznumberid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("expiredateid", FahEventConstant.DEFAULT_LONG_ZERO);
                    dataModel.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"));
                }
                break;
            case "ebizdate":
                // The business date id is read and written on the changed row.
                if (newValue == null || StringUtils.isEmpty(newValue)) {
                    //删除外码对象，显示未设置
                    valueSetData.removeEx((Long)dataModel.getValue("ebizdateid", rowIndex));
                    dataModel.setValue("ebizdateid", FahEventConstant.DEFAULT_LONG_ZERO, rowIndex);
                    dataModel.setValue("ebizdate", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), rowIndex);
                }
                break;
            case "amountreverse":
                // The two reverse flags exclude each other: ticking one unticks the other on the
                // same row.
                if ((boolean)newValue) {
                    dataModel.setValue("entrydcreverse", false, rowIndex);
                }
                break;
            case "entrydcreverse":
                if ((boolean)newValue) {
                    dataModel.setValue("amountreverse", false, rowIndex);
                }
                break;
            default:break;
        }
        //把修改的数据做缓存
        cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Captions passed to showConfirm for the account switch prompt, one cancel label and one yes
     * label.
     */
    private Map<Integer, String> getParamMap() {
        Map<Integer, String> hashMap = new HashMap<>(2);
        hashMap.put(2, ResManager.loadKDString("取消", "VchTemplateEdit_39", "fi-ai-formplugin"));
        hashMap.put(6, ResManager.loadKDString("是", "VchTemplateEdit_42", "fi-ai-formplugin"));
        return hashMap;
    }

    /**
     * Strips relation extraction from a row's other fields once its account is no longer a
     * relation. Extend field and common dimension keep their non-relation entries and are removed
     * only when none remain, while the other-field and cash flow settings are removed whole.
     * Labels fall back to not set when all their ids are null or zero, and the configuration is
     * cached at the end.
     */
    private void clearRelationData(int currRow){
        IDataModel model = getModel();
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas = acctRuleCfg.getDynamicExtractFieldCfgs();
        if(hasConfigRelation("lineextendfieldid",currRow,valueSetDatas)){
            Object field = model.getValue("lineextendfieldid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            // Example: a value set with entries [SOURCE_FIELD, RELATION] keeps only the
            // SOURCE_FIELD entry and is stored again under its branch id.
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            if (newDataList.isEmpty()) {
                model.setValue("lineextendfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), currRow);
                //移除组对象配置
                this.cacheDynamicExtractFieldCfg(valueSetDatas, (Long) model.getValue("lineextendfieldid"), null);
                model.setValue("lineextendfieldid", 0L, currRow);
            } else {
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("lineextendfield", ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"), currRow);
                //替换组对象配置
                this.cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("lineextendfieldid"), fieldConfig);
                // The kept value set retains its branch id, so the id field receives the same
                // branch id again.
                model.setValue("lineextendfieldid", fieldConfig.getBranchId(), currRow);
            }
        }
        if(hasConfigRelation("comassistid",currRow,valueSetDatas)){
            Object field = model.getValue("comassistid", currRow);
            DynamicExtractFieldValueSetData fieldConfig = valueSetDatas.get(ObjectConverterFactory.getLong(field));
            List<DynamicExtractFieldValueSet> newDataList = new ArrayList<>();
            for (DynamicExtractFieldValueSet valueSet : fieldConfig.getFieldValueSetList()) {
                if (valueSet.getGetValueType() != ExtractTypeEnum.RELATION) {
                    newDataList.add(valueSet);
                }
            }
            if (newDataList.isEmpty()) {
                model.setValue("comassist", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), currRow);
                //移除组对象配置
                this.cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("comassistid"), null);
                model.setValue("comassistid", 0L, currRow);
            } else {
                fieldConfig.setFieldValueSetList(newDataList);
                model.setValue("comassist", ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"), currRow);
                //替换组对象配置
                this.cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("comassistid"), fieldConfig);
                model.setValue("comassistid", fieldConfig.getBranchId(), currRow);
            }
        }
        if(hasConfigRelation("quantityid",currRow,valueSetDatas)) {
            // Each other-field id holding a relation setting loses its value set and is reset to
            // 0.
            valueSetDatas.removeEx((Long)model.getValue("quantityid"));
            model.setValue("quantityid", 0L, currRow);
        }
        if(hasConfigRelation("measurementid",currRow,valueSetDatas)){
            valueSetDatas.removeEx((Long)model.getValue("measurementid"));
            model.setValue("measurementid",0L,currRow);
        }
        if(hasConfigRelation("unitpriceid",currRow,valueSetDatas)){
            valueSetDatas.removeEx((Long)model.getValue("unitpriceid"));
            model.setValue("unitpriceid", 0L, currRow);
        }
        if(hasConfigRelation("biznumberid",currRow,valueSetDatas)){
            valueSetDatas.removeEx((Long)model.getValue("biznumberid"));
            model.setValue("biznumberid", 0L, currRow);
        }
        if(hasConfigRelation("expiredateid",currRow,valueSetDatas)){
            valueSetDatas.removeEx((Long)model.getValue("expiredateid"));
            model.setValue("expiredateid", 0L, currRow);
        }
        // The other-field label turns to not set only when all five ids are null or 0.
        if ((getModel().getValue("quantityid", currRow) == null || getModel().getValue("quantityid", currRow).equals(0L)) && (getModel().getValue("measurementid", currRow) == null || getModel().getValue("measurementid", currRow).equals(0L))
            && (getModel().getValue("unitpriceid", currRow) == null || getModel().getValue("unitpriceid", currRow).equals(0L)) && (getModel().getValue("biznumberid", currRow) == null || getModel().getValue("biznumberid", currRow).equals(0L))
            && (getModel().getValue("expiredateid", currRow) == null || getModel().getValue("expiredateid", currRow).equals(0L))) {
            model.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), currRow);
        }
        if (hasConfigRelation("cashflowitemid",currRow,valueSetDatas)) {
            // The cash flow item and its dimension are dropped together.
            valueSetDatas.removeEx((Long)model.getValue("cashflowitemid"));
            valueSetDatas.removeEx((Long)model.getValue("cashflowitemassgrpid"));
            model.setValue("cashflowitemid", 0L, currRow);
            model.setValue("cashflowitemassgrpid", 0L, currRow);
        }
        if (hasConfigRelation("cashflowsupitemid",currRow,valueSetDatas)){
            valueSetDatas.removeEx((Long)model.getValue("cashflowsupitemid"));
            model.setValue("cashflowsupitemid", 0L, currRow);
        }
        if ((getModel().getValue("cashflowitemid", currRow) == null || getModel().getValue("cashflowitemid", currRow).equals(0L)) && (getModel().getValue("cashflowsupitemid", currRow) == null || getModel().getValue("cashflowsupitemid", currRow).equals(0L))
            && (getModel().getValue("cashflowitemassgrpid", currRow) == null || getModel().getValue("cashflowitemassgrpid", currRow).equals(0L))) {
            model.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), currRow);
        }
        cacheAcctRuleCfg(acctRuleCfg);
    }

    /**
     * Localized labels of the fields that can hold relation settings, used to name them in the
     * account switch message.
     */
    private static Map<String, String> getMessageName() {
        Map<String, String> result = new HashMap<>(9);
        result.put("lineextendfieldid", ResManager.loadKDString("扩展字段", "FahAcctRuleEdit_12", "fi-ai-formplugin"));
        result.put("comassistid", ResManager.loadKDString("公共维度", "FahAcctRuleEdit_13", "fi-ai-formplugin"));
        result.put("quantityid", ResManager.loadKDString("数量", "FahAcctRuleEdit_14", "fi-ai-formplugin"));
        result.put("measurementid", ResManager.loadKDString("计量单位", "FahAcctRuleEdit_15", "fi-ai-formplugin"));
        result.put("unitpriceid", ResManager.loadKDString("单价", "FahAcctRuleEdit_16", "fi-ai-formplugin"));
        result.put("biznumberid", ResManager.loadKDString("业务编号", "FahAcctRuleEdit_17", "fi-ai-formplugin"));
        result.put("expiredateid", ResManager.loadKDString("到期日", "FahAcctRuleEdit_18", "fi-ai-formplugin"));
        result.put("cashflowitemid", ResManager.loadKDString("现金流量", "FahAcctRuleEdit_19", "fi-ai-formplugin"));
        result.put("cashflowsupitemid", ResManager.loadKDString("补充资料", "FahAcctRuleEdit_20", "fi-ai-formplugin"));
        return result;
    }

    /**
     * Builds the warning or returns null. Null when either id is null, either has no stored
     * setting, the change is not from relation to non-relation, or no field holds a relation.
     * Example: old account RELATION, new SOURCE_FIELD, with quantity and cash flow set by
     * relation, gives the quantity and cash flow labels joined by a comma, then the warning
     * sentence.
     */
    private String checkAccountConfig(Object newData, Object oldDate, int currRow) {
        if (newData == null || oldDate == null) {
            return null;
        }
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetData = acctRuleCfg.getDynamicExtractFieldCfgs();
        DynamicExtractFieldValueSetData valueSetData_new = valueSetData.get(ObjectConverterFactory.getLong(newData));
        DynamicExtractFieldValueSetData valueSetData_old = valueSetData.get(ObjectConverterFactory.getLong(oldDate));
        if (valueSetData_new == null || valueSetData_old == null) {
            return null;
        }
        //老值是携带新值不是携带
        if (valueSetData_old.getFieldValueSetList().get(0).getGetValueType() == ExtractTypeEnum.RELATION
            && valueSetData_new.getFieldValueSetList().get(0).getGetValueType() != ExtractTypeEnum.RELATION) {
            //携带字段存在设置，同时提示，用户进行切换
            StringBuilder sbd = new StringBuilder();
            boolean hasRelation = false;
            if(hasConfigRelation("lineextendfieldid",currRow,valueSetData)){
                sbd.append(getMessageName().get("lineextendfieldid"));
                sbd.append(",");
                hasRelation = true;
            }
            if(hasConfigRelation("comassistid",currRow,valueSetData)){
                sbd.append(getMessageName().get("comassistid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("quantityid",currRow,valueSetData)) {
                sbd.append(getMessageName().get("quantityid"));
                sbd.append(",");
                hasRelation = true;
            }
            if(hasConfigRelation("measurementid",currRow,valueSetData)){
                sbd.append(getMessageName().get("measurementid"));
                sbd.append(",");
                hasRelation = true;
            }
            if(hasConfigRelation("unitpriceid",currRow,valueSetData)){
                sbd.append(getMessageName().get("unitpriceid"));
                sbd.append(",");
                hasRelation = true;
            }
            if(hasConfigRelation("biznumberid",currRow,valueSetData)){
                sbd.append(getMessageName().get("biznumberid"));
                sbd.append(",");
                hasRelation = true;
            }
            if(hasConfigRelation("expiredateid",currRow,valueSetData)){
                sbd.append(getMessageName().get("expiredateid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowitemid",currRow,valueSetData)) {
                sbd.append(getMessageName().get("cashflowitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasConfigRelation("cashflowsupitemid",currRow,valueSetData)){
                sbd.append(getMessageName().get("cashflowsupitemid"));
                sbd.append(",");
                hasRelation = true;
            }
            if (hasRelation) {
                String message = ResManager.loadKDString("字段取值已配置为关联关系携带，切换后将清空取值。", "FahAcctRuleEdit_21", "fi-ai-formplugin");
                // The substring drops the comma left by the last append.
                return sbd.substring(0, sbd.length() - 1) + message;
            }
        }
        return null;
    }

    // 判断关联关联配置
    private boolean hasConfigRelation(String key, int currRow, BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetData){
        // True when the row's id field points at a stored setting with at least one RELATION
        // entry; a null field or a missing setting gives false.
        Object field = getModel().getValue(key, currRow);
        if(field != null){
            DynamicExtractFieldValueSetData fieldConfig = valueSetData.get(ObjectConverterFactory.getLong(field));

            // 设置了携带字段的且携带。
            if(fieldConfig != null && fieldConfig.getFieldValueSetList().stream().anyMatch(data -> data.getGetValueType() == ExtractTypeEnum.RELATION)){
                return true;
            }
        }
        return false;
    }


    /** 切换事件规则--清除表头核算规则标签*/
    private void clearData() {
        // Resets the header id fields to the zero default and their texts to null, clears the
        // merge rule and deletes every grid row, so updateData always rebuilds the grid from the
        // event rule.
        IDataModel dataModel = getModel();
        dataModel.setValue("vouchertypeid", FahEventConstant.DEFAULT_LONG_ZERO);
        dataModel.setValue("fcreatorid", FahEventConstant.DEFAULT_LONG_ZERO);
        dataModel.setValue("attachmentid", FahEventConstant.DEFAULT_LONG_ZERO);
        dataModel.setValue("referenceinformationid", FahEventConstant.DEFAULT_LONG_ZERO);
        dataModel.setValue("extendfieldid", FahEventConstant.DEFAULT_LONG_ZERO);
        dataModel.setValue("vouchertype", null);
        dataModel.setValue("fcreator", null);
        dataModel.setValue("attachment", null);
        dataModel.setValue("referenceinformation", null);
        dataModel.setValue("extendfield", null);
        dataModel.setValue("groupmergerule", null);
        //清空模型值
        getModel().deleteEntryData("entryentity");
    }

    /**
     * Refreshes the form for an event rule and the selected purpose: optionally the header event
     * fields, then a clean rebuild of the grid from the event rule lines, then header and row
     * settings from the purpose's AcctInfo list. An AcctInfo without an event line id is the
     * header entry; the rest are keyed by event line id.
     */
    void updateData(AcctRuleCfg acctRuleCfg, DynamicObject eventRule, boolean isUpdateHead) {
        IDataModel dataModel = getModel();
        MainEntityType mainEntityType = null;
        if (isUpdateHead) {
            mainEntityType = updateHeadInfo(eventRule, mainEntityType, dataModel);
        }
        // The rule passed in becomes the restore point used when a later change is cancelled.
        getPageCache().put("eventRuleOldValue", SerializationUtils.serializeToBase64(eventRule));
        String nodeId = getPageCache().get(GROUP_SELECTID);
        // Only a real purpose node fills settings; root or an empty id leaves the grid with the
        // event lines and placeholder labels.
        boolean validNode = !StringUtils.isEmpty(nodeId) && !"root".equals(nodeId);
        // 更新核算规则标签
        clearData();
        DynamicObjectCollection evtruleLine = null;
        Map<Long, AcctInfo> acctInfoMap = null;
        AcctInfo headAcctInfo = null;
        if (eventRule != null) {
            // The entity type of the event rule's group replaces the one from updateHeadInfo and
            // resolves field paths into display names.
            mainEntityType = FahQueryEntitySrcType.getMainEntityType(eventRule.getString("group.id"));
            evtruleLine = eventRule.getDynamicObjectCollection("evtrule_line");
            boolean isProfitCenter = false;
            if (validNode) {
                AcctPurposeCollection acctInfos = acctRuleCfg.get(Long.parseLong(nodeId));
                if (acctInfos != null) {
                    isProfitCenter = acctInfos.isProfitCenter();
                    // When the purpose has AcctInfos, setExistField creates rows only for event
                    // lines that have one; otherwise acctInfoMap stays null and every event line
                    // gets a row.
                    if (acctInfos.getValues() != null) {
                        acctInfoMap = new HashMap<>();
                        for (AcctInfo acctInfo : acctInfos.getValues()) {
                            if (acctInfo.getEventLineRuleId() != null) {
                                acctInfoMap.put(acctInfo.getEventLineRuleId(), acctInfo);
                            } else {
                                headAcctInfo = acctInfo;
                            }
                        }
                    }
                }
            }
            // 初始化已有字段的分录
            setExistField(isProfitCenter, evtruleLine, acctInfoMap, dataModel, mainEntityType);
        }
        // The fixed date, period, organization and book labels are shown whenever a purpose is
        // selected.
        if (validNode) {
            dataModel.setValue("acctdate", ResManager.loadKDString("事件.记账日期", "FahAcctRuleEdit_03", "fi-ai-formplugin"));
            dataModel.setValue("acctperiod", ResManager.loadKDString("记账日期所属期间", "FahAcctRuleEdit_04", "fi-ai-formplugin"));
            dataModel.setValue("bizdate", ResManager.loadKDString("事件.业务日期", "FahAcctRuleEdit_05", "fi-ai-formplugin"));
            dataModel.setValue("acctorg", ResManager.loadKDString("事件.业务单元的委托记账组织", "FahAcctRuleEdit_07", "fi-ai-formplugin"));
            dataModel.setValue("acctbook", ResManager.loadKDString("核算组织在核算目的下维护的账簿", "FahAcctRuleEdit_08", "fi-ai-formplugin"));
            if(headAcctInfo != null) {
                setCacheAcctRuleLine(acctRuleCfg, dataModel, headAcctInfo, mainEntityType);
            }
            // Without row AcctInfos there is nothing to fill into the grid.
            if (acctInfoMap == null) {
                return;
            }
            // 选中核算目的，初始化核算规则
            setEventLine(acctRuleCfg, acctInfoMap, dataModel, mainEntityType);
        }
    }

    /**
     * 回显核算分录行的核算规则
     */
    void setEventLine(AcctRuleCfg acctRuleCfg, Map<Long, AcctInfo> acctInfoMap, IDataModel dataModel, MainEntityType mainEntityType) {
        // Copies each matching AcctInfo's setting ids and flags into the grid row, then turns the
        // stored settings into display text: field paths become long names, mappings show their
        // group name, relation shows its description, reference fields show their name and
        // conditions show their setting name.
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs = acctRuleCfg.getDynamicExtractFieldCfgs();
        // index is the grid row being written and advances after a row's texts are complete.
        int index = 0;
        //循环分录，按eventlineruleid取对应的核算规则行
        for (DynamicObject entryEntity : getModel().getEntryEntity("entryentity")) {
            Long eventLineRuleId = entryEntity.getLong("eventlineruleid");
            AcctInfo acctInfo = acctInfoMap.get(eventLineRuleId);
            if (acctInfo != null) {
                String acctDirection = acctInfo.getAcctDirection();
                Long amount = acctInfo.getAmount();
                Long currency = acctInfo.getCurrency();
                Long exchangerate = acctInfo.getExchangeRate();
                Long account = acctInfo.getAccount();
                Long assGrp = acctInfo.getAssGrp();
                Long lineExtendField = acctInfo.getLineExtendField();
                Long comAssist = acctInfo.getComAssist();
                Long summary = acctInfo.getSummary();
                Long cashFlowItem = acctInfo.getCashFlowItem();
                Long cashFlowsupItem = acctInfo.getCashFlowsupItem();
                Long cashFlowItemassgrp = acctInfo.getCashFlowItemAssgrp();
                Long quantity = acctInfo.getQuantity();
                Long measurement = acctInfo.getMeasurement();
                Long unitprice = acctInfo.getUnitprice();
                Long biznumber = acctInfo.getBiznumber();
                Long expiredate = acctInfo.getExpiredate();
                Long ebizdate = acctInfo.getEbizdate();
                String amtFieldPos = acctInfo.getAmtFieldPos();
                // Ids and flags go into the row first; the texts are derived next from the stored
                // value sets.
                dataModel.setValue("amtfieldpos", amtFieldPos, index);
                dataModel.setValue("amount_baseid", amount, index);
                dataModel.setValue("currencyid", currency, index);
                dataModel.setValue("exchangerateid", exchangerate, index);
                dataModel.setValue("accountid", account, index);
                dataModel.setValue("assgrpid", assGrp, index);
                dataModel.setValue("lineextendfieldid", lineExtendField, index);
                dataModel.setValue("comassistid", comAssist, index);
                dataModel.setValue("summaryid", summary, index);
                dataModel.setValue("cashflowitemid", cashFlowItem, index);
                dataModel.setValue("cashflowsupitemid", cashFlowsupItem, index);
                dataModel.setValue("cashflowitemassgrpid", cashFlowItemassgrp, index);
                dataModel.setValue("quantityid", quantity, index);
                dataModel.setValue("measurementid", measurement, index);
                dataModel.setValue("unitpriceid", unitprice, index);
                dataModel.setValue("biznumberid", biznumber, index);
                dataModel.setValue("expiredateid", expiredate, index);
                dataModel.setValue("ebizdateid", ebizdate, index);
                dataModel.setValue("acctDirection", acctDirection, index);
                dataModel.setValue("isneedmerge", acctInfo.getIsneedmerge(), index);
                dataModel.setValue("amountreverse", acctInfo.getAmountreverse(), index);
                dataModel.setValue("entrydcreverse", acctInfo.getEntrydcreverse(), index);

                if (dynamicExtractFieldCfgs != null) {
                    // 基础金额字段
                    if (dynamicExtractFieldCfgs.get(amount) != null) {
                        // The amount text is the long name of the field path held by the first
                        // entry.
                        String textValue = dynamicExtractFieldCfgs.get(amount).getFieldValueSetList().get(0).getTextValue();
                        dataModel.setValue("amount_base", FahAcctRuleUtils.getFieldLongName(textValue, mainEntityType), index);
                    }
                    // 科目按取值方式显示名称
                    boolean accountIsRelation = false;
                    if (dynamicExtractFieldCfgs.get(account) != null) {
                        DynamicExtractFieldValueSet valueset = dynamicExtractFieldCfgs.get(account).getFieldValueSetList().get(0);
                        if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                            dataModel.setValue("account", FahAcctRuleUtils.getFieldLongName(valueset.getTextValue(), mainEntityType), index);
                        } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                            // A mapping shows the group name of its value map, looked up by the
                            // first entry's mapping id.
                            Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                            if (mapId != null) {
                                DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                                    new QFilter[] {new QFilter("id", "=", mapId)});
                                // A missing value map leaves only the account text unset; the
                                // rest of the row is still filled.
                                if (map != null) {
                                    dataModel.setValue("account", map.getString("group"), index);
                                }
                            }
                        } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType()) {
                            accountIsRelation = true;
                            dataModel.setValue("account", ExtractTypeEnum.RELATION.getDesc().loadKDString(), index);
                        } else if (ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()) {
                            String textValue = valueset.getTextValue();
                            if (StringUtils.isNotEmpty(textValue)) {
                                // For a reference field, the text value holds the reference field
                                // id.
                                long referenceFieldId = Long.parseLong(textValue);
                                EvtReferenceFieldDto referenceFieldDto = FahReferenceFieldDao.queryReferenceFieldById(referenceFieldId);
                                if (null != referenceFieldDto) {
                                    dataModel.setValue("account", referenceFieldDto.getFieldName(), index);
                                }
                            }
                        } else if (ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()) {
                            dataModel.setValue("account", FahConditionSettingUtil.queryConditionSettingName(valueset.getTextValue()), index);
                        }
                    }
                    // Dimension text is set when a dimension setting exists, otherwise the
                    // relation description when the account is a relation, otherwise not set.
                    dataModel.setValue("assgrp", dynamicExtractFieldCfgs.get(assGrp) != null ? ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin") :
                        (accountIsRelation ? ExtractTypeEnum.RELATION.getDesc().loadKDString()
                            : ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin")), index);
                    dataModel.setValue("lineextendfield", dynamicExtractFieldCfgs.get(lineExtendField) != null ? ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin") :
                        ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), index);
                    dataModel.setValue("comassist", dynamicExtractFieldCfgs.get(comAssist) != null ? ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin")
                        : ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), index);
                    // The cash flow label reads not set only when all three settings are missing;
                    // the other-field label likewise needs all five missing.
                    dataModel.setValue("cashflowitem",
                        dynamicExtractFieldCfgs.get(cashFlowItem) == null && dynamicExtractFieldCfgs.get(cashFlowsupItem) == null && dynamicExtractFieldCfgs.get(cashFlowItemassgrp) == null
                            ? ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin")
                            : ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"), index);
                    dataModel.setValue("otherfield",
                        dynamicExtractFieldCfgs.get(quantity) == null && dynamicExtractFieldCfgs.get(measurement) == null && dynamicExtractFieldCfgs.get(unitprice) == null
                            && dynamicExtractFieldCfgs.get(biznumber) == null && dynamicExtractFieldCfgs.get(expiredate) == null
                            ? ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin")
                            : ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"), index);

                    // 业务日期--快照日期
                    DynamicExtractFieldValueSetData eBizDateData = dynamicExtractFieldCfgs.get(ebizdate);
                    // The business date shows the long name of its first entry's field path.
                    if (eBizDateData != null) {
                        List<DynamicExtractFieldValueSet> fieldValueSetList = eBizDateData.getFieldValueSetList();
                        if (!fieldValueSetList.isEmpty()) {
                            dataModel.setValue("ebizdate", FahAcctRuleUtils.getFieldLongName(fieldValueSetList.get(0).getTextValue(), mainEntityType), index);
                        }
                    }

                    // 摘要
                    DynamicExtractFieldValueSetData summaryData = dynamicExtractFieldCfgs.get(summary);
                    if (summaryData != null) {
                        List<DynamicExtractFieldValueSet> summaryValueSetList = summaryData.getFieldValueSetList();
                        if (null != summaryValueSetList && !summaryValueSetList.isEmpty()) {
                            // Summary text is the condition setting name for condition extraction,
                            // otherwise the translated text of the stored expression JSON.
                            DynamicExtractFieldValueSet summaryValueSet = summaryValueSetList.get(0);
                            // 字段编辑的条件设置
                            if (ExtractTypeEnum.CONDITION_EXTRACT == summaryValueSet.getGetValueType()) {
                                dataModel.setValue("summary", FahConditionSettingUtil.queryConditionSettingName(summaryValueSet.getTextValue()), index);
                            } else {
                                // 非条件设置用表达式转文本显示
                                String expressionValue = summaryValueSet.getExpressionValue();
                                if (StringUtils.isNotEmpty(expressionValue)) {
                                    VchTplExpression expression = SerializationUtils.fromJsonString(expressionValue, VchTplExpression.class);
                                    dataModel.setValue("summary", expression.getExprTran(), index);
                                }
                            }
                        }
                    }
                    index++;
                }
            }
        }

    }

    /**
     * Fills the header from the purpose's header AcctInfo: the fixed labels, the setting ids, the
     * merge rule, and the texts derived from each stored setting.
     */
    void setCacheAcctRuleLine(AcctRuleCfg acctRuleCfg, IDataModel dataModel, AcctInfo headAcctInfo, MainEntityType mainEntityType) {
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs = acctRuleCfg.getDynamicExtractFieldCfgs();
        dataModel.setValue("acctdate", ResManager.loadKDString("事件.记账日期", "FahAcctRuleEdit_03", "fi-ai-formplugin"));
        dataModel.setValue("acctperiod", ResManager.loadKDString("记账日期所属期间", "FahAcctRuleEdit_04", "fi-ai-formplugin"));
        dataModel.setValue("bizdate", ResManager.loadKDString("事件.业务日期", "FahAcctRuleEdit_05", "fi-ai-formplugin"));
        dataModel.setValue("acctorg", ResManager.loadKDString("事件.业务单元的委托记账组织", "FahAcctRuleEdit_07", "fi-ai-formplugin"));
        dataModel.setValue("acctbook", ResManager.loadKDString("核算组织在核算目的下维护的账簿", "FahAcctRuleEdit_08", "fi-ai-formplugin"));
        Long voucherType = headAcctInfo.getVoucherType();
        Long creator = headAcctInfo.getCreator();
        Long attachment = headAcctInfo.getAttachment();
        Long groupmergerule = headAcctInfo.getGroupmergerule();
        Long referenceInformation = headAcctInfo.getReferenceInformation();
        Long extendField = headAcctInfo.getExtendField();
        dataModel.setValue("vouchertypeid", voucherType);
        dataModel.setValue("fcreatorid", creator);
        dataModel.setValue("attachmentid", attachment);
        // groupmergerule is set directly from the stored id rather than through a text and id
        // pair.
        dataModel.setValue("groupmergerule", groupmergerule);
        dataModel.setValue("referenceinformationid", referenceInformation);
        dataModel.setValue("extendfieldid", extendField);
        if (dynamicExtractFieldCfgs != null) {
            setVoucherTypeField(dataModel, dynamicExtractFieldCfgs, voucherType);
            setVoucherCreateField(mainEntityType, dynamicExtractFieldCfgs, creator);
            // The attachment text is the long name of the stored field path, or null when no
            // setting exists.
            dataModel.setValue("attachment", dynamicExtractFieldCfgs.get(attachment) != null
                ? FahAcctRuleUtils.getFieldLongName(dynamicExtractFieldCfgs.get(attachment).getFieldValueSetList().get(0).getTextValue(), mainEntityType) : null);
            setReferenceInformation(dataModel, dynamicExtractFieldCfgs, referenceInformation);
            dataModel.setValue("extendfield", dynamicExtractFieldCfgs.get(extendField) != null ? ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin") :
                ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"));
        }
    }

    /**
     * 获取保存在acctRuleCfg中的参考信息表达式，转换文本设置到参考信息值中
     */
    void setReferenceInformation(IDataModel dataModel, BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs, Long referenceInformation) {
        // Shows the translated expression text; a missing setting or empty expression leaves the
        // text cleared by clearData.
        DynamicExtractFieldValueSetData referenceInformationData = dynamicExtractFieldCfgs.get(referenceInformation);
        if (referenceInformationData != null) {
            List<DynamicExtractFieldValueSet> referenceInformationValueSetList = referenceInformationData.getFieldValueSetList();
            if (null != referenceInformationValueSetList && !referenceInformationValueSetList.isEmpty()) {
                String expressionValue = referenceInformationValueSetList.get(0).getExpressionValue();
                if (StringUtils.isNotEmpty(expressionValue)) {
                    VchTplExpression expression = SerializationUtils.fromJsonString(expressionValue, VchTplExpression.class);
                    dataModel.setValue("referenceinformation", expression.getExprTran());
                }
            }
        }
    }

    /**
     * 回显制单人取值
     */
    void setVoucherCreateField(MainEntityType mainEntityType, BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs, Long creator) {
        // Picks the creator text by extraction type: a constant user id shows that user's name, a
        // source field shows its long name, and a preset system field shows its description. Other
        // types or a missing setting write null.
        DynamicExtractFieldValueSetData accRuleCreator = dynamicExtractFieldCfgs.get(creator);
        String reWriteCreator = null;
        if (accRuleCreator != null) {
            List<DynamicExtractFieldValueSet> accRuleCreatorValSet = accRuleCreator.getFieldValueSetList();
            if (accRuleCreatorValSet != null && !accRuleCreatorValSet.isEmpty()) {
                DynamicExtractFieldValueSet accRuleCreatorVal = accRuleCreatorValSet.get(0);
                if (accRuleCreatorVal != null) {
                    switch (accRuleCreatorVal.getGetValueType()) {
                        case CONSTANT_VALUE:
                            Long id = accRuleCreatorVal.getRefPropValue();
                            if (id != null) {
                                DynamicObject bosUser = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[] {new QFilter("id", "=", id)});
                                reWriteCreator = bosUser.getString("name");
                            }
                            break;
                        case SOURCE_FIELD:
                            reWriteCreator = FahAcctRuleUtils.getFieldLongName(accRuleCreatorVal.getTextValue(), mainEntityType);
                            break;
                        case PRESET_SYS_FIELD:
                            reWriteCreator = Optional.ofNullable(PresetSysFieldEnum.parseByCode(accRuleCreatorVal.getTextValue())).map(PresetSysFieldEnum::getDesc).orElse(null);
                            break;
                        default:break;
                    }
                }
            }
        }
        this.getView().getModel().setValue("fcreator", reWriteCreator);
    }

    /**
     * 回显凭证类型取值
     */
    void setVoucherTypeField(IDataModel dataModel, BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs, Long voucherType) {
        // A mapping shows the value map's group name; any other type treats the first entry's
        // reference value as a voucher type id and shows that type's name.
        DynamicExtractFieldValueSetData valueSetData = dynamicExtractFieldCfgs.get(voucherType);
        if (valueSetData != null) {
            DynamicExtractFieldValueSet valueSet = valueSetData.getFieldValueSetList().get(0);
            if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {
                Long mapId = valueSet.getFieldValueSetEntry().get(0).getMappingId();
                if (mapId != null) {
                    DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                        new QFilter[] {new QFilter("id", "=", mapId)});
                    dataModel.setValue("vouchertype", map.getString("group"));
                }
            } else {
                Long id = valueSet.getRefPropValue();
                if (id != null) {
                    DynamicObject vchType = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                            new QFilter[] {new QFilter("id", "=", id)});
                    dataModel.setValue("vouchertype", vchType.get("name"));
                }
            }

        }
    }

    /**
     * 初始化已有字段的分录
     */
    void setExistField(Boolean isProfitCenter, DynamicObjectCollection evtruleLine, Map<Long, AcctInfo> acctInfoMap, IDataModel dataModel, MainEntityType mainEntityType) {
        // Creates one grid row per event rule line, skipping lines without an AcctInfo when
        // acctInfoMap is given, and preloads the line type, the line's amount and currency fields,
        // the event line id and not-set labels. Profit-center purposes read amount and currency
        // ids with the PRESET_AMT_1 suffix, others with ORIGINAL_AMT.
        FahMultiAmountEnum multiAmountEnum = isProfitCenter ? FahMultiAmountEnum.PRESET_AMT_1 : FahMultiAmountEnum.ORIGINAL_AMT;
        int i = 0;
        Map<Integer, String> EntryNumberMap = new HashMap<>(4);
        for (DynamicObject row : evtruleLine) {
            if (acctInfoMap != null && !acctInfoMap.containsKey(row.getLong("id"))) {
                continue;
            }
            // clearData emptied the grid first, so the appended row is row i.
            getModel().createNewEntryRow("entryentity");
            dataModel.setValue("linetype", row.getLong("entry_linetype.id"), i);
            // The column read is entry_amountid followed by the enum code.
            DynamicExtractFieldValueSetData amount = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_amountid" + multiAmountEnum.getCode()));
            if (amount != null) {
                setAmountField(amount, dataModel, i, mainEntityType, EntryNumberMap);
            }
            // 币别
            DynamicExtractFieldValueSetData currency = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_currencyid" + multiAmountEnum.getCode()));
            if (currency != null) {
                // The currency field path is kept on the row for the amount form, and its long
                // name is shown.
                String currencyField = currency.getFieldValueSetList().get(0).getTextValue();
                dataModel.setValue("entry_currency", currencyField, i);
                dataModel.setValue("currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), i);
            }
            // eventlineruleid links the row to its event line; setEventLine and saveDataToModel
            // both key on it.
            dataModel.setValue("eventlineruleid", row.getLong("id"), i);
            dataModel.setValue("assgrp", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("lineextendfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
          i++;
        }
        //缓存entitynumber
        getPageCache().put("EntryNumberMap", SerializationUtils.serializeToBase64(EntryNumberMap));
    }

    /**
     * Stores the amount field path and its long name on the row and records which entity holds it.
     * Only the first dot-separated segment is looked up: if its parent is the main entity or it is
     * not found, the main entity name is recorded, otherwise the parent entity type's name. With
     * path a.b only a is looked up.
     */
    void setAmountField(DynamicExtractFieldValueSetData amount, IDataModel dataModel, int i, MainEntityType mainEntityType, Map<Integer, String> EntryNumberMap) {
        String amountField = amount.getFieldValueSetList().get(0).getTextValue();
        dataModel.setValue("entry_amount", amountField, i);
        dataModel.setValue("amount_original", FahAcctRuleUtils.getFieldLongName(amountField, mainEntityType), i);
        // 按金额字段所在实体记录分录标识
        String[] entrys = amountField.split("\\.");
        IDataEntityProperty prop = mainEntityType.findProperty(entrys[0]);
        if (prop == null || prop.getParent() instanceof MainEntityType) {
            EntryNumberMap.put(i, mainEntityType.getName());
        } else {
            IDataEntityType parentProp = prop.getParent();
            if (parentProp != null) {
                EntryNumberMap.put(i, parentProp.getName());
            } else {
                EntryNumberMap.put(i, mainEntityType.getName());
            }
        }
    }

    /**
     * 初始化表头信息
     */
    MainEntityType updateHeadInfo(DynamicObject eventRule, MainEntityType mainEntityType, IDataModel dataModel) {
        // Copies event class, event type and source bill from the event rule and shows its
        // business org, business date and booked date paths as long names; a null rule clears
        // them. For a non-null rule the passed entity type is replaced, for null it is returned
        // unchanged.
        if (eventRule != null) {
            // 来源单据
            String billType = eventRule.getString("group.id");
            mainEntityType = EntityMetadataCache.getDataEntityType(billType);
            dataModel.setValue("eventclass", eventRule.getLong("eventclass.id"));
            dataModel.setValue("eventtype", eventRule.getLong("eventtype.id"));
            dataModel.setValue("sourcebill", billType);
            String bizorg = eventRule.getString("bizorg");
            String bizdate = eventRule.getString("bizdate");
            String bookeddate = eventRule.getString("bookeddate");
            dataModel.setValue("bizorg", FahAcctRuleUtils.getFieldLongName(bizorg, mainEntityType));
            dataModel.setValue("bizdata", FahAcctRuleUtils.getFieldLongName(bizdate, mainEntityType));
            dataModel.setValue("bookeddate", FahAcctRuleUtils.getFieldLongName(bookeddate, mainEntityType));
        } else {
            dataModel.setValue("eventclass", null);
            dataModel.setValue("eventtype", null);
            dataModel.setValue("sourcebill", null);
            dataModel.setValue("bizorg", null);
            dataModel.setValue("bizdata", null);
            dataModel.setValue("bookeddate", null);
        }
        return mainEntityType;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Before switching, the grid of the previous purpose is saved into the configuration,
        // since the grid only ever holds one purpose; GROUP_SELECTID still names the old node
        // here, which saveDataToModel relies on.
        TreeNodeClickListener.super.treeNodeClick(evt);
        String nodeId = (String)evt.getNodeId();
        // Root or an empty node disables delete and hides the rule panels.
        boolean isRoot = StringUtils.isEmpty(nodeId) || nodeId.equals("root");
        getView().setEnable(!isRoot, BTNDELETE);
        switchShow(!isRoot);
        String lastNodeId = getPageCache().get(GROUP_SELECTID);
        AcctRuleCfg acctRuleCfg;
        if (StringUtils.isNotEmpty(lastNodeId) && !"root".equals(lastNodeId) && !lastNodeId.equals(nodeId)) {
            acctRuleCfg = saveDataToModel(lastNodeId);
            cacheAcctRuleCfg(acctRuleCfg);
        } else {
            acctRuleCfg = getAcctRuleCfg();
        }
        // The selection moves only now, so updateData fills the grid for the clicked purpose.
        getPageCache().put(GROUP_SELECTID, nodeId);
        Object eventRule = getModel().getValue("eventrule");
        if (eventRule != null) {
            // Header event fields are left alone; only settings and grid are refreshed.
            updateData(acctRuleCfg, (DynamicObject)eventRule, false);
        }
    }

    /**
     * 保存对象信息
     */
    private void saveHeadToModel(AcctRuleCfg acctRuleCfg) {
        // Copies id, name as current locale text plus all languages as JSON, number and event rule
        // id into the configuration; called only at save and publish.
        IDataModel model = getModel();
        acctRuleCfg.setId((Long)getModel().getValue("id"));
        OrmLocaleValue multiLangName = (OrmLocaleValue)getModel().getValue("name");
        acctRuleCfg.setName(((ILocaleString)getModel().getValue("name")).getLocaleValue());
        acctRuleCfg.setMultiLangName(FahSerializeHelper.getInstance().toJSONString(multiLangName));
        acctRuleCfg.setNumber((String)model.getValue("number"));
        acctRuleCfg.setEventRuleId(model.getDataEntity().getLong("eventrule_id"));
    }

    /**
     * Rebuilds one purpose's AcctInfo list from the form: entry 0 holds the header settings and
     * entries 1 to N the grid rows in grid order. Nothing is saved while the root is selected or
     * when the purpose is missing from the configuration.
     */
    private AcctRuleCfg saveDataToModel(String selectedGroup) {
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        // The early exit checks the cached selection, while the purpose written is the one passed
        // in; both callers pass that same selection.
        String nodeId = getPageCache().get(GROUP_SELECTID);
        if (StringUtils.isEmpty(nodeId) || "root".equals(nodeId)) {
            return acctRuleCfg;
        }
        //保存数据--head
        Long groupId = Long.parseLong(selectedGroup);
        AcctPurposeCollection acctPurposeCollection = acctRuleCfg.get(groupId);
        if (acctPurposeCollection == null) {
            return acctRuleCfg;
        }
        // The list is cleared first, and a new AcctInfo is created whenever get returns null.
        acctPurposeCollection.clear();
        //核算目的数据 保存到 AcctInfo 的 0 位置，事件规则关联的核算规则分录保存到1到N
        AcctInfo acctInfo = acctPurposeCollection.get(0);
        if (acctInfo == null) {
            acctInfo = new AcctInfo();
        }
        IDataModel model = getModel();
        // The header AcctInfo always takes seq 0 and records the purpose id as its group id.
        acctInfo.setSeq(0);
        acctInfo.setAcctGroupId(groupId);
        acctInfo.setAcctOrg((Long) model.getDataEntity().getLong("acctorgid"));
        acctInfo.setAcctBook((Long)model.getDataEntity().getLong("acctbookid"));
        acctInfo.setVoucherType((Long)model.getDataEntity().getLong("vouchertypeid"));
        acctInfo.setCreator((Long)model.getDataEntity().getLong("fcreatorid"));
        acctInfo.setAttachment((Long)model.getDataEntity().getLong("attachmentid"));
        acctInfo.setReferenceInformation((Long)model.getDataEntity().getLong("referenceinformationid"));
        acctInfo.setExtendField((Long)model.getDataEntity().getLong("extendfieldid"));
        // The merge rule id comes from the base data field's id column.
        acctInfo.setGroupmergerule(model.getDataEntity().getLong("groupmergerule_id"));
        acctPurposeCollection.add(acctInfo);
        //保存数据--line
        int i = 0;
        for (DynamicObject entry : model.getEntryEntity("entryentity")) {
            // Grid row k becomes seq k starting at 1, so three rows give seqs 1, 2 and 3 after the
            // header's 0.
            i++;
            Integer index = i;
            AcctInfo acctLine = acctPurposeCollection.get(index);
            if (acctLine == null) {
                acctLine = new AcctInfo();
            }
            acctLine.setSeq(index);
            acctLine.setEventLineRuleId(entry.getLong("eventlineruleid"));
            acctLine.setAcctDirection(entry.getString("acctdirection"));
            acctLine.setIsneedmerge(entry.getBoolean("isneedmerge"));
            acctLine.setAmountreverse(entry.getBoolean("amountreverse"));
            acctLine.setEntrydcreverse(entry.getBoolean("entrydcreverse"));
            acctLine.setAmount(entry.getLong("amount_baseid"));
            acctLine.setCurrency(entry.getLong("currencyid"));
            acctLine.setAmtFieldPos(entry.getString("amtfieldpos"));
            acctLine.setExchangeRate(entry.getLong("exchangerateid"));
            acctLine.setAccount(entry.getLong("accountid"));
            acctLine.setAssGrp((Long)entry.getLong("assgrpid"));
            acctLine.setLineExtendField(entry.getLong("lineextendfieldid"));
            acctLine.setComAssist(entry.getLong("comassistid"));
            acctLine.setSummary(entry.getLong("summaryid"));
            acctLine.setCashFlowItem(entry.getLong("cashflowitemid"));
            acctLine.setCashFlowItemAssgrp(entry.getLong( "cashflowitemassgrpid"));
            acctLine.setCashFlowsupItem(entry.getLong("cashflowsupitemid"));
            acctLine.setQuantity(entry.getLong("quantityid"));
            acctLine.setMeasurement(entry.getLong("measurementid"));
            acctLine.setUnitprice(entry.getLong("unitpriceid"));
            acctLine.setBiznumber(entry.getLong("biznumberid"));
            acctLine.setExpiredate(entry.getLong("expiredateid"));
            acctLine.setEbizdate(entry.getLong("ebizdateid"));
            acctPurposeCollection.add(acctLine);
        }
        return acctRuleCfg;
    }

    /**
     * Each call deserializes a new copy from the cache, so changes are lost unless
     * cacheAcctRuleCfg writes them back. With nothing cached a new configuration is returned, and
     * its value-set storage is not set here.
     */
    private AcctRuleCfg getAcctRuleCfg() {
        AcctRuleCfg acctRuleCfg;
        if (!StringUtils.isEmpty(getPageCache().get("AcctRuleCfg"))) {
            acctRuleCfg = SerializationUtils.deSerializeFromBase64(getPageCache().get("AcctRuleCfg"));
        } else {
            acctRuleCfg = new AcctRuleCfg();
        }
        return acctRuleCfg;
    }

    /**
     * Replaces the cached copy that every handler reads.
     */
    private void cacheAcctRuleCfg(AcctRuleCfg acctRuleCfg) {
        getPageCache().put("AcctRuleCfg", SerializationUtils.serializeToBase64(acctRuleCfg));
    }

    /**
     * Opens a multi-select list of enabled purposes, leaving out ids already in the tree; the
     * chosen rows return under accountPurposeSelected.
     */
    private void showAcctPurposeForm() {
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setShowTitle(false);
        para.setBillFormId("fah_evt_accountpurpose");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        ListFilterParameter filterParam = new ListFilterParameter();
        //过滤掉已经选择的
        QFilter filter = new QFilter("enable", "=", "1");
        if (!getSelectedIds().isEmpty()) {
            // The exclusion filter is added only when some purpose has been picked already.
            filter.and(new QFilter("id", "not in", getSelectedIds().toArray()));
        }
        filterParam.setFilter(filter);
        para.setListFilterParameter(filterParam);
        para.setCloseCallBack(new CloseCallBack(this, "accountPurposeSelected"));
        getView().showForm(para);
    }

    /**
     * Decodes a base64 value set; empty text gives null.
     */
    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        return SerializationUtils.deSerializeFromBase64(returnData);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // Closing a child form without a result changes nothing.
        if (returnData == null) {
            return;
        }
        // branchId stays 0 when no value set came back, which zeroes the id field for the
        // map-based callbacks.
        Long branchId = 0L;
        DynamicExtractFieldValueSetData data = null;
        String dynFldDesc = null;
        if (returnData instanceof Map) {
            data = getReturnData((String)((Map)returnData).get("dynFldVal"));
            if (data != null) {
                branchId = data.getBranchId();
                dynFldDesc = (String)((Map)returnData).get("dynFldDesc");
            }
        }
        IDataModel model = getModel();
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        // 回调标识
        String number = evt.getActionId();
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas = acctRuleCfg.getDynamicExtractFieldCfgs();
        switch (number) {
            case "acct_add_entry":
                addNewEntryRows((List<Long>)returnData);
                break;
            case "accountPurposeSelected":
                updateDataAndTree(acctRuleCfg, (ListSelectedRowCollection)returnData);
                break;
            case "vouchertype":
                // The voucher type text comes from the mapping group or from the referenced
                // voucher type's name.
                Long oldId = model.getDataEntity().getLong("vouchertypeid");
                cacheDynamicExtractFieldCfg(valueSetDatas, oldId, data);
                String voucherTypeDesc = "";
                if (data != null) {
                    DynamicExtractFieldValueSet valueSet = data.getFieldValueSetList().get(0);
                    if (ExtractTypeEnum.MAPPING == valueSet.getGetValueType()) {
                        Long mapId = valueSet.getFieldValueSetEntry().get(0).getMappingId();
                        if (mapId != null) {
                            DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                                new QFilter[] {new QFilter("id", "=", mapId)});
                            voucherTypeDesc = map.getString("group");
                        }
                    } else {
                        Long id = valueSet.getRefPropValue();
                        if (id != null) {
                            DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                                new QFilter[] {new QFilter("id", "=", id)});
                            voucherTypeDesc = vouchertype.getString("name");
                        }
                    }
                }
                model.setValue("vouchertype", voucherTypeDesc);
                model.setValue("vouchertypeid", branchId);
                break;
            case "fcreator":
            case "attachment":
                updateCloseBack(valueSetDatas, data, dynFldDesc, number);
                break;
            case "fah_amountset":
                // The amount form returns [ids by name, value sets, amount text]; the three old
                // settings are dropped before the new ones are added.
                Object[] returnDatas = SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                HashMap<String, Long> valueSetId = (HashMap)returnDatas[0];
                //切换金额字段需把币别、汇率、金额删除内存中对应缓存值
                valueSetDatas.removeEx((Long)model.getValue("currencyid"));
                valueSetDatas.removeEx((Long)model.getValue("exchangerateid"));
                valueSetDatas.removeEx((Long)model.getValue("amount_baseid"));
                valueSetDatas.addAll((Collection<DynamicExtractFieldValueSetData>)returnDatas[1]);
                model.setValue("currencyid", valueSetId.get("currency"));//币别
                model.setValue("exchangerateid", valueSetId.get("exchangerate"));//汇率
                Long amountid = valueSetId.get("amount");
                model.setValue("amount_baseid", amountid);//基础金额
                // The amount text is written only when an amount id came back.
                if (amountid != null) {
                    model.setValue("amount_base", returnDatas[2]);
                }
                break;
            case "account":
                Long accountOldId = (Long)model.getValue("accountid");
                // The new account setting is added without removing the old one, and the
                // configuration is cached at once; the old text and id go into the page cache so
                // the switchaccount No branch can restore them.
                cacheDynamicExtractFieldCfg(valueSetDatas, 0L, data);

                cacheAcctRuleCfg(acctRuleCfg);
                if (model.getValue("account") != null) {
                    getPageCache().put("changerelationaccountdesc", model.getValue("account").toString());
                }
                getPageCache().put("changerelationaccountid", String.valueOf(accountOldId));

                String accountDesc = "";
                if (data != null) {
                    DynamicExtractFieldValueSet valueset = data.getFieldValueSetList().get(0);
                    if (ExtractTypeEnum.SOURCE_FIELD == valueset.getGetValueType()) {
                        accountDesc = dynFldDesc;
                    } else if (ExtractTypeEnum.MAPPING == valueset.getGetValueType()) {
                        Long mapId = valueset.getFieldValueSetEntry().get(0).getMappingId();
                        if (mapId != null) {
                            DynamicObject map = QueryServiceHelper.queryOne("fah_valmap_typenew", "group.name group",
                                new QFilter[] {new QFilter("id", "=", mapId)});
                            accountDesc = map.getString("group");
                        }
                        // 引用字段--条件设置--关联关系携带
                    } else if (ExtractTypeEnum.RELATION == valueset.getGetValueType() || ExtractTypeEnum.REFERENCE_FIELD == valueset.getGetValueType()
                            || ExtractTypeEnum.CONDITION_EXTRACT == valueset.getGetValueType()) {
                        accountDesc = dynFldDesc;
                    }
                }
                model.setValue("account", accountDesc);
                // This path returns instead of breaking, so the final caching is skipped; the
                // configuration was already cached above, where a change handler on accountid can
                // read the new setting.
                model.setValue("accountid", branchId);
                return;
            case "assgrp":
                // Dimension, extend field, common dimension and business date results replace the
                // setting under the old id and store the new branch id.
                cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("assgrpid"), data);
                model.setValue("assgrp", dynFldDesc);
                model.setValue("assgrpid", branchId);
                break;
            case "lineextendfield":
                cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("lineextendfieldid"), data);
                model.setValue("lineextendfield", dynFldDesc);
                model.setValue("lineextendfieldid", branchId);
                break;
            case "extendfield":
                cacheDynamicExtractFieldCfg(valueSetDatas, model.getDataEntity().getLong("extendfieldid"), data);
                model.setValue("extendfield", dynFldDesc);
                model.setValue("extendfieldid", branchId);
                break;
            case "comassist":
                cacheDynamicExtractFieldCfg(valueSetDatas, (Long)model.getValue("comassistid"), data);
                model.setValue("comassist", dynFldDesc);
                model.setValue("comassistid", branchId);
                break;
            case "cashflowitem":
                //清空缓存对象
                valueSetDatas.removeEx((Long)model.getValue("cashflowitemid"));
                valueSetDatas.removeEx((Long)model.getValue("cashflowsupitemid"));
                valueSetDatas.removeEx((Long)model.getValue("cashflowitemassgrpid"));
                //存入界面值
                returnDatas = SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                Map<String, String> cashFlowMap = (HashMap)returnDatas[0];
                if (null != cashFlowMap) {
                    for (Map.Entry<String, String> entry : cashFlowMap.entrySet()) {
                        if (StringUtils.isNotEmpty(entry.getValue())) {
                            DynamicExtractFieldValueSetData valueSetData = SerializationUtils.deSerializeFromBase64(entry.getValue());
                            model.setValue(entry.getKey() + "id", valueSetData.getBranchId());
                            valueSetDatas.add(valueSetData);
                        } else {
                            model.setValue(entry.getKey() + "id", FahEventConstant.DEFAULT_LONG_ZERO);
                        }
                    }
                }
                model.setValue("cashflowitem", returnDatas[1]);
                break;
            case "fah_otherfieldset":
                Object[] returnDatas2 = SerializationUtils.deSerializeFromBase64(String.valueOf(returnData));
                // The other-field result is [ids by name, value sets]; the five old settings are
                // dropped before the new ones are added.
                HashMap<String, Long> otherfieldValueSetId = (HashMap)returnDatas2[0];
                //切换字段需把值删除内存中对应缓存值
                valueSetDatas.removeEx((Long)model.getValue("quantityid"));
                valueSetDatas.removeEx((Long)model.getValue("measurementid"));
                valueSetDatas.removeEx((Long)model.getValue("unitpriceid"));
                valueSetDatas.removeEx((Long)model.getValue("biznumberid"));
                valueSetDatas.removeEx((Long)model.getValue("expiredateid"));
                valueSetDatas.addAll((Collection<DynamicExtractFieldValueSetData>)returnDatas2[1]);
                model.setValue("quantityid", otherfieldValueSetId.get("quantity"));//数量
                model.setValue("measurementid", otherfieldValueSetId.get("measurement"));//计量单位
                model.setValue("unitpriceid", otherfieldValueSetId.get("unitprice"));//单价
                model.setValue("biznumberid", otherfieldValueSetId.get("biznumber"));//业务编号
                model.setValue("expiredateid", otherfieldValueSetId.get("expiredate"));//到期日
                model.setValue("otherfield", ResManager.loadKDString("已设置", "FahAcctRuleEdit_01", "fi-ai-formplugin"));
                break;
            // Callback ids ending in # are converted by DynFieldValueSetUtil; a null tuple leaves
            // the field unchanged.
            case "summary#":
                PairTuple<DynamicExtractFieldValueSetData, String> dataTuple = DynFieldValueSetUtil
                    .convertToDataOfExpression(returnData, this.getAcctRuleId(), "fah_acctrule", "summary");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    valueSetDatas.removeEx((Long)model.getValue("summaryid"));
                    model.setValue("summary", dataTuple.getValue());
                    model.setValue("summaryid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            case "referenceinformation#":
                dataTuple = DynFieldValueSetUtil
                    .convertToDataOfExpression(returnData, this.getAcctRuleId(), "fah_acctrule", "referenceinformation");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    valueSetDatas.removeEx(model.getDataEntity().getLong("referenceinformationid"));
                    model.setValue("referenceinformation", dataTuple.getValue());
                    model.setValue("referenceinformationid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            case "fcreator#":
                dataTuple = DynFieldValueSetUtil
                    .convertToDataOfBillField(returnData, this.getAcctRuleId(), "fah_acctrule", "fcreator");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    valueSetDatas.removeEx(model.getDataEntity().getLong("fcreatorid"));
                    model.setValue("fcreator", dataTuple.getValue());
                    model.setValue("fcreatorid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            case "attachment#":
                dataTuple = DynFieldValueSetUtil
                    .convertToDataOfBillField(returnData, this.getAcctRuleId(), "fah_acctrule", "attachment");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    valueSetDatas.removeEx(model.getDataEntity().getLong("attachmentid"));
                    model.setValue("attachment", dataTuple.getValue());
                    model.setValue("attachmentid", data.getBranchId());
                    valueSetDatas.add(data);
                }
                break;
            // For voucher type, the constant's voucher type name overwrites the text returned in
            // the tuple.
            case "vouchertype#":
                dataTuple = DynFieldValueSetUtil
                    .convertToDataOfConstant(returnData, this.getAcctRuleId(), "fah_acctrule", "vouchertype");
                if (null != dataTuple) {
                    data = dataTuple.getKey();
                    valueSetDatas.removeEx(model.getDataEntity().getLong("vouchertypeid"));
                    model.setValue("vouchertype", dataTuple.getValue());
                    model.setValue("vouchertypeid", data.getBranchId());
                    valueSetDatas.add(data);
                    //常量
                    Long id = data.getFieldValueSetList().get(0).getRefPropValue();
                    if (id != null) {
                        DynamicObject vouchertype = QueryServiceHelper.queryOne("gl_vouchertype", "name",
                                new QFilter[]{new QFilter("id", "=", id)});
                        model.setValue("vouchertype", vouchertype.get("name"));
                    }
                }
                break;
            case "ebizdate":
                //缓存取值配置
                cacheDynamicExtractFieldCfg(valueSetDatas, (Long) model.getValue("ebizdateid"), data);
                model.setValue("ebizdate", dynFldDesc);
                model.setValue("ebizdateid", branchId);
                break;
            default:break;
        }

        // 把修改的数据做缓存
        cacheAcctRuleCfg(acctRuleCfg);
    }


    /**
     * Inserts rows for the chosen line types at the position of their event line, so the grid
     * keeps event line order. i advances past lines already in the grid and after each inserted
     * row. Example: event lines A, B, C with A and C present and B chosen insert B at index 1.
     */
    void addNewEntryRows(List<Long> returnDataList) {
        DynamicObject eventRule = (DynamicObject)getModel().getValue("eventrule");
        if (eventRule == null) {
            return;
        }
        IDataModel dataModel = getModel();
        // 过滤缓存存在的
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity("entryentity");
        Map<Long, DynamicObject> acctRuleMap = new HashMap<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            // Keyed by line type, so grid rows are matched to event lines by type.
            acctRuleMap.put(dynamicObject.getLong("linetype.id"), dynamicObject);
        }
        String nodeId = getPageCache().get(GROUP_SELECTID);
        DynamicObjectCollection evtRuleLine = eventRule.getDynamicObjectCollection("evtrule_line");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(eventRule.getString("group.id"));
        AcctRuleCfg acctRuleCfg = getAcctRuleCfg();
        // 根据核算目的中“是否利润中心核算”的勾选情况，选择金额取值字段
        Boolean isProfitCenter = Optional.ofNullable(acctRuleCfg).map(a -> a.get(Long.parseLong(nodeId))).map(AcctPurposeCollection::isProfitCenter).orElse(false);
        FahMultiAmountEnum multiAmountEnum = isProfitCenter ? FahMultiAmountEnum.PRESET_AMT_1 : FahMultiAmountEnum.ORIGINAL_AMT;
        int i = 0;
        String cachedEntryNumbers = getPageCache().get("EntryNumberMap");
        Map<Integer, String> entryNumberMap = StringUtils.isEmpty(cachedEntryNumbers) ? new HashMap<>(4)
            : SerializationUtils.deSerializeFromBase64(cachedEntryNumbers);
        for (DynamicObject row : evtRuleLine) {
            long lineTypeId = row.getLong("entry_linetype.id");
            DynamicObject dynamicObject = acctRuleMap.get(lineTypeId);
            if (dynamicObject != null) {
                i++;
                continue;
            }
            // Lines neither present nor chosen are skipped without moving i.
            if (!returnDataList.contains(lineTypeId)) {
                continue;
            }
            // 添加行
            getModel().insertEntryRow("entryentity", i);
            entryNumberMap = shiftEntryNumbers(entryNumberMap, i);
            dataModel.setValue("linetype", lineTypeId, i);
            DynamicExtractFieldValueSetData amount = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_amountid" + multiAmountEnum.getCode()));
            if (amount != null) {
                setAmountField(amount, dataModel, i, mainEntityType, entryNumberMap);
            }
            //缓存entitynumber
            getPageCache().put("EntryNumberMap", SerializationUtils.serializeToBase64(entryNumberMap));
            // 币别
            DynamicExtractFieldValueSetData currency = ExtractFieldUtils.loadDynamicExtractFieldValueSetData(row.getLong("entry_currencyid" + multiAmountEnum.getCode()));
            if (currency != null) {
                String currencyField = currency.getFieldValueSetList().get(0).getTextValue();
                dataModel.setValue("entry_currency", currencyField, i);
                dataModel.setValue("currency", FahAcctRuleUtils.getFieldLongName(currencyField, mainEntityType), i);
            }
            dataModel.setValue("eventlineruleid", row.getLong("id"), i);
            dataModel.setValue("assgrp", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("lineextendfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("cashflowitem", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            dataModel.setValue("otherfield", ResManager.loadKDString("未设置", "FahAcctRuleEdit_02", "fi-ai-formplugin"), i);
            i++;
        }
    }

    /**
     * Moves every row index at or after from one place down, matching a row inserted at from.
     */
    private static Map<Integer, String> shiftEntryNumbers(Map<Integer, String> source, int from) {
        Map<Integer, String> shifted = new HashMap<>(source.size() + 1);
        for (Map.Entry<Integer, String> entry : source.entrySet()) {
            int key = entry.getKey();
            shifted.put(key >= from ? key + 1 : key, entry.getValue());
        }
        return shifted;
    }

    /**
     * Used for fcreator and attachment: a null result clears the text and drops the old setting,
     * otherwise the old setting is replaced and the new branch id stored.
     */
    private void updateCloseBack(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas, DynamicExtractFieldValueSetData data, String dynFldDesc, String number) {
        IDataModel model = getModel();
        Long oldId = (Long)model.getValue(number + "id");
        if (data == null) {
            model.setValue(number, null);
            cacheDynamicExtractFieldCfg(valueSetDatas, oldId, null);
            return;
        }
        model.setValue(number, dynFldDesc);
        cacheDynamicExtractFieldCfg(valueSetDatas, oldId, data);
        model.setValue(number + "id", data.getBranchId());
    }

    /**
     * Adds each picked purpose not already in the configuration as a tree node and as an empty
     * collection with a new group id from t_fah_evt_acctgroup, its profit-center flag, and the
     * next sequence. Example: GROUP_MAXSEQ 3 and two new purposes give seqs 3 and 4 and leave 5
     * cached.
     */
    private void updateDataAndTree(AcctRuleCfg acctRuleCfg, ListSelectedRowCollection returnData) {
        TreeView tree = getView().getControl(LEFT_TREE);
        if (returnData.isEmpty()) {
            return;
        }
        List<Long> ids = getSelectedIds();
        for (ListSelectedRow listSelectedRow : returnData) {
            Long id = (Long)listSelectedRow.getPrimaryKeyValue();
            if (acctRuleCfg.get(id) != null) {
                continue;
            }
            ids.add(id);
            TreeNode node = new TreeNode();
            node.setText(listSelectedRow.getName());
            node.setId(String.valueOf(id));
            node.setParentid("root");
            tree.addNode(node);
            AcctPurposeCollection acctPurposeCollection = new AcctPurposeCollection();
            long groupId = DB.genLongId("t_fah_evt_acctgroup");
            acctPurposeCollection.setAcctPurposeId(id);
            //从核算目的上加载是否利润中心
            boolean isProfitCenter = FahAcctRuleDaoImpl.isProfitCenterAcct(id);
            acctPurposeCollection.setProfitCenter(isProfitCenter);
            acctPurposeCollection.setId(groupId);
            int maxSeq = Integer.parseInt(getPageCache().get(GROUP_MAXSEQ));
            acctPurposeCollection.setSeq(maxSeq);
            acctPurposeCollection.setName(listSelectedRow.getName());
            getPageCache().put(GROUP_MAXSEQ, String.valueOf(maxSeq + 1));
            acctRuleCfg.add(acctPurposeCollection);
        }
        // The tree selection does not move, so the grid keeps showing the current purpose.
        getView().setEnable(true, BTNDELETE);
        cacheSelectedIds(ids);
    }

    /**
     * Shows the header and line rule panels and hides the purpose placeholder, or the reverse.
     */
    private void switchShow(boolean isShowData) {
        getView().setVisible(isShowData, "publicinfo_flex", "lineinfo_flex");
        getView().setVisible(!isShowData, "acctpurposeflex");
    }

    /**
     * Replaces a value set: removes the one under id, then adds the new one if given; with null
     * data this is a plain removal. Only the storage passed in changes, so the caller must still
     * cache the configuration.
     */
    private void cacheDynamicExtractFieldCfg(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas, Long id, DynamicExtractFieldValueSetData data) {
        valueSetDatas.removeEx(id);
        if (data != null) {
            valueSetDatas.add(data);
        }
    }

    /**
     * Returns a freshly deserialized list of purpose ids in tree order, so callers must call
     * cacheSelectedIds after changing it; an empty cache is seeded with an empty list.
     */
    private List<Long> getSelectedIds() {
        List<Long> selectedIds;
        if (!StringUtils.isEmpty(getPageCache().get("acctPurposeSelectId"))) {
            selectedIds = SerializationUtils.deSerializeFromBase64(getPageCache().get("acctPurposeSelectId"));
        } else {
            selectedIds = new LinkedList<>();
            cacheSelectedIds(selectedIds);
        }
        return selectedIds;
    }

    private void cacheSelectedIds(List<Long> selectedIds) {
        getPageCache().put("acctPurposeSelectId", SerializationUtils.serializeToBase64(selectedIds));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // On save or publish, the license check runs, the current grid is folded into the selected
        // purpose, the header is copied in, and the whole configuration goes into cfgjson.
        FormOperate formOperate = (FormOperate)args.getSource();
        if ("savenew".equals(formOperate.getOperateKey()) || "publish".equals(formOperate.getOperateKey())) {
            LicenseUtil.checkFahLicenseWithTips(getView());
            //保存、发布时候创建数据
            AcctRuleCfg acctRuleCfg = saveDataToModel(getPageCache().get(GROUP_SELECTID));
            saveHeadToModel(acctRuleCfg);
            // 缓存配置并写入配置json
            cacheAcctRuleCfg(acctRuleCfg);
            getModel().setValue("cfgjson", FahSerializeHelper.toJsonString(acctRuleCfg));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save or publish the form counts as unchanged, and publish also
        // disables save.
        if (("savenew".equals(args.getOperateKey()) || "publish".equals(args.getOperateKey())) && args.getOperationResult().isSuccess()) {
            getModel().setDataChanged(false);
            // 发布后置灰保存按钮
            if ("publish".equals(args.getOperateKey())) {
                getView().setEnable(false, "bar_save");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Merge rules are filtered to the selected purpose's group id; a purpose node must be
        // selected, because the id is parsed as a number.
        String key = ((Control) evt.getSource()).getKey();
        // 过滤掉其他groupId
        if ("groupmergerule".equals(key)) {
            String nodeId = getPageCache().get(GROUP_SELECTID);
            ListShowParameter par = (ListShowParameter) evt.getFormShowParameter();
            par.setFormId("bos_listf7");
            evt.getCustomQFilters().add(new QFilter("group.id", "=", Long.parseLong(nodeId)));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check when the form closes.
        e.setCheckDataChange(false);
    }

    // 科目为关联关系携带时，限定取值方式
    private void setRealtionSetPlugin(FormShowParameter fsp) {
        // Reads the focused row's account setting; when its first entry is RELATION, function_ext
        // tells the child form to offer relation extraction only.
        int subindex = getModel().getEntryCurrentRowIndex("entryentity");
        Object account = getModel().getValue("accountid", subindex);
        if(account != null){
            AcctRuleCfg acctRuleCfg = this.getAcctRuleCfg();
            BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas = acctRuleCfg.getDynamicExtractFieldCfgs();
            DynamicExtractFieldValueSetData valueSetData = valueSetDatas.get(ObjectConverterFactory.getLong(account));
            if(valueSetData != null && valueSetData.getFieldValueSetList().get(0).getGetValueType() == ExtractTypeEnum.RELATION){
                // 分录选择为关联关系,设置只能选择关联关系的取值方式
                fsp.setCustomParam("function_ext", JSON.toJSONString(Collections.singletonList(ExtractModeEnum.RELATION)));
            }
        }
    }
}
