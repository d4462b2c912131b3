/*
 * Drives the filter panel and result grid of a detail report. It narrows the organisation, account
 * table and account pickers, and clears dependent filter fields when the field they depend on
 * changes. It checks the filter before each query and fills general-ledger voucher numbers into
 * each batch of grid rows. The dimension field opens a modal selector, and its result comes back
 * through closedCallBack, where it is stored twice: as display text in DIM_Q and as serialized
 * JSON in DIM_Q_STR. Hyperlinked grid cells open the related event, source bill or voucher in a
 * new tab in view mode.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.v2.fah.constant.enums.xla.FahXLADetailRptField;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dto.FahBalanceDimRptModel;
import kd.fi.vla.fah.report.XALDetailDataReportHelper;

public class FahVlaDetailDataReportEdit extends AbstractReportFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Keys of the filter-panel fields; propertyChanged and the listener checks compare against
     * these strings, so each must match its field key exactly.
     */
    public static final String ORG_Q = "org_q";
    public static final String BOOKEDDATE_STARTDATE = "bookeddate_startdate";
    public static final String BOOKEDDATE_ENDDATE = "bookeddate_enddate";
    public static final String BOOKTYPE_Q = "booktype_q";
    public static final String ACCOUNTTABLE_Q = "accounttable_q";
    public static final String ACCOUNT_Q = "account_q";
    public static final String HEAD_EVTCLASS_Q = "head_evtclass_q";
    public static final String HEAD_EVTTYPE_Q = "head_evttype_q";
    public static final String HEAD_LINETYPE_Q = "head_linetype_q";
    public static final String EVENTNUMBER_Q = "eventnumber_q";
    public static final String SRCBILLNO_Q = "srcbillno_q";
    /**
     * DIM_Q holds the readable dimension summary and DIM_Q_STR the serialized selector result;
     * closedCallBack writes both, and blanking DIM_Q clears DIM_Q_STR.
     */
    public static final String DIM_Q = "dim_q";
    public static final String DIM_Q_STR = "dim_q_str";

    /**
     * Without these registrations beforeF7Select, click and hyperLinkClick would never be called
     * for these controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl(ORG_Q);
        org.addBeforeF7SelectListener(this);
        BasedataEdit accountTable = getControl(ACCOUNTTABLE_Q);
        accountTable.addBeforeF7SelectListener(this);
        BasedataEdit account = (BasedataEdit) getControl(ACCOUNT_Q);
        account.addBeforeF7SelectListener(this);

        addClickListeners(DIM_Q);

        // The report grid control; hyperlink cells in it are routed to hyperLinkClick.
        ReportList reportListAp = (ReportList) this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    /**
     * Fills the voucher-number column of each row batch by looking up gl_voucher bill numbers for
     * the voucher ids already present in the rows.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Skips the lookup entirely for an empty batch, so no query is built from an empty id set.
        if (rowData.isEmpty()) {
            return;
        }

        // A set removes duplicates, so a voucher shared by many rows is queried once.
        Set<Long> voucherIds = rowData.stream().map(t -> t.getLong(FahXLADetailRptField.GLVOUCHEID.getField())).collect(Collectors.toSet());
        Map<Long, String> voucherMap = new HashMap<>(voucherIds.size());
        // One query per batch instead of one per row; try-with-resources closes the DataSet even
        // if reading fails.
        try (DataSet vouchers = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id,billno", new QFilter("id", "in", voucherIds).toArray(), null)) {
            for (Row voucher : vouchers) {
                voucherMap.put(voucher.getLong("id"), voucher.getString("billno"));
            }
        }

        for (DynamicObject row : rowData) {
            // Rows whose voucher id was not found get null; e.g. ids {10, 20} with only 10 in
            // gl_voucher leave the second row's number empty.
            row.set(FahXLADetailRptField.GLVOUCHERBILLNO.getField(), voucherMap.get(row.getLong(FahXLADetailRptField.GLVOUCHEID.getField())));
        }
    }

    /**
     * Returning false stops the report query. The helper check runs only when the organisation
     * value is non-null; otherwise the query is allowed. Book type and account table are passed as
     * they are, possibly null.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        IDataModel model = this.getModel();
        DynamicObjectCollection headOrg = (DynamicObjectCollection) model.getValue(ORG_Q);
        DynamicObject bookType = (DynamicObject) model.getValue(BOOKTYPE_Q);
        boolean isValidate = true;
        if (headOrg != null) {
            DynamicObject accTable = (DynamicObject) model.getValue(ACCOUNTTABLE_Q);
            Long[] orgIds = XALDetailDataReportHelper.getMulBaseDataIds(headOrg);
            isValidate = XALDetailDataReportHelper.queryValidate(orgIds, bookType, accTable, this.getView());
        }
        return isValidate;
    }

    /**
     * Keeps dependent filters consistent by clearing a field whose allowed values depend on the
     * field that just changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry is read, and its new value is used only in the DIM_Q branch.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        switch (propName) {
            // The account picker is filtered by account table, so an account chosen under the old
            // table is cleared.
            case ACCOUNTTABLE_Q:
                this.getModel().setValue(ACCOUNT_Q, null);
                break;
            case BOOKTYPE_Q:
            // The account table picker is filtered by both organisations and book type, so a
            // change to either clears the table.
            case ORG_Q:
                this.getModel().setValue(ACCOUNTTABLE_Q, null);
                break;
            case DIM_Q:
                // 维度字段为空时 把维度信息也清空
                Object newValue = data.getNewValue();
                if (StringUtils.isBlank(newValue)) {
                    this.getModel().setValue(DIM_Q_STR, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For the dimension field, requires organisations and a book type, runs the same helper check
     * as verifyQuery, then opens the dimension selector modally. The selector receives the
     * dimension types, an account table id, any cached assistant items and the current serialized
     * selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (DIM_Q.equalsIgnoreCase(key)) {
            DynamicObject accounttable = (DynamicObject) this.getModel().getValue("accounttable_q");
            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("org_q");
            if (orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FahMultiBalanceReportEdit_1", "fi-ai-formplugin", new Object[0]));
                return;
            }
            DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype_q");
            if (null == bookType) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "FahMultiBalanceReportEdit_2", "fi-ai-formplugin", new Object[0]));
                return;
            }

            List<Long> orgIds = new ArrayList<>(orgs.size());
            for (DynamicObject org : orgs) {
                // Each entry of the multi-select collection refers to an organisation through
                // fbasedataid; its id is what the helper and filters need.
                orgIds.add(org.getLong("fbasedataid.id"));
            }
            if (!XALDetailDataReportHelper.queryValidate(orgIds.toArray(new Long[0]), bookType, accounttable, this.getView())) {
                return;
            }

            Object balancedim_str = this.getModel().getValue(DIM_Q_STR);
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fah_ck_dimselect");
            param.getOpenStyle().setShowType(ShowType.Modal);
            List<String> dimTypes = Arrays.asList("0", "1", "2", "4");
            param.setCustomParam("dimTypes", dimTypes);

            // 0 is sent when no table is chosen and the page cache holds no usable value; a blank
            // cache skips conversion, and an unconvertible one falls back to the 0L default.
            long accountTableId = 0L;
            if (accounttable != null) {
                accountTableId = accounttable.getLong("id");
            } else {
                // 未选择科目表时取页面缓存中的科目表
                String accountTableStr = this.getPageCache().get("ACCOUNT_TABLE_DATA");
                if (StringUtils.isNotBlank(accountTableStr)) {
                    accountTableId = ObjectConverterFactory.getLong(accountTableStr, 0L);
                }
            }
            param.setCustomParam("accounttable", accountTableId);

            // Assistant items are forwarded only when the page cache holds a non-blank value under
            // this key.
            String assistantItemStr = this.getPageCache().get("COMMON_ASSISTANT_ITEMS_CACHE_KEY");
            if (StringUtils.isNotBlank(assistantItemStr)) {
                param.setCustomParam("ASSISTANT_ITEMS", assistantItemStr);
            }
            param.setCustomParam("balancedim_str", balancedim_str);
            // The action id given here must equal the one closedCallBack checks, or the selector's
            // result is ignored.
            param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_dimselect"));
            this.getView().showForm(param);
        }
    }

    /**
     * Restricts the account table and account picker lists to the current filter context. Each
     * branch cancels the picker with a notice when a prerequisite filter is empty.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = this.getModel();
        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();

        if (ACCOUNTTABLE_Q.equalsIgnoreCase(key)) {

            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) model.getValue(ORG_Q);
            if (orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FahMultiBalanceReportEdit_1", "fi-ai-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject bookType = (DynamicObject) model.getValue(BOOKTYPE_Q);
            if (null == bookType) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "FahMultiBalanceReportEdit_2", "fi-ai-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 按所选组织和账簿类型过滤科目表
            List<Long> orgIds = new ArrayList<>(orgs.size());
            for (DynamicObject org : orgs) {
                orgIds.add(org.getLong("fbasedataid.id"));
            }
            // One id per matching account book; e.g. orgs {1, 2} whose books of this type both use
            // table 100 yield [100, 100], which filters the same as [100].
            List<Long> tableIdList = queryAccountTables(orgIds, bookType.getLong("id"));

            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // Adds to any filters already on the list parameter rather than replacing them.
            filterParam.getQFilters().add(new QFilter("id", "in", tableIdList));

        }

        // Accounts require organisations and an account table; book type is not checked here.
        if (ACCOUNT_Q.equalsIgnoreCase(key)) {
            MulBasedataDynamicObjectCollection orgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ORG_Q);
            if (orgs.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "FahMultiBalanceReportEdit_1", "fi-ai-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Object accountTable = model.getValue(ACCOUNTTABLE_Q);
            if (accountTable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择科目表。", "FahMultiBalanceReportEdit_0", "fi-ai-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            long accountTableId = ((DynamicObject) accountTable).getLong("id");
            List<Long> orgIds = new ArrayList<>(orgs.size());
            for (DynamicObject org : orgs) {
                orgIds.add(org.getLong("fbasedataid.id"));
            }
            // Both filters are added to the picker: accounts of the chosen table, and the
            // base-data filter for bd_accountview built from the selected organisation ids.
            QFilter filter = new QFilter("accounttable", "=", accountTableId);
            QFilter bdAccountview = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIds, false);
            ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().add(filter);
            filterParam.getQFilters().add(bdAccountview);

        }

    }

    /**
     * Reads gl_accountbook rows whose org is any of the given ids and whose book type matches, and
     * returns the account table id of each; duplicates are kept.
     */
    private static List<Long> queryAccountTables(List<Long> orgIds, Long bookTypeId) {
        // 查询所选组织在该账簿类型下账簿所用的科目表
        QFilter qFilter = new QFilter("org", "in", orgIds).and(new QFilter("bookstype", "=", bookTypeId));
        DynamicObjectCollection accTables = QueryServiceHelper.query("gl_accountbook", "accounttable.id", new QFilter[]{qFilter}, null);
        List<Long> tableIdList = new ArrayList<>(accTables.size());
        for (DynamicObject obj : accTables) {
            tableIdList.add(obj.getLong("accounttable.id"));
        }
        return tableIdList;
    }

    /**
     * Applies only results from the dimension selector; a null return leaves both dimension fields
     * unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("fah_ck_dimselect".equalsIgnoreCase(actionId) && returnData != null) {
            FahBalanceDimRptModel model = (FahBalanceDimRptModel) returnData;
            // DIM_Q is set before DIM_Q_STR, so if a blank summary makes propertyChanged clear
            // DIM_Q_STR, the serialized model is still written afterwards.
            getModel().setValue(DIM_Q, model.getShowMessage());
            getModel().setValue(DIM_Q_STR, SerializationUtils.toJsonString(model));
        }
    }

    /**
     * Rows without data and fields other than the three linked ones are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        DynamicObject rowData = evt.getRowData();
        if (null == rowData) {
            return;
        }
        switch (evt.getFieldName()) {
            case "eventnumber":
                showEventPage(rowData);
                break;
            case "srcbillno":
                showSourceBillPage(rowData);
                break;
            case "glvoucherbillno":
                showGlVoucherPage(rowData);
                break;
        }
    }

    /**
     * An event id of 0 means the row has no event, so nothing opens.
     */
    private void showEventPage(DynamicObject rowData) {
        long eventId = rowData.getLong(FahXLADetailRptField.SRCEVENTID.getField());
        if (eventId != 0) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fah_event");
            parameter.setPkId(eventId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * The form to open comes from the row's source bill type, so both the id and a non-blank type
     * are needed.
     */
    private void showSourceBillPage(DynamicObject rowData) {
        long billId = rowData.getLong(FahXLADetailRptField.SRCBILLID.getField());
        String billType = rowData.getString(FahXLADetailRptField.SRCBILLTYPE.getField());
        if (billId != 0 && StringUtils.isNotBlank(billType)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(billType);
            parameter.setPkId(billId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Uses the same voucher id column that processRowData reads to fill the voucher number.
     */
    private void showGlVoucherPage(DynamicObject rowData) {
        long glVoucherId = rowData.getLong(FahXLADetailRptField.GLVOUCHEID.getField());
        if (glVoucherId != 0) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(glVoucherId);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }
}
