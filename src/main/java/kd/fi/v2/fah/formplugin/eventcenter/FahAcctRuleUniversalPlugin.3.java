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
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAcctRuleUniversalDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalEntryUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 统一事件规则建模插件
 *
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
    RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {
    /**
     * Control keys that beforeClick tests first: a click on any of them is cancelled whenever
     * checkAccountPurpose returns true. The set is static, so every plugin instance shares it.
     */
    private static final Set<String> acctFields = new HashSet<>(64);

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

}
