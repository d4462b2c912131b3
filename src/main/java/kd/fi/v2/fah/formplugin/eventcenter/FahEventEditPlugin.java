/*
 * Displays a read-only accounting event record. After binding, it uses the event's creation stage
 * and status to decide which entry grids to fill and whether each reads temporary or formal data,
 * then pages event lines, and error lines for a failed subledger stage, into custom paged grids.
 * Clicking a line row refills the business-dimension entry through showBizData and, when a
 * subledger flag was cached, the xla entry through showXlaData. The page cache carries state
 * between requests: isQueryLineTemp, isQueryXlaTemp, qFilters, queryValue and isOnlyShowFailData.
 * Toolbar items switch to failed-only lines, open a query dialog whose result re-filters the
 * lines, and open related forms.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.constant.enums.event.BizDataStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.engine.event.FahEventDaoImpl;
import kd.fi.v2.fah.dim.db.pojo.BizDataShowKey;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.util.EventShowUtils;
import kd.fi.v2.fah.util.XLACommonUtil;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

/**
 * Listens to its own line grids, toolbars, labels and tab through registerListener, and again on
 * the replacement grids built in onGetControl, so one entryRowClick serves both line grids.
 */
public class FahEventEditPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * 事件分录
     */
    protected static final String EVENTLINEENTRY = "eventlineentry";
    /**
     * 错误事件分录
     */
    protected static final String ERROREVENTLINEENTRY = "erroreventlineentry";

    /**
     * 业务维度
     */
    protected static final String BUSINESSDATAENTRY = "businessdataentry";

    /**
     * Runs once per bound record and decides the whole layout. It corrects a failed request's
     * status, picks temporary or formal sources, loads the first page of lines, fills the rule and
     * source labels, and selects an initial row so the detail entries are populated without a user
     * click.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Captured before the possible PROGRAM_EXCEPTION overwrite below, so every later branch in
        // this method still sees the status as it was stored.
        FahEventHeadStatusEnum fahEventHeadStatusEnum =
            FahEventHeadStatusEnum.getEventHeadStatusEnum((String) getModel().getValue("createstatus"));
        //任务挂掉了
        DynamicObject data = QueryServiceHelper.queryOne(
            "fah_request_task", "status",
            new QFilter[] {
                new QFilter("id", "=", getModel().getValue("requestid"))
            });
        // If no request task row exists for requestid, the stored status is left as it is.
        if (data != null) {
            // Integer.parseInt throws NumberFormatException if the task status is not numeric,
            // which aborts the rest of binding.
            boolean failure =
                    TaskStatusEnum.getTaskStatusEnumByCode(Integer.parseInt(data.getString("status"))) == TaskStatusEnum.FAILURE
                ;
            // Only the model field changes; the local fahEventHeadStatusEnum keeps its earlier
            // value for the stage checks below.
            if (failure) {
                //程序异常
                getModel().setValue("createstatus", FahEventHeadStatusEnum.PROGRAM_EXCEPTION.getStatus());
            }
        }

        // Error-line amount/currency columns and normal amount/currency columns are shown or
        // hidden by the same configured set of amount positions.
        showMultiAmt("errororiamount", "errorcurrency");
        showMultiAmt("oriamount", "currency");

        //需要显示的tab
        FahEventStageEnum fahEventStageEnum = FahEventStageEnum.getEventStageEnum((String) this.getModel().getValue("createstage"));
        // Defaults: event lines exist and come from temporary data, xla rows exist and come from
        // formal data. The switch below narrows these per stage.
        boolean isExistEventLines = true;

        boolean isQueryLineTemp = true;
        boolean isExistXla = true;
        boolean isQueryXlaTemp = false;
        // Trace: CREATING_EVENT_HEAD shows neither lines nor xla. CREATING_EVENT_LINE hides xla
        // and reads temporary lines only when the status is FAIL. CREATING_SL reads formal lines
        // and temporary xla unless the status is SUCCESS. Any other stage reads formal lines and
        // formal xla. For example, CREATING_SL with FAIL gives isQueryLineTemp false, isExistXla
        // true and isQueryXlaTemp true.
        switch (fahEventStageEnum) {
            case CREATING_EVENT_HEAD:
                isExistEventLines = false;
                isExistXla = false;
                break;
            case CREATING_EVENT_LINE:
                if (fahEventHeadStatusEnum != FahEventHeadStatusEnum.FAIL) {
                    isQueryLineTemp = false;
                }
                isExistXla = false;
                break;
            case CREATING_SL:
                if (fahEventHeadStatusEnum != FahEventHeadStatusEnum.SUCCESS) {
                    isQueryXlaTemp = true;
                }
                isQueryLineTemp = false;
                break;
            default:
                isQueryLineTemp = false;
                break;
        }

        // 判断是否是预览的生成结果
        if(isPreview()){
            // A preview result only exists as temporary data, so lines are read from temporary
            // tables whatever the stage says.
            isQueryLineTemp = true;
        }

        // entryRowClick fills the xla entry only when this key is present, so leaving it unset for
        // early stages keeps the xla grid empty.
        if (isExistXla) {
            getPageCache().put("isQueryXlaTemp", String.valueOf(isQueryXlaTemp));
        }
        // itemClick and the query callback parse this value with Boolean.parseBoolean, so an
        // absent key behaves as false there.
        if (isExistEventLines) {
            getPageCache().put("isQueryLineTemp", String.valueOf(isQueryLineTemp));
        }

        if (isExistEventLines) {
            // Loads page one, rows 0 to pageRow, with failed-only off and no query filter. The
            // total row count is passed alongside so the paged grid can size its pager.
            int pageRow = FahFormUtils.getPageSize(getView(), EVENTLINEENTRY);
            EventShowUtils.setValueToPageBySplitPage(getView(), EVENTLINEENTRY, getModel(),
                    FahEventDaoImpl.getEventLineData((Long)getModel().getValue("id"),
                            isQueryLineTemp, false, null,
                            0, pageRow), isQueryLineTemp, 0, FahEventDaoImpl.getDataRowCount((Long)getModel().getValue("id"), isQueryLineTemp, false, null),true);
        }
        // Error lines are loaded only for a subledger stage whose original status was FAIL. The
        // same condition later activates the error tab instead of selecting an event-line row.
        if (fahEventStageEnum == FahEventStageEnum.CREATING_SL && fahEventHeadStatusEnum == FahEventHeadStatusEnum.FAIL) {
            int pageRow = FahFormUtils.getPageSize(getView(), ERROREVENTLINEENTRY);
            EventShowUtils.setValueToPageBySplitPage(getView(), ERROREVENTLINEENTRY, getModel(),
                    FahEventDaoImpl.getErrorEventLineData((Long)getModel().getValue("id"),
                            0, pageRow, isQueryLineTemp), false, 0,
                    FahEventDaoImpl.getErrorEventLineDataRowCount((Long)getModel().getValue("id")),true);
        }

        DynamicObject eventRule = (DynamicObject)this.getModel().getValue("rule");
        DynamicObject srcBilltype = (DynamicObject)this.getModel().getValue("src_billtype");
        Label label = getView().getControl("sourcebillnolabelap");
        label.setText(this.getModel().getValue("sourcebillno").toString());
        // Without an event rule, everything below is skipped: the rule, accounting rule and
        // related-event labels, the initial row selection, the container-mode hiding, and the
        // reset of the data-changed flag.
        if (null == eventRule) {
            return;
        }

        //设置事件规则及版本
        Label eventruleversion = getView().getControl("eventruleversion");
        eventruleversion.setText(eventRule.getString("name"));

        // 设置业务来源单据分录
        String sourceEntryNumber = eventRule.getString("sourceentry");
        // The rule's source entry key equal to the source bill type id means the rule reads the
        // bill header. Otherwise the entry's display name is looked up in the bill's metadata, and
        // an unknown entry leaves src_billentry unset.
        if (sourceEntryNumber != null) {
            if (sourceEntryNumber.equals(srcBilltype.getString("id"))) {
                // 分录Id跟源单单据一致说明是表头
                this.getModel().setValue("src_billentry", srcBilltype.getString("name"));
            } else {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcBilltype.getString("id"));
                if (mainEntityType != null) {
                    IDataEntityProperty entry = mainEntityType.findProperty(sourceEntryNumber);
                    if (entry != null){
                        this.getModel().setValue("src_billentry", entry.getDisplayName());
                    }
                }
            }
        }

        //显示核算规则或基础核算规则
        boolean needAcct = (boolean)this.getModel().getValue("needacct");
        // The flexible accounting-rule label is shown only when an fah_acctrule row references
        // this event rule; otherwise the base accounting rule area is shown.
        boolean isShowBaseAcctRule = true;
        DynamicObject acctRule = QueryServiceHelper.queryOne("fah_acctrule", "name,id", new QFilter[]{new QFilter("eventrule", "=", eventRule.getLong("id"))});
        if (acctRule != null) {
            Label acctRuleLabel = getView().getControl("acctrule");
            acctRuleLabel.setText(acctRule.getString("name"));
            // click() opens the accounting rule by this cached id when the acctrule label is
            // clicked.
            getModel().setValue("acctruleid", acctRule.getLong("id"));
            isShowBaseAcctRule = false;
        }

        // When needacct is true, exactly one of baseacctrule and acctruleflex is visible. When it
        // is false, both are hidden.
        if (needAcct) {
            getView().setVisible((boolean)isShowBaseAcctRule, new String[]{"baseacctrule"});
            getView().setVisible((boolean)(!isShowBaseAcctRule), new String[]{"acctruleflex"});
        } else {
            getView().setVisible(false, new String[]{"acctruleflex", "baseacctrule"});
        }

        // Selecting row 0 by calling entryRowClick directly fills the business-dimension and xla
        // entries at once, because a programmatic selectRows does not run this plugin's row-click
        // handler.
        if (fahEventStageEnum == FahEventStageEnum.CREATING_SL && fahEventHeadStatusEnum == FahEventHeadStatusEnum.FAIL) {
            // 激活错误事件分录页签
            Tab tab = getControl("tabap");
            tab.activeTab("taberroreventline");
        } else {
            EntryGrid entryGrid = getControl(EVENTLINEENTRY);
            entryRowClick(new RowClickEvent(entryGrid, 0));
            // 选中第一行
            entryGrid.selectRows(0);

            // 隐藏确认事件原因
            getView().setVisible(false, new String[]{"xlafailurereason"});
        }

        // 关联事件
        Object relateId = getModel().getValue("relateid");
        // The related event's bill number is looked up separately; if the referenced fah_event row
        // no longer exists, the label keeps its design-time text.
        if (relateId != null) {
            DynamicObject relateEvent = QueryServiceHelper.queryOne("fah_event", "billno", new QFilter[]{new QFilter("id", "=", relateId)});
            if (relateEvent != null) {
                Label relateBillNo = getControl("relatebillno");
                relateBillNo.setText(relateEvent.getString("billno"));
            }
        }

        // isInContainer is also what turns bar_close into a return to the event list in itemClick.
        if (getView().getFormShowParameter().getCustomParam("isInContainer") != null) {
            getView().setVisible(false, "genbizdimgrp","viewsubledger");
        }

        // The setValue calls above mark the model as changed, so the flag is cleared to keep this
        // view-only form from reporting unsaved edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Reads the header's isPreview field as a Boolean; afterBindData uses it to force temporary
     * line data.
     */
    private Boolean isPreview(){
        return ObjectConverterFactory.getBoolean(getModel().getValue("isPreview"));
    }

    /**
     * Both line grids are declared custom controls, so onGetControl can swap them for paged
     * EventLineEntryGrid instances. The form is forced to VIEW status, so this plugin only
     * displays data.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[] {EVENTLINEENTRY});            //事件分录
        this.getView().addCustomControls(new String[] {ERROREVENTLINEENTRY});     //错误事件分录
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * Wiring needed before any event arrives: row clicks on both line grids, item clicks on both
     * toolbars, clicks on the four navigation labels, and tab switches that resync the detail
     * entries.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid eventLineEntry = this.getControl(EVENTLINEENTRY);
        eventLineEntry.addRowClickListener(this);

        EntryGrid erroreEventLineEntry = this.getControl(ERROREVENTLINEENTRY);
        erroreEventLineEntry.addRowClickListener(this);

        Toolbar mbar = this.getView().getControl("advcontoolbarap");
        Toolbar tbmain = this.getView().getControl("tbmain");

        mbar.addItemClickListener(this);
        tbmain.addItemClickListener(this);
        this.addClickListeners(new String[]{"sourcebillnolabelap", "eventruleversion", "acctrule", "relatebillno"});
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Dispatches label clicks by control key. One BillShowParameter, preset to open in a new main
     * tab, is shared by the source bill, event rule and accounting rule cases; the related event
     * case builds its own.
     */
    public void click(EventObject evt) {
        super.click(evt);

        IDataModel dataModel = getModel();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        switch (((Control) evt.getSource()).getKey()) {
            case "sourcebillnolabelap":
				// The form id comes from the stored source bill type and the primary key from
				// src_billid, so the original business bill opens read-only.
				showParameter.setFormId(((DynamicObject)dataModel.getValue("src_billtype")).getString("id"));
                showParameter.setPkId(dataModel.getValue("src_billid"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            case "relatebillno":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId("fah_event");
                bill.setPkId(getModel().getValue("relateid"));
                bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(bill);
                break;
            case "eventruleversion":
            	// Without query permission the user sees a notification and the break leaves the
            	// switch, so no form opens.
            	if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_evt_gen_rule", "47150e89000000ac")) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“事件规则”的“查询”权限，请联系管理员。", "FahEventEditPlugin_11", "fi-ai-formplugin",
		                     new Object[0]));
            		break;
            	}            	
            	showParameter.setFormId("fah_evt_gen_rule");
                showParameter.setPkId(dataModel.getValue("rule_id"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
            case "acctrule":
            	// Same permission check and notification pattern, against the accounting rule form.
            	// On success it opens the accounting rule whose id afterBindData stored in acctruleid.
            	if (!PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), null, null, "fah_acctrule", "47150e89000000ac")) {
					this.getView().showErrorNotification(ResManager.loadKDString("无“核算规则”的“查询”权限，请联系管理员。", "FahEventEditPlugin_12", "fi-ai-formplugin",
		                     new Object[0]));
            		break;
            	}
                showParameter.setFormId("fah_acctrule");
                showParameter.setPkId(dataModel.getValue("acctruleid"));
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
                break;
        }

    }

    /**
     * Every item click first reads the page size, the cached temp flag and the cached query
     * filter, so toggling between failed and all lines keeps any active query applied.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        int pageRows = this.getModel().getEntryPageInfo("eventlineentry").getPageSize();
        IDataModel dataModel = getModel();
        boolean isTemp = Boolean.parseBoolean(getPageCache().get("isQueryLineTemp"));
        SimpleQFilterGroupCollection qFilters = JSON.parseObject(getPageCache().get("qFilters"), SimpleQFilterGroupCollection.class);
        SqlBuilder querySql = FilterUtils.getSqlBuilder(qFilters);
        // Swaps the two toggle buttons and reloads page one with failed-only on. It then records
        // the mode in isOnlyShowFailData so later queries and clears keep it, and updateShow
        // resyncs the detail entries to the new first row.
        if ("viewfaildata".equals(evt.getItemKey())) {
            this.getView().setVisible(true, new String[]{"viewalldata"});
            this.getView().setVisible(false, new String[]{"viewfaildata"});

            EventShowUtils.setValueToPageBySplitPage(getView(), "eventlineentry", dataModel,
                    FahEventDaoImpl.getEventLineData((Long)getModel().getValue("id"),
                            isTemp, true, querySql,
                            0, pageRows), isTemp, 0, FahEventDaoImpl.getDataRowCount((Long)dataModel.getValue("id"), isTemp, true, querySql),true);


            getView().getPageCache().put("isOnlyShowFailData", "true");
            updateShow();
        }else if ("viewalldata".equals(evt.getItemKey())) {
            this.getView().setVisible(false, new String[]{"viewalldata"});
            this.getView().setVisible(true, new String[]{"viewfaildata"});

            EventShowUtils.setValueToPageBySplitPage(getView(), "eventlineentry", dataModel,
                    FahEventDaoImpl.getEventLineData((Long)getModel().getValue("id"),
                            isTemp, false, querySql,
                            0, pageRows), isTemp, 0, FahEventDaoImpl.getDataRowCount((Long)dataModel.getValue("id"), isTemp, false, querySql),true);

            getView().getPageCache().remove("isOnlyShowFailData");
            updateShow();
        } else if ("bar_viewlog".equals(evt.getItemKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fah_gen_result");
            showParameter.setCustomParam("requestId", getModel().getValue("requestid"));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        } else if ("btnquery".equals(evt.getItemKey())) {
            // Passes the cached temp flag, the previous dialog state (queryValue) and the rule id
            // so the dialog can restore its conditions. Its close is routed to closedCallBack
            // under the action id fah_eventquery.
            FormShowParameter searchForm = new FormShowParameter();
            searchForm.setCustomParam("isQueryLineTemp", getPageCache().get("isQueryLineTemp"));
            searchForm.setCustomParam("queryValue", getPageCache().get("queryValue"));
            searchForm.setCustomParam("eventruleid", getModel().getValue("rule_id"));
            searchForm.setFormId("fah_eventquery");
            searchForm.getOpenStyle().setShowType(ShowType.Modal);
            searchForm.setStatus(OperationStatus.EDIT);
            searchForm.setCloseCallBack(new CloseCallBack(this, "fah_eventquery"));
            this.getView().showForm(searchForm);
        } else if ("btnclearquery".equals(evt.getItemKey())) {
            // The grid is reloaded only when a query filter was active, keeping the failed-only
            // mode. The cached filter and dialog state are removed either way.
            if (!StringUtils.isEmpty(getPageCache().get("qFilters"))) {
                boolean isOnlyShowFailData = !StringUtils.isEmpty(getPageCache().get("isOnlyShowFailData"));
                EventShowUtils.setValueToPageBySplitPage(getView(), "eventlineentry", getModel(),
                        FahEventDaoImpl.getEventLineData((Long)getModel().getValue("id"),
                            Boolean.parseBoolean(getPageCache().get("isQueryLineTemp")), isOnlyShowFailData, null,
                        0, pageRows), false, 0, FahEventDaoImpl.getDataRowCount((Long)getModel().getValue("id"), false, isOnlyShowFailData, null),true);
                updateShow();
            }
            getPageCache().remove("qFilters");
            getPageCache().remove("queryValue");

        } else if ("bar_close".equals(evt.getItemKey()) && getView().getFormShowParameter().getCustomParam("isInContainer") != null) {

            // Inside a container, closing replaces the current form with the fah_event list,
            // restricted to the primary keys passed as JSON in the linkids parameter, and keeps
            // the isInContainer marker.
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("fah_event");
            list.setLinkQueryPkIdCollection(JSON.parseObject((String) formShowParameter.getCustomParam("linkids"), LinkQueryPkIdCollection.class));
            list.getOpenStyle().setShowType(ShowType.InCurrentForm);
            list.setCustomParam("isInContainer", true);
            getView().showForm(list);
        }
    }

    /**
     * Handles the query dialog's return. An empty result, such as a cancelled dialog, changes
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object value = evt.getReturnData();
        if (StringUtils.isEmpty(value)) {
            return;
        }

        if ("fah_eventquery".equals(evt.getActionId())) {
            // The result is a Base64-serialized map holding a SimpleQFilterGroupCollection under
            // qFilters. The raw string is cached as queryValue so reopening the dialog restores
            // it.
            HashMap<String, Object> queryValues = (HashMap<String, Object>)SerializationUtils.deSerializeFromBase64(value.toString());
            getPageCache().put("queryValue", value.toString());
            SimpleQFilterGroupCollection qFilters = (SimpleQFilterGroupCollection)queryValues.get("qFilters");
            String hisQueryFilter = getPageCache().get("qFilters");
            // The grid is re-queried only when the new filter's JSON differs from the cached one,
            // so confirming an unchanged query does no database work.
            if (!Objects.equals(hisQueryFilter, JSON.toJSONString(qFilters))) {
                SqlBuilder querySql = FilterUtils.getSqlBuilder(qFilters);
                boolean isOnlyShowFailData = !StringUtils.isEmpty(getPageCache().get("isOnlyShowFailData"));
                // Reads the first 20 filtered lines. The new filter is cached only after this
                // query returns, and any exception while querying or filling the grid surfaces as
                // a single business error asking the user to check the query conditions.
                try (DataSet dataSet = FahEventDaoImpl.getEventLineData((Long)getModel().getValue("id"),
                        Boolean.parseBoolean(getPageCache().get("isQueryLineTemp")), isOnlyShowFailData, querySql,
                        0, 20)){
                    getPageCache().put("qFilters", JSON.toJSONString(qFilters));
                    EventShowUtils.setValueToPageBySplitPage(getView(), "eventlineentry", getModel(), dataSet,
                            false, 0, FahEventDaoImpl.getDataRowCount((Long)getModel().getValue("id"), false, isOnlyShowFailData, querySql),true);
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("查询条件有误，请检查。", "FahEventEditPlugin_10", "fi-ai-formplugin",
                            new Object[0]));
                }
                updateShow();
            }
        }
    }

    /**
     * Called after every grid reload. With rows, it treats row 0 as clicked and selected so the
     * detail entries match the new first line. Without rows, it clears the business-dimension
     * entry.
     */
    private void updateShow() {
        IDataModel dataModel = getModel();
        if (dataModel.getEntryRowCount(EVENTLINEENTRY) != 0) {
            entryRowClick(new RowClickEvent(getControl(EVENTLINEENTRY), 0));
            ((EntryGrid)getControl(EVENTLINEENTRY)).selectRows(0);
        } else {
            dataModel.deleteEntryData("businessdataentry");
        }
    }

    /**
     * Reacts to completed form operations: opening subledger data and refreshing business
     * dimensions after they are generated.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("eventgenlines".equals(args.getOperateKey())) {
        } else if ("viewsubledger".equals(args.getOperateKey())) {
            Object id = getModel().getValue("id");
            FahEventStageEnum fahEventStageEnum =
                FahEventStageEnum.getEventStageEnum((String)getModel().getValue("createstage"));
            FahEventHeadStatusEnum fahEventHeadStatusEnum =
                FahEventHeadStatusEnum.getEventHeadStatusEnum((String)getModel().getValue("createstatus"));

            // Formal subledger data is shown only when the status is SUCCESS at stage CREATING_GL
            // or CREATING_SL. For example, CREATING_SL with FAIL gives isFormal false.
            boolean isFormal = (FahEventStageEnum.CREATING_GL == fahEventStageEnum &&
                FahEventHeadStatusEnum.SUCCESS == fahEventHeadStatusEnum) ||
                (FahEventStageEnum.CREATING_SL == fahEventStageEnum &&
                    FahEventHeadStatusEnum.SUCCESS == fahEventHeadStatusEnum);
            XLACommonUtil.viewSubLedger(getView(), Collections.singletonList(id), isFormal);
        } else if ("genbizdimgrp".equals(args.getOperateKey())) {
            // The operation reports the new business-data status in its custom data. An unknown or
            // missing code leaves the header and grid untouched.
            String bizDataStatus =
                (String)args.getOperationResult().getCustomData().get("BIZ_DATA_STATUS_KEY");
            if (null != BizDataStatusEnum.byCode(bizDataStatus)) {
                getModel().setValue("bizdatastatus", bizDataStatus);
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(EVENTLINEENTRY);
                int entryRowCount = getModel().getEntryRowCount(EVENTLINEENTRY);
                // A current row index of -1 (no selection) or one past the loaded rows means there
                // is no line whose dimensions can be refreshed.
                if (0 > entryCurrentRowIndex || entryCurrentRowIndex >= entryRowCount) {
                    return;
                }
                long id = (long)getModel().getValue("eventlineid", entryCurrentRowIndex);
                showBizData(id);
            }
        }
    }

    /**
     * Swaps each line grid for an EventLineEntryGrid with split paging. It copies the original
     * grid's child items so the columns survive, and re-registers the row-click listener because
     * the new instance has none.
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (EVENTLINEENTRY.equals(e.getKey()) || ERROREVENTLINEENTRY.equals(e.getKey())) {
            String entry = e.getKey();
            EventLineEntryGrid entryGrid = new EventLineEntryGrid();
            entryGrid.setView(getView());
            entryGrid.setRuleCount(6);
            entryGrid.setKey(entry);
            entryGrid.setEntryKey(entry);
            entryGrid.setSplitPage(true);             //分页

            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                // Falls back to a search of the form's control tree when the platform passes no
                // existing control.
                oldGrid = this.findControl(entry);
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }
            e.setControl(entryGrid);
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Starts the recursive search at the form root.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Depth-first, pre-order search that returns the first control whose key matches, checking
     * each control before its children, and returns null when nothing matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.isEquals(key, ctl.getKey())) {
                return ctl;
            }

            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the clicked row to an event line id from the matching grid's id field. Rows from
     * any other grid keep id 0, which showBizData and showXlaData treat as "clear and show
     * nothing".
     */
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        String key = ((EntryGrid)evt.getSource()).getKey();
        Long id = 0L;
        if ("eventlineentry".equals(key)) {
             id = (Long) getModel().getValue("eventlineid", evt.getRow());
        } else if ("erroreventlineentry".equals(key)) {
             id = (Long) getModel().getValue("erroreventlineid", evt.getRow());
        }
        // The xla entry is refreshed only when afterBindData cached this flag, that is, only for
        // stages that have subledger data.
        String isQueryXlaTemp = getPageCache().get("isQueryXlaTemp");
        if (!StringUtils.isEmpty(isQueryXlaTemp)) {
            this.showXlaData(id, Boolean.parseBoolean(isQueryXlaTemp));
        }
        showBizData(id);
        // Filling detail entries marks the model as changed, so the flag is reset to keep the
        // view-only form clean.
        getModel().setDataChanged(false);
    }

    /**
     * Rebuilds the business-dimension entry for one event line in stages. It loads the dimension
     * definitions, reads one row of value ids, marks per-dimension failures, batch-loads display
     * values by data type, and then formats each row's value.
     */
    public void showBizData(Long id) {
        // Cleared before the id check so a null or 0 id still removes the previous line's
        // dimensions.
        getModel().deleteEntryData("businessdataentry");
        if (id == null || id == 0) {
            return;
        }
        IDataModel dataModel = getModel();
        // A failed business-data status is passed to both DAO reads and also turns on
        // per-dimension error marking below.
        boolean isfailure = BizDataStatusEnum.FAIL.getCode().equals(dataModel.getValue("bizdatastatus"));
        // Because the entry was just cleared, i always equals the index of the row just created,
        // so setValue targets the new row.
        int i = 0;
        List<Integer> rowIdxs = new ArrayList<>(16);
        try (DataSet rows = FahEventDaoImpl.getBizDimension(id,isfailure)) {
            for (Row row : rows) {
                dataModel.createNewEntryRow("businessdataentry");
                dataModel.setValue("assist", row.getLong("fBizDimTypeId"), i);
                dataModel.setValue("datatype", row.getString("fdatatype"), i);
                dataModel.setValue("diminnerid", row.getString("fdiminnerid"), i);
                dataModel.setValue("valuesource", row.getString("fvaluesource") != null ? row.getString("fvaluesource") : row.getString("fassistanttype"), i);
                i++;
                // rowIdxs holds each dimension's fseq in entry-row order, so list position k
                // belongs to entry row k in the value read below.
                rowIdxs.add(row.getInteger("fseq"));
            }
        }

        if (i > 0) {
            // Builds a select list of aliased value columns, one per dimension. For example, fseq
            // values 1 and 3 give "dimgrpvalues.fIDValue1 fIDValue1,dimgrpvalues.fIDValue3
            // fIDValue3" once the trailing comma is removed. It runs only when i > 0, so
            // deleteCharAt never sees an empty builder.
            StringBuilder idValueSql = new StringBuilder();
            for (Integer rowIdx : rowIdxs) {
                idValueSql.append("dimgrpvalues.fIDValue").append(rowIdx).append(" ").append("fIDValue").append(rowIdx).append(",");
            }
            idValueSql.deleteCharAt(idValueSql.length() - 1);

            try (DataSet bizDatas = FahEventDaoImpl.getBizData(id, isfailure, idValueSql.toString())) {
                // Only the first returned row is used. When none is returned, valueid stays unset
                // on every row.
                if (bizDatas.hasNext()) {
                    Row row = bizDatas.next();
                    for (int k = 0; k < i; k++) {
                        dataModel.setValue("valueid", row.getLong("fIDValue" + rowIdxs.get(k)), k);
                    }

                    if (isfailure) {
                        String fmsg = row.getString("fmsg");
                        if (!StringUtils.isEmpty(fmsg)) {
                            // fmsg is a JSON object of per-dimension error messages. Rows with a
                            // message get bizstatus "3" and the message as the reason, and the
                            // others get "2".
                            Map<Long, String> errorMsgMap = JSON.parseObject(fmsg, new com.alibaba.fastjson.TypeReference<Map<Long, String>>() { });
                            for (int j = 0; j < dataModel.getEntryRowCount(BUSINESSDATAENTRY); j++) {
                                Long masterId = (Long)dataModel.getValue("DimInnerId", j);
                                if (errorMsgMap.get(masterId) != null) {
                                    dataModel.setValue("bizstatus", "3", j);
                                    dataModel.setValue("bizfailurereason", errorMsgMap.get(masterId), j);
                                } else {
                                    dataModel.setValue("bizstatus", "2", j);
                                }
                            }
                        }
                    }
                }
            }
        }

        Set<Long> txtIdSet = new HashSet<>(1);
        Set<Long> dtIdSet = new HashSet<>(1);
        Set<Long> amtIdSet = new HashSet<>(1);

        Set<Long> assistIdSet = new HashSet<>(1);
        Map<String, Set<Long>> baseIdMap = new HashMap<>(16);
        // Groups value ids by data type so each type is fetched in one query. Base-data ids are
        // further grouped by their source entity, since each entity needs its own query. Rows with
        // an unrecognised type are skipped.
        for (DynamicObject row : getModel().getEntryEntity("businessdataentry")) {
            DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByFlexFieldDataType(row.getString("datatype"));
            if (dataType == null) {
                continue;
            }

            switch (dataType) {
                case BaseProp:
                    baseIdMap.computeIfAbsent(row.getString("valuesource"), v -> new HashSet<>()).add(row.getLong("valueid"));
                    break;
                case AssistProp:
                    assistIdSet.add(row.getLong("valueid"));
                    break;
                case String:
                    txtIdSet.add(row.getLong("valueid"));
                    break;
                case Decimal:
                    amtIdSet.add(row.getLong("valueid"));
                    break;
                case Date:
                    dtIdSet.add(row.getLong("valueid"));
                    break;
            }
        }

        // Each entry is stored under a key built from the data type code, the value id and a
        // source number ("" for plain values). The formatting loop below rebuilds keys from the
        // same parts to look values up.
        Map<BizDataShowKey, Object> showMap = new HashMap<>(16);
        if (!txtIdSet.isEmpty()) {
            // Text, date and decimal values come from the dimension value tables by id, each
            // stored as its raw fDimValue.
            try (DataSet txtRows = FahEventDaoImpl.getTxtValue(txtIdSet)) {
                for (Row row : txtRows) {
                    BizDataShowKey bizDataShowKey = new BizDataShowKey(DataValueTypeEnum.String.getCode(), row.getLong("fid"), "");
                    showMap.put(bizDataShowKey, row.get("fDimValue"));
                }
            }
        }

        if (!dtIdSet.isEmpty()) {
            try (DataSet dtRows = FahEventDaoImpl.getDtValue(dtIdSet)) {
                for (Row row : dtRows) {
                    BizDataShowKey bizDataShowKey = new BizDataShowKey(DataValueTypeEnum.Date.getCode(), row.getLong("fid"), "");
                    showMap.put(bizDataShowKey, row.get("fDimValue"));
                }
            }
        }

        if (!amtIdSet.isEmpty()) {
            try (DataSet amtRows = FahEventDaoImpl.getAmtValue(amtIdSet)) {
                for (Row row : amtRows) {
                    BizDataShowKey bizDataShowKey = new BizDataShowKey(DataValueTypeEnum.Decimal.getCode(), row.getLong("fid"), "");
                   showMap.put(bizDataShowKey, row.get("fDimValue"));
                }
            }
        }

        //获取辅助资料
        if (!assistIdSet.isEmpty()) {
            // Assistant data is stored as {number, name}, the order getAssistValue relies on when
            // choosing what to display.
            DynamicObjectCollection assistRows = QueryServiceHelper.query("bos_assistantdata_detail", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", assistIdSet)});
            for (DynamicObject row : assistRows) {
                BizDataShowKey bizDataShowKey = new BizDataShowKey(DataValueTypeEnum.AssistProp.getCode(), row.getLong("id"), "bos_assistantdata_detail");
                showMap.put(bizDataShowKey, new String[]{row.getString("number"), row.getString("name")});
            }
        }

        //获取基础资料
        if (!baseIdMap.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : baseIdMap.entrySet()) {
                String basePropNumber = entry.getKey();
                // The metadata helper supplies the entity's name and number field keys. When it
                // returns null, only id is queried and id is read as both number and name.
                Map<String, String> baseDataProp = FahEntityMetaHelper.getBaseDataProp(basePropNumber);
                String name = "id";
                String number = "id";
                String sqlFld = "id";
                if (baseDataProp != null) {
                    name = baseDataProp.get("name");
                    number = baseDataProp.get("number");
                    sqlFld = "id," + name + "," + number;
                }
                DynamicObjectCollection baseRows = QueryServiceHelper.query(entry.getKey(), sqlFld,
                        new QFilter[]{new QFilter("id", "in", entry.getValue())});
                for (DynamicObject row : baseRows) {
                    BizDataShowKey bizDataShowKey = new BizDataShowKey(DataValueTypeEnum.BaseProp.getCode(), row.getLong("id"), basePropNumber);
                    showMap.put(bizDataShowKey, new String[]{row.getString(number), row.getString(name)});
                }
            }
        }

        // The data type is taken from the dimension definition in assist, not from the datatype
        // column, and it decides how valueid becomes a display value.
        for (int j = 0; j < dataModel.getEntryRowCount("businessdataentry"); j++) {
            DynamicObject assist = (DynamicObject)dataModel.getValue("assist", j);
            DataValueTypeEnum dataType = DataValueTypeEnum.getEnumByFlexFieldDataType(assist.getString("datatype"));
            if (dataType == DataValueTypeEnum.Bool) {
                // For booleans, valueid 1 shows the localized "yes" and -1 the localized "no". Any
                // other id leaves value empty.
                if ((long)dataModel.getValue("valueid", j) == 1) {
                    dataModel.setValue("value",
                        ResManager.loadKDString("是", "FahEventEditPlugin_0", "fi-ai-common", new Object[0]), j);
                } else if ((long)dataModel.getValue("valueid", j) == -1) {
                    dataModel.setValue("value",
                        ResManager.loadKDString("否", "FahEventEditPlugin_1", "fi-ai-common", new Object[0]), j);
                }
                continue;
            } else {
                Long asstId = (Long)dataModel.getValue("valueid", j);
                Object value = null;
                BizDataShowKey key = new BizDataShowKey(asstId);
                if (dataType != null) {
                    switch (dataType) {
                        case String:
                            key.setDataType(DataValueTypeEnum.String.getCode());
                            key.setBasePropNumber("");
                            value = showMap.get(key);
                            break;
                        case Decimal:
                            key.setDataType(DataValueTypeEnum.Decimal.getCode());
                            key.setBasePropNumber("");
                            value = showMap.get(key);
                            if (value != null) {
                                // Rounded to the dimension's configured precision with HALF_UP.
                                // For example, 12.345 at precision 2 becomes 12.35.
                                value = new BigDecimal(String.valueOf(value)).setScale(assist.getInt("percision"), RoundingMode.HALF_UP);
                            }
                            break;
                        case Date:
                            key.setDataType(DataValueTypeEnum.Date.getCode());
                            key.setBasePropNumber("");
                            value = showMap.get(key);
                            // With no stored date the row is skipped and value stays empty. Date
                            // format "1" shows year-month-day and any other setting shows
                            // year-month only.
                            if (value == null) {
                                continue;
                            }
                            String dateformat = assist.getString("dateformat");
                            SimpleDateFormat sdf;
                            if ("1".equals(dateformat)) {
                                sdf = new SimpleDateFormat("yyyy-MM-dd");
                            } else {
                                sdf = new SimpleDateFormat("yyyy-MM");
                            }
                            value = sdf.format(value);
                            break;
                        case AssistProp:
                            key.setDataType(DataValueTypeEnum.AssistProp.getCode());
                            key.setBasePropNumber("bos_assistantdata_detail");
                            String displayProperty = assist.getString("displayproperty");
                            value = getAssistValue(displayProperty, showMap, key);
                            break;
                        case BaseProp:
                            key.setDataType(DataValueTypeEnum.BaseProp.getCode());
                            // The source number comes from the dimension's value source and must
                            // match the entity number used as the baseIdMap key for the lookup to
                            // find the value.
                            key.setBasePropNumber(assist.getString("valuesource.number"));
                            displayProperty = assist.getString("displayproperty");
                            value = getAssistValue(displayProperty, showMap, key);
                            break;
                    default:
                        break;
                    }
                    // Rows whose type is not recognised never reach this setValue and keep an
                    // empty value.
                    dataModel.setValue("value", value, j);
                }
            }
        }
    }

    /**
     * Chooses what to show from a {number, name} pair: displayProperty "1" gives the number, "2"
     * the name, and "3" both joined by a comma. For example, {"001","Cash"} with "3" gives
     * "001,Cash". It returns null for a missing or non-array entry, a pair shorter than two, a
     * null display property or any other code.
     */
    private static Object getAssistValue(String displayProperty, Map<BizDataShowKey, Object> showMap, BizDataShowKey key) {
        String value = null;
        Object obj = showMap.get(key);
        if (obj instanceof String[] && null != displayProperty) {
            String[] showValue = (String[])(String[])obj;
            if (showValue.length >= 2) {
                switch (displayProperty) {
                    case "1":
                        value = showValue[0];
                        break;
                    case "2":
                        value = showValue[1];
                        break;
                    case "3":
                        value = String.format("%s,%s", showValue[0], showValue[1]);
                        break;
                    default:
                        break;
                }
            }
        }
        return value;
    }

    // isQueryXlaTemp：是否查询临时数据
    private void showXlaData(Long id, boolean isQueryXlaTemp) {
        // Cleared before the id check so a row without a line id leaves the xla grid empty rather
        // than stale.
        this.getModel().deleteEntryData("xlaentry");
        if (id == null || id == 0) {
            return;
        }

        IDataModel dataModel = getModel();
        String measurement = ResManager.loadKDString("计量单位：", "FahEventEditPlugin_03", "fi-ai-formplugin",
            new Object[0]);
        String quantity = ResManager.loadKDString("数量：", "FahEventEditPlugin_04", "fi-ai-formplugin",
            new Object[0]);
        String unitprice = ResManager.loadKDString("单价：", "FahEventEditPlugin_05", "fi-ai-formplugin",
            new Object[0]);
        String expiredateString = ResManager.loadKDString("到期日：", "FahEventEditPlugin_06", "fi-ai-formplugin",
            new Object[0]);
        String biznumber = ResManager.loadKDString("业务编号：", "FahEventEditPlugin_07", "fi-ai-formplugin",
            new Object[0]);

        // Unit names are memoised in measurementMap during the loop, seeded from the page cache
        // when a serialized map is present.
        String measurementMapCache = getPageCache().get("measurementMap");

        Map<Long, String> measurementMap;
        if (StringUtils.isEmpty(measurementMapCache)) {
            measurementMap = new HashMap<>();
        } else {
            measurementMap = (Map<Long, String>)SerializationUtils.deSerializeFromBase64(measurementMapCache);
        }

        // 核算账簿公共辅助核算项
        Map<Long, PairTuple<Set<Long>, Set<Long>>> dataMap = new HashMap<>(8);
        // Collects, per book, the first and second common-assist ids used by this line's rows, so
        // the book definitions and their value names can be resolved in one batch. comAssNameMap
        // is keyed "valuesource|id", the form the display step below builds.
        try (DataSet dataSet = FahEventDaoImpl.queryComAssistData(isQueryXlaTemp, (Long)getModel().getValue("id"), id)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long bookid = row.getLong("bookid");
                dataMap.computeIfAbsent(bookid, o -> new PairTuple<>(new HashSet<>(8), new HashSet<>(8))).getKey().add(row.getLong("comassist1id"));
                dataMap.get(bookid).getValue().add(row.getLong("comassist2id"));
            }
        }
        Map<Long, List<CommonAssistItem>> comAssistMap = AiCommonFieldUtils.getBatchComAssistMapList(dataMap.keySet());
        Map<String, String> comAssNameMap = FahEventDaoImpl.queryComAssNameMap(comAssistMap, dataMap);

        // i is the xla row index. comDimSize records the largest number of common assists (0, 1 or
        // 2) of any shown book and decides which comassist columns stay visible.
        int i = 0;
        int comDimSize = 0;
        try (DataSet datas = FahEventDaoImpl.getXlaData(isQueryXlaTemp, (Long)getModel().getValue("id"), id)) {
            while (datas.hasNext()) {
                Row data = datas.next();
                dataModel.createNewEntryRow("xlaentry");
                dataModel.setValue("acctpurpose", data.getLong("acctpurpose"), i);
                dataModel.setValue("acctorg", data.getLong("org"), i);
                dataModel.setValue("booktype", data.getLong("booktype"), i);
                dataModel.setValue("description", data.getString("edescription"), i);

                dataModel.setValue("entry_account", data.getLong("account"), i);
                dataModel.setValue("assgrp", data.getLong("assgrp"), i);

                BigDecimal oridebit = data.getBigDecimal("oridebit");
                BigDecimal oricredit = data.getBigDecimal("oricredit");
                BigDecimal entry_amount = null;

                // The original amount is the sum of whichever of debit and credit are present. For
                // example, debit 100 with a null credit gives 100, and debit 100 with credit 0
                // gives 100. It stays null when both are null.
                if (oridebit != null && oricredit != null) {
                    entry_amount = oricredit.add(oridebit);
                } else if (oridebit == null && oricredit != null) {
                    entry_amount = oricredit;
                } else if (oridebit != null) {
                    entry_amount = oridebit;
                }

                dataModel.setValue("entry_amount", entry_amount, i);

                dataModel.setValue("dr_local", data.getBigDecimal("debitlocal"), i);
                dataModel.setValue("cr_local", data.getBigDecimal("creditlocal"), i);
                dataModel.setValue("mainassgrp", data.getLong("maincf_assgrp"), i);
                dataModel.setValue("maintableitem", data.getLong("maincf_item"), i);

                dataModel.setValue("additionalinformatioitem", data.getLong("supcf_itemid"), i);
                StringBuilder value = new StringBuilder();

                Long measureunitid = data.getLong("measureunit");
                BigDecimal quantityValue = data.getBigDecimal("quantity");
                BigDecimal priceValue = data.getBigDecimal("price");

                // A unit id of 0 means no unit and shows "-". Otherwise the name is taken from the
                // memo map or fetched from bd_measureunits once and remembered.
                if (measureunitid != 0) {
                    String measureunitName = measurementMap.get(measureunitid);
                    if (measureunitName == null) {
                        DynamicObject measurementValue = QueryServiceHelper.queryOne("bd_measureunits", "name",
                            new QFilter[] {
                                new QFilter("id", "=", measureunitid)
                            });
                        if (measurementValue != null) {
                            measureunitName = measurementValue.getString("name");
                            measurementMap.put(measureunitid, measureunitName);
                        }
                    }
                    value.append(measurement).append(measureunitName);
                } else {
                    value.append(measurement).append("-");
                }
                value.append("； ");
                // Zero and null quantities both render "-", and prices are treated the same way
                // below. For example, no unit, quantity 5 and price 0 give "<unit label>-；
                // <quantity label>5； <price label>-".
                if (quantityValue != null && quantityValue.compareTo(new BigDecimal(0)) != 0) {
                    value.append(quantity).append(quantityValue);
                } else {
                    value.append(quantity).append("-");
                }
                value.append("； ");
                if (priceValue != null && priceValue.compareTo(new BigDecimal(0)) != 0) {
                    value.append(unitprice).append(priceValue);
                } else {
                    value.append(unitprice).append("-");
                }

                dataModel.setValue("entry_quantity", value, i);

                Date expiredate = data.getDate("expiredate");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String businessnum = data.getString("businessnum");

                // The transaction field is written only when an expiry date or a business number
                // is present, and the missing one shows "-".
                if (!StringUtils.isEmpty(expiredate) || !StringUtils.isEmpty(businessnum)) {
                    dataModel.setValue("transactionaccoun",
                        expiredateString + (StringUtils.isEmpty(expiredate) ? "-" : dateFormat.format(expiredate)) +"； " + biznumber + (StringUtils.isEmpty(businessnum) ? "-" : businessnum), i);
                }

                dataModel.setValue("transactioncurrency", data.getLong("currency"), i);
                dataModel.setValue("exchangerate", data.getBigDecimal("localrate"), i);
                dataModel.setValue("aclocalcurrency", data.getLong("localcurrency"), i);
                dataModel.setValue("referenceinformation", data.getString("description"), i);

                dataModel.setValue("documentmaker", data.getLong("creator"), i);
                dataModel.setValue("attachment", data.getInteger("attachment"), i);
                dataModel.setValue("vouchertype", data.getLong("vouchertype"), i);

                // 设置失败的确认事件原因
                if (isQueryXlaTemp) {
                    // Missing error flags count as false. genstatus is "0" only when neither the
                    // header nor the line failed, and when both failed their messages are joined
                    // with ";".
                    Boolean headiserror = data.getBoolean("headiserror") == null ? false : data.getBoolean("headiserror");
                    Boolean lineiserror = data.getBoolean("lineiserror") == null ? false : data.getBoolean("lineiserror");
                    dataModel.setValue("genstatus", (!headiserror && !lineiserror) ? "0" : "1", i);
                    if (headiserror && lineiserror){
                        dataModel.setValue("xlafailurereason", data.getString("headerrormessage") + ";" + data.getString("lineerrormessage"), i);
                    } else if (headiserror) {
                        dataModel.setValue("xlafailurereason", data.getString("headerrormessage"), i);
                    } else if (lineiserror) {
                        dataModel.setValue("xlafailurereason", data.getString("lineerrormessage"), i);
                    }
                }

                // 显示公共辅助核算项
                Long bookId = data.getLong("bookid");
                List<CommonAssistItem> commonAssistItems = comAssistMap.get(bookId);

                if (commonAssistItems != null) {
                    // A book with two common assists sets comDimSize to 2 permanently, while a
                    // single assist only raises it from 0 to 1.
                    if (commonAssistItems.size() == 1 && comDimSize < 1) {
                        comDimSize = 1;
                    } else if (commonAssistItems.size() == 2) {
                        comDimSize = 2;
                    }
                }

                if (commonAssistItems != null && !commonAssistItems.isEmpty()) {
                    for (CommonAssistItem cai : commonAssistItems) {
                        // The column key is "comassist" plus the assist's sequence, and it holds
                        // "assist name: value name". Ids that are null or 0 leave the column
                        // empty.
                        String number = "comassist" + cai.getSeq();
                        Long comAssId = data.getLong(number);
                        if (comAssId != null && comAssId != 0) {
                            String key = cai.getValuesource() + "|" + comAssId;
                            String name = comAssNameMap.get(key);
                            getModel().setValue(number, cai.getComassistname() + ": " + name, i);
                        }
                    }
                }

                i++;
            }
        }

        // 公共辅助核算为空应该隐藏两个字段
        if (comDimSize == 0) {
            // No book had common assists, so both columns are hidden. With one, only the first
            // column is shown.
            this.getView().setVisible(Boolean.FALSE, new String[] {"comassist1", "comassist2"});
        } else if (comDimSize == 1) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"comassist1"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"comassist2"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"comassist1", "comassist2"});
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String subTabKey = evt.getTabKey();
        String showEntry = null;
        if ("tabeventline".equals(subTabKey)) {
            showEntry = EVENTLINEENTRY;
        } else {
            if ("taberroreventline".equals(subTabKey)) {
                showEntry = ERROREVENTLINEENTRY;
            }
        }
        EntryGrid entryGrid = this.getControl(showEntry);
        if (entryGrid == null) {
            return;
        }

        // A grid with no selection gets row 0 clicked and selected. Otherwise the first selected
        // row is replayed, so switching tabs shows that grid's current line.
        int[] selectRows_default = entryGrid.getSelectRows();
        if (selectRows_default.length == 0) {
            entryRowClick(new RowClickEvent(getControl(showEntry), 0));
            // 选中第一行
            entryGrid.selectRows(0);
        } else {
            entryRowClick(new RowClickEvent(getControl(showEntry), selectRows_default[0]));
        }

    }

    /**
     * @param amtFld 金额字段字段
     * @param crcyFld 币别字段
     */
    private void showMultiAmt(String amtFld, String crcyFld){
        int[] multiAmount = ParamUtils.getMultiAmountPos();
        Set<String> amtSet = Arrays.stream(multiAmount).mapToObj(String::valueOf).collect(Collectors.toSet());
        amtSet.add(FahMultiAmountEnum.ORIGINAL_AMT.getCode());

        List<String> showAmt = new ArrayList<>(10);
        List<String> notShowAmt = new ArrayList<>(10);
        String[] codes = FahMultiAmountEnum.getCodes();
        for (String code : codes) {
            if (amtSet.contains(code)){
                showAmt.add(amtFld + code);
                showAmt.add(crcyFld + code);
            }else{
                notShowAmt.add(amtFld + code);
                notShowAmt.add(crcyFld + code);
            }
        }
        // Hiding runs before showing, and a field appears in only one of the two lists, so each
        // field ends in the state its code calls for.
        this.getView().setVisible(false, notShowAmt.toArray(new String[0]));
        this.getView().setVisible(true, showAmt.toArray(new String[0]));
    }
}
