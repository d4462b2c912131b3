/*
 * Drives the edit form of a business voucher bill. Before the form builds, it clones the entity
 * type so that the two common-assist fields take their captions and base data from the settings of
 * the voucher's book. As entry rows are bound, it fills each row's summary column with readable
 * assist text. It also shows the number of the linked general-ledger voucher and switches between
 * the generate and delete buttons to match. When a row is selected, it totals the cash and
 * profit-and-loss lines once per bind into the page cache, then uses those counts to choose which
 * cash-flow fields show for that row.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.formplugin.service.BizVoucherService;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.GLUtil;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 业务凭证-单据
 *
 */
public class BussinessVoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, CellClickListener, EntryGridBindDataListener {

    // 摘要
    private static final String BUSINESSMSGDESC = "businessmsgdesc";
    /**
     * Takes one parameter, the business voucher id, and returns the FID and FNUMBER of the
     * general-ledger voucher whose id is stored on that business voucher row. It returns no row
     * when the stored link matches no voucher.
     */
    private static final String QUERY_GLNO_SQL = "SELECT FID,FNUMBER FROM T_GL_VOUCHER WHERE FID = (SELECT FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE FID = ?)";
    // 凭证标签
    private static final String GLBILLNOLABEL = "glbillnolabel";
    // 摘要弹框展示
    private static final String AI_BUSINESS_MSGSHOW = "ai_business_msgshow";
    // 删除
    private static final String BAL_DEL = "delete";

    /**
     * Routes the entry grid's row-click, cell-click, hyperlink and data-bind events to this
     * plugin. It also listens to the main toolbar and to clicks on the summary field and the
     * voucher-number label.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);
        entryGrid.addHyperClickListener(this);
        entryGrid.addDataBindListener(this);
        // 增加按钮监听事件
        addItemClickListeners("tbmain");
        // 注册点击事件
        this.addClickListeners(BUSINESSMSGDESC, GLBILLNOLABEL);
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Both click targets are told apart only by control key. Any other registered control
        // falls through and does nothing.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BUSINESSMSGDESC.equals(key)) {// 摘要
            // 获取当前行
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            EntryInfo entryPageInfo = getModel().getEntryPageInfo("entryentity");
            int startRowIndex = entryPageInfo.getStartRowIndex();
            // The current row index counts across the whole entry, while the collection read next
            // is indexed from the first row of the shown page. So the page's start row is
            // subtracted: row 52 on a page that starts at 50 reads element 2.
            int index = currentRowIndex - startRowIndex;
            DynamicObjectCollection dynsCollection = this.getModel().getEntryEntity("entryentity");
            // 获取id
            Long entryId = dynsCollection.get(index).getLong("id");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(AI_BUSINESS_MSGSHOW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Date bookDate = (Date) this.getModel().getValue("bookeddate");
            DynamicObject billTypeObj = (DynamicObject) this.getModel().getValue("sourcebill");
            showParameter.setCustomParam("info", entryId);
            showParameter.setCustomParam("bookdate", bookDate);
            showParameter.setCustomParam("billtype", billTypeObj.getString("id"));
            // 设置返回函数
            CloseCallBack closeCallBack = new CloseCallBack(this, AI_BUSINESS_MSGSHOW);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (GLBILLNOLABEL.equals(key)) {
            // 点击凭证号标签，打开对应的总账凭证
            BillShowParameter showParameter = new BillShowParameter();
            // 设置单据的formid
            showParameter.setFormId("gl_voucher");
            // glvoucherid is set by getGlFnumber when the form binds and is reset to 0 after a
            // successful delete. The label only has text while a voucher is linked.
            showParameter.setPkId(getModel().getValue("glvoucherid"));
            // 设置单据的展示类型
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置为查看状态
            showParameter.setStatus(OperationStatus.VIEW);
            // 打开总账凭证
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 绑定数据前
     */
    @Override
    public void beforeBindData(EventObject e) {

        // Relabels the voucher type basedata field on every bind, whatever caption the form
        // metadata holds.
        BasedataEdit vouType = (BasedataEdit) this.getView().getControl("vouchertype");
        vouType.setCaption(new LocaleString(ResManager.loadKDString("凭证字号", "BussinessVoucherEdit_0",
                "fi-ai-formplugin", new Object[0])));

        Object bizvoucherId = this.getModel().getValue("id");// 获取业务凭证id
        Label label = (Label) this.getControl(GLBILLNOLABEL);
        // getGlFnumber also writes glvoucherid into the model and switches the generate and delete
        // buttons, so this call sets up the toolbar as well as the label text.
        label.setText(getGlFnumber(bizvoucherId));
        // 设置不用的字段隐藏
        this.setDisableField();

        // The model writes made just above, including glvoucherid, would otherwise mark a freshly
        // opened bill as modified.
        getModel().setDataChanged(false);

    }

    /***
     * 拼装核算辅助信息
     *
     * @param row
     * @param bizSubEntryMap
     * @param bizAsstactList
     * @param index
     * @return
     */
    private String getBizAsstStrBuilder(RowDataEntity row, Map<Long, List<BizVouSubEntry>> bizSubEntryMap,
            List<BizAsstacttype> bizAsstactList, int index) {
        // Builds text such as "Customer:ABC;Project:P1" for one entry row. Each stored sub-entry
        // is matched against every assist type by flex field, and each match appends
        // "header:value;". The closing semicolon is trimmed at the end. The index argument plays
        // no part in the result.
        StringBuilder sb = new StringBuilder();
        long entryId = row.getDataEntity().getLong("id");
        List<BizVouSubEntry> bizSubs = bizSubEntryMap.get(entryId);
        String message = "";
        // An entry with no stored sub-entries gives an empty string, so its summary cell is blank.
        if (null == bizSubs) {
            return message;
        }
        BizVoucherService bizService = new BizVoucherService();
        for (BizVouSubEntry bizEntry : bizSubs) {
            for (BizAsstacttype bizAsst : bizAsstactList) {
                String flexField = bizEntry.getFlexField();
                // A sub-entry whose flex field matches no assist type adds nothing. The header is
                // appended before the value is checked, so a match always leaves at least
                // "header:;".
                if (flexField.equals(bizAsst.getFlexfiled())) {
                    sb.append(bizAsst.getHeadName()).append(":");
                    String type = bizAsst.getDatatype();
                    String property = bizAsst.getDisplayproperty();
                    Map<Object, DynamicObject> dataSouceMap = bizAsst.getDataSouceMap();
                    String value = bizEntry.getValue();
                    // A blank stored value leaves just the header and the separator, for example
                    // "Project:".
                    if (StringUtils.isNotBlank(value)) {
                        switch (type) {
                        // 基础资料
                        case "1": {
                            // Types 1 and 2 store a record id as text. The id is parsed to Long
                            // and looked up in the map loaded by entryGridBindData. A text that is
                            // not numeric throws NumberFormatException. An id with no loaded
                            // record adds only the header.
                            DynamicObject dynamic = dataSouceMap.get(Long.valueOf(value));
                            if (null != dynamic) {
                                // setNameByDisplay turns the record into text according to the
                                // assist type's display property.
                                String name = bizService.setNameByDisplay(dynamic, property);
                                sb.append(name);
                            }
                            break;

                        }
                        // 辅助资料
                        case "2": {
                            DynamicObject dynamicSub = dataSouceMap.get(Long.valueOf(value));
                            if (null != dynamicSub) {
                                String nameSub = bizService.setNameByDisplay(dynamicSub, property);
                                sb.append(nameSub);
                            }
                            break;
                        }
                        // Any other data type is shown as the raw stored text.
                        default: {
                            sb.append(value);
                            break;
                        }
                        }
                    }
                    sb.append(";");
                }

            }
        }

        // Removes the closing separator: "A:x;B:y;" becomes "A:x;B:y". An empty builder falls
        // through to the empty message.
        if (sb.length() > 0) {
            return sb.substring(0, sb.length() - 1);
        }
        return message;
    }

    /**
     * 构建实体类型，设置公共维度
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The changes in preGetComAssistInfo are made on a clone. Only the clone is handed back
        // through setNewEntityType, so the type passed in by the event is not altered.
        super.getEntityType(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        IDataModel model = this.getModel();
        MainEntityType cloneType = (MainEntityType) cloneEntityType(e.getOriginalEntityType());
        // If cloning fails, the user sees an error and no new type is set, so the form goes on
        // with the original entity type.
        if (cloneType == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("构建业务凭证公共维度失败，请稍后重试。", "BussinessVoucherEdit_2", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // Once data is loaded, the book comes from the model's book_id field, and a missing value
        // becomes book 0. Before loading, the model cannot be read yet, so the book is queried
        // from the table by the bill's primary key.
        if (model.isDataLoaded()) {
            Object value = this.getModel().getValue("book_id");
            preGetComAssistInfo(value != null ? Long.parseLong(value.toString()) : 0L, cloneType);
        } else {
            // 取账簿
            if (pkId == null) {
                // A new bill has no primary key. The method returns before setNewEntityType, so
                // the common-assist fields keep their metadata captions and sources.
                return;
            }
            String sql = "select fbookid from t_ai_bizvoucher where fid = ?";
            Long bookId = 0L;
            // try-with-resources closes the DataSet. If no row matches, bookId stays 0 and is
            // passed on as is.
            try (DataSet queryDataSet = DB.queryDataSet(BussinessVoucherEdit.class.getName(), DBRoute.of("fi"), sql,
                    new Object[] { pkId })) {
                if (queryDataSet.hasNext()) {
                    Row r = queryDataSet.next();
                    bookId = r.getLong("fbookid");
                }
            }
            preGetComAssistInfo(bookId, cloneType);
        }
        // The clone is set only after preGetComAssistInfo has changed its comassist properties.
        e.setNewEntityType(cloneType);
        // updateCache runs after the new entity type is set on the event.
        this.getModel().updateCache();
    }

    /**
     * Only items with seq 1 or 2 are used, mapped to fields comassist1 and comassist2. Higher seq
     * values are skipped. For example, items with seq 1 and 3 configure comassist1 only, so
     * comassist2 is disabled and hidden. An empty list disables and hides both fields.
     */
    private void preGetComAssistInfo(Long bookId, MainEntityType originalEntityType) {
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssistByBookId(bookId);
        if (comAssist.isEmpty()) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "comassist1" });
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "comassist2" });
            getView().setVisible(false, new String[] { "comassist1" });
            getView().setVisible(false, new String[] { "comassist2" });
        } else {
            // Starts with both field keys. Each configured seq removes its key, so the keys left
            // at the end are the fields with no setting.
            Set<String> propVisable = new HashSet<>(2);
            propVisable.add("comassist1");
            propVisable.add("comassist2");
            for (CommonAssistItem cai : comAssist) {
                int seq = cai.getSeq();
                if (seq > 2) {
                    continue;
                }
                // A seq below 1 would build a key that is neither comassist1 nor comassist2. The
                // control and property lookups below rely on seq being 1 or 2.
                String key = "comassist" + seq;
                propVisable.remove(key);
                BasedataEdit basedata = (BasedataEdit) this.getView().getControl(key);
                basedata.setCaption(new LocaleString(cai.getComassistname()));
                String billentityName = cai.getValuesource().toString();
                // Value source type "2" points the field at bos_assistantdata_detail. Any other
                // type uses the value source itself as the base entity number.
                if (cai.getValuesourcetype().equals("2")) {
                    billentityName = "bos_assistantdata_detail";
                }
                // The property is changed on the entity type passed in, which getEntityType
                // supplies as the clone. This sets the target entity, complex type, alias and
                // names for that field.
                BasedataProp property = (BasedataProp) originalEntityType.findProperty(key);
                property.setBaseEntityId(billentityName);
                property.setComplexType(EntityMetadataCache.getDataEntityType(billentityName));
                property.setAlias(cai.getComassistnumber());
                property.setName(cai.getComassistname());
                property.setDisplayName(new LocaleString(cai.getComassistname()));
            }
            // Disables and hides the fields that no item with seq 1 or 2 configured.
            if (propVisable.size() > 0) {
                for (String prop : propVisable) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[] { prop });
                    getView().setVisible(false, new String[] { prop });
                }
            }
        }
    }

    /*****
     * 设置不要的字段隐藏
     */
    private void setDisableField() {
        // Flags 0 to 4 start true, meaning "hide the column". Any row holding a value turns its
        // flag false. Flag 5 works the other way round: it starts false and turns true when any
        // row has descflexes. For example, if one of ten rows has a quantity of 3, the quantity
        // column stays visible.
        DynamicObjectCollection dynsCollection = this.getModel().getEntryEntity("entryentity");
        boolean[] fields = { true, true, true, true, true, false };
        for (DynamicObject dynamic : dynsCollection) {
            // 业务工单号
            String businessnum = dynamic.getString("businessnum");
            // isNotEmptyEx decides whether the business number counts as present.
            if (StringUtils.isNotEmptyEx(businessnum)) {
                fields[0] = false;
            }
            // 计量单位
            Object measureunit = dynamic.get("measureunit");
            if (null != measureunit) {
                fields[1] = false;
            }
            // 数量
            BigDecimal quantity = (BigDecimal) dynamic.get("quantity");

            // 业务可能传不是null而是0
            if (null != quantity && quantity.signum() != 0) {
                fields[2] = false;
            }
            // 单价
            BigDecimal price = (BigDecimal) dynamic.get("price");
            // As with quantity, a zero price counts as absent.
            if (null != price && price.signum() != 0) {
                fields[3] = false;
            }
            // 费用截止日
            Object expiredate = dynamic.get("expiredate");
            if (null != expiredate) {
                fields[4] = false;
            }
            if (null != dynamic.get("descflexes")) {// 摘要维度
                fields[5] = true;
            }

        }
        // These calls only hide columns. A column is never made visible again here, so it stays as
        // the form metadata set it when a value exists.
        if (fields[0]) {
            getView().setVisible(false, new String[] { "businessnum" });
        }
        if (fields[1]) {
            getView().setVisible(false, new String[] { "measureunit" });
        }
        if (fields[2]) {
            getView().setVisible(false, new String[] { "quantity" });
        }
        if (fields[3]) {
            getView().setVisible(false, new String[] { "price" });
        }
        if (fields[4]) {
            getView().setVisible(false, new String[] { "expiredate" });
        }
        // Unlike the columns above, descassgrp is set both ways, shown when any row has summary
        // dimensions and hidden otherwise.
        getView().setVisible(fields[5], new String[] { "descassgrp" });
    }


    /**
     * 绑定数据后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {

        // afterBindData runs after beforeBindData.
        super.afterBindData(e);
        // Clearing these keys makes dealCFTotal recompute the cash and profit-and-loss totals for
        // the newly bound data on the next row click, instead of reusing figures from an earlier
        // load.
        this.getPageCache().remove("cashAcctCount");
        this.getPageCache().remove("plAcctCount");
        this.getPageCache().remove("adjustment");

        // 加载原币金额
        initOriAmountAndRateType();
        // 选中第一行
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
        // Simulates a click on row 0 so that the cash-flow panel matches the first row. With an
        // empty entry, entryRowClick returns at once because 0 is not below a row count of 0.
        this.entryRowClick(new RowClickEvent(eg, 0));
        eg.selectRows(0);

    }


    /**
     * 页面按钮操作之前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // beforeDoOperation only acts on the delete operation.
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String key = op.getOperateKey();
        switch (key) {
        case BAL_DEL: {
            // glvoucherid is read as a Long. Zero or null means no general-ledger voucher is
            // linked, so no warning is needed.
            Long glvoucherId = (Long) this.getModel().getValue("glvoucherid");
            if (null != glvoucherId && glvoucherId != 0) {
                // 查询
                QFilter filter = new QFilter("glvoucherid", "=", glvoucherId);
                filter.and(new QFilter("id", "!=", this.getModel().getValue("id")));
                // If any other business voucher references the same general-ledger voucher, a
                // warning is shown. The operation is not cancelled here, so the delete goes ahead
                // after the message.
                if (QueryServiceHelper.exists("ai_bizvoucher", filter.toArray())) {
                    this.getView().showMessage(ResManager.loadKDString(
                            "凭证由多个事件生成，删除其中一个会导致其他事件及对应凭证同步删除。", "BussinessVoucherEdit_1",
                            "fi-ai-formplugin", new Object[0]));

                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * 页面按钮操作之后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // afterDoOperation updates the voucher-number label and the buttons after the generate or
        // delete-voucher operations.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 删除凭证以后,修改标签
        if ("bizdeletevoucher".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Label label = (Label) this.getControl(GLBILLNOLABEL);
            label.setText("");
            // Resets the link to 0 so that a later delete check in beforeDoOperation skips the
            // warning.
            this.getModel().setValue("glvoucherid", Long.valueOf(0));
            getModel().setDataChanged(false);
            this.getView().setVisible(true, new String[] { "bizgeneratevoucher" });
            this.getView().setVisible(false, new String[] { "bizdeletevoucher" });

        }
        // 生成凭证之后，修改标签
        if ("bizgeneratevoucher".equals(operateKey)) {
            Object bizvoucherId = this.getModel().getValue("id");// 获取业务凭证id
            Label label = (Label) this.getControl(GLBILLNOLABEL);
            label.setText(getGlFnumber(bizvoucherId));
            getModel().setDataChanged(false);
        }
    }

    /**
     * Puts MODEL_INIT_LOADSPLITPAGE into the model's context when data loads. The override does
     * not call the base loadData.
     */
    public void loadData(LoadDataEventArgs e) {
        this.getModel().putContextVariable("MODEL_INIT_LOADSPLITPAGE", Boolean.TRUE);
    }

    /***
     * 获取凭证字号
     *
     * @return
     */
    private String getGlFnumber(Object id) {
        // Runs QUERY_GLNO_SQL on the ai route. The loop keeps the last row read, and at most one
        // voucher is expected per business voucher. An id with no link leaves number empty and
        // glvoucherId at 0.
        String number = "";
        Long glvoucherId = 0L;
        try (DataSet sourceData = DB.queryDataSet(BussinessVoucherEdit.class.getName(), DBRoute.of("ai"),
                QUERY_GLNO_SQL, new Object[] { id })) {
            for (Row row : sourceData) {
                number = row.getString("FNUMBER");
                glvoucherId = row.getLong("FID");
            }
        }
        // A non-empty number means a linked voucher exists. In that case its id is written to
        // glvoucherid and only the delete button shows. Otherwise only the generate button shows,
        // and the model's glvoucherid is left unchanged.
        if (StringUtils.isNotEmptyEx(number)) {
            this.getModel().setValue("glvoucherid", glvoucherId);
            this.getView().setVisible(false, new String[] { "bizgeneratevoucher" });
            this.getView().setVisible(true, new String[] { "bizdeletevoucher" });
        } else {
            this.getView().setVisible(true, new String[] { "bizgeneratevoucher" });
            this.getView().setVisible(false, new String[] { "bizdeletevoucher" });
        }
        return number;
    }

    /**
     * 加载原币金额及汇率类型
     */
    private void initOriAmountAndRateType() {
        // Fills two display columns for the rows of the first page. oriamount takes debitori
        // unless it is zero, and then takes creditori. For example, debitori 0 and creditori 150
        // give 150. ratetype comes from getRateType for each row.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entryentity");
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");
        Date bookDate = (Date) model.getValue("bookeddate");
        // 处理分页
        int size = getPageSize(entyDyns, grid);
        for (int i = 0; i < size; i++) {
            DynamicObject dyn = (DynamicObject) entyDyns.get(i);
            // 原币金额
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount", dyn.getBigDecimal("creditori"), i);
            } else {
                model.setValue("oriamount", dyn.getBigDecimal("debitori"), i);
            }
            // 汇率类型
            model.setValue("ratetype", getRateType(i, model, bookDate), i);

        }
    }

    /**
     * 核算辅助号的赋值
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 获取绑定的行
        List<RowDataEntity> rows = e.getRows();
        // Collects the ids of just the rows being bound, for example one page. Sub-entries and
        // base data are then loaded only for those rows.
        List<Object> entryIds = new ArrayList<>();
        rows.forEach(entryRow -> {
            entryIds.add(entryRow.getDataEntity().getLong("id"));
        });
        // With no rows to bind, nothing is queried, and rows.get(0) further down is never reached.
        if (entryIds.isEmpty()) {
            return;
        }
        BizVoucherService bizService = new BizVoucherService();
        Date bookDate = (Date) this.getModel().getValue("bookeddate");
        DynamicObject billTypeObj = (DynamicObject) this.getModel().getValue("sourcebill");
        // Sub-entries are fetched for the bound entry ids, filtered by booked date and source bill
        // type. The source bill must be set, because its id is read without a null check.
        Map<Long, List<BizVouSubEntry>> bizSubEntryMap = bizService.getBizVouSubEntry(entryIds, bookDate,
                billTypeObj.getString("id"));
        // 构建维度
        Set<String> flexSet = bizService.getFlexSet();

        // 查询存值
        Map<String, List<String>> valueKeyMap = bizService.getValueKeyMap();

        // 查询核算项目
        List<BizAsstacttype> bizAsstactList = bizService.getBizAsstacttypeList(flexSet);

        // 设置核算基础数据
        for (BizAsstacttype asstacttype : bizAsstactList) {
            String flexfiled = asstacttype.getFlexfiled();
            String datatype = asstacttype.getDatatype();
            List<String> values = valueKeyMap.get(flexfiled);
            // 获取数据源,查找基础数据
            switch (datatype) {
            // Base data type: the non-blank stored ids are parsed and loaded from the entity named
            // by the assist type's value source. The map is kept on the assist type so that
            // getBizAsstStrBuilder can resolve ids to display names.
            case "1": {
                String valueSouce = asstacttype.getValuesource();
                List<Long> list = new ArrayList<>();
                values.forEach(v -> {
                    if (StringUtils.isNotBlank(v)) {
                        list.add(Long.parseLong(v));
                    }
                });
                Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(list.toArray(),
                        valueSouce);
                asstacttype.setDataSouceMap(baseDataMap);

                break;
            }

            // 辅助资料
            case "2": {
                // Auxiliary data type: same as base data, except that the records always come from
                // bos_assistantdata_detail.
                List<Long> listSub = new ArrayList<>();
                values.stream().forEach(v -> {
                    if (StringUtils.isNotBlank(v)) {
                        listSub.add(Long.parseLong(v));
                    }
                });

                Map<Object, DynamicObject> subDataMap =
                        BusinessDataServiceHelper.loadFromCache(listSub.toArray(),"bos_assistantdata_detail");
                asstacttype.setDataSouceMap(subDataMap);
            }
            default:
                break;

            }
        }

        // Reads the summary property from the first bound row's type. All rows in one bind share
        // this type, and the empty-list return above means a first row exists.
        IDataEntityProperty rateTypeProp =
                rows.get(0).getDataEntity().getDataEntityType().getProperties().get(BUSINESSMSGDESC);
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            DynamicObject entryDyn = row.getDataEntity();
            String value = getBizAsstStrBuilder(row, bizSubEntryMap, bizAsstactList, rowIndex);
            // The text is written through the property, and its business-changed flag is then
            // cleared. This way a computed summary does not count as a user edit of the row.
            rateTypeProp.setValue(entryDyn, value);
            entryDyn.getDataEntityState().setBizChanged(rateTypeProp.getOrdinal(), false);
        }

        // The grid's row values are rebuilt after the summary text has been set and replace the
        // event's "rows" data. Without this, the client would get the values captured before the
        // summary was filled.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        List<List<Object>> newRows = (List<List<Object>>) e.getRows().stream().map(x -> {
            BindingContext bindCtx =
                    new BindingContext(x.getDataEntity().getDataEntityType(), x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        e.getData().put("rows", newRows);
        // Refreshes the model's entry cache from the entry collection after the summary values
        // have been written.
        this.getModel().updateEntryCache(this.getModel().getEntryEntity("entryentity"));

    }

    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        // Adds this plugin as the entry grid's data-bind listener during initialization.
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Returns null when the row has no currency (id 0). With a local currency, the rate type comes
     * from RateServiceHelper for the row currency, local currency and booked date. Without one,
     * the direct rate is used.
     */
    private String getRateType(int rowIndex, IDataModel model, Date date) {
        long currencyId = (Long) model.getValue(BussinessVoucher.id_("currency"), rowIndex);
        if (currencyId == 0) {
            return null;
        }
        DynamicObject locCurDyn = (DynamicObject) model.getValue("localcur");
        if (locCurDyn != null) {
            return RateServiceHelper.getRateType(currencyId, locCurDyn.getLong("id"), date).getStrValue();
        } else {
            return RateType.DIRECT_RATE.getStrValue();
        }

    }

    /**
     * 返回分页后的大小
     */
    private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {
        // Without grid paging and with the billmodel.splitpage setting not "true", every row
        // counts. Otherwise the count is one page, capped at the row count. For example, a page
        // size of 50 with 30 rows gives 30, and with 120 rows gives 50.
        String split = ConfigurationUtil.getString("billmodel.splitpage");
        int size;
        // 不分页时取全部行，分页时取一页的行数
        if ((!grid.isSplitPage()) && (!Boolean.parseBoolean(split))) {
            size = col.size();
        } else {
            size = grid.getPageRow();
            if (size > col.size()) {
                size = col.size();
            }
        }
        return size;
    }

    /**
     * 处理现金流量行交互
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        if ("entryentity".endsWith(entryname)) { // 判断是否分录点击事件
            IDataModel model = getModel();
            // 行号超出分录行数时不处理
            int entryRowCount = model.getEntryRowCount("entryentity");
            // Ignores rows past the end, including row 0 of an empty entry. A row index of -1
            // still passes and reaches dealCashFlowPanel, which hides the cash-flow fields.
            if (evt.getRow() >= entryRowCount) {
                return;
            }
            // The totals must be in the page cache before dealCashFlowPanel reads cashAcctCount
            // and plAcctCount. The panel changes are made to display fields, so the bill is marked
            // unchanged afterwards.
            dealCFTotal();
            dealCashFlowPanel(evt.getRow());
            getModel().setDataChanged(false);
        }
    }

    /**
     * 合计现金流量信息
     *
     * 统计现金科目和损益科目的合计及未指定金额；两者都没有时，有附表项目则标记为期初调整
     */
    private void dealCFTotal() {
        // Computes only while cashAcctCount is missing from the cache, so it runs once per bind.
        // Rows without an account are skipped. Cash, bank and cash-equivalent lines add debitlocal
        // minus creditlocal to cashtotal. Other lines add their main cash-flow amount to the used
        // figure, negated when the item's direction is "o", and add supfamount to the
        // profit-and-loss used figure. For example, a cash debit of 100 and a non-cash inflow item
        // of 60 give cashtotal 100 and cashunused 40.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        if (cashAcctCount == null) {
            IDataModel m = getModel();
            // Zero counts go in first, so the cache key exists even if an exception stops the
            // loop.
            this.getPageCache().put("cashAcctCount", "0");
            this.getPageCache().put("plAcctCount", "0");
            BigDecimal cashtotalamt = BigDecimal.ZERO;
            BigDecimal pltotalamt = BigDecimal.ZERO;
            BigDecimal cashtotalused = BigDecimal.ZERO;
            BigDecimal pltotalused = BigDecimal.ZERO;
            DynamicObjectCollection entries = m.getEntryEntity("entryentity");
            int cashCount = 0;
            int plCount = 0;
            Map<Long, Boolean> plAcctMap = new HashMap<>();
            for (DynamicObject entry : entries) {
                DynamicObject acct = entry.getDynamicObject("account");
                if (acct == null) {
                    continue;
                }
                if (acct == null || (!acct.getBoolean("iscash") && !acct.getBoolean("isbank")
                        && !acct.getBoolean("iscashequivalent"))) {// 不是现金科目
                    DynamicObject mainCF = entry.getDynamicObject("maincfitem");
                    if (mainCF != null) {
                        BigDecimal mainCfamt = entry.getBigDecimal("maincfamount");
                        if ("o".equals(mainCF.getString("direction"))) {
                            cashtotalused = cashtotalused.subtract(mainCfamt);
                        } else {
                            cashtotalused = cashtotalused.add(mainCfamt);
                        }
                    }
                    BigDecimal suppCfamt = entry.getBigDecimal("supfamount");
                    pltotalused = pltotalused.add(suppCfamt);
                    boolean isPLAcct;
                    // Caches the result of GLUtil.isPLAcct per account id, so an account shared by
                    // many lines is classified once.
                    if (plAcctMap.get(acct.getLong("id")) == null) {
                        isPLAcct = GLUtil.isPLAcct(acct);
                        plAcctMap.put(acct.getLong("id"), isPLAcct);
                    } else {
                        isPLAcct = plAcctMap.get(acct.getLong("id"));
                    }
                    // Only profit-and-loss lines count towards plCount and pltotal. Their
                    // supplementary amounts go into pltotalused whether or not the line is a
                    // profit-and-loss line.
                    if (isPLAcct) {
                        plCount++;
                        BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                        BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                        pltotalamt = pltotalamt.add(drLoc).subtract(crLoc);
                    }
                } else { // 是现金科目
                    cashCount++;
                    BigDecimal drLoc = entry.getBigDecimal("debitlocal");
                    BigDecimal crLoc = entry.getBigDecimal("creditlocal");
                    cashtotalamt = cashtotalamt.add(drLoc).subtract(crLoc);
                }
            }
            this.getPageCache().put("cashAcctCount", String.valueOf(cashCount));
            this.getPageCache().put("plAcctCount", String.valueOf(plCount));
            m.setValue("cashtotal", cashtotalamt);
            m.setValue("cashunused", cashtotalamt.subtract(cashtotalused));

            m.setValue("pltotal", pltotalamt);
            m.setValue("plunused", pltotalamt.subtract(pltotalused));

            // The adjustment flag is only considered when there is neither a cash line nor a
            // profit-and-loss line. It is set if any row carries a supplementary cash-flow item.
            if (!(cashCount == 0 && plCount == 0)) {
                return;
            }
            for (DynamicObject entry : entries) {
                DynamicObject suppcf = entry.getDynamicObject("supcfitem");
                if (suppcf == null) {
                    continue;
                }
                this.getPageCache().put("adjustment", "true");
                break;
            }
        }
    }

    /**
     * 根据当前行的科目决定显示哪些现金流量组件
     *
     * @param index
     */
    void dealCashFlowPanel(int index) {

        // An index of -1 means no row is selected, so every cash-flow field, total and currency
        // field is hidden without touching the model.
        if (index == -1) {
            this.getView().setVisible(false, new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal","cashunused" });
            this.getView().setVisible(false, new String[] { "suppcf", "suppcfamt", "pltotal","plunused" });
            this.getView().setVisible(false, new String[] { "mcfcurrency", "maincforiamt", "suppcforiamt" });
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject acct = (DynamicObject) this.getModel().getValue("account", index);
        Object sourceType = model.getValue("sourcetype");
        // Rows without an account, or bills whose sourcetype is "1", show no cash-flow fields.
        // hideCashFlow also clears the display values.
        if (acct == null || "1".equals(sourceType)) {
            this.hideCashFlow(true, true);
        } else {
            String cashAcctCount = this.getPageCache().get("cashAcctCount");
            // When the bill has cash lines, a cash-account row hides everything. Other rows show
            // the main item, while the supplementary amount is read-only. For a profit-and-loss
            // row with a main item flagged isdealactivity, only the main item shows. Otherwise
            // both show, and suppcf is enabled only once a main item exists. Non-profit-and-loss
            // rows use the opposite test on isdealactivity.
            if (cashAcctCount != null && Integer.parseInt(cashAcctCount) != 0) {
                if (GLUtil.isCashAcct(acct)) {
                    this.hideCashFlow(true, true);
                } else {
                    this.getView().setEnable(Boolean.valueOf(false), new String[] { "suppcfamt" });
                    if (GLUtil.isPLAcct(acct)) {
                        DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
                        if (mainCF != null && mainCF.getBoolean("isdealactivity")) {
                            this.showCashFlow(true, false);
                            this.hideCashFlow(false, true);
                        } else {
                            this.showCashFlow(true, true);
                            this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[] { "suppcf" });
                        }
                    } else {
                        DynamicObject mainCF = (DynamicObject) this.getModel().getValue("maincfitem", index);
                        if (mainCF != null && !mainCF.getBoolean("isdealactivity")) {
                            this.showCashFlow(true, false);
                            this.hideCashFlow(false, true);
                        } else {
                            this.showCashFlow(true, true);
                            this.getView().setEnable(Boolean.valueOf(mainCF != null), new String[] { "suppcf" });
                        }
                    }
                }
            } else {
                String plAcctCount = this.getPageCache().get("plAcctCount");
                // No cash lines but some profit-and-loss lines: a profit-and-loss row hides
                // everything, and any other row shows only the editable supplementary item.
                if (plAcctCount != null && Integer.parseInt(plAcctCount) != 0) {
                    if (GLUtil.isPLAcct(acct)) {
                        this.hideCashFlow(true, true);
                    } else {
                        this.getView().setEnable(Boolean.valueOf(true), new String[] { "suppcf" });
                        this.showCashFlow(false, true);
                        this.hideCashFlow(true, false);
                    }
                } else {
                    // Neither kind of line: an adjustment bill shows the supplementary fields
                    // read-only, and any other bill shows nothing.
                    if (this.getPageCache().get("adjustment") != null) {
                        this.hideCashFlow(true, true);
                        this.showCashFlow(false, true);
                        this.getView().setEnable(Boolean.valueOf(false), new String[] { "suppcf", "suppcfamt" });
                    } else {
                        this.hideCashFlow(true, true);
                    }
                }
            }
        }
        // A row without a main cash-flow currency hides the currency and original-amount fields,
        // even if the branches above showed them.
        if (null == this.getModel().getValue("maincfcurrency", index)) {
            this.getView().setVisible(false, new String[] { "mcfcurrency", "maincforiamt", "suppcforiamt" });
        }
    }

    /**
     * 现金流量项目面板主区域隐藏
     *
     * @param hideMain true时隐藏主表现金流量项目
     * @param hideSupp true时隐藏附表现金流量项目
     */
    void hideCashFlow(boolean hideMain, boolean hideSupp) {
        // Hides and resets the main or supplementary display fields and drops their isShowMain or
        // isShowSupp cache flags. The resets are made between beginInit and endInit. updateView
        // then pushes the cleared values to the client.
        IDataModel model = this.getModel();
        model.beginInit();
        if (hideMain) {
            this.getPageCache().remove("isShowMain");
            this.getView().setVisible(false,
                    new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal", "cashunused" });
            this.getView().setVisible(false, new String[] { "maincforiamt" });
            model.setValue("maincf", null);
            model.setValue("mcfassgrp", null);
            model.setValue("maincfamt", Integer.valueOf(0));
            model.setValue("maincforiamt", Integer.valueOf(0));
        }
        if (hideSupp) {
            this.getPageCache().remove("isShowSupp");
            this.getView().setVisible(false,
                    new String[] { "suppcf", "suppcfamt", "pltotal", "plunused", "suppcforiamt" });
            model.setValue("suppcf", null);
            model.setValue("suppcfamt", Integer.valueOf(0));
            model.setValue("suppcforiamt", Integer.valueOf(0));
        }
        model.endInit();
        this.getView().updateView("maincf");
        this.getView().updateView("mcfassgrp");
        this.getView().updateView("maincfamt");
        this.getView().updateView("suppcf");
        this.getView().updateView("suppcfamt");
        this.getView().updateView("mcfcurrency");
        this.getView().updateView("maincforiamt");
        this.getView().updateView("suppcforiamt");
    }

    /**
     * 现金流量项目面板主区域显示控制
     *
     * @param showMain 显示现金流量项目，true显示;否则禁用主表金额
     * @param showSupp 显示辅助现金流量项目，true显示;否则不用处理
     */
    void showCashFlow(boolean showMain, boolean showSupp) {
        // showCashFlow stays in the cache only while this method runs, and isShowMain and
        // isShowSupp record which parts were shown. The row fields of the current entry row are
        // copied into the display fields. maincfamt is enabled only when the row has a main item,
        // and is disabled when the main part is not shown.
        IPageCache cache = this.getPageCache();
        cache.put("showCashFlow", "true");
        if (showMain) {
            cache.put("isShowMain", "true");
        }
        if (showSupp) {
            cache.put("isShowSupp", "true");
        }
        IDataModel m = getModel();
        int index = m.getEntryCurrentRowIndex("entryentity");
        if (showMain) {
            this.getView().setVisible(true, new String[] { "maincf", "maincfamt", "mcfassgrp", "cashtotal",
                    "cashunused", "mcfcurrency", "maincforiamt" });
            Object mainCfItem = m.getValue("maincfitem", index);
            if (null == mainCfItem) {
                this.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] { "maincfamt" });
            }
            m.setValue("mcfcurrency", m.getValue("maincfcurrency", index));
            // 更新值
            m.beginInit();
            m.setValue("maincf", mainCfItem);
            // This reads maincfassgrp as a header value, with no row index, unlike the other reads
            // that pass the current row.
            m.setValue("mcfassgrp", m.getValue("maincfassgrp"), index);
            m.setValue("maincfamt", m.getValue("maincfamount", index));
            m.setValue("maincforiamt", m.getValue("maincforiamount", index));

            m.endInit();
            this.getView().updateView("maincf");
            this.getView().updateView("mcfassgrp");
            this.getView().updateView("maincfamt");
            this.getView().updateView("mcfcurrency");
            this.getView().updateView("maincforiamt");
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] { "maincfamt" });
        }
        if (showSupp) {
            // When the bill has only profit-and-loss lines, the profit-and-loss totals are shown
            // and the supplementary amount becomes editable. Otherwise only the item, currency and
            // original amount fields show, and the totals stay hidden.
            boolean isOnlySupp = isOnlySupp();
            if (isOnlySupp) {
                this.getView().setVisible(true, new String[] { "suppcf", "suppcfamt", "pltotal", "plunused",
                        "mcfcurrency", "suppcforiamt" });
            } else {
                this.getView().setVisible(true, new String[] { "suppcf", "suppcfamt" });
                this.getView().setVisible(true, new String[] { "mcfcurrency", "suppcforiamt" });
                this.getView().setVisible(false, new String[] { "pltotal", "plunused" });
            }
            if (isOnlySupp) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] { "suppcfamt" });
            }
            m.setValue("mcfcurrency", m.getValue("maincfcurrency", index));
            // 更新值
            m.beginInit();
            m.setValue("suppcf", m.getValue("supcfitem", index));
            m.setValue("suppcfamt", m.getValue("supfamount", index));
            m.setValue("suppcforiamt", m.getValue("suppcforiamount", index));
            m.endInit();
            this.getView().updateView("suppcf");
            this.getView().updateView("suppcfamt");
            this.getView().updateView("mcfcurrency");
            this.getView().updateView("suppcforiamt");
        }
        cache.remove("showCashFlow");
    }

    /**
     * 判断是否只有损益科目
     */
    private boolean isOnlySupp() {
        // Returns true when there is no cash line and at least one profit-and-loss line. A missing
        // cashAcctCount counts as zero, while a missing plAcctCount makes the result false.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        String plAcctCount = this.getPageCache().get("plAcctCount");

        return ((cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0) && plAcctCount != null
                && Integer.parseInt(plAcctCount) != 0);
    }

    /**
     * 单元格点击事件
     *
     * @param event
     */
    @Override
    public void cellClick(CellClickEvent event) {
    }

    /**
     * 单元格双击事件
     *
     * @param event
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    /**
     * 超链接单击事件
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    /**
     * Clones the type, then clears its reference-type version and sub-entity type cache. Returns
     * null on CloneNotSupportedException, which getEntityType reports as an error.
     */
    private EntityType cloneEntityType(MainEntityType oriType) {
        try {
            MainEntityType newType = (MainEntityType) oriType.clone();
            newType.clearRefEntityTypeVer();
            newType.clearSubEntityTypecache();
            return newType;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
