/*
 * Backs the edit form for an event dispatch scheme, with up to ten numbered entry grids whose
 * fields, buttons and operations share key prefixes and a numeric suffix from 1 to 10. Each
 * platform event decodes that suffix with getEntrySeq and hands the view, model and page cache to
 * the dispatch utility classes. The page cache is the shared state between requests: it holds the
 * init flag, the focused tree org id, the own-org list, the batch id, the tree node map and the
 * duplicate-check result. A left org tree lets the user switch between organisations. Leaving one
 * org stores its entry values as temp data before the entries are rebuilt for the next org. Modal
 * child forms are opened with a close callback whose action id is the triggering key, and
 * closedCallBack routes their return data back by that same key.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.enums.PermissonType;
import kd.fi.v2.fah.constant.event.FahEventDispatchSchemeConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.config.event.FahDispatchRuleDaoImpl;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahDispSchemeWithConditionSetUtils;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeDataUtil;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeInitUtil;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeOpUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.util.EventDispatchSchemeUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.OperationLogUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Implements the click, row-click, tree-node-click and search-enter listener interfaces itself, so
 * registerListener can pass this to every control and all events arrive in the switch statements
 * below.
 */
public class FahEventDispatchSchemePlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener, TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        // Wires every control this plugin reacts to. A key that is not registered here never
        // reaches itemClick, click, entryRowClick, treeNodeClick or search.
        super.registerListener(e);
        // Both toolbars are routed to itemClick. Their item keys (bar_org, tree_addrow, bar_enable
        // and so on) share one switch there.
        this.addItemClickListeners("tbmain", "treetb");
        this.addClickListeners("event_scheme_set","btn_addrow","fieldsettingview");
        // Each constant here is a group of keys, one per numbered entry. Registering the whole
        // group lets click() serve conditionfld1..10, btn_new1..10 and the other numbered buttons.
        this.addClickListeners(FahEventDispatchSchemeConstant.KEY_CONDITION_FLD_S);
        this.addClickListeners(FahEventDispatchSchemeConstant.KEY_EVENT_SCHEME_SET_S);
        this.addClickListeners(FahEventDispatchSchemeConstant.BTN_DEL_REF_S);
        this.addClickListeners(FahEventDispatchSchemeConstant.BTN_EDIT_S);
        this.addClickListeners(FahEventDispatchSchemeConstant.BTN_REFORCOPY_S);
        this.addClickListeners(FahEventDispatchSchemeConstant.BTN_NEW_S);
        TreeView tree =  this.getView().getControl("treeviewap");
        tree.addTreeNodeClickListener(this);
        // Attaches one row-click listener per duplicate-entry grid. entryRowClick tells them apart
        // by the grid key.
        for (String keyDupEntry : FahEventDispatchSchemeConstant.KEY_DUP_ENTRY_S) {
            EntryGrid dupEntry = (EntryGrid) this.getControl(keyDupEntry);
            dupEntry.addRowClickListener(this);
        }
        // Enter in the search box calls search(), which steps through the matching tree nodes.
        Search s =  this.getView().getControl("searchap");
        s.addEnterListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Declares the entry containers as custom controls. onGetControl can then supply their
        // runtime controls, which are built in setView.
        this.getView().addCustomControls(new String[] {"entryentity"});

        this.getView().addCustomControls(FahEventDispatchSchemeConstant.KEY_ENTRY_ENTITY_S);
    }

    /**
     * Runs the entry layout build only once per page cache, because the "isInit" flag written
     * below makes later calls skip it.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // The flag is read before it is written. On the first call the key is absent, so
        // StringUtils.isEmpty returns true and the entry layout is created and cached.
        boolean isNeedInit = StringUtils.isEmpty(this.getPageCache().get("isInit"));
        if(isNeedInit){
            FahEventDispatchSchemeInitUtil.createAndCacheEntryAp(this.getView(),getPageCache());
        }
        this.getPageCache().put("isInit", "true");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Forwards every control lookup to the init utility along with the page cache. Dynamically
        // built entry controls come from what createAndCacheEntryAp stored.
        FahEventDispatchSchemeInitUtil.onGetControl(this.getView(),getModel(),getPageCache(),e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original entity type is cloned rather than changed in place. The extra entry
        // properties are registered on the copy, and the copy is handed back through
        // setNewEntityType.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // Wraps the checked clone failure in a KDException, which carries the original
            // exception and its message in an ErrorCode, so the caller gets an unchecked platform
            // exception.
            throw new KDException(ex, new ErrorCode("LoadCustomControlMetasSample", ex.getMessage()), new Object[0]);
        }
        FahEventDispatchSchemeInitUtil.registerEntryProp(this.getView(),getPageCache(),newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // For a new record the primary key is set first, before initOrg reads the model, and the
        // tab area stays hidden until the record is shown.
        FahEventDispatchSchemeInitUtil.setPKId(getModel());
        FahEventDispatchSchemeInitUtil.initOrg(this.getView(),getModel(),this.getPageCache());
        this.getView().setVisible(Boolean.FALSE,FahEventDispatchSchemeConstant.KEY_TAB_AP_S);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The two init helpers write into the model between beginInit and endInit, so their values
        // load as initial data rather than as user edits.
        getModel().beginInit();

        FahEventDispatchSchemeInitUtil.initFieldSetting(this.getView(),getModel());
        FahEventDispatchSchemeInitUtil.initBillDispatchArea(this.getView(),getModel());

        getModel().endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Before any branch runs, the creating org is cached as the tree's current org. Later
        // reads of getTreeOrgId in this page start from the creating org.
        Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(getModel());
        FahEventDispatchSchemeDataUtil.cacheTreeOrgId(this.getPageCache(), createOrgId);
        FahEventDispatchSchemeInitUtil.initBizOrgComboItems(this.getView(), getModel());
        // The condition data cache is seeded with the record id converted to a Long. For an
        // unsaved record this is the id just set by setPKId in afterCreateNewData.
        FahDispSchemeWithConditionSetUtils.initEntryConditionDataCache(this.getPageCache(),
                ObjectConverterFactory.getLong(this.getModel().getValue("id")));
        boolean copy = FahFormUtils.isCopy(this.getView());
        boolean addNew = FahFormUtils.isAddNew(this.getView());
        // Copy is tested before add-new, so a copied record always takes the copy branch. Only a
        // record that is neither copy nor new gets the edit setup, the duplicate check and the
        // status style.
        if(copy){
            FahEventDispatchSchemeInitUtil.initCopy(this.getView(),getModel(),this.getPageCache());
        } else if(addNew){
            FahEventDispatchSchemeInitUtil.initNew(this.getView(),getModel(),this.getPageCache());
        }else{
            //处理表头字段控制逻辑
            FahEventDispatchSchemeInitUtil.initEdit(this.getView(),getModel(),this.getPageCache());
            //检测分录重复
            FahEventDispatchSchemeOpUtil.checkDuplicate(this,this.getView(),getModel(),this.getPageCache(),true);
            FahEventDispatchSchemeInitUtil.setFieldStyle(this.getView(), "checkstatus",(String) getModel().getValue("checkstatus"));
        }
        // The org tree panel and its hide button start hidden in every mode. Only the bar_custom
        // item makes the tree panel visible.
        this.getView().setVisible(Boolean.FALSE,new String[]{"treepanel","bar_hidecustom","splitcontainerap"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set entry is read. The row index and the old and new values all
        // come from that one entry, even when a single event carries several changes.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (propertyName){
            case "checkstatus":
                FahEventDispatchSchemeInitUtil.setFieldStyle(this.getView(),"checkstatus",(String)newValue);
                break;
            case "event_scheme_set":
            case "event_scheme_set1":
            case "event_scheme_set2":
            case "event_scheme_set3":
            case "event_scheme_set4":
            case "event_scheme_set5":
            case "event_scheme_set6":
            case "event_scheme_set7":
            case "event_scheme_set8":
            case "event_scheme_set9":
            case "event_scheme_set10":
                // Clearing a scheme text field also clears its hidden id field in the same row.
                // The id key is built from the prefix and the sequence, so with a sequence of 3
                // the target is event_scheme_id3.
                if(StringUtils.isEmpty(newValue)){
                    int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(propertyName, "event_scheme_set");
                    getModel().setValue("event_scheme_id"+entrySeq,null,rowIndex);
                }
                break;
            case "conditionfld1":
            case "conditionfld2":
            case "conditionfld3":
            case "conditionfld4":
            case "conditionfld5":
            case "conditionfld6":
            case "conditionfld7":
            case "conditionfld8":
            case "conditionfld9":
            case "conditionfld10":
                FahEventDispatchSchemeOpUtil.propConditionFld(this.getView(),this.getModel(),this.getPageCache(),propertyName,e.getChangeSet());
                break;
            case "valuesetting_type1":
            case "valuesetting_type2":
            case "valuesetting_type3":
            case "valuesetting_type4":
            case "valuesetting_type5":
            case "valuesetting_type6":
            case "valuesetting_type7":
            case "valuesetting_type8":
            case "valuesetting_type9":
            case "valuesetting_type10":
                // The value-setting helpers take a zero-based index, so the 1-based sequence is
                // reduced by one: a sequence of 4 becomes index 3.
                int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(propertyName, "valuesetting_type");
                FahDispSchemeWithConditionSetUtils.changeBySetType(this.getView(), newValue, entrySeq -1);
                break;
            case "valsettingid1":
            case "valsettingid2":
            case "valsettingid3":
            case "valsettingid4":
            case "valsettingid5":
            case "valsettingid6":
            case "valsettingid7":
            case "valsettingid8":
            case "valsettingid9":
            case "valsettingid10":
                //赋值方式
                int seq = FahEventDispatchSchemeDataUtil.getEntrySeq(propertyName, "valsettingid")-1;
                FahDispSchemeWithConditionSetUtils
                        .clearEntryConditionDataById(this.getView(), seq, newValue);
                break;
            default:
        }
        //entryChanged
        String entryNumber = Optional.of(e).map(PropertyChangedArgs::getProperty).map(IDataEntityProperty::getParent).map(IMetadata::getName).orElse("");
        // This second switch runs after the first one, so a field inside entryentity1..10 can
        // trigger both its own handler and the serial-number update for its entry.
        switch (entryNumber){
            case "entryentity1":
            case "entryentity2":
            case "entryentity3":
            case "entryentity4":
            case "entryentity5":
            case "entryentity6":
            case "entryentity7":
            case "entryentity8":
            case "entryentity9":
            case "entryentity10":
                FahEventDispatchSchemeOpUtil.updateSerialNumber(this.getView(),this.getModel(), this.getPageCache(),entryNumber,e.getChangeSet());
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "bar_org":
                // A user without the apply-org permission gets an error and no dialog opens.
                if(!PermUtils.hasPermission(PermissonType.APPLY_ORG.getPermId(),"fah_evt_dispatch_scheme")){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "当前用户没有“适用组织”权限，请联系管理员。","FahEventDispatchSchemePlugin_22","fi-ai-formplugin"));
                    return;
                }
                //适用组织
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("fah_valmap_type_orgedit");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("MAP_TYPE_ID", FahFormUtils.getPKId(this.getModel()));
                parameter.setCustomParam("createorg", this.getModel().getValue("org_id"));
                parameter.setCustomParam("pageFrom", "fah_evt_dispatch_scheme");
                parameter.setCustomParam("OWN_ORG_LIST_CACHE", FahEventDispatchSchemeDataUtil.getOwnOrg(this.getPageCache()));
                // Passes the stored duplicate-check result from the page cache, so the child form
                // can see the duplicates found by the last check.
                parameter.setCustomParam("dispatchDupcheck",this.getPageCache().get("DUP_CHECK_RESULT"));
                parameter.setCustomParam("sourcePage","fah_evt_dispatch_scheme");
                // checkstatus "0" is forwarded only when the form is in edit mode and the model's
                // checkstatus is exactly "0". Otherwise the parameter is not set.
                if(FahFormUtils.isEdit(this.getView()) && "0".equals((String)this.getModel().getValue("checkstatus"))){
                    parameter.setCustomParam("checkstatus","0");
                }
                parameter.setCloseCallBack(new CloseCallBack(this,"bar_org"));
                this.getView().showForm(parameter);
                break;
            case "tree_addrow":
                // Opens the same org editor in "selectCustom" mode. The result comes back under
                // "tree_addrow" as a Base64-serialized list of selected orgs.
                Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(getModel());
                FormShowParameter parameter1 = new FormShowParameter();
                parameter1.setFormId("fah_valmap_type_orgedit");
                parameter1.getOpenStyle().setShowType(ShowType.Modal);
                parameter1.setCustomParam("MAP_TYPE_ID", FahFormUtils.getPKId(this.getModel()));
                parameter1.setCustomParam("createorg", createOrgId);
                parameter1.setCustomParam("mode", "selectCustom");
                parameter1.setCustomParam("OWN_ORG_LIST_CACHE", FahEventDispatchSchemeDataUtil.getOwnOrg(this.getPageCache()));
                // The permitted orgs are computed here from the creating org, the own-org list,
                // the form id and the record key. They are serialized to Base64 so they can travel
                // as a custom parameter.
                parameter1.setCustomParam("permorg",
                        SerializationUtils.serializeToBase64(
                                PermUtils.getAllPermOrgs(createOrgId, FahEventDispatchSchemeDataUtil.getOwnOrg(this.getPageCache())
                                        , false, "fah_evt_dispatch_scheme", FahFormUtils.getPKId(this.getModel()))));
                parameter1.setCloseCallBack(new CloseCallBack(this,"tree_addrow"));
                this.getView().showForm(parameter1);
                break;
            case "tree_deleterow":
                // 删除所有临时数据
                FahEventDispatchSchemeOpUtil.updateAllTempData(this.getModel(), this.getPageCache(),FahEventDispatchSchemeDataUtil.getTreeOrgId(this.getPageCache()),true);
                TreeView tree =  this.getControl("treeviewap");
                String focusNodeId = tree.getTreeState().getFocusNodeId();
                // The root node and the creating org's node can never be removed. Either case
                // shows a tip and stops.
                if("root".equals(focusNodeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。","FahEventDispatchSchemePlugin_1","fi-ai-formplugin"));
                    return;
                }else if(focusNodeId.equals(ObjectConverterFactory.getString(this.getModel().getValue("org_id")))){
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除创建组织的节点。","FahEventDispatchSchemePlugin_2","fi-ai-formplugin"));
                    return;
                }else if(FahDispatchRuleDaoImpl.isExistData(FahFormUtils.getPKId(this.getModel()), ObjectConverterFactory.getLong(focusNodeId), null, FahEventDispatchSchemeDataUtil.getBatchId(this.getPageCache()))){
                    this.getView().showConfirm(ResManager.loadKDString("该组织下已维护个性化映射数据，确定删除？","FahEventDispatchSchemePlugin_3","fi-ai-formplugin"), MessageBoxOptions.YesNo,new ConfirmCallBackListener("tree_deleterow", this));
                    break;
                }
                //重置该组织事件分流规则设置信息
                FahDispSchemeWithConditionSetUtils.resetValueSettingData(this.getView(), ObjectConverterFactory.getLong(focusNodeId),true);
                //调用更改状态方法
                switchCustomStatus(Boolean.FALSE,focusNodeId);
                tree.deleteNode(focusNodeId);
                break;
            case "bar_custom":
                // Showing the custom-org tree needs its own permission, separate from the
                // apply-org permission.
                if(!PermUtils.hasPermission(PermissonType.SHOW_CUSTOM_ORG.getPermId(),"fah_evt_dispatch_scheme")){
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "当前用户没有显示个性化组织权限。","FahEventDispatchSchemePlugin_21","fi-ai-formplugin"));
                    return;
                }
                // 显示维护个性化组织
                showLeftTree();
                this.getView().setVisible(Boolean.FALSE,new String[]{"bar_custom"});
                this.getView().setVisible(Boolean.TRUE,new String[]{"bar_hidecustom"});
                break;
            case "bar_hidecustom":
                this.getView().setVisible(Boolean.TRUE,new String[]{"bar_custom"});
                this.getView().setVisible(Boolean.FALSE,new String[]{"bar_hidecustom","treepanel"});
                break;
            case "bar_close":
                // The model is marked unchanged before close so that closing does not stop on
                // unsaved edits. beforeClosed also turns off the data-change check.
                this.getModel().setDataChanged(false);
                this.getView().close();
                break;
            case "bar_disable":
                // 禁用
                if(!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(),"fah_evt_dispatch_scheme")) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("没有“事件分流规则”的“禁用”权限，请联系管理员。", "FahEventDispatchSchemePlugin_25",
                                    "fi-ai-formplugin"));
                    return;
                }
                // 执行禁用操作
                if("0".equals(this.getModel().getValue("enable"))){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "规则已禁用，无需禁用。","FahEventRulePlugin_7","fi-ai-formplugin"));
                    return;
                }
                // The stored record is switched first. The model field is then updated to match,
                // and the operation log entry is written with the record number.
                FahDispatchRuleDaoImpl.switchEnable(Collections.singletonList(FahFormUtils.getPKId(getModel())),"0");
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "禁用成功。","FahEventRulePlugin_8","fi-ai-formplugin"));
                this.getModel().setValue("enable","0");
                OperationLogUtils.addLog("fah_evt_dispatch_scheme",
                        ResManager.loadKDString(
                                "禁用","FahEventRulePlugin_20","fi-ai-formplugin"),
                        String.format(ResManager.loadKDString(
                                "编码%s禁用成功。","FahEventRulePlugin_18","fi-ai-formplugin"),getModel().getValue("number")));
                break;
            case "bar_enable":
                // 启用
                if(!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(),"fah_evt_dispatch_scheme")) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前用户没有“启用”权限。", "FahEventGenRuleList_17",
                                    "fi-ai-formplugin"));
                    return;
                }
                // 执行启用操作
                if("1".equals(this.getModel().getValue("enable"))){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "规则已启用，无需启用。","FahEventRulePlugin_9","fi-ai-formplugin"));
                    return;
                }
                // Enabling is refused when validateDupOrg returns false. In that case nothing is
                // written and no log entry is made.
                boolean valid = FahEventDispatchSchemeOpUtil.validateDupOrg(this.getView(),this.getModel(),this.getPageCache());
                if(!valid){
                    return;
                }
                FahDispatchRuleDaoImpl.switchEnable(Collections.singletonList(FahFormUtils.getPKId(getModel())),"1");
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "启用成功。","FahEventRulePlugin_10","fi-ai-formplugin"));
                this.getModel().setValue("enable","1");
                OperationLogUtils.addLog("fah_evt_dispatch_scheme",
                        ResManager.loadKDString(
                                "启用","FahEventRulePlugin_21","fi-ai-formplugin"),
                        String.format(ResManager.loadKDString(
                                "编码“%1$s”启用成功。","FahEventRulePlugin_19","fi-ai-formplugin"),getModel().getValue("number")));
                break;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered control is identified by its key. The numbered keys are matched as
        // literals and reduced to a sequence with getEntrySeq.
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "conditionfld1":
            case "conditionfld2":
            case "conditionfld3":
            case "conditionfld4":
            case "conditionfld5":
            case "conditionfld6":
            case "conditionfld7":
            case "conditionfld8":
            case "conditionfld9":
            case "conditionfld10":
                int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "conditionfld");
                // The current values are saved as temp data for the focused tree org before the
                // condition dialog opens, so the dialog's callback starts from stored data.
                Long treeOrgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(this.getPageCache());
                //调用更新分流字段值方法
                FahEventDispatchSchemeOpUtil.updateTempData(this.getModel(),this.getPageCache(),treeOrgId,entrySeq,true);
                //调用分流字段设置方法，参数：视图、模型、分流字段文本框key
                FahEventDispatchSchemeOpUtil.showConditionSetting(this,this.getView(),this.getModel(),key);
                break;
            case "event_scheme_set":
            case "event_scheme_set1":
            case "event_scheme_set2":
            case "event_scheme_set3":
            case "event_scheme_set4":
            case "event_scheme_set5":
            case "event_scheme_set6":
            case "event_scheme_set7":
            case "event_scheme_set8":
            case "event_scheme_set9":
            case "event_scheme_set10":
                //调用事件分流方案设置方法
                FahEventDispatchSchemeOpUtil.showEventScheme(this,this.getView(),this.getModel(),this.getPageCache(),key);
                break;
            case "fieldsettingview":
                //调用单据展示区设置方法
                FahEventDispatchSchemeOpUtil.showDispBillArea(this,this.getView(),this.getModel());
                break;
            case "btn_reforcopy1":
            case "btn_reforcopy2":
            case "btn_reforcopy3":
            case "btn_reforcopy4":
            case "btn_reforcopy5":
            case "btn_reforcopy6":
            case "btn_reforcopy7":
            case "btn_reforcopy8":
            case "btn_reforcopy9":
            case "btn_reforcopy10":
                // 事件分流规则复制参考
                // 获取源单编码
                String srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(this.getModel());
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "btn_reforcopy");
                FahDispSchemeWithConditionSetUtils.showFahConditionSettingList(
                        this, this.getView(), this.getModel(), key, srcBillNumber, entrySeq);
                break;
            case "btn_new1":
            case "btn_new2":
            case "btn_new3":
            case "btn_new4":
            case "btn_new5":
            case "btn_new6":
            case "btn_new7":
            case "btn_new8":
            case "btn_new9":
            case "btn_new10":
                // 新增事件分流规则
                // 获取源单编码
                srcBillNumber = FahEventDispatchSchemeDataUtil.getSrcBillNumber(this.getModel());
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "btn_new");
                FahDispSchemeWithConditionSetUtils.showFahConditionSettingNew(
                        this, this.getView(), key, srcBillNumber, entrySeq);
                break;
            case "btn_edit1":
            case "btn_edit2":
            case "btn_edit3":
            case "btn_edit4":
            case "btn_edit5":
            case "btn_edit6":
            case "btn_edit7":
            case "btn_edit8":
            case "btn_edit9":
            case "btn_edit10":
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "btn_edit");
                // The sequence picks the setting-id field: a sequence of 2 reads element 1 of
                // KEY_VALUE_SETTING_ID_S, which is the second entry's setting id.
                String keyValueSettingId = FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_ID_S[entrySeq - 1];
                Long valueSettingId = (Long) this.getModel().getValue(keyValueSettingId);
                // Both null and 0 count as having no setting. 0L is the value btn_del_ref writes
                // when it removes a reference.
                if (null == valueSettingId || valueSettingId == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在数据。",
                            "FahEventDispatchSchemePlugin_35", "fi-ai-formplugin"));
                    return;
                }
                FahDispSchemeWithConditionSetUtils.showFahConditionSettingEdit(this, this.getView(), valueSettingId, key);
                break;
            case "btn_del_ref1":
            case "btn_del_ref2":
            case "btn_del_ref3":
            case "btn_del_ref4":
            case "btn_del_ref5":
            case "btn_del_ref6":
            case "btn_del_ref7":
            case "btn_del_ref8":
            case "btn_del_ref9":
            case "btn_del_ref10":
                // 移除引用
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(key, "btn_del_ref");
                keyValueSettingId = FahEventDispatchSchemeConstant.KEY_VALUE_SETTING_ID_S[entrySeq - 1];
                // The old id is read before the condition entry is cleared, because the id decides
                // below whether to show a tip or to reset the field to 0.
                Long oldValue = (Long) this.getModel().getValue(keyValueSettingId);
                // 先删除所有关联数据
                this.getModel().deleteEntryData(FahEventDispatchSchemeConstant.KEY_ENTITY_CONDITION_S[entrySeq - 1]);
                if (null == oldValue || oldValue == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在数据。",
                            "FahEventDispatchSchemePlugin_35", "fi-ai-formplugin"));
                    return;
                }
                // Writing 0L instead of null matches the "no setting" test used by btn_edit.
                this.getModel().setValue(keyValueSettingId, 0L);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A dialog closed without return data changes nothing. All later branches therefore assume
        // returnData is non-empty.
        if(StringUtils.isEmpty(returnData)){
            return;
        }
        String actionId = event.getActionId();
        switch (actionId){
            case "bar_org":
                // For "bar_org" the returned value is a string that is cached directly as the
                // own-org list.
                FahEventDispatchSchemeDataUtil.cacheOwnOrgList(this.getPageCache(), (String) returnData);
                break;
            case "tree_addrow":
                // The return data is expected to be a Base64 string of a MappingValueTypeOrg list.
                // Each selected id is looked up in the cached org list and marked custom.
                List<MappingValueTypeOrg> selectRows = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64((String) returnData);
                List<MappingValueTypeOrg> orgList = FahEventDispatchSchemeDataUtil.getOwnOrgList(this.getPageCache());
                // When the cached org list is null or empty, the selection is ignored and the tree
                // is not rebuilt.
                if(orgList != null && !orgList.isEmpty()){
                    for(MappingValueTypeOrg selectRow : selectRows){
                        MappingValueTypeOrg org = EventDispatchSchemeUtils.findOrgById(orgList,(Long) selectRow.getId());
                        if(org != null){
                            org.setCustom(Boolean.TRUE);
                        }
                    }
                    // The tree is rebuilt from the updated list, and the list is then cached again
                    // so the custom flags stay in the page cache.
                    buildLeftTree(orgList);
                    //左树信息缓存
                    FahEventDispatchSchemeDataUtil.cacheOwnOrgList(this.getPageCache(), orgList);
                }
                break;
            case "event_scheme_set1":
            case "event_scheme_set2":
            case "event_scheme_set3":
            case "event_scheme_set4":
            case "event_scheme_set5":
            case "event_scheme_set6":
            case "event_scheme_set7":
            case "event_scheme_set8":
            case "event_scheme_set9":
            case "event_scheme_set10":
                FahEventDispatchSchemeOpUtil.callBackEventScheme(this.getView(),this.getModel(),this.getPageCache(),actionId,(String) returnData);
                break;
            case "event_rule_f7_select1":
            case "event_rule_f7_select2":
            case "event_rule_f7_select3":
            case "event_rule_f7_select4":
            case "event_rule_f7_select5":
            case "event_rule_f7_select6":
            case "event_rule_f7_select7":
            case "event_rule_f7_select8":
            case "event_rule_f7_select9":
            case "event_rule_f7_select10":
                // The F7 selection callbacks return a ListSelectedRowCollection rather than a
                // string, so they are cast differently from the other branches.
                FahEventDispatchSchemeOpUtil.callBackEventSchemeF7(this.getView(),this.getModel(),this.getPageCache(),actionId,(ListSelectedRowCollection) returnData);
                break;
            case "fieldsettingview":
                FahEventDispatchSchemeOpUtil.callBackDispBillArea(this.getView(),this.getModel(),this.getPageCache(),(String) returnData);
                break;
            case "conditionfld1":
            case "conditionfld2":
            case "conditionfld3":
            case "conditionfld4":
            case "conditionfld5":
            case "conditionfld6":
            case "conditionfld7":
            case "conditionfld8":
            case "conditionfld9":
            case "conditionfld10":
                FahEventDispatchSchemeOpUtil.callBackConditionSetting(this.getView(),this.getModel(),this.getPageCache(),actionId,(String) returnData);
                break;
            case "btn_reforcopy1":
            case "btn_reforcopy2":
            case "btn_reforcopy3":
            case "btn_reforcopy4":
            case "btn_reforcopy5":
            case "btn_reforcopy6":
            case "btn_reforcopy7":
            case "btn_reforcopy8":
            case "btn_reforcopy9":
            case "btn_reforcopy10":
                // Reference-copy, new and edit callbacks all refresh slot entrySeq through the
                // same helper. The raw return object is passed on unchanged.
                int entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(actionId, "btn_reforcopy");
                FahDispSchemeWithConditionSetUtils.callBackFahConditionSetting(
                        this.getView(), this.getModel(), returnData, entrySeq);
                break;
            case "btn_new1":
            case "btn_new2":
            case "btn_new3":
            case "btn_new4":
            case "btn_new5":
            case "btn_new6":
            case "btn_new7":
            case "btn_new8":
            case "btn_new9":
            case "btn_new10":
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(actionId, "btn_new");
                // 回调刷新数据
                FahDispSchemeWithConditionSetUtils.callBackFahConditionSetting(
                        this.getView(), this.getModel(), returnData, entrySeq);
                break;
            case "btn_edit1":
            case "btn_edit2":
            case "btn_edit3":
            case "btn_edit4":
            case "btn_edit5":
            case "btn_edit6":
            case "btn_edit7":
            case "btn_edit8":
            case "btn_edit9":
            case "btn_edit10":
                entrySeq = FahEventDispatchSchemeDataUtil.getEntrySeq(actionId, "btn_edit");
                // 回调刷新数据
                FahDispSchemeWithConditionSetUtils.callBackFahConditionSetting(
                        this.getView(), this.getModel(), returnData, entrySeq);
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        switch (callBackId){
            case "tree_deleterow":
                // Any result other than Yes leaves the tree and data untouched.
                if(result == MessageBoxResult.Yes){
                    TreeView tree = this.getControl("treeviewap");
                    String focusNodeId = tree.getTreeState().getFocusNodeId();
                    // The focused node id is parsed as the org id. Delete records for this record,
                    // batch and org are generated before the org's value settings are reset.
                    Long orgId = ObjectConverterFactory.getLong(focusNodeId);
                    //逻辑删除专用
                    EventDispatchSchemeUtils.generateDeleteData(
                            FahFormUtils.getPKId(this.getModel()), FahEventDispatchSchemeDataUtil.getBatchId(this.getPageCache()), orgId, null);

                    //重置该组织事件分流规则设置信息
                    FahDispSchemeWithConditionSetUtils.resetValueSettingData(this.getView(),  orgId, true);
                    // The removal steps match the direct path in itemClick, which clears the
                    // custom flag and then deletes the node.
                    switchCustomStatus(Boolean.FALSE,focusNodeId);
                    tree.deleteNode(focusNodeId);

                    // 聚焦操作
                    TreeNode treeNode = new TreeNode();
                    Long createOrgId = FahEventDispatchSchemeDataUtil.getCreateOrgId(this.getModel());
                    treeNode.setId(ObjectConverterFactory.getString(createOrgId));
                    tree.focusNode(treeNode);
                    FahEventDispatchSchemeDataUtil.cacheTreeOrgId( this.getPageCache(), createOrgId);
                    FahEventDispatchSchemeInitUtil.buildEntryEntity(this.getView(),this.getModel(),this.getPageCache());
                }
                break;
            case "CP_FROM_SYSTEM_CONFIRM_CALL_BACK":
                //复制时是否从已有规则取数
                FahEventDispatchSchemeOpUtil.systemConfirm(evt.getResult(),this.getView(),this.getModel(),this.getPageCache());
                break;
            default:
                break;
        }
    }

    /** 搜索框
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        // Cycles through the tree nodes whose long number or text contains the search text. For
        // matches [A, B, C]: focus on A moves to B, focus on C wraps to A, and focus outside the
        // list goes to A.
        String searchText = searchEnterEvent.getText();
        TreeView tree =  this.getControl("treeviewap");
        if (StringUtils.isEmpty(searchText)) {
            return;
        }
        List<String> treeIdList = new ArrayList<>(16);
        // The candidates come from the node map serialized in the page cache under "treeNodeMap",
        // not from the tree control. The match order follows the map's iteration order.
        Map<String, TreeNode> treeNodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("treeNodeMap"));
        // 取所有搜索到的数据
        for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            if (entry.getValue().getLongNumber().contains(searchText) || entry.getValue().getText().contains(searchText)) {
                treeIdList.add(entry.getKey());
            }
        }
        if (treeIdList.isEmpty()) {
            return;
        }
        String selectedGroup = tree.getTreeState().getFocusNodeId();
        // 依次选中下一个搜索到的节点，到末尾后回到第一个
        if (StringUtils.isNotEmpty(selectedGroup) && treeIdList.contains(selectedGroup)) {
            int i = treeIdList.indexOf(selectedGroup);
            if (i == treeIdList.size() - 1) {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
                tree.focusNode(treeNode);
                // treeNodeClick is called after focusNode so that the jump runs the same
                // org-switch logic as a user click.
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            } else {
                TreeNode treeNode = treeNodeMap.get(treeIdList.get(i + 1));
                tree.focusNode(treeNode);
                tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            }
        } else {
            TreeNode treeNode = treeNodeMap.get(treeIdList.get(0));
            tree.focusNode(treeNode);
            tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // valid defaults to true, so only the save and newentry checks can cancel an operation.
        // deleteentry always proceeds after its handler runs.
        boolean valid = true;
        switch (key){
            case "save":
                //渲染模式为实体图标方式的表格定制，需手动保存分录值
                valid = FahEventDispatchSchemeOpUtil.beforeSave(this,this.getView(),this.getModel(),this.getPageCache());
                FahEventDispatchSchemeInitUtil.buildEntryEntity(this.getView(),this.getModel(),this.getPageCache());
                break;
            case "newentry1":
            case "newentry2":
            case "newentry3":
            case "newentry4":
            case "newentry5":
            case "newentry6":
            case "newentry7":
            case "newentry8":
            case "newentry9":
            case "newentry10":
                valid = FahEventDispatchSchemeOpUtil.canNewEntry(this.getView(),this.getModel(),key);
                break;
            case "deleteentry1":
            case "deleteentry2":
            case "deleteentry3":
            case "deleteentry4":
            case "deleteentry5":
            case "deleteentry6":
            case "deleteentry7":
            case "deleteentry8":
            case "deleteentry9":
            case "deleteentry10":
                FahEventDispatchSchemeOpUtil.deleteEntry(this.getView(),this.getModel(),this.getPageCache(),key);
                break;
        }
        // Cancelling is the inverse of valid and is set for every operation key, including keys
        // not handled above.
        args.setCancel(!valid);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key){
            case "save":
                // 检测重复
                FahEventDispatchSchemeOpUtil.checkDuplicate(this,this.getView(),this.getModel(),this.getPageCache(),false);
                //渲染模式为实体图标方式的表格定制，需手动加载分录值
                FahEventDispatchSchemeInitUtil.buildEntryEntity(this.getView(),this.getModel(),this.getPageCache());
                break;
            case "newentry1":
            case "newentry2":
            case "newentry3":
            case "newentry4":
            case "newentry5":
            case "newentry6":
            case "newentry7":
            case "newentry8":
            case "newentry9":
            case "newentry10":
                // The row-adding work runs after the operation, and only for operations that
                // canNewEntry allowed in beforeDoOperation.
                FahEventDispatchSchemeOpUtil.newEntry(this.getView(),this.getModel(),this.getPageCache(),key);
                break;
            case "evtruleview1":
            case "evtruleview2":
            case "evtruleview3":
            case "evtruleview4":
            case "evtruleview5":
            case "evtruleview6":
            case "evtruleview7":
            case "evtruleview8":
            case "evtruleview9":
            case "evtruleview10":
                //调用查看事件分流规则方法
                FahEventDispatchSchemeOpUtil.viewEvtRule(this.getView(),this.getModel(),this.getPageCache(),key);
                break;
            case "evtrulenew1":
            case "evtrulenew2":
            case "evtrulenew3":
            case "evtrulenew4":
            case "evtrulenew5":
            case "evtrulenew6":
            case "evtrulenew7":
            case "evtrulenew8":
            case "evtrulenew9":
            case "evtrulenew10":
                //调用新增事件分流规则方法
                FahEventDispatchSchemeOpUtil.newEvtRule(this.getView(),this.getModel(),this.getPageCache(),key);
            default:
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // Entry names are tested in order. Condition entries are excluded first because their
        // names also begin with "entryentity" and would otherwise reach the init call below.
        if(StringUtils.isEmpty(name)){
            return;
        }
        if(name.startsWith("entryentity_condition")){
            return;
        }
        if(name.startsWith("entryentity")){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int idx = 0;
            // The row index of the first added row is used. When the event carries no rows, index
            // 0 is passed.
            if(rowDataEntities != null && rowDataEntities.length > 0){
                idx = rowDataEntities[0].getRowIndex();
            }
            FahEventDispatchSchemeInitUtil.afterAddRowsInit(this,this.getView(),this.getModel(),name,idx);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid source = (EntryGrid) evt.getSource();
        String key = source.getKey();
        int row = evt.getRow();
        switch (key){
            case "dupentry1":
            case "dupentry2":
            case "dupentry3":
            case "dupentry4":
            case "dupentry5":
            case "dupentry6":
            case "dupentry7":
            case "dupentry8":
            case "dupentry9":
            case "dupentry10":
                //调用重复分录分流数据多行点击事件触发方法
                FahEventDispatchSchemeOpUtil.dupEntryRowClick(this.getView(),this.getModel(),this.getPageCache(),key,row);
                break;
            default:
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        //父类方法
        TreeNodeClickListener.super.treeNodeClick(evt);
        //当前节点组织ID
        String orgIdStr  = (String) evt.getNodeId();
        // The root node is not an org, so the add-row and delete-row buttons are disabled on it
        // and enabled on every other node.
        if("root".equals(orgIdStr)){
            //根节点
            this.getView().setEnable(Boolean.FALSE,new String[]{"btn_addrow","btn_deleterow"});
        }else{
           this.getView().setEnable(Boolean.TRUE,new String[]{"btn_addrow","btn_deleterow"});
        }
        //切换前的组织ID
        Long preChangeOrgId = FahEventDispatchSchemeDataUtil.getTreeOrgId(this.getPageCache());
        //重置该组织事件分流规则设置信息
        FahDispSchemeWithConditionSetUtils.resetValueSettingData(this.getView(),  0L,false);
        //更新之前组织的临时数据
        FahEventDispatchSchemeOpUtil.updateAllTempData(this.getModel(), this.getPageCache(), preChangeOrgId,true);
        //当前的组织id存入缓存
        FahEventDispatchSchemeDataUtil.cacheTreeOrgId(this.getPageCache(),orgIdStr);
        //弱校验提示
        FahEventDispatchSchemeOpUtil.showAllDuplicateMessage(this,this.getView(),this.getModel(),this.getPageCache(),orgIdStr);
        //刷新分录值
        FahEventDispatchSchemeInitUtil.buildEntryEntity(this.getView(), this.getModel(),this.getPageCache());

    }

    /**
     * 显示个性化组织左树
     */
    private void showLeftTree() {
        //更新组织信息
        List<MappingValueTypeOrg> orgList = FahEventDispatchSchemeDataUtil.getOwnOrgList(this.getPageCache());
        // When no org list is cached, the orgs are loaded by the record's primary key. The loaded
        // list is not written back to the cache here.
        if(orgList.isEmpty()){
            MappingValueDao dao = new MappingValueDaoImpl();
            orgList = dao.queryOrgRecordsByTypeId(FahFormUtils.getPKId(this.getModel()));
        }
        this.getView().setVisible(Boolean.TRUE,new String[]{"treepanel"});
        buildLeftTree(orgList);
    }

    /**
     * 构建左树信息
     */
    private void buildLeftTree(List<MappingValueTypeOrg> orgList) {
        TreeView treev =  this.getControl("treeviewap");
        // The tree is cleared and rebuilt in full each time. The root node is built from the org
        // list plus the model's org_id and the name of the org reference.
        treev.deleteAllNodes();
        TreeNode node = EventDispatchSchemeUtils.getRoot(orgList, (Long) this.getModel().getValue("org_id"),((DynamicObject) this.getModel().getValue("org")).getString("name"),getPageCache());
        treev.addNode(node);
        treev.updateNode(node);
        String nodeId = ObjectConverterFactory.getString(this.getModel().getValue("org_id"));
        // Focus goes to the node whose id is the creating org's org_id string. When the tree
        // opens, that org is the one shown.
        treev.focusNode(node.getTreeNode(nodeId));
    }

    /**
     * 切换个性化状态
     */
    private void switchCustomStatus(Boolean isCustom,String focusNodeId) {
        List<MappingValueTypeOrg> orgList = FahEventDispatchSchemeDataUtil.getOwnOrgList(this.getPageCache());
        for(MappingValueTypeOrg org : orgList){
            // Ids are compared as long values, so equal Long objects held as different instances
            // still match. Every matching org gets the new flag.
            if(((Long)org.getId()).longValue() == ObjectConverterFactory.getLong(focusNodeId).longValue()){
                org.setCustom(isCustom);
            }
        }
        // The list is written back after the loop so that later reads of the own-org list see the
        // changed flag.
        FahEventDispatchSchemeDataUtil.cacheOwnOrgList(this.getPageCache(),orgList );
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the platform's unsaved-change prompt on close, so closing the form never asks
        // to save edits.
        e.setCheckDataChange(false);
    }
}
