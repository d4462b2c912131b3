/*
 * Serves the event list page: it shapes its filters, opens linked records from hyperlinks and runs
 * toolbar actions. On the filter side, filterContainerInit defaults the org filter to an org the
 * user may view, and setFilter maps eventclass.id conditions to data model ids and hides
 * uncommitted events. Hyperlink clicks open vouchers, business vouchers, events or event classes.
 * Toolbar actions show the import log, refresh the has-voucher flag on a thread pool, and import
 * uploaded files through a modal progress form whose close callback reports the result and
 * refreshes the list. The page cache holds the "orglist" ids, written by getOrgComboItems just
 * before filterContainerInit reads them, and a Base64 map under "pageid".
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.FahPermissionUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.sqlbuilder.qfilters.FahQFilterBuilder;
import kd.fi.v2.fah.util.FahAiEventDataMigrateUtil;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件模型列表插件
 */
public class  AiEventList extends AbstractListPlugin implements UploadListener {
    /**
     * Resource project passed to every ResManager.loadKDString call here, so all messages resolve
     * from the same resource set.
     */
    private static final String SYSTEM_TYPE = "fi-ai-formplugin";
    /**
     * Page cache key for a Base64-serialized map from event class id to the page id of the form
     * last opened for it.
     */
    private static final String PAGEID = "pageid";
    /**
     * Toolbar item key that starts the background has-voucher refresh for the selected rows.
     */
    private static final String TB_HISTORY_DATA_UPGRADE = "tbhisdataupgrade";
    private static final String BILL_LIST_AP = "billlistap";
    private static final String BTN_VIEW_IMPORT_LOG = "btnviewimportlog";
    /**
     * Used both as the progress form id and as the close callback action id, so closedCallBack can
     * tell an import completion apart from other returns.
     */
    private static final String CALLBACK_EXTDATA_IMPORT = "fah_progress_extdata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addUploadListener(this);
    }

    /**
     * For any filter column whose field starts with "eventclass", candidates are limited to
     * appversion 0 rows plus appversion 1 rows whose latestversion is 1, so a new-version model
     * shows once and not once per version.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {

        super.filterColumnSetFilter(args);
        if (null != args.getFieldName() && args.getFieldName().startsWith("eventclass")) {
            //双版本适配 历史数据只能查询长期有效的
            QFilter qf = new QFilter("appversion", "=", "0");
            qf.or(new QFilter("appversion", "=", "1").and("latestversion", "=", "1"));
            args.addCustomQFilter(qf);

        }
    }


    /**
     * When the list is opened as a lookup with custom param isVchTemplatePreView equal to "true",
     * returns before any default filter value is set.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (showParameter.isLookUp()) {
            if ("true".equals(showParameter.getCustomParam("isVchTemplatePreView") ) ) {
                //凭证模板预览时不设置默认过滤条件
            	return;
            }
        }
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();

        for (FilterColumn filterColumn : listFilterColumns) {

            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                // getOrgComboItems returns null when the user has all-org permission, so the login
                // org stays the default. An empty list gives default 0. Otherwise the login org is
                // kept only if permitted; e.g. login org 100 with permitted orgs 200 and 300 gives
                // default "200".
                case "org.name":
                    //设置为当前登录用户的默认业务组织。
                    long bussOrg = RequestContext.get().getOrgId();
                    List<ComboItem> comboItems = getOrgComboItems();
                    if (comboItems != null && comboItems.size() > 0) {
                        commFilter.setComboItems(getOrgComboItems());
                        // Reads the "orglist" ids that getOrgComboItems has just written to the
                        // page cache, so this line must stay after that call.
                        List<?> orgList = SerializationUtils.fromJsonString(this.getPageCache().get("orglist"), List.class);
                        Set<Long> orgIds = orgList.stream().map(o -> ((Number) o).longValue()).collect(Collectors.toSet());
                        if (!orgIds.contains(bussOrg)) {
                            bussOrg = Long.parseLong(comboItems.get(0).getValue());
                        }
                    } else if (comboItems != null) {
                        bussOrg = 0L;
                    }

                    commFilter.setDefaultValue(String.valueOf(bussOrg));
                    break;
                // Event class filter defaults to its first combo item when any items exist;
                // otherwise no default is set.
                case "eventclass.number":
                    if (commFilter.getComboItems() != null && !commFilter.getComboItems().isEmpty()) {
                        commFilter.setDefaultValue(commFilter.getComboItems().get(0).getValue());
                        break;
                    }
                    break;
                default:
            }

        }

    }

    /**
     * Rewrites eventclass.id conditions at both nested and top level: the value goes through
     * transValue, and the comparator through transCP. If translation yields null or an empty
     * collection, the original condition is left untouched. A paging condition then hides events
     * with the NO_COMMIT status.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        /*
            eventclass.id为旧版本
         */
        List<QFilter > qFilters = e.getQFilters();
        for (QFilter qFilter : qFilters) {
            // Each nested condition is checked separately, because the property test further down
            // only sees the outer filter.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest next : nests) {
                QFilter filter = next.getFilter();
                // The empty-value flag is taken before the value is replaced, since transCP must
                // keep the comparator as-is for empty-value comparisons.
                boolean isQEmptyValue = filter.getValue() instanceof QEmptyValue;
                //旧版本业务对象转换msid
                if ("eventclass.id".equals(filter.getProperty())) {
                    Object value = transValue(filter.getValue());

                    if (value == null || (value instanceof Collection && CollectionUtils.isEmpty((Collection) value))) {
                        continue;
                    }
                    filter.__setProperty("eventclass.id");
                    filter.__setCP(transCP(filter.getCP(), isQEmptyValue));
                    filter.__setValue(value);
                }
            }

            boolean isQEmptyValue = qFilter.getValue() instanceof QEmptyValue;
            if ("eventclass.id".equals(qFilter.getProperty())) {
                Object value = transValue(qFilter.getValue());
                if (value == null || (value instanceof Collection && CollectionUtils.isEmpty((Collection) value))) {
                    continue;
                }
                    qFilter.__setProperty("eventclass.id");
                    qFilter.__setCP(transCP(qFilter.getCP(), isQEmptyValue));
                    qFilter.__setValue(value);
            }

        }
        //不展示暂未提交
        e.getQFilters().add(new QFilter("paging", "!=", EventPagingEnum.NO_COMMIT.getStatus()));

        // Merging runs last, after every rewrite and the added paging condition, so it sees the
        // final list.
        FahQFilterBuilder.mergeDuplicateFilters(e.getQFilters());
    }

    /**
     * Normalizes the filter value to a collection for queryDataModelIdCommon: a Long becomes a
     * one-element list (123L gives [123]), a collection passes as is, an array is cast to Long[].
     * Any other value, including null, is returned unchanged; setFilter skips a null.
     */
    private Object transValue(Object value){
        if (value instanceof Long){
            return DataModelDaoImpl.queryDataModelIdCommon(Collections.singletonList(value));
        } else if(value instanceof Collection){
            return DataModelDaoImpl.queryDataModelIdCommon((Collection) value);
        } else if (null != value && value.getClass().isArray()){
            return  DataModelDaoImpl.queryDataModelIdCommon(Arrays.asList((Long[])value));
        }else{
            return value;
        }
    }

    /**
     * Because a translated value may hold several ids, "=" becomes "in" and "!=" or "<>" become
     * "not in"; other comparators such as ">" pass through. Empty-value comparisons keep their
     * original comparator.
     */
    private String transCP(String cp, boolean isQEmptyValue){

        if (isQEmptyValue) {
            return cp;
        }
        String newCp;
        switch (cp){
            case "=":
                newCp = "in";
                break;
            case "!=":
            case "<>":
                newCp = "not in";
                break;
            default:
                newCp = cp;
        }
        return newCp;
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Opens the fah_extdata_import_log list in a new main tab, with both filter panels shown.
        if (BTN_VIEW_IMPORT_LOG.equals(itemKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_extdata_import_log");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(true);
            showParameter.setShowQuickFilter(true);
            this.getView().showForm(showParameter);
        } else if (TB_HISTORY_DATA_UPGRADE.equals(itemKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // The refresh needs at least one selected row; each row's primary key is cast to Long.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "AiEventList_6", SYSTEM_TYPE, new Object[0]));
            } else {
                List<Long> eventIds = selectedRows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                // The work runs on a thread pool and this method returns at once, so the user is
                // told to refresh later; nothing reports completion back to the view.
                ThreadPools.executeOnce("AiEventList#" + TB_HISTORY_DATA_UPGRADE, () -> asynDataUpgrade(eventIds));
                this.getView().showTipNotification(ResManager.loadKDString("正在更新选中行的生成凭证状态，请稍后刷新查看。", "AiEventList_7", SYSTEM_TYPE, new Object[0]));
            }
        }
    }
    /**
     * Groups the ids by bill type and asks the tracker which ones have built vouchers, then writes
     * the flag in one transaction: true for those, false for the rest. E.g. ids 1, 2, 3 with
     * tracker hit {2} set 2 to true and 1 and 3 to false. Any exception marks rollback and is
     * rethrown, so neither update persists.
     */
    public static void asynDataUpgrade(List<Long> eventIds) {
        Set<Long> hasVchIds = new HashSet<>();
        Map<String, List<Long>> groupByBillType = ExtDataQueryHelper.groupByBillType(eventIds);
        for (Map.Entry<String, List<Long>> group : groupByBillType.entrySet()) {
            List<Long> ids = group.getValue();
            String billType = group.getKey();
            // Batches of at most 999 ids cap the size of each tracker query.
            List<List<Long>> partition = DapBuildVoucherCommonUtil.splitbatch(ids, 999);
            for (List<Long> prtIds : partition) {
                Set<Long> hasBuildVoucherBillIds = FahAiTrackerDao.checkHasBuildVoucher(billType, prtIds);
                hasVchIds.addAll(hasBuildVoucherBillIds);
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                // 为是
                AiEventUtil.updateHasVoucher(new ArrayList<>(hasVchIds), true);
                // 为否
                List<Long> notHasVoucherIds = eventIds.stream().filter(e -> !hasVchIds.contains(e)).collect(Collectors.toList());
                AiEventUtil.updateHasVoucher(notHasVoucherIds, false);
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The list rows are supplied by AiEventListProvider instead of the default provider.
        args.setListDataProvider(new AiEventListProvider());
    }

    /**
     * 列表超链接点击：打开凭证、业务凭证、事件或事件类
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        // Primary key of the clicked row. Each branch below that handles the link cancels the
        // default hyperlink behaviour.
        BillList billList = this.getControl("BillListAp");
        Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // One voucher relation opens that voucher directly with its org. Several open a gl_voucher
        // list restricted to their voucher ids, with blank org and booktype params.
        if ("vounchernumber".equals(hyperClick.getFieldName())) {
            args.setCancel(true);
            DynamicObjectCollection dyns = AiEventUtil.queryDapRelationById((Long)primaryKey);
            if (dyns == null || dyns.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("凭证不存在。", "AiEventList_1", SYSTEM_TYPE, new Object[0]));
            } else {
                if (dyns.size() == 1) {
                    TraceSingleVoucherUtil.showVoucher(((DynamicObject)dyns.get(0)).getLong("voucherid"), ((DynamicObject)dyns.get(0)).getLong("org"), this.getView(), false);
                } else {
                    // The set drops duplicate voucher ids when several relation rows point at the
                    // same voucher.
                    Set<Long> voucherids = new HashSet<>(dyns.size());

                    for (DynamicObject o : dyns) {
                        voucherids.add(o.getLong("voucherid"));
                    }

                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("gl_voucher");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);

                    for (Long pkid : voucherids) {
                        showParameter.addLinkQueryPkId(pkid);
                    }

                    showParameter.getCustomParams().put("org", "");
                    showParameter.getCustomParams().put("booktype", "");
                    this.getView().showForm(showParameter);
                }
            }
        } else if ("bizvoucherid".equals(hyperClick.getFieldName())) {
            // Finds the business voucher whose source bill type is ai_event and whose source id is
            // this row, and opens it in edit status.
            args.setCancel(true);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("sourcebill.number", "=", "ai_event"));
            filters.add(new QFilter("sourcebillid", "=", primaryKey));
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("ai_bizvoucher", (QFilter[])filters.toArray(new QFilter[0]));
            if (dyn == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("业务凭证不存在。", "AiEventList_2", SYSTEM_TYPE, new Object[0]));
            } else {
                BillShowParameter bizvou = new BillShowParameter();
                bizvou.setFormId("ai_bizvoucher");
                bizvou.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bizvou.setPkId(dyn.getPkValue());
                bizvou.setStatus(OperationStatus.EDIT);
                this.getView().showForm(bizvou);
            }
        } else if ("number".equals(hyperClick.getFieldName())) {
            // Only events of a new-app event class are handled here; other events fall through to
            // the default link behaviour.
            DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id,eventclass.number,eventclass.appversion", new QFilter("id", "=", primaryKey).toArray());
            if (null != event && String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(event.getString("eventclass.appversion"))){
                args.setCancel(true);
                // Without the license the link is still cancelled and only a tip is shown.
                if (!LicenseUtil.hasFahLicense()) {
                    getView().showTipNotification(ResManager.loadKDString("没有会计事件库模块许可，请先购买许可。", "AiEventList_5", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(primaryKey);
                String number = event.getString("eventclass.number");
                // The form id is derived from the event class number, and modelId tells that form
                // which model to load.
                showParameter.setFormId(DataModelDaoImpl.getMetaEntityNumber(number));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                //设置模型id
                showParameter.setCustomParam("modelId", event.getLong("eventclass.id"));
                showParameter.setCustomParam("showError", "true");
                this.getView().showForm(showParameter);
            }
        } else if ("versionnum".equals(hyperClick.getFieldName())) {
            // Opens the event's event class in view status, through fah_ext_datamodel for new-app
            // classes and ai_eventclass otherwise.
            DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id eventclass,eventclass.appversion", new QFilter("id", "=", primaryKey).toArray());
            if (null != event){
                args.setCancel(true);
                BillShowParameter showParameter = new BillShowParameter();
                //缓存表单防止重复打开越来越多
                Map<Object,String> pageIdMap = getPageId();
                // The map key is the Long event class id, the same key used when storing below.
                Object eventClassId = event.getLong("eventclass");
                String pageId = pageIdMap.get(eventClassId);
                // Reuses the cached page id only while that view still exists, so repeated clicks
                // return to the same tab instead of opening another.
                if (!StringUtils.isEmpty(pageId) && this.getView().getViewNoPlugin(pageId) != null){
                    showParameter.setPageId(pageId);
                }
                 if(String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(event.getString("eventclass.appversion"))){
                     showParameter.setFormId("fah_ext_datamodel");
                     showParameter.setCustomParam("id",event.getLong("eventclass"));
                 }else{
                     showParameter.setPkId(event.getLong("eventclass"));
                     showParameter.setFormId("ai_eventclass");
                 }
                 showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                 showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                // getPageId hands back a deserialized copy, so the updated map has to be written
                // back to the page cache.
                pageIdMap.put(eventClassId,showParameter.getPageId());
                cachePageId(pageIdMap);
            }
        }
    }

    /**
     * Reads the map from the page cache; when none is stored yet, caches and returns a new empty
     * map.
     */
    private Map<Object, String> getPageId() {
        Map<Object,String> pageIdMap;
        if (!StringUtils.isEmpty(this.getPageCache().get(PAGEID))) {
            pageIdMap = (Map<Object, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(PAGEID));
        }else{
            pageIdMap = new HashMap<>();
            cachePageId(pageIdMap);
        }
        return pageIdMap;
    }
    private void cachePageId(Map<Object,String> pageIdMap) {
        this.getPageCache().put(PAGEID,SerializationUtils.serializeToBase64(pageIdMap));
    }

    /**
     * Looks up the orgs where the current user has view permission on ai_event for the iep app.
     * Returns null when every org is permitted. Otherwise it builds one name/id combo item per org
     * and stores the ids as JSON under "orglist"; no permitted org gives an empty list.
     */
    private List<ComboItem> getOrgComboItems() {
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, "ai_event", PermissonType.VIEW.getPermId());
        List<ComboItem> comboItems;
        if (!permOrgRs.hasAllOrgPerm()) {
            DynamicObjectCollection dyns = QueryServiceHelper.query("bos_org","id,name",new QFilter("id", "in", permOrgRs.getHasPermOrgs()).toArray());
            comboItems = new ArrayList<>(dyns.size());
            List<Long> orgIds = new ArrayList<>(dyns.size());

            for (DynamicObject dyn : dyns) {
                ComboItem c = new ComboItem();
                c.setCaption(new LocaleString(dyn.getString("name")));
                c.setValue(dyn.getString("id"));
                orgIds.add(dyn.getLong("id"));
                comboItems.add(c);
            }

            this.getPageCache().put("orglist", SerializationUtils.toJsonString(orgIds));
            return comboItems;
        } else {
            return null;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // "downloadtemplate" hands this plugin and view to the migrate util. "recalibration" and
        // "delete" always refresh the list, and show a success tip only when a non-null result
        // reports success.
        if (!"recalibration".equals(key) && !"delete".equals(key)) {
            if("downloadtemplate".equals(key)){
                FahAiEventDataMigrateUtil.downLoadTemplate(this, this.getView());
            }
        } else {
            this.getView().invokeOperation("refresh");
            OperationResult result1 = args.getOperationResult();
            if (result1 != null && result1.isSuccess()) {
                if ("recalibration".equals(key)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("重新校验成功。", "AiEventList_3", SYSTEM_TYPE, new Object[0]));
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AiEventList_4", SYSTEM_TYPE, new Object[0]));
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A template download return takes the first selected row's primary key as the event class
        // id; an empty or other return does nothing.
        if ("downloadtemplate".equals(actionId)) {
            if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
                Object primaryKeyValue = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                Long eventClassId = ObjectConverterFactory.getLong(primaryKeyValue);
                FahAiEventDataMigrateUtil.downLoadTemplate(eventClassId, this.getView());
            }
        } else if (CALLBACK_EXTDATA_IMPORT.equals(actionId)) {
            // 显示处理结果
            handleImportResult(returnData);
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理导入结果
     * @param returnData 返回数据
     */
    private void handleImportResult(Object returnData) {
        // Expects a map with "success", "errMsg" and "count" entries; a null return shows nothing.
        if (returnData == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap = (Map<String, Object>) returnData;
        Boolean success = (Boolean) resultMap.get("success");
        String errMsg = (String) resultMap.get("errMsg");

        if (Boolean.TRUE.equals(success)) {
            Object count = resultMap.get("count");
            // A missing count is shown as 0.
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("导入完成，共导入%1$d条记录。", "AiEventList_9", SYSTEM_TYPE, new Object[0]),
                    count != null ? count : 0));
        } else {
            // A failure shows the returned errMsg when present, else a generic message pointing to
            // the log.
            if (StringUtils.isNotEmpty(errMsg)) {
                this.getView().showErrorNotification(errMsg);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导入失败：请通过日志或外部数据查看错误信息。", "AiEventList_10", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // 权限检查
        HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "2FMS=8GUFGGN", "ai_event", "4730fc9f000003ae");
        // Import is denied, and the upload cancelled, when the permission result is null or the
        // user has neither all-org permission nor any permitted org.
        if (null == permResult || (!permResult.hasAllOrgPerm() && permResult.getHasPermOrgs().isEmpty())) {
            String billName = EntityMetadataCache.getDataEntityType("ai_event").getDisplayName().toString();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“导入”权限，请联系管理员。", "AiEventList_8", SYSTEM_TYPE, new Object[0]), billName));
            evt.setCancel(true);
        } else {
            // 获取上传文件列表
            Object[] urls = evt.getUrls();
            // With no uploaded URLs nothing is opened.
            if (urls != null && urls.length != 0) {
                String[] fileUrls = new String[urls.length];
                String[] fileNames = new String[urls.length];

                // 处理文件URL和文件名
                for (int i = 0; i < urls.length; i++) {
                    fileUrls[i] = (String) urls[i];
                    // The file name is the text after the last "/", e.g. ".../a/b/data.xlsx" gives
                    // "data.xlsx"; a URL without "/" is used whole.
                    fileNames[i] = fileUrls[i].substring(fileUrls[i].lastIndexOf("/") + 1);
                }

                // 生成任务ID
                Long taskId = DB.genLongId("ai_event");

                // 打开进度条表单
                FormShowParameter param = new FormShowParameter();
                param.setFormId("fah_progress_extdata");
                param.setCustomParam("taskId", taskId);
                param.setCustomParam("fileUrls", SerializationUtils.toJsonString(fileUrls));
                param.setCustomParam("fileNames", SerializationUtils.toJsonString(fileNames));
                param.getOpenStyle().setShowType(ShowType.Modal);
                // Closing the modal progress form calls closedCallBack with this action id, which
                // shows the import result and refreshes the list.
                param.setCloseCallBack(new CloseCallBack(this, "fah_progress_extdata"));

                this.getView().showForm(param);
            }
        }
    }
}
