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
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.event.FahTargetFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetCommon;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.util.ReferenceFieldUtil;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * treeNodeClick is the single path that changes the right-hand panel; initPage reuses it with a
 * synthetic event, so saving and refreshing always happen in the same order.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {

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

}
