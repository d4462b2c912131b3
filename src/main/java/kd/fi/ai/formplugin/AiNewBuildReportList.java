/*
 * Drives the list page of new voucher build reports: it sets BuildReportDataProvider as the list's
 * data source, hides the check button until the shift+m shortcut reveals it, and sends toolbar
 * clicks and hyperlink clicks to other pages. Hyperlink clicks on opdate, glvoucherno,
 * sourcebillno and vchtemplateno all take one path: getSelectRowId finds the clicked row's primary
 * key, BuildReportReader loads the report, and then the report, voucher, source bill or template
 * opens in a new main tab. Vouchers and source bills go through showBillFormEditForm, which asks
 * getTipMsg for a view-permission check before showing anything. setShortCuts must run on page
 * creation so the client raises the custom event that customEvent listens for.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.formplugin.dao.BuildReportReader;
import kd.fi.ai.formplugin.dao.GlVoucherReader;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.TraceSingleVoucherUtil;

public class AiNewBuildReportList extends LogBillListPlugin {

    private static final Log logger = LogFactory.getLog(AiNewBuildReportList.class);

    private static final String FormKey_GLVOUCHER = "gl_voucher";
    private static final String Key_ShowDetail = "showdetail";
    private static final String Key_Check = "check";
    private static final String BTN_SHOWOLDREPORT = "showoldreport";
    /**
     * Holds the keys hidden on creation and shown again by the shortcut; at present only the check
     * button.
     */
    private static final String[] hideBtns = {Key_Check};

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is replaced here, before the list builds its data, so the list rows come
        // from BuildReportDataProvider, which is given the current view.
        args.setListDataProvider(new BuildReportDataProvider(getView()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setShortCuts();
        // Runs after setShortCuts so the check button starts hidden; only the shift+m custom event
        // handled in customEvent shows it again for this page.
        this.getView().setVisible(Boolean.FALSE, hideBtns);
    }

    /**
     * 快捷键
     */
    private void setShortCuts(){
        //  定义JS数组
        JSONArray arrayItem = new JSONArray();
        //  定义按键动作
        JSONObject item = new JSONObject();
        //  定义第一个按键 按键类型以及快捷键
        item.put("type", "keyUp");//	触发动作 keyUp表示当用户松开按键时
        // customEvent compares the returned key codes against the exact string "[16,77]", so
        // changing this shortcut means changing that string as well.
        item.put("shortCuts", "shift+m");//	快捷键键值，对应键码值 16表示shift键，77表示m键
        //  添加
        arrayItem.add(item);
        IFormView formView = this.getView();
        //  客户端视图代理
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        //  定义动作
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        //  添加快捷键操作
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Only an event named shortCuts whose args are exactly "[16,77]" shows the hidden buttons;
     * every other event is left to the parent handler alone.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        //  判断自定义事件
        if(e.getEventName().equalsIgnoreCase("shortCuts")) {
            //  获取自定义事件参数
            String key = e.getEventArgs();
            //  自定义事件为触发自定义按键
            if("[16,77]".equals(key)) {
                //  设置按键可见
                this.getView().setVisible(true, hideBtns);
            }
        }
    }

    /**
     * The check and old-report buttons are matched by item key, while show detail is matched by
     * operation key, so any toolbar item bound to the showdetail operation triggers it. The
     * selection is read up front but only the detail branch uses it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        ListView view = (ListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        String itemKey = evt.getItemKey();
        if(Key_Check.equals(itemKey)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_checkdata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(showParameter);
        }else if(Key_ShowDetail.equals(key)){
            if(selectedRows!=null) {
                // Detail viewing needs exactly one row: more than one shows a tip and returns, and
                // zero rows pass both checks and do nothing.
                if(selectedRows.size()>1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不支持批量查看。", "AiNewBuildReportList_01", "fi-ai-formplugin"));
                    return;
                }
                if (selectedRows.size()==1){
                    Long id =(Long) selectedRows.get(0).getPrimaryKeyValue();
                    Set<Long> pks=new HashSet<>();
                    // 没有明细分录 提示
                    DynamicObjectCollection collection = QueryServiceHelper.query("ai_newbuildreportentry","id",new QFilter[]{new QFilter("buildreportheadid","=",id)});
                    if(collection ==null || collection.size()==0){
                        this.getView().showTipNotification(ResManager.loadKDString( "没有明细分录。", "AiNewBuildReportList_02", "fi-ai-formplugin"));
                        return;
                    }
                    for (DynamicObject object:collection){
                        pks.add((Long) object.get("id"));
                    }
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("ai_newbuildreportentry");
                    // The entry list opens in the generic bos_list form with the entry bill as its
                    // data, and the filter bars are shown so the user can narrow the list further
                    // inside the preset id filter.
                    showParameter.setFormId("bos_list");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //显示过滤条
                    showParameter.setShowFilter(true);
                    //显示快速过滤条
                    showParameter.setShowQuickFilter(true);
                    List<QFilter> list =new ArrayList<>();
                    list.add(new QFilter("id","in",pks));
                    //设置过滤
                    showParameter.setListFilterParameter(new ListFilterParameter(list,null));
                    view.showForm(showParameter);
                }

            }
        }else if(BTN_SHOWOLDREPORT.equals(itemKey)) {
            showOldReport();
        }
    }

    // 列表超链接联查
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first stops the default hyperlink handling so only the branches below act.
        // Any exception, including the KDBizException thrown inside, is logged and rethrown as a
        // new KDBizException that carries only its message.
        try {
            args.setCancel(true);
            HyperLinkClickEvent linkClickEvent = args.getHyperLinkClickEvent();
            String fieldName = linkClickEvent.getFieldName();
            if ("opdate".equals(fieldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                // The clicked row must be in the selection, because getSelectRowId looks up the
                // row index among the selected rows; an empty selection stops here with a message
                // before that lookup.
                if(selectedRows.size()==0){
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin"));
                    return;
                }

                int rowIndex=linkClickEvent.getRowIndex();
                Long pkValue= getSelectRowId(selectedRows,rowIndex);

                // A null key (the clicked row is not selected) and a zero key both lead to the
                // record-not-found message instead of a load.
                if (null != pkValue && pkValue != 0L) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin"));
                    }
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ai_buildreport_dyn");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Opens ai_buildreport_dyn under the _submaintab_ target and passes the report
                    // key as the id custom parameter.
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setParentPageId(this.getView().getPageId());
                    showParameter.setCustomParam("id", pkValue);
                    this.getView().showForm(showParameter);

                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中不存在此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin"));
                }

            }else if("glvoucherno".equals(fieldName)){
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if(selectedRows.size()==0){
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin"));
                    return;
                }

                int rowIndex=linkClickEvent.getRowIndex();
                Long pkValue= getSelectRowId(selectedRows,rowIndex);

                if (null != pkValue && pkValue != 0L) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin"));
                    }
                    // The voucher id stored on the report is checked first, so a missing voucher
                    // raises an error here instead of reaching showBillFormEditForm.
                    if (!GlVoucherReader.isExist(loadBuildReport.getLong("glvoucher"))) {
                        throw new KDBizException(ResManager.loadKDString("凭证不存在。", "AiNewBuildReportList_06", "fi-ai-formplugin"));
                    }
                    // 凭证
                    showBillFormEditForm(loadBuildReport.getLong("glvoucher"), FormKey_GLVOUCHER);
                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中不存在此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin"));
                }

            }else if("sourcebillno".equals(fieldName)){
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if(selectedRows.size()==0){
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin"));
                    return;
                }
                int rowIndex=linkClickEvent.getRowIndex();
                Long pkValue= getSelectRowId(selectedRows,rowIndex);

                if (null != pkValue && pkValue != 0L) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin"));
                    }
                    // The source bill is loaded by its id in fsourcebillid, and the report's
                    // sourcebillnumber is used as the form id both for loading and for showing it.
                    showBillFormEditForm(loadBuildReport.getLong("fsourcebillid"),loadBuildReport.getString("sourcebillnumber"));

                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中不存在此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin"));
                }

            }else if("vchtemplateno".equals(fieldName)) {
                IFormView view = this.getView();
                ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
                if (selectedRows.size() == 0) {
                    view.showMessage(ResManager.loadKDString("请选择凭证报告。", "AiNewBuildReportList_03", "fi-ai-formplugin"));
                    return;
                }

                int rowIndex = linkClickEvent.getRowIndex();
                Long pkValue = getSelectRowId(selectedRows, rowIndex);

                if (null != pkValue && pkValue != 0L) {
                    DynamicObject loadBuildReport = BuildReportReader.loadBuildNewReportById(pkValue);
                    if (null == loadBuildReport) {
                        throw new KDBizException(ResManager.loadKDString("读取凭证报告出错。", "AiNewBuildReportList_05", "fi-ai-formplugin"));
                    }
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ai_vchtemplateedit");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setParentPageId(this.getView().getPageId());
                    showParameter.setCustomParam("status", OperationStatus.VIEW);
                    showParameter.setCustomParam("isReport", "isReport");
                    // The template page is opened for viewing through custom params: status VIEW,
                    // an isReport marker, the template key from vchtemplateid and a null number.
                    showParameter.setCustomParam("pkvalue", loadBuildReport.getString("vchtemplateid"));
                    showParameter.setCustomParam("number", null);
                    this.getView().showForm(showParameter);

                } else {
                    view.showMessage(ResManager.loadKDString("凭证报告中不存在此条记录。", "AiNewBuildReportList_04", "fi-ai-formplugin"));
                }
            }

        } catch (Exception e) {
            logger.error("###########  凭证报告联查凭证报错："+e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Compares the hyperlink row index with each selected row's row key and returns that row's
     * primary key, parsed through its string form. For example, with selected rows of keys 2 and
     * 5, a click on row 5 returns the second row's key. Returns null when the clicked row is not
     * selected.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex){
        for (int i=0;i<selectedRows.size();i++){
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if(rowIndex == rowKey){
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue()+"");
            }
        }
        return null;
    }

    private void showBillFormEditForm(Object pk, String formid) {
        // The record is loaded first, so a missing record shows a deleted-bill tip instead of
        // opening an empty form.
        DynamicObject one = BusinessDataServiceHelper.loadSingle(pk, formid);
        logger.info("######showBillFormEditForm:" + pk);
        if (one != null) {
            //判断是否有权限查看
            String tipMsg = "";

            // The permission check is skipped for ai_buildreport, ai_event, ai_newbuildreporthead
            // and every form id starting with fah_e_. For all other forms, a non-empty message
            // from getTipMsg stops the call with a KDBizException.
            if (!"ai_buildreport".equals(formid) && !"ai_event".equals(formid) && !formid.startsWith("fah_e_") && !"ai_newbuildreporthead".equals(formid)) {
                tipMsg = this.getTipMsg(one, formid);
            }
            if (!StringUtils.isEmpty(tipMsg)) {
                logger.info(tipMsg);
                throw new KDBizException(tipMsg);
            } else {
                // Vouchers open through TraceSingleVoucherUtil with their id and org id. Every
                // other form opens as a bill in view status, in the _submaintab_ target of a new
                // main tab.
                if (FormKey_GLVOUCHER.equals(formid)) {
                    // 凭证
                    TraceSingleVoucherUtil.showVoucher(one.getLong("id"), one.getLong("org.id"), this.getView());
                } else {
                    logger.info("#####");
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId(formid);
                    showParameter.setPkId(pk);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                    logger.info("#####showForm-----formid:" + formid + ";pk:" + pk);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("单据已被删除。", "AiNewBuildReportList_07", "fi-ai-formplugin"));
        }
    }

    /**
     * Returns an empty string when the user has view permission. When checkPermission returns 0,
     * it returns a localized message naming the bill type and number. The org checked is the
     * voucher's org.id, the entity's main org, or 0 when the entity declares no main org.
     */
    private String getTipMsg(DynamicObject one,String formid){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formid);
        Long orgId = 0L;
        if(FormKey_GLVOUCHER.equals(formid)){
            orgId = one.getLong("org.id");
        }else {
            String mainOrg =entityType.getMainOrg();
            if(null != mainOrg) {
                orgId =one.getDynamicObject(mainOrg).getLong("id");
            }
        }
        logger.info("######formid:"+formid+";one:org="+orgId+";billid="+one.getPkValue()+";");
        String appId = AppMetadataCache.getAppInfo(entityType.getAppId()).getId();
        // Checks on the DIM_ORG dimension for the current user, the resolved org, the entity's app
        // and the form id, using the fixed permission item id given in the call.
        int permissionResult = PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), "DIM_ORG", orgId, appId, formid, "47150e89000000ac");
        String billName = EntityMetadataCache.getDataEntityType(formid).getDisplayName().toString();
        String msg = "";
        if(permissionResult == 0){
            String billNo;
            // Basedata entities are read through the entity's declared number property; other
            // entities are read through billno.
            if(entityType instanceof BasedataEntityType){
                BasedataEntityType bnt=(BasedataEntityType)entityType;
                billNo = one.getString(bnt.getNumberProperty());
            }else {
                billNo = one.getString("billno");
            }
            msg = String.format(ResManager.loadKDString( "您没有“%1$s”“%2$s”的查看权限。", "AiNewBuildReportList_08", "fi-ai-formplugin"), billName, billNo);
        }
        return msg;
    }

    /**
     * Opens the ai_buildreport bill list in a new main tab.
     */
    private void showOldReport(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setBillFormId("ai_buildreport");
        this.getView().showForm(parameter);
    }
}
