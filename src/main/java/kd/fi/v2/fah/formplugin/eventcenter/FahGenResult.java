/*
 * Shows the outcome of one event-generation request, identified by the requestId and billId custom
 * parameters, and lets the user drill from it into bills, events, vouchers and subledger records.
 * On creation, header statistics are filled and failure reasons are grouped into the error entry.
 * Clicking an error row reloads the info entry with the bills behind that reason. Clicking an info
 * row shows either an error detail or the related event form in an embedded container. The page
 * cache keeps the last clicked row index per grid, so that repeated clicks on the same error row
 * do not reload the info entry.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.FahPermissionUtil;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.GenResultDao;
import kd.fi.v2.fah.dao.event.EventTrackerDao;
import kd.fi.v2.fah.extdata.impr.common.dto.GlVoucherDataDTO;
import kd.fi.v2.fah.extdata.impr.dao.synclog.FahExtDataRequestTaskDaoImpl;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Handles the result form's lifecycle events, both grids' row and hyperlink clicks, toolbar items
 * and the count label; every handler reads requestId from the form's show parameters instead of
 * holding it in a field.
 */
public class FahGenResult extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {

    /**
     * Grid key of the failure-reason entry, also used as the page-cache key that stores its last
     * clicked row index.
     */
    protected static final String ERRORENTRY = "errorentry";
    /**
     * Grid key of the per-bill detail entry, which is rebuilt from the selected error row; it is
     * also a page-cache key.
     */
    protected static final String INFOENTRY = "infoentry";

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
        // The error-detail panel starts hidden and is shown later only when an info row has the
        // unmatched-generation-rule category.
        getView().setVisible(false, "errorflex");

        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        Long billId = (Long) getView().getFormShowParameter().getCustomParam("billId");
        // 处理生成信息
        IDataModel model = getModel();
        // An empty statistic map leaves every header field unset, so status stays empty and
        // afterBindData then hides the subledger button.
        Map<String, Object> infoData = GenResultDao.getStatistic(requestId);
        if (!infoData.isEmpty()) {
            model.setValue("creater", infoData.get("creater"));
            model.setValue("starttime", infoData.get("starttime"));
            model.setValue("endtime", infoData.get("endtime"));
            model.setValue("count", infoData.get("count"));
            model.setValue("successcount", infoData.get("successcount"));
            model.setValue("failcount", infoData.get("failcount"));
            // The label repeats the no-event count because it is the clickable control handled in
            // click(); the model field keeps the number that click() parses.
            Label nogenevtcnt = getControl("nogenevtcntlab");
            nogenevtcnt.setText(String.valueOf(infoData.get("nogenevtcnt")));
            model.setValue("nogenevtcnt", infoData.get("nogenevtcnt"));
            model.setValue("exception", infoData.get("exception"));
            model.setValue("status", infoData.get("status"));
            model.setValue("buildbizdimgrptaskstatus", infoData.get("buildBizDimGrpTaskStatus"));
            model.setValue("taskno", infoData.get("taskno"));
        }

        // i counts only created entry rows, because reasons with an empty code are skipped without
        // adding a row, which keeps setValue indexes aligned with the grid.
        int i = 0;
        int viewMoreMaxCount = ParamUtils.getViewMoreMaxCount();

        for (Map<String, Object> row : GenResultDao.getFailureReason(requestId, billId)) {
            String code = (String) row.get("fmsg_code");
            if (!StringUtils.isEmpty(code)) {
                model.createNewEntryRow(ERRORENTRY);

                int errorCount = (Integer) row.get("errorcount");
                model.setValue("errorcount", errorCount, i);
                // The note is set only when the reason covers more bills than the info entry will
                // list, e.g. 250 failures with a limit of 100 tells the user that only 100 are
                // shown and the full list is behind the count link.
                if (errorCount > viewMoreMaxCount) {
					model.setValue("viewmore", String.format(ResManager.loadKDString("右侧仅展示%1$d张单据，更多单据信息请点击左侧失败单据数量查看。",
							"FahGenResult_1", "fi-ai-formplugin", new Object[]{}), viewMoreMaxCount), i);
                }
                model.setValue("msgcode", code, i);
                i++;
            }
        }
        // Simulates a click on the first error row to fill the info entry, so the second block
        // below can find info rows; reversing the two blocks would leave the info entry empty on
        // open.
        if (i > 0) {
            entryRowClick(new RowClickEvent(getControl(ERRORENTRY), 0));
            ((EntryGrid) getControl(ERRORENTRY)).selectRows(0);
        }
        // Once the info entry is filled, its first row is clicked too, so the event panel or error
        // panel opens without user action.
        if (getModel().getEntryRowCount(INFOENTRY) > 0){
            entryRowClick(new RowClickEvent(getControl(INFOENTRY), 0));
            ((EntryGrid) getControl(INFOENTRY)).selectRows(0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Suspended requests swap the voucher button for the subledger button; the preview check
        // below can hide the voucher button in either case.
        if (TaskStatusEnum.SUSPENSED.getCodeStringValue().equals(getModel().getValue("status"))) {
            getView().setVisible(Boolean.TRUE, "viewxla");
            getView().setVisible(Boolean.FALSE, "viewglvoucher");
        } else {
            getView().setVisible(Boolean.FALSE, "viewxla");
        }
        //预览页面不展示查看凭证信息
        Boolean isPreview = (Boolean) getView().getFormShowParameter().getCustomParam("isPreview");
        // The Boolean parameter may be absent, so null is checked before unboxing to avoid a
        // NullPointerException.
        if (null != isPreview && isPreview) {
            getView().setVisible(Boolean.FALSE, "viewglvoucher");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Negative row indexes, e.g. a click outside any data row, are ignored before the cache or
        // model is touched.
        if (evt.getRow() < 0) {
            return;
        }
        String key = ((EntryGrid) evt.getSource()).getKey();
        String index = String.valueOf(evt.getRow());
        String hisIndex = getPageCache().get(key);
        // Only the error entry skips a repeated click on the same row, since reloading it would
        // rebuild identical info rows; info-entry clicks always rerun so the embedded event form
        // is reopened.
        if (ERRORENTRY.equals(key) && StringUtils.isEquals(index, hisIndex)) {
            return;
        }

        RowClickEventListener.super.entryRowClick(evt);

        IDataModel dataModel = getModel();
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        Long srcBillId = (Long) getView().getFormShowParameter().getCustomParam("billId");
        if (ERRORENTRY.equals(key)) {
			int viewMoreMaxCount = ParamUtils.getViewMoreMaxCount();
            // The old info rows are dropped first because the loops below write by index starting
            // at 0.
            dataModel.deleteEntryData(INFOENTRY);
            dataModel.beginInit();
            // msgcode is read without a row index and decides both which DAO query is used and,
            // later, which panel an info row opens.
            String code = (String) dataModel.getValue("msgcode");
            // 来源单据被过滤或跳过
            if (BillDataProcessErrorCategoryEnum.isSkip(code)) {
                int i = 0;
                for (Map<String, Object> row : GenResultDao.getSkipMsg(code, requestId, srcBillId)) {
                    dataModel.createNewEntryRow(INFOENTRY);
                    dataModel.setValue("billno", row.get("billno"), i);
                    dataModel.setValue("billtype", row.get("billtype"), i);
                    dataModel.setValue("msg", row.get("msg"), i);
                    dataModel.setValue("billid", row.get("billid"), i);
                    // The pre-increment stops the loop right after the row that reaches the limit,
                    // e.g. a limit of 3 writes rows 0, 1 and 2 and then breaks.
                    if (++i == viewMoreMaxCount) {
                        break;
                    }
                }
            }
            // 单据处理、事件生成失败
            else {
                // Fail rows carry the dispatch rule as well, which skip rows do not have.
                int i = 0;
                for (Map<String, Object> row : GenResultDao.getFailMsg(code, requestId, srcBillId)) {
                    dataModel.createNewEntryRow(INFOENTRY);
                    dataModel.setValue("billno", row.get("billno"), i);
                    dataModel.setValue("billtype", row.get("billtype"), i);
                    dataModel.setValue("dispatchrule", row.get("dispatchrule"), i);
                    dataModel.setValue("msg", row.get("msg"), i);
                    dataModel.setValue("billid", row.get("billid"), i);

                    if (++i == viewMoreMaxCount) {
                        break;
                    }
                }
            }
            // Rows were written between beginInit and endInit, and the grid is then refreshed
            // explicitly so the new rows are shown.
            dataModel.endInit();
            getView().updateView(INFOENTRY);

        } else if (INFOENTRY.equals(key)) {
            // The category is derived from the error row's msgcode, so every info row under one
            // reason takes the same branch.
            BillDataProcessErrorCategoryEnum billStatusErrorByCode = BillDataProcessErrorCategoryEnum
                .getBillStatusErrorByCode(String.valueOf(dataModel.getValue("msgcode")));
            switch (billStatusErrorByCode) {
            // Only this category has a text worth showing, so the row's msg is copied into the
            // detail field and the error panel replaces the event panel.
            case UNMATCHED_GEN_RULE: // 未匹配到生成规则
                getView().setVisible(false, "eventflex");
                getView().setVisible(true, "errorflex");
                getModel().setValue("msgdetail", getModel().getValue("msg"));
                break;
            case BILL_STATUS_ERROR: // 单据状态不正确
            case UNMATCHED_DISPATCH_RULE: // 未匹配到分发规则
            case EVT_HEAD_HAS_FAILED: // 事件头分录已经有失败了
            // These categories produced no event, so both panels are hidden.
            case NO_NEED_GEN_EVT: // 无需生成事件
            case UNMATCHED_GEN_RULE2:
                getView().setVisible(false, "eventflex");
                getView().setVisible(false, "errorflex");
                break;
            default:
                // Bills in the remaining categories may have produced events, which can only be
                // shown after the user passes a query check on fah_event; the check passes null
                // for the organisation.
                if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_event",
                        "47150e89000000ac")) {
                    getView().showErrorNotification(ResManager.loadKDString("无“事件”的“查询”权限，请联系管理员。", "FahGenResult_2",
                            "fi-ai-formplugin", new Object[] {}));
                    break;
                }
                String billtype = (String) dataModel.getValue("billtype_id");
                Long billId = (Long) dataModel.getValue("billid");
                // Events are looked up by the clicked row's bill id and bill type within this
                // request.
                Set<Long> eventIds = GenResultDao.getEventByRequestId(billId, billtype, requestId);
                // With no events this returns before the page-cache update at the end, so the
                // panels keep their previous state.
                if (eventIds.isEmpty()) {
                    return;
                }
                getView().setVisible(true, "eventflex");
                getView().setVisible(false, "errorflex");
                // A single event opens as a bill form inside the eventflex container, while
                // several events open a list restricted to their ids in the same container.
                if (eventIds.size() == 1) {
                    BillShowParameter list = new BillShowParameter();
                    list.setFormId("fah_event");
                    list.setPkId(eventIds.toArray()[0]);
                    list.getOpenStyle().setShowType(ShowType.InContainer);
                    list.getOpenStyle().setTargetKey("eventflex");
                    list.setCustomParam("ShowType", ShowType.InContainer);
                    list.setCustomParam("isInContainer", true);
                    getView().showForm(list);
                } else {
                    ListShowParameter list = new ListShowParameter();
                    list.setBillFormId("fah_event");
                    LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                    eventIds.forEach(linkQueryPkIds::addLinkQueryPkId);
                    list.setLinkQueryPkIdCollection(linkQueryPkIds);
                    list.getOpenStyle().setShowType(ShowType.InContainer);
                    list.getOpenStyle().setTargetKey("eventflex");
                    list.setCustomParam("ShowType", ShowType.InContainer);
                    // The list gets this page's id and the preview flag when present, passing the
                    // calling context on to the embedded list.
                    list.setCustomParam("pageid", getView().getPageId());
                    list.setCustomParam("isInContainer", true);
                    Boolean isPreview = (Boolean) getView().getFormShowParameter().getCustomParam("isPreview");
                    if (null != isPreview) {
                        list.setCustomParam("isPreview", isPreview);
                    }
                    getView().showForm(list);
                }
                break;
            }
        }
        // Filling entries and setting fields here counts as model changes, so the flag is reset to
        // keep these programmatic updates from leaving the form marked as modified.
        dataModel.setDataChanged(false);
        // Stored only after the handler completes, so the early returns above do not record the
        // row as handled.
        getPageCache().put(key, index);
    }

    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
        // Both grids need row and hyperlink listeners: row clicks drive the cascade in
        // entryRowClick and hyperlinks drive hyperLinkClick.
        EntryGrid errorEntry = getControl(ERRORENTRY);
        errorEntry.addRowClickListener(this);
        errorEntry.addHyperClickListener(this);
        EntryGrid infoEntry = getControl(INFOENTRY);
        infoEntry.addRowClickListener(this);
        infoEntry.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
        addClickListeners("nogenevtcntlab");
    }

    @Override public void click(EventObject evt) {
        super.click(evt);
        if ("nogenevtcntlab".equals(((Control) evt.getSource()).getKey())) {
            // The count is parsed from its string form, and zero means there is no bill list worth
            // opening.
            int nogenevtcnt = Integer.parseInt(String.valueOf(getModel().getValue("nogenevtcnt")));
            if (nogenevtcnt == 0) {
                return;
            }
            // Opens the no-event bill list in a new tab, passing the request id so that list can
            // filter by it.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_task_noevt_bills");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
            showParameter.setCustomParam("requestId", requestId);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        // The bill number link opens the clicked info row's source bill read-only, using the form
        // id stored in billtype_id; a row without a bill type opens nothing.
        if ("billno".equals(evt.getFieldName())) {
            BillShowParameter bill = new BillShowParameter();
            String billType = (String) getModel().getValue("billtype_id");
            if (StringUtils.isEmpty(billType)) {
                return;
            }
            bill.setFormId(billType);
            bill.setPkId(getModel().getValue("billid"));
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bill.setStatus(OperationStatus.VIEW);
            getView().showForm(bill);
        } else if ("errorcount".equals(evt.getFieldName())) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("fah_report");
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String msgCode = (String) getModel().getValue("msgcode");
            list.setCustomParam("msgCode", msgCode);
            list.setCustomParam("isSkip", BillDataProcessErrorCategoryEnum.isSkip(msgCode));
            list.setCustomParam("requestId", requestId);
            getView().showForm(list);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        Long requestId = (Long) getView().getFormShowParameter().getCustomParam("requestId");
        if ("viewevent".equals(itemKey)) {
            DynamicObjectCollection events;
            // Events come from the DAO's multi-request lookup for the DELIVER_GL operation, and
            // otherwise from fah_event rows of this request with status "4".
            if (this.getEventGenOpr() == FahEventGenOprEnum.DELIVER_GL) {
                events = GenResultDao.getMultiRequestEvent(requestId);
            } else {
                events = QueryServiceHelper.query("fah_event", "id,org",
                    new QFilter[] {new QFilter("requestid", "=", requestId).and(new QFilter("status", "=", "4")),});
            }
            if (events.isEmpty()) {
                getView().showTipNotification(
                    ResManager.loadKDString("暂无关联的事件。", "FahGenResult_4", "fi-ai-formplugin", new Object[] {}));
            } else {
                // The org-scoped query check is made only for a single event; several events open
                // as a linked list without that check here.
                if (events.size() == 1) {
                    // 权限校验
                    Long orgId = events.get(0).getLong("org");
                    // checkPermission returns an int here, and only 1 is treated as granted.
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, null,
                        "fah_event", "47150e89000000ac") != 1) {
                        getView().showErrorNotification(ResManager.loadKDString("无“事件”的“查询”权限，请联系管理员。",
                            "FahGenResult_2", "fi-ai-formplugin", new Object[] {}));
                        return;
                    }
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId("fah_event");
                    bill.setPkId(events.get(0).getLong("id"));
                    bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(bill);
                } else {
                    ListShowParameter list = new ListShowParameter();
                    list.setBillFormId("fah_event");
                    LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                    events.forEach(v -> {
                        linkQueryPkIds.addLinkQueryPkId(v.getLong("id"));
                    });
                    list.setLinkQueryPkIdCollection(linkQueryPkIds);
                    list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    Boolean isPreview = (Boolean) getView().getFormShowParameter().getCustomParam("isPreview");
                    if (null != isPreview) {
                        list.setCustomParam("isPreview", isPreview);
                    }
                    getView().showForm(list);
                }
            }
        } else if ("viewglvoucher".equals(itemKey)) {
            // The map is keyed by voucher id with the organisation id as value; the keys feed the
            // form's pk ids and the values feed the org-scoped permission check.
            Map<Long, Long> gLHeaderIds = this.queryGlVoucherIdByTaskType(requestId);
            if (gLHeaderIds.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("暂无关联的总账凭证。", "FahGenResult_5",
                    "fi-ai-formplugin", new Object[] {}));
            } else {
                if (gLHeaderIds.size() == 1) {
                    BillShowParameter showParameter = new BillShowParameter();
                    // The per-organisation voucher check runs only when the validation switch is
                    // on; otherwise the bill form is opened with the right already granted.
                    if (FahPermissionUtil.getValidateVchQueryPerm()) {
                        if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()),
                            (Long) gLHeaderIds.values().toArray()[0], null, "gl_voucher",
                            "47150e89000000ac") != 1) {
                            getView().showErrorNotification(ResManager.loadKDString("没有“凭证”的“查询”权限，请联系管理员。",
                                "FahGenResult_3", "fi-ai-formplugin", new Object[] {}));
                            return;
                        }
                    } else {
                        showParameter.setHasRight(true);
                    }
                    showParameter.setCustomParam("checkRightAppId", "gl");
                    showParameter.setFormId("gl_voucher");
                    showParameter.setPkId(gLHeaderIds.keySet().toArray()[0]);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParameter);
                } else {
                    // Several vouchers open as a list limited to their ids, with both filter bars
                    // hidden so that list stays bounded to them.
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("gl_voucher");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);
                    for (Object pkid : gLHeaderIds.keySet()) {
                        showParameter.addLinkQueryPkId(pkid);
                    }
                    // org and booktype are sent as empty strings rather than left out, so the list
                    // gets no single organisation or book type from this form.
                    showParameter.getCustomParams().put("org", "");
                    showParameter.getCustomParams().put("booktype", "");
                    getView().showForm(showParameter);
                }
            }

        } else if ("viewxla".equals(itemKey)) {
            // Subledger records are picked the same way as events, by this request id and status
            // "4".
            DynamicObjectCollection xlaDatas = QueryServiceHelper.query("fah_subledger_tmp", "id,org",
                new QFilter[] {new QFilter("requestid", "=", requestId).and(new QFilter("status", "=", "4")),});
            if (xlaDatas.isEmpty()) {
                getView().showTipNotification(
                    ResManager.loadKDString("暂无关联的子分类账。", "FahGenResult_7", "fi-ai-formplugin", new Object[] {}));
            } else {
                // One record opens as an editable bill after an org-scoped permission check, while
                // several open as a linked list; both pass requestid and is_reverse to the opened
                // form.
                if (xlaDatas.size() == 1) {
                    // 权限校验
                    Long orgId = xlaDatas.get(0).getLong("org");
                    if (PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), orgId, null,
                        "fah_subledger_tmp", "47150e89000000ac") != 1) {
                        getView().showErrorNotification(ResManager.loadKDString("没有“子分类账”的“查询”权限，请联系管理员。",
                            "FahGenResult_6", "fi-ai-formplugin", new Object[] {}));
                        return;
                    }
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId("fah_subledger_tmp");
                    bill.setPkId(xlaDatas.get(0).getLong("id"));
                    bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bill.setBillStatus(BillOperationStatus.EDIT);
                    bill.setCustomParam("requestid", requestId);
                    bill.setCustomParam("is_reverse", "true");
                    getView().showForm(bill);
                } else {
                    ListShowParameter list = new ListShowParameter();
                    list.setBillFormId("fah_subledger_tmp");
                    LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
                    xlaDatas.forEach(v -> {
                        linkQueryPkIds.addLinkQueryPkId(v.getLong("id"));
                    });
                    list.setLinkQueryPkIdCollection(linkQueryPkIds);
                    list.setCustomParam("requestid", requestId);
                    list.setCustomParam("is_reverse", "true");
                    list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(list);
                }
            }
        }
    }

    /**
     * A missing eventGenOpr parameter defaults to CREATE_EVENT_DELIVER_GL; any other value is
     * looked up by its string code.
     */
    private FahEventGenOprEnum getEventGenOpr() {
        Object eventGenOpr = this.getView().getFormShowParameter().getCustomParam("eventGenOpr");

        return eventGenOpr == null ? FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL
            : FahEventGenOprEnum.byCode(String.valueOf(eventGenOpr));
    }

    /**
     * Picks the voucher source by the request task's type: reverse-post sync tasks read vouchers
     * from the external-data task DAO, and other tasks from the event tracker. An unknown request
     * id returns an empty map, which itemClick reports as having no related voucher.
     */
    private Map<Long, Long> queryGlVoucherIdByTaskType(long requestId) {
        Map<Long, Long> voucherMap = new HashMap<>(16);

        // Only id and tasktype are selected, since the type alone decides which source is queried.
        DynamicObject task = QueryServiceHelper.queryOne("fah_request_task", "id,tasktype",
            new QFilter[] {new QFilter("id", "=", requestId)});

        if (task != null) {
            String taskType = task.getString("taskType");

            if (FahEventGenOprEnum.GL_REVERSE_POST_SYNC_EVENT.getCode().equals(taskType)) {
                FahExtDataRequestTaskDaoImpl dao = FahExtDataRequestTaskDaoImpl.getInstance();
                List<GlVoucherDataDTO> voucherInfoList = dao.queryVoucherInfoByTaskId(requestId);

                // Each voucher maps to its organisation, and a repeated voucher id keeps the last
                // organisation read.
                for (GlVoucherDataDTO voucherDataDTO : voucherInfoList) {
                    voucherMap.put(voucherDataDTO.getId(), voucherDataDTO.getOrgId());
                }
            } else {
                // This replaces the pre-sized map with the DAO's result, so the caller gets
                // whatever map the tracker returns.
                voucherMap = EventTrackerDao.queryGLHeaderId(requestId);
            }
        }
        return voucherMap;
    }
}
