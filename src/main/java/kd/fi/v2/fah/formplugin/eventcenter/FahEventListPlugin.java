/*
 * Drives the list of fah_event records. setFilter narrows the list using the show parameters
 * requestId and isPreview, and always adds a fixed status filter. filterContainerInit hides audit
 * and system fields from the filter panel, and clears the common-filter defaults when a requestId
 * is present. A custom data provider adds a virtual "relate" column, built from relateid, which
 * billListHyperLinkClick opens together with the source bill, the generating rule or the embedded
 * detail. A toolbar button opens a modal that submits a new task; it is shown only in one create
 * mode and only to users with permission, and the modal's close callback reports success.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.v2.fah.constant.enums.FahPermItemIdEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 事件查看列表
 *
 */
public class FahEventListPlugin extends AbstractListPlugin implements ClickListener {
    /**
     * The same key serves as the toolbar item key, the key whose visibility is toggled and the
     * close-callback action id, so closedCallBack only recognises the modal when all three stay
     * identical.
     */
    public static final String BTN_NEW_TASK = "tb_newtask";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"generatexla", "generategl"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据参数，判断是否展示提交新任务按钮
        showSubmitNewTaskBtn();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any non-null isInContainer value, even false, hides these controls. The same flag
        // decides whether billListHyperLinkClick handles billno clicks.
        if (getView().getFormShowParameter().getCustomParam("isInContainer") != null) {
            this.getView().setVisible(false, new String[]{"genbizdimgrp"});
            this.getView().setVisible(false, new String[]{"tblclose"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getSchemeFilterColumns();
        // iterator.remove() drops the column from the scheme list in place, which removing through
        // the list itself inside this loop would not allow.
        Iterator<FilterColumn> iterator = filterColumns.listIterator();
        Set<String> noShowFieldNames = new HashSet<>();
        noShowFieldNames.add("billstatus");
        noShowFieldNames.add("createtime");
        noShowFieldNames.add("creator.number");
        noShowFieldNames.add("creator.name");
        noShowFieldNames.add("modifier.number");
        noShowFieldNames.add("modifier.name");
        noShowFieldNames.add("modifytime");
        noShowFieldNames.add("auditor.number");
        noShowFieldNames.add("auditor.name");
        noShowFieldNames.add("auditdate");
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            if (noShowFieldNames.contains(filterColumn.getFieldName())) {
                iterator.remove();
            }
        }
        // 创建时间不用放在过滤容器
        args.getCommonFilterColumns().removeIf(v -> "createtime".equals(v.getFieldName()));
        // 有请求号时清空常用过滤的默认值
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // getRequestId() is read once per column. When it is non-null, every common filter loses
        // its default, so the list is narrowed only by the requestid filter that setFilter adds.
        Iterator<FilterColumn> iterator2 = filterColumnList.iterator();
        while (iterator2.hasNext()) {
            FilterColumn filterColumn = iterator2.next();
            if (this.getRequestId() != null) {
                filterColumn.setDefaultValue(null);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Every handled branch cancels the default link behaviour and re-reads the focused row's
        // fah_event record by primary key to decide what to open.
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        String key = hyperClick.getFieldName();
        if ("sourcebillno".equals(key)) {
            args.setCancel(true);
            BillList billList = this.getControl("BillListAp");
            BillShowParameter showParameter = new BillShowParameter();
            // The source bill's form id and primary key are stored on the event itself, so any
            // bill type opens in its own form in view mode.
            DynamicObject event = QueryServiceHelper.queryOne("fah_event", "src_billtype,src_billid", new QFilter[]{new QFilter("id", "=", billList.getFocusRowPkId())});
            showParameter.setFormId(event.getString("src_billtype"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(event.getLong("src_billid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        } else if ("rule_number".equals(key)) {
            args.setCancel(true);
            BillList billList = this.getControl("BillListAp");
            // The alias "ruleid" exposes the referenced rule's id, which is passed as a string pk
            // to the fah_evt_gen_rule form.
            DynamicObject event = QueryServiceHelper.queryOne("fah_event", "rule.id ruleid", new QFilter[]{new QFilter("id", "=", billList.getFocusRowPkId())});
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_evt_gen_rule");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(event.getString("ruleid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);

            this.getView().showForm(showParameter);
        } else if ("billno".equals(key)) {
            // Outside a container this branch does nothing and the default billno link behaviour
            // runs. Inside one, the detail replaces the current form and receives the container
            // flag and this list's link-query pk collection as JSON, so it keeps the same context.
            if (this.getView().getFormShowParameter().getCustomParam("isInContainer") != null) {
                args.setCancel(true);
                // The cast assumes the view was opened with a ListShowParameter.
                ListShowParameter listshowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                BillList billList = this.getControl("BillListAp");
                BillShowParameter showParameter = new BillShowParameter();
                DynamicObject event = QueryServiceHelper.queryOne("fah_event", "id", new QFilter[]{new QFilter("id", "=", billList.getFocusRowPkId())});
                showParameter.setFormId("fah_event");
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setPkId(event.getLong("id"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setCustomParam("isInContainer", true);
                showParameter.setCustomParam("linkids", JSON.toJSONString(listshowParameter.getLinkQueryPkIdCollection()));
                this.getView().showForm(showParameter);
            }
        } else if ("relate".equals(key)) {
            args.setCancel(true);
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId("fah_event");
            BillList billList = this.getControl("BillListAp");
            // relateid is the id of another fah_event. The "relate" column shows that event's
            // billno, which the custom provider fills in.
            DynamicObject event = QueryServiceHelper.queryOne("fah_event", "relateid", new QFilter[]{new QFilter("id", "=", billList.getFocusRowPkId())});
            bill.setPkId(event.getLong("relateid"));
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setHasRight(true);
            this.getView().showForm(bill);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the new-task item is handled here; any other item key is left to the base class.
        switch (itemKey) {
            case BTN_NEW_TASK:
                this.showSubmitNewTaskForm();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 生成业务维度组
        if ("genbizdimgrp".equals(operateKey)) {
            // The selected events are checked in descending id order, and the first
            // gl_voucher-sourced one cancels the whole operation. For example, if ids 5 and 9 both
            // come from vouchers, only the billno of id 9 is named in the tip.
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection query = QueryServiceHelper.query("fah_event", "billno,src_billtype", new QFilter[]{new QFilter("id", "in", primaryKeyValues)}, "id desc");
            for (DynamicObject event : query) {
                String srcBillType = event.getString("src_billtype");
                if ("gl_voucher".equals(srcBillType)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("事件编号：“%s”的来源单据为“凭证”，无需创建业务维度。", "FahEventListPlugin_4", "fi-ai-formplugin", new Object[0]), event.getString("billno")));
                    args.setCancel(true);
                    break;
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("eventgenlines".equals(args.getOperateKey()) || "viewsubledger".equals(args.getOperateKey()) || "genbizdimgrp".equals(args.getOperateKey())) {
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);
        // Refreshes the list after any bill form opened from it closes, so that edits made there
        // are shown.
        reload();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (BTN_NEW_TASK.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A success message appears only when the modal returns Boolean true; null, false or
            // any other type shows nothing.
            if (returnData instanceof Boolean && (Boolean) returnData) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("成功提交传总账任务，执行结果请查看“事件创建记录”。", "FahSubmitNewTaskPlugin_1", "fi-ai-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installing the provider here makes every page load pass through
        // MyListDataProvider.getData, which fills the "relate" column.
        args.setListDataProvider(new FahEventListPlugin.MyListDataProvider());
    }

    private static class MyListDataProvider extends ListDataProvider {
        @Override
        public void setListFields(List<ListField> keyFields) {
            // relateid is appended to the requested fields so that the base query loads it even
            // when it is not a visible column; getData depends on it. The caller's list is
            // modified in place.
            ListField relateId = new ListField("relateid");
            relateId.setFieldName("relateid");
            keyFields.add(relateId);
            super.setListFields(keyFields);
        }

        @Override
        public DynamicObjectCollection getData(int startRow, int endRow) {
            DynamicObjectCollection rows = super.getData(startRow, endRow);
            // "relate" is a virtual string property, defaulting to "", added to the row type so
            // that each row can hold the related event's billno.
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("relate", String.class, ""));
            // A relateid of 0 means no related event. Collecting the non-zero ids lets all billnos
            // on the page be fetched in one "in" query instead of one query per row.
            Set<Long> relateIds = new HashSet<>(16);
            for (DynamicObject row : rows) {
                long relateId = row.getLong("relateid");
                if (relateId != 0) {
                    relateIds.add(relateId);
                }
            }
            DynamicObjectCollection datas = QueryServiceHelper.query("fah_event", "id,billno", new QFilter[]{new QFilter("id", "in", relateIds)});
            Map<Long, String> relateMap = new HashMap<>(16);
            datas.forEach(v -> {
                String s = relateMap.put(v.getLong("id"), v.getString("billno"));
            });
            // A row with relateid 0 keeps "". A row whose related id is absent from the lookup
            // gets null. For example, relateid 101 becomes the billno of event 101.
            for (DynamicObject row : rows) {
                long relateId = row.getLong("relateid");
                if (relateId != 0) {
                    row.set("relate", relateMap.get(relateId));
                }
            }
            return rows;
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The status "4" filter always applies. Requests and previews only add further narrowing.
        Long requestId = getRequestId();
        if (requestId != null) {
            e.getQFilters().add(new QFilter("requestid", "in", requestId));
        }
        e.getQFilters().add(new QFilter("status", "=", "4"));
        if (!this.isPreview()) {
            // Preview records stay hidden unless the form was opened with a truthy isPreview
            // parameter.
            e.getQFilters().add(new QFilter("isPreview", "=", "0"));
        }
    }

    private Long getRequestId() {
        // The requestId custom parameter must be a Long or absent; any other type fails this cast.
        return (Long) getView().getFormShowParameter().getCustomParam("requestId");
    }

    private Boolean isPreview() {
        // Boolean.FALSE is passed as the fallback for the conversion.
        return ObjectConverterFactory.getBoolean(getView().getFormShowParameter().getCustomParam("isPreview"), Boolean.FALSE);
    }

    private void showSubmitNewTaskForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_submit_new_task");
        // The action id routes the modal's return value to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, BTN_NEW_TASK));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private void showSubmitNewTaskBtn() {
        String createXlaMode = FahOptimizeControlPanel.getCreateXlaMode();
        // The button appears only when the create mode is "3" and the current user passes the
        // permission check. In every other mode it is hidden regardless of permission.
        boolean isShow = "3".equals(createXlaMode);
        if (isShow) {
            boolean hasPerm = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                    "2FMS=8GUFGGN", "fah_event", FahPermItemIdEnum.FAH_SUBMIT_NEW_TASK.getId());
            getView().setVisible(hasPerm, new String[]{BTN_NEW_TASK});
        } else {
            getView().setVisible(false, new String[]{BTN_NEW_TASK});
        }
    }

}
