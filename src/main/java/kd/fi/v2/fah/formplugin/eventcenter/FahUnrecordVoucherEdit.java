/*
 * Backs the detail page of a preview voucher that has not yet been posted, and lets the user
 * confirm it and push it to the general ledger. After the data is bound, the page fills each
 * entry's amount, sets up two common-assist columns from the account book, and applies
 * extension-field values read from the interface tables. It then makes the form read-only. Row
 * clicks copy the selected entry's cash-flow values into header fields. The confirm button runs a
 * chain of checks before it writes temp data, pushes vouchers, and writes the bill status back.
 * The ids of vouchers not to push come from the page cache, the parent page cache, or the
 * distributed cache plus a query.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.FahDB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.FahUnrecordVoucherDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.util.BuildEvtDataUtil;
import kd.fi.v2.fah.util.FahUnrecordVoucherUtil;
import kd.fi.v2.fah.util.XLACommonUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.voucherprocess.service.VoucherDataProcessFactory;
import kd.fi.vla.fah.schedule.DataSyncScheduler;

/**
 * 未过账凭证维护界面插件
 *
 */
public class FahUnrecordVoucherEdit extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener {
    /**
     * Shared by writeBackBillVchStatus, pushVoucher and getNoPushVchPkList to record failures and
     * fallbacks.
     */
    private static final Log logger = LogFactory.getLog(FahUnrecordVoucherEdit.class);
    /**
     * Key of both the entry grid control and the entry collection in the model.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String BUSINESS_NUM = "businessnum";
    private static final String EXPIRE_DATE = "expiredate";
    private static final String MEASURE_UNIT = "measureunit";
    private static final String QUANTITY = "quantity";
    private static final String PRICE = "price";
    /**
     * Entry field that afterBindData fills with the sum of each row's debit and credit.
     */
    private static final String ORIAMOUNT = "oriamount";

    /**
     * Toolbar "tbmain" clicks are routed to itemClick, and entry grid row clicks to entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
        /* 分录行点击事件 */
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }
    /**
     * Runs the steps in this order: header cash-flow fields, entry amounts and assist columns,
     * extension fields, then the view lock.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // A synthetic click on row 0 makes the header cash-flow fields show the first entry's
        // values when the page opens.
        entryRowClick(new RowClickEvent(entryGrid, 0));
        // 设置行的借贷方和金额
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if(rows != null && rows.size() > 0) {
            // The for-each loop gives no position, so index counts rows to address setValue on the
            // right entry.
            int index = 0;
            for (DynamicObject row : rows){
                BigDecimal oridebit = row.getBigDecimal("oridebit");
                BigDecimal oricredit = row.getBigDecimal("oricredit");
                // Sums both sides, so a row with debit 100 and credit 0 gets an amount of 100.
                BigDecimal oriamount = oridebit.add(oricredit);
                this.getModel().setValue(ORIAMOUNT, oriamount, index);
                index++;
            }
            // Only reached when entries exist, so assist columns are configured only for vouchers
            // with rows.
            this.dynamicReviseBaseData(rows);

        }
        // 扩展字段设置值
        this.setExtendField();
        // 单据锁定，适用于基础资料控件设置新的值
        getView().setStatus(OperationStatus.VIEW);

    }

    // 设置扩展字段值
    private void setExtendField() {
        // With no id there is no interface-table row to read, so extension fields stay untouched.
        Object pkId = this.getModel().getValue("id");
        if(pkId == null){
            return ;
        }
        // The map holds the header's fid and each entry's fentryid as keys. An empty map means no
        // extension data and ends the method.
        Map<Long, String> extendFieldInfo = querySubLegerExtendFieldInfo(Long.parseLong(pkId.toString()));
        if(extendFieldInfo.isEmpty()){
            return;
        }

        Long orgId = (Long) this.getModel().getValue("org_id");

        // Header values are resolved from the extension text stored under the header id.
        Map<String, Object> objectMap = XLACommonUtil.setExpandFieldValue(this.getModel().getDataEntity(),extendFieldInfo.get(pkId), orgId);
        if(!objectMap.isEmpty()){
            for(Map.Entry<String, Object> entry: objectMap.entrySet() ){
                String fieldNum0 = entry.getKey();
                // A trailing "_id" is cut so the value goes to the field itself; for example,
                // "supplier_id" becomes "supplier".
                String fieldNum = fieldNum0.endsWith("_id") ? fieldNum0.substring(0, fieldNum0.length() - 3) : fieldNum0;
                this.getModel().setValue(fieldNum, entry.getValue());
            }
        }
        // 分录
        DynamicObjectCollection entryentity = (DynamicObjectCollection) getModel().getValue("entryentity");
        // Each entry row is resolved from the extension text stored under that row's primary key,
        // and written at the same row index.
        for(int i=0; i < entryentity.size(); i++){
            DynamicObject dynamicObject = (DynamicObject) entryentity.get(i);
            Map<String, Object> entryObjectMap = XLACommonUtil.setExpandFieldValue(dynamicObject,extendFieldInfo.get(dynamicObject.getPkValue()), orgId);
            if(!entryObjectMap.isEmpty()){
                for(Map.Entry<String, Object> objectEntry: entryObjectMap.entrySet() ){
                    String fieldNum0 = objectEntry.getKey();
                    String fieldNum = fieldNum0.endsWith("_id") ? fieldNum0.substring(0, fieldNum0.length() - 3) : fieldNum0;
                    this.getModel().setValue(fieldNum, objectEntry.getValue(), i);
                }
            }
        }
    }

    // 查询子台账扩展字段信息
    private Map<Long, String> querySubLegerExtendFieldInfo(long id){
        // Header and entry ids go into one map. The entry query runs second, so it would overwrite
        // a header key of the same value.
        Map<Long, String> result = new HashMap<>(8);
        // The header row is matched by fid. Entry rows are matched by their parent fid, so every
        // line of this voucher is returned.
        String querySql_head = "select fid,fextfields from t_fah_voucher_if where fid = " + id;
        String querySql_line = "select fentryid,fextfields from t_fah_voucherentry_if where fid = " + id;
        // try-with-resources closes each DataSet even if reading a row throws.
        try (DataSet queryDataSet = DB.queryDataSet(FahUnrecordVoucherEdit.class.getName(), FAHCommonConstant.FI, querySql_head)) {
            for (Row row : queryDataSet) {
                result.put(row.getLong("fid"), row.getString("fextfields"));
            }
        }
        try (DataSet queryDataSet = DB.queryDataSet(FahUnrecordVoucherEdit.class.getName(), FAHCommonConstant.FI, querySql_line)) {
            for (Row row : queryDataSet) {
                result.put(row.getLong("fentryid"), row.getString("fextfields"));
            }
        }
        return result;
    }

    /**
     * Configures the two common-assist entry columns for the voucher's account book. For each
     * configured slot it renames the column, limits the type combo to one form, sets that form on
     * every row, and rebinds the metadata. Only after that does it load the stored ids into the
     * assist fields.
     */
    void dynamicReviseBaseData(DynamicObjectCollection dyns) {

        Long bookId =  (Long) this.getModel().getValue("accountbook_id");
        // Besides returning the slots, this call hides the column of any slot the book does not
        // define.
        PairTuple<CommonAssistItem, CommonAssistItem> comAssists = queryCommonAssists(bookId);


        CommonAssistItem assistItem1 = comAssists.getKey();
        CommonAssistItem assistItem2 = comAssists.getValue();
        // 1.修改前端控件数据
        if(assistItem1 != null){
            // 修改caption
            BasedataEdit comassist1 = (BasedataEdit)getControl("comassist1");
            comassist1.setCaption(new LocaleString(assistItem1.getComassistname()));

            // 修改ComboItems
            ItemClassTypeEdit comAssistsType1 = getView().getControl("comasstype1");
            List<ComboItem> propertyItems = new ArrayList(1);
            ComboItem comboItem = new ComboItem();
            // When the value-source type is "1", the value source is used as the form id; any
            // other type falls back to the assistant-data detail form.
            String formId = assistItem1.getValuesourcetype().equals("1") ? (String)assistItem1.getValuesource() : "bos_assistantdata_detail";
            comboItem.setId(formId);
            comboItem.setValue(formId);
            comboItem.setCaption(new LocaleString(assistItem1.getComassistname()));
            propertyItems.add(comboItem);
            // A one-item list means the type column can only offer this slot's form.
            comAssistsType1.setComboItems(propertyItems);

            // The type is written on every row before step 2 sets ids, so each id is read against
            // the right form.
            for(int i=0; i <dyns.size(); i++){
                getModel().setValue("comasstype1", formId, i);
            }

            // 修改实体MainEntityType
            this.changeMainEntityType(formId, "comasstype1");
        }

        if(assistItem2 != null){
            // 修改caption
            BasedataEdit comassist2 = (BasedataEdit)getControl("comassist2");
            comassist2.setCaption(new LocaleString(assistItem2.getComassistname()));

            // 修改ComboItems
            ItemClassTypeEdit comAssistsType = getView().getControl("comasstype2");
            List<ComboItem> propertyItems = new ArrayList(1);
            ComboItem comboItem = new ComboItem();
            String formId = assistItem2.getValuesourcetype().equals("1") ? (String)assistItem2.getValuesource() : "bos_assistantdata_detail";
            comboItem.setId(formId);
            comboItem.setValue(formId);
            comboItem.setCaption(new LocaleString(assistItem2.getComassistname()));
            propertyItems.add(comboItem);
            comAssistsType.setComboItems(propertyItems);

            for(int i=0; i <dyns.size(); i++){
                getModel().setValue("comasstype2", formId, i);
            }


            // 修改实体MainEntityType
            this.changeMainEntityType(formId, "comasstype2");
        }
        // 2.初始化值
        int index = 0;
        // Each slot's values are loaded only when that slot is configured.
        if(assistItem1 != null || assistItem2 != null){
            for (DynamicObject dyn : dyns){
                // The stored base-data ids come from the comassist1id and comassist2id columns of
                // each row.
                if(assistItem1 != null){
                    getModel().setValue("comassist1", dyn.getLong("comassist1id"),index);
                }
                if(assistItem2 != null){
                    getModel().setValue("comassist2", dyn.getLong("comassist2id"),index);
                }

                index++;
            }
        }
    }


    /**
     * Rewrites the type property of the entry entity, taken from the model's data entity type, so
     * it points at formId's entity type. It also limits the allowed base entity ids to that one
     * form.
     */
    private void changeMainEntityType(String formId, String type) {
        MainEntityType dataEntityType = (MainEntityType) getModel().getDataEntityType();

        // 修改子分录comasstype1属性值
        ItemClassTypeProp prop = (ItemClassTypeProp) ((EntityType)dataEntityType.getAllEntities().get("entryentity")).getProperty(type);
        // The main entity type for formId comes from the metadata cache.
        MainEntityType mainEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(formId);
        prop.setItemType(mainEntityType);
        // 输入值时控制，表达式是否正常
        List<String> baseEntityIds = new ArrayList(1);
        baseEntityIds.add(formId);
        ((ItemClassTypeProp)prop).setBaseEntityIds(baseEntityIds);
    }
    /**
     * Picks the book's common-assist items by sequence: seq 1 fills slot 1 and seq 2 fills slot 2.
     * If several share a sequence, the last one read wins, and other sequences are ignored.
     */
    private PairTuple<CommonAssistItem, CommonAssistItem> queryCommonAssists(long bookId) {
        List<CommonAssistItem> comAssists = AiCommonFieldUtils.getComAssistByBookId(bookId);
        CommonAssistItem comAssist1 = null;
        CommonAssistItem comAssist2 = null;
        for(CommonAssistItem item : comAssists){
            if(item.getSeq() == 1){
                comAssist1 = item;
            }
            if(item.getSeq() == 2){
                comAssist2 = item;
            }
        }
        // A missing slot hides its column, so the user never sees an unconfigured assist field.
        if(comAssist1 == null){
            this.getView().setVisible(Boolean.FALSE,"comassist1");
        }

        if(comAssist2 == null){
            this.getView().setVisible(Boolean.FALSE,"comassist2");
        }
        return new PairTuple<>(comAssist1, comAssist2);
    }

    /**
     * Copies the clicked entry's main and supplementary cash-flow item, assist group and amounts
     * into the matching header fields, so the header always mirrors one row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        IDataModel model = this.getModel();
        model.setValue("maincf", model.getValue("maincf_item", row));
        model.setValue("maincfassgrp", model.getValue("maincf_assgrp", row));
        model.setValue("maincfamount", model.getValue("maincf_amount", row));
        model.setValue("supcf", model.getValue("supcf_itemid", row));
        model.setValue("supcfamount", model.getValue("supcf_amount", row));
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The page works on a single voucher, so every DAO call below gets a one-element set
        // holding the current id.
        Set<Long> ifVchPks = Collections.singleton((Long) this.getModel().getValue("id"));
        switch (evt.getItemKey()) {
            case "btn_event":
                // Looks up the events linked to this voucher and opens them; showEventPage does
                // nothing if none are found.
                Set<Long> eventPks = FahUnrecordVoucherDao.queryEventByVoucherId(ifVchPks, null);
                this.showEventPage(eventPks);
                break;
            // Each check returns early with a tip. The order is: an existing GL voucher,
            // create-voucher permission per source bill type, a final-state event, source bill
            // status, and a source bill mapped to several vouchers.
            case "btn_confirm":
                // A non-empty result holds the numbers of GL vouchers already made, which are
                // joined with commas into the tip.
                Set<String> numbers = FahUnrecordVoucherDao.existGlVoucher(ifVchPks);
                if(!numbers.isEmpty()) {
                    String str = StringUtils.join(numbers.toArray(), ",");
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("预览凭证（编号：%1$s）生成凭证失败：已存在对应的总账凭证。", "FahUnrecordVoucherEdit_0", "fi-ai-formplugin", new Object[0]),
                            str));
                    return;
                }
                // 判断单据权限
                DynamicObjectCollection coll = QueryServiceHelper.query("fah_unrecord_voucher", "sourcebilltype", new QFilter[]{new QFilter("id", "in", ifVchPks)});
                Set<String> billTypes = coll.stream().map(item -> {return item.getString("sourcebilltype");}).collect(Collectors.toSet());
                // Entity object rows give each bill type's business app id for the permission
                // check, and its display name for the message.
                DynamicObjectCollection appCol = QueryServiceHelper.query("bos_entityobject", "id,name,bizappid",
                        new QFilter[]{new QFilter("id", "in", billTypes)});
                Map<String, String> appMap = new HashMap<>(appCol.size());
                Map<String, String> nameMap = new HashMap<>(appCol.size());
                appCol.stream().forEach(item -> appMap.put(item.getString("id"), item.getString("bizappid")));
                appCol.stream().forEach(item -> nameMap.put(item.getString("id"), item.getString("name")));
                for (String billType : billTypes) {
                    // A result of 0 counts as no permission. The loop stops at the first bill type
                    // the user cannot create vouchers for.
                    if(PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), (Long)this.getModel().getValue("org_id"),
                            "10", appMap.get(billType), billType, PermissonType.CREATEVOUCHER.getPermId()) == 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("无“%1$s”的生成凭证权限，请联系管理员。", "FahUnrecordVoucherList_9", "fi-ai-formplugin", new Object[0]), nameMap.get(billType)));
                        return;
                    }
                }
                // If final-state events already exist, the voucher must go through the separate
                // pass-to-GL action instead of this one.
                boolean hasFinalXla = FahUnrecordVoucherDao.existXlaByVchId(ifVchPks);
                if(hasFinalXla) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已生成最终状态的事件，请通过“传总账”操作生成总账凭证。", "FahUnrecordVoucherEdit_5", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                Long requestId = (Long) this.getModel().getValue("requestid");
                // The source bill type is a base-data value; its id is the bill type key used by
                // the status and mapping queries.
                String billType = ((DynamicObject)this.getModel().getValue("sourcebilltype")).getString("id");
                Set<Long> srcBillPks = FahUnrecordVoucherDao.querySrcBillIdByIfVoucherId(ifVchPks);
                // 检查单据状态
                Collection<Long> failBillIds = (Collection<Long>) BuildEvtDataUtil.checkBillStatus(billType, srcBillPks).getValue();
                if(failBillIds != null && !failBillIds.isEmpty()) {
                    // The key is the status field name on the bill and the value is the list of
                    // allowed status values.
                    PairTuple<String, List<String>> regStatus = FahRegBillDao.queryAllowBillStatus(billType);
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billType);
                    IDataEntityProperty property = mainEntityType.findProperty(regStatus.getKey());
                    StringBuilder statusStr = new StringBuilder();
                    // For a combo status field, each allowed value is shown through the combo item
                    // looked up by name; otherwise the raw values are listed.
                    if (property instanceof ComboProp) {
                        regStatus.getValue().stream().forEach((status) -> {
                            statusStr.append(((ComboProp)property).getItemByName(status)).append(",");
                        });
                    } else {
                        regStatus.getValue().stream().forEach((status) -> {
                            statusStr.append(status).append(",");
                        });
                    }
                    // Removes the trailing separator, so "A,B," becomes "A,B".
                    statusStr.deleteCharAt(statusStr.lastIndexOf(","));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据状态必须是“%1$s”才能生成事件。", "FahUnrecordVoucherEdit_1", "fi-ai-formplugin", new Object[0]), statusStr.toString()));
                } else {
                    // 检查来源单据是否对应多个凭证（一个单据对应多个凭证只能在列表中跑任务）
                    Map<String, Set<Long>> param = new HashMap(1);
                    param.put(billType, srcBillPks);
                    Map<String, Set<Long>> ifVoucherPks = FahUnrecordVoucherDao.queryIfVoucherBySrcBillId(requestId, param);
                    // More than one preview voucher for this source bill is refused here, because
                    // all of them must be confirmed together from the list.
                    if(ifVoucherPks.get(billType).size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前单据对应多个凭证，需要在列表勾选所有凭证确认最终并传总账，请选择单据对应的所有凭证。", "FahUnrecordVoucherEdit_3", "fi-ai-formplugin", new Object[0]));
                        return;
                    }
                    // 变更状态，跑预览凭证流程
                    FahVoucherTrackerContext tracker = FahUnrecordVoucherUtil.genVoucherTracker(requestId, ifVchPks);
                    FahJobContext fahJobContext = new FahJobContext();
                    fahJobContext.setRequestId(requestId);
                    // Marks the job as preview, and logs it under the common create-event
                    // background task for this request.
                    fahJobContext.setPreview(true);
                    fahJobContext.setBigEntrySizeConfig(FahOptimizeControlPanel.getBigEntrySize());
                    FahBgTaskLogger fahBgTaskLogger = new FahBgTaskLogger(requestId, BackgroundTaskTypeEnum.Common_Create_Event);
                    fahJobContext.setFahBgTaskLogger(fahBgTaskLogger);

                    Object genKey = this.getView().getFormShowParameter().getCustomParam("operateKey");
                    // The operateKey custom parameter becomes the source operation, with an empty
                    // string when the page was opened without it.
                    String genKeyStr = genKey == null ? "" : genKey.toString();
                    fahJobContext.setSrcOpr(genKeyStr);
                    fahJobContext.setSrcReOpr("");
                    // Only a non-empty list is passed on, so the tracker keeps its own default
                    // otherwise.
                    List<Long> notPushVoucherIdsMaybe = getNoPushVchPkList();
                    if(notPushVoucherIdsMaybe != null && !notPushVoucherIdsMaybe.isEmpty()){
                        tracker.setNotPushVoucherIds_maybe(notPushVoucherIdsMaybe);
                    }

                    // 写入临时数据
                    FahUnrecordVoucherUtil.transTempData(requestId, tracker.getVoucherIdAndXlaIdMap());

                    try {
                        // 传总账
                        List<Long> noPushIfVchPks = this.pushVoucher(requestId, fahJobContext, tracker);
                        // 查询是否有提交失败的单据
                        Map<String, Set<Long>> failBills = FahUnrecordVoucherDao.queryFailBills(requestId, param);
                        if (!failBills.isEmpty()) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("凭证提交失败，请查看错误原因。", "FahUnrecordVoucherList_2",
                                            "fi-ai-formplugin", new Object[0]));
                            // 回写单据
                            this.writeBackBillVchStatus(requestId, true, fahJobContext, failBills);
                            // 刷新页面查看错误
                            DynamicObject obj = QueryServiceHelper.queryOne("fah_unrecord_voucher", "errormessage", new QFilter[] {
                                    new QFilter("id", "=", this.getModel().getValue("id"))});
                            if(StringUtils.isNotEmpty(obj.getString("errormessage"))) {
                                this.getModel().setValue("errormessage", obj.getString("errormessage"));
                            }
                        } else {
                            if(noPushIfVchPks.isEmpty()) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("传总账并提交成功。",
                                        "FahUnrecordVoucherList_3", "fi-ai-formplugin", new Object[0]));
                            } else {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("凭证无需传递，已生成最终事件及子分类账。", "FahUnrecordVoucherEdit_4",
                                                "fi-ai-formplugin", new Object[0]));
                            }
                            // On success the status is written back with no failed-bill map.
                            this.writeBackBillVchStatus(requestId, false, fahJobContext, null);
                        }
                    } finally {
                        // Runs whether the push succeeds or throws, so the task log always gets
                        // its end entry.
                        fahJobContext.addEndLog();
                    }
                }
            default:
        }
    }

    /**
     * Sets the write-back flag, calls the shared write-back for the create-event-and-deliver-to-GL
     * operation, and logs completion. A failure is logged to both the logger and the task log and
     * resets the flag to false; it is not rethrown, so the caller's notifications stand.
     */
    private void writeBackBillVchStatus(long requestId, boolean isException, FahJobContext fahJobContext, Map<String, Set<Long>> failBills) {
        try {
            fahJobContext.setWriteBackTaskUsing(true);
            BuildEvtDataUtil.writeBackBillVchStatus(requestId, isException, failBills, FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL, fahJobContext);
            fahJobContext.getFahBgTaskLogger().addDetailEntry(String.format(
                    "previewVoucher_toGl_updateBillEventStatus end, requestId: %1$d, writeBack: %2$b",
                    requestId, true));
        } catch (Exception e) {
            logger.error("previewVoucher_toGl_updateBillEventStatus err, requestId: {}, ", requestId, e);
            String traceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            fahJobContext.getFahBgTaskLogger()
                    .addDetailEntryErr("previewVoucher_toGl_updateBillEventStatus,err:" + traceMessage);
            fahJobContext.setWriteBackTaskUsing(false);
        }
    }

    /**
     * Pushes the tracked vouchers to the general ledger through the service chosen by the factory.
     * It then converts this request's preview task to a normal task inside a transaction, and may
     * start the sync thread. It returns the ids the push context marked as not pushed.
     */
    private List<Long> pushVoucher(Long requestId, FahJobContext fahJobContext, FahVoucherTrackerContext tracker) {
        // This report context is used only to mark the task as ended in error; the push itself
        // reports through the one set below.
        BuildVoucherReportInfoContext reportContext = new BuildVoucherReportInfoContext(requestId, "", BuildVoucherReportInfoContext.ReportBuildType.GROUPMERGEVOUCHER);
        try {
            // The voucher ids pushed are the keys of the tracker's voucher-to-event map, with the
            // default reverse status and the configured batch size.
            GLTaskVoucherPushContext context = new GLTaskVoucherPushContext(new ArrayList<>(tracker.getVoucherIdAndXlaIdMap().keySet()), EventReverseStatusEnum.DEFAULT, FahOptimizeControlPanel.putVoucherMaxSizeData(), fahJobContext);
            context.setTracker(tracker);
            context.setReportContext(new BuildVoucherReportInfoContext(requestId, "", BuildVoucherReportInfoContext.ReportBuildType.PUSHGLVOUCHER));
            // 更新分录大小
            context.setPreSaveMaxSize(FahOptimizeControlPanel.preSaveDBEntrySize());

            VoucherDataProcessFactory.getVoucherPushService(context).pushVoucher();

            // The task update runs only after pushVoucher returns, so a push that throws leaves
            // the task type unchanged.
            FahDB.do_tx_func((tx) -> {
                return FahDB.update(FAHCommonConstant.FAH, Change_PreviewTask_To_NormalTask, new Object[]{requestId});
            });

            // 启动同步U表线程
            if (FahOptimizeControlPanel.getAutoSyncUniversalJournalEnabled() && !FahOptimizeControlPanel.isUJSyncAfterBizDataCompleted()) {
                DataSyncScheduler scheduler = DataSyncScheduler.getInstance();
                scheduler.requestStartWorkThread();
            }
            return context.getNotPushVoucher();
        } catch (Exception e) {
            logger.error("----FAH----FahUnrecordVoucherList.pushVoucher:--error--: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
            reportContext.onTaskErrorEnd();
            // Rethrown after logging, so itemClick's finally block still writes the end log.
            throw e;
        }

    }
    /**
     * Changes the task type only for the request row that currently has task type '5' and status
     * '4'.
     */
    static final String Change_PreviewTask_To_NormalTask = "update t_fah_request_task set ftaskType='3' where ftaskType='5' and fstatus='4' and fid = ?";

    /**
     * Does nothing for an empty set. A single event is opened as a bill in a new tab, but only
     * when the user passes the permission check for the event's org. Several events open in a list
     * filtered to their ids with the isPreview flag; that path does no permission check here.
     */
    private void showEventPage(Set<Long> eventPks) {
        if(eventPks.isEmpty()){
            return ;
        }
        DynamicObjectCollection events = QueryServiceHelper.query("fah_event", "id,org", new QFilter[] {new QFilter("id", "in", eventPks)});
        // The branch depends on the size of the requested id set, and the org and id are taken
        // from the first queried row.
        if(eventPks.size() == 1) {
            Long orgId = ((DynamicObject)events.get(0)).getLong("org");
            if(PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, null, "fah_event", "47150e89000000ac") != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“事件”的“查询”权限，请联系管理员。", "FahGenResult_2", "fi-ai-formplugin", new Object[0]));
                return ;
            }
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("fah_event");
            bill.setPkId(((DynamicObject)events.get(0)).getLong("id"));
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bill);
        } else {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("fah_event");
            LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
            eventPks.forEach((v) -> {
                linkQueryPkIds.addLinkQueryPkId(v);
            });
            list.setLinkQueryPkIdCollection(linkQueryPkIds);
            list.setCustomParam("isPreview", true);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(list);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clearing the changed flag stops the setValue calls made while binding from counting as
        // unsaved edits when the page closes.
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * Resolves, in order, from this page's cache, then the parent page's cache (copied into this
     * page's cache), then the distributed cache for the request. Parent-cache errors are logged at
     * info and fall through to the distributed cache.
     */
    public List<Long> getNoPushVchPkList(){
        String s1 = (String) this.getView().getPageCache().get("notPushVoucherIdsMaybe");
        if(StringUtils.isNotEmpty(s1)) {
            List list = SerializationUtils.fromJsonString(s1, List.class);
            return list;
        }
        try {
            // The parent view can be absent; an empty string then skips to the distributed cache.
            String s2 = this.getView().getParentView() != null ? (String) this.getView().getParentView().getPageCache().get("notPushVoucherIdsMaybe") : "";
            if(StringUtils.isNotEmpty(s2)){
                List<Long> list = SerializationUtils.fromJsonString(s2, List.class);
                this.getView().getPageCache().put("notPushVoucherIdsMaybe", SerializationUtils.toJsonString(list));
                return list;
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }

        SimpleDataDistributeCacheService redisCache = SimpleDataDistributeCacheService.getInstance();
        Long requestId = (Long)this.getModel().getValue("requestid");
        // getAndRemove takes the entry out of the distributed cache, so the page cache is written
        // to keep the list for later calls.
        List<Long> result = redisCache.getAndRemove("notPushVoucherIdsMaybe", requestId, List.class);
        // 查询无需传总账的凭证
        String sql = "select fid from t_fah_voucher_if where fneedtopushgl = '0' and frequestid = ?";
        try (DataSet rows = DB.queryDataSet("fah", FAHCommonConstant.AI, sql, new Object[]{requestId})) {
            for (Row row : rows) {
                result.add(row.getLong("fid"));
            }
        }
        this.getView().getPageCache().put("notPushVoucherIdsMaybe", SerializationUtils.toJsonString(result));
        return result;
    }

}
