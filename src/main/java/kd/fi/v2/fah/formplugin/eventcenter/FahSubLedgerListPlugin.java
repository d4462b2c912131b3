/*
 * Drives a sub-ledger list opened from a general-ledger voucher transaction, letting the user push
 * reversal vouchers to the general ledger or delete staged sub-ledger rows. Two custom parameters
 * from the opening form control the behaviour. Without "is_reverse" the two toolbar buttons are
 * hidden, and getRequestId turns "requestid" into the transaction id that every check and action
 * uses. beforeItemClick checks the selection, the transaction id and the permission of each
 * organization, then always cancels the click and shows a confirmation. confirmCallBack does the
 * real work only when the user answers Yes. The data provider adds an operation column and a
 * final-voucher column, and hyperlink clicks on these and on the number and merge-rule columns
 * open the related forms in new tabs.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.service.IReverseGLAndAcctJEService;
import kd.fi.ai.util.ContextUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahReverseDao;
import kd.fi.v2.fah.dao.engine.reverse.ReverseBillDataTaskDaoImpl;
import kd.fi.v2.fah.dao.event.EventTrackerDao;
import kd.fi.v2.fah.event.mservice.service.ReverseGLAndAcctJEServiceImpl;
import kd.fi.v2.fah.models.common.FourValueTuple;

/**
 * 子分类账列表，支持在总账凭证事务提交后对冲凭证生成与清理暂存数据操作
 */
public class FahSubLedgerListPlugin extends AbstractListPlugin {
    /**
     * Key of the added "final generated voucher" column, also matched as a hyperlink field name in
     * billListHyperLinkClick.
     */
    private static final String VOUCHER_NUMBER = "vouchernumber";
    /**
     * 生成冲销凭证操作Key
     */
    private static final String GENERATE_REVERSE_GL = "generatereversegl";
    /**
     * 删除暂存的子分类账与凭证数据Key
     */
    private static final String DELETE_XLA = "deletexla";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both keys is what routes their clicks into beforeItemClick.
        this.addItemClickListeners(GENERATE_REVERSE_GL, DELETE_XLA);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 非总账凭证事务操作，按钮设为不可见
        Object paramObj = this.getView().getFormShowParameter().getCustomParams().get("is_reverse");
        // Only presence is tested, so any non-null value, even false, keeps the buttons visible.
        if (null == paramObj) {
            this.getView().setVisible(false, GENERATE_REVERSE_GL, DELETE_XLA);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 生成冲销凭证操作
            case GENERATE_REVERSE_GL:
                Long requestId = this.getRequestId();
                // 非冲销生成的子分类账，不支持
                if (requestId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("非冲销生成的子分类账，不支持生成冲销凭证。", "FahSubLedgerListPlugin_03", "fi-ai-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 判断生成冲销操作权限：冲销暂存的子分类账所属组织是否有生成冲销权限
                // 获取事务暂存子分类账对应的组织数据
                Set<Long> orgIdSet = FahReverseDao.getInstance().getGroupOrgIdByXlaId(requestId);
                // Every organization of the transaction's staged sub-ledgers must pass, and the
                // first one whose checkPermission result is not 1 stops the whole operation; an
                // empty set skips the check entirely.
                for (Long orgId : orgIdSet) {
                    // 判断当前用户当前组织，是否有子分类账的生成冲销操作权限
                    if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, null,
                            "fah_subledger_tmp", "4WMGNZVI=631") != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“子分类账”的“生成冲销凭证”权限，请联系管理员。", "FahSubLedgerEdit_11", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                // 是否执行生成操作
                ConfirmCallBackListener confirmCall = new ConfirmCallBackListener(GENERATE_REVERSE_GL, this);
                this.getView().showConfirm(ResManager.loadKDString("确认将本批次所有单据的冲销凭证生成至总账凭证？", "FahSubLedgerListPlugin_02", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCall);
                // The click is cancelled even after all checks pass, so the default operation
                // never runs; generation happens in confirmCallBack once the user confirms.
                evt.setCancel(true);
                break;
            // 删除暂存数据操作
            case DELETE_XLA:
                // 判断选中行数
                Object[] keyValues = this.getSelectedRows().getPrimaryKeyValues();
                if (null == keyValues || keyValues.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BusinessVoucherList_2", "fi-ai-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Long delRequestId = this.getRequestId();
                // 非冲销生成的子分类账，不支持
                if (delRequestId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("非冲销生成的子分类账，不支持生成冲销凭证。", "FahSubLedgerListPlugin_03", "fi-ai-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 判断删除暂存子分类账操作权限：本次所选单据对应子分类账所属组织是否有删除操作权限
                // 获取事务暂存子分类账对应的组织数据
                Set<Long> orgIds = FahReverseDao.getInstance().getGroupOrgIdByXlaId(delRequestId);
                for (Long orgId : orgIds) {
                    // 判断当前用户当前组织，是否有子分类账的删除操作权限
                    if (PermissionServiceHelper.checkPermission(ContextUtil.getUserId(), orgId, null,
                            "fah_subledger_tmp", PermissonType.DELETE.getPermId()) != 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“子分类账”的“删除”权限，请联系管理员。", "FahSubLedgerEdit_12", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                }
                // 判断勾选的单据是否缺少分类账：事务中所有相关分类账都被勾选了才能删除，否则删除了其它分类账信息还在暂存是不允许的。
                // 根据选择的单据勾选，获取未勾选完整的单据编号
                Set<String> billNoSet = FahReverseDao.getInstance().getGroupBillIdByReqIdXlaId(keyValues, delRequestId);
                if (!billNoSet.isEmpty()) {
                    // 提示本次勾选单据缺少的分类账
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据（编号：%1$s）未勾选生成的所有子分类账，请勾选单据对应的所有子分类账再进行“删除”操作。", "FahSubLedgerListPlugin_06", "fi-ai-formplugin", new Object[0]), StringUtils.join(billNoSet.toArray(), ",")));
                    evt.setCancel(true);
                    return;
                }
                // 删除暂存数据确认
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(DELETE_XLA, this);
                this.getView().showConfirm(ResManager.loadKDString("删除选中的单据后将无法恢复，确认删除？", "FahSubLedgerListPlugin_04", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                // As with generation, the click is cancelled and deletion waits for the Yes answer
                // in confirmCallBack.
                evt.setCancel(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 生成凭证
        if (GENERATE_REVERSE_GL.equals(evt.getCallBackId()) && evt.getResult().equals(MessageBoxResult.Yes)) {
            // The transaction id is read again because the confirmation carries only the callback
            // id.
            Long requestId = this.getRequestId();
            // 获取子分类账数据
            List<FourValueTuple<String, Long, String, String>> xlaInfo = FahReverseDao.getInstance().getReverseXlaInfo(requestId);
            // 子分类账数据为空
            if (null == xlaInfo || xlaInfo.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("子分类账数据为空，无法生成冲销凭证。", "FahSubLedgerListPlugin_05", "fi-ai-formplugin", new Object[0]));
                return;
            } else {
                // 待冲销的子分类账IDs
                Set<Long> billIdSet = new HashSet<>(xlaInfo.size());
                // 核算维度缺失子分类账编号
                Set<String> xlaNumberSet = new HashSet<>(xlaInfo.size());
                for (FourValueTuple<String, Long, String, String> tuple : xlaInfo) {
                    billIdSet.add(tuple.item2);
                    // 子分类账核算维度缺失
                    if ("1".equals(tuple.item3)) {
                        xlaNumberSet.add(tuple.item4);
                    }
                }
                // 校验核算维度
                if (!xlaNumberSet.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("子分类账（编号：%1$s）核算维度缺失，请填写核算维度。", "FahSubLedgerListPlugin_07", "fi-ai-formplugin", new Object[0]), String.join(",", xlaNumberSet)));
                    return;
                }
                IReverseGLAndAcctJEService service = new ReverseGLAndAcctJEServiceImpl();
                // Only the first tuple's item1 is passed, so all rows of the transaction are
                // treated as sharing that value.
                String returnData = service.reversePushGLAndWriteBackJE(xlaInfo.get(0).item1, billIdSet, requestId);
                // Converts the service's returned string into an OperationResult, whose success
                // flag and message decide which notification is shown.
                OperationResult buildResult = BuildXLAAndGLUtils.buildResult(null, returnData, new OperationResult());
                if (buildResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("生成冲销凭证成功。", "FahSubLedgerListPlugin_09", "fi-ai-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(buildResult.getMessage());
                }
            }
            // Reloads after both success and failure so the list reflects the push; the early
            // returns for empty data or missing dimensions skip it.
            this.reload();
        // 删除暂存
        } else if (DELETE_XLA.equals(evt.getCallBackId()) && evt.getResult().equals(MessageBoxResult.Yes)) {
            // Keys are read from the selection as it is when the user confirms.
            Object[] keyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Deletes the staged data for the selected keys, then the reload removes those rows
            // from the list.
            ReverseBillDataTaskDaoImpl.deleteXlaBy(keyValues);
            this.reload();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "FahSubLedgerListPlugin_08", "fi-ai-formplugin", new Object[0]));
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Only delegates to the base class.
        super.filterContainerInit(args);
    }

    /**
     * 总账凭证事务查看，需要对接下来列表的数据做定制化处理：
     * (1) 列表添加“操作”列：查看暂存的子分类账数据；
     * (2) 列表添加“最终生成凭证”字段列：事务生成凭证之后，相关子分类账数据可查看对应的总账凭证；
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 获取列表数据
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows come from the default provider for the requested page, so the extra columns
                // and the voucher lookup cover only that page.
                DynamicObjectCollection rows = super.getData(start, limit);
                // 添加“操作”列
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("operation", String.class, ResManager.loadKDString("查看详情", "FahSubLedgerListPlugin_01", "fi-ai-formplugin", new Object[0])));
                // 添加“最终生成凭证”字段列
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHER_NUMBER, String.class , ""));
                // Collects the page's primary keys so the linked vouchers are fetched in one
                // query.
                List<Object> ids = rows.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // 根据子分类账IDs获取相关联的总账凭证后，更新至“最终生成凭证”列
                Map<Long, String> vocuherMap = EventTrackerDao.queryGLVchByXlaIds(ids);
                // When no row on the page has a voucher, the column keeps its empty default;
                // otherwise rows without a map entry get null.
                if (!vocuherMap.isEmpty()) {
                    for (DynamicObject row : rows) {
                        // The map is keyed by Long, so the row id is read with getLong to match
                        // it.
                        row.set(VOUCHER_NUMBER, vocuherMap.get(row.getLong("id")));
                    }
                }
                return rows;
            }
        });
    }

    /**
     * 列表超链接定制化处理
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认的单据查看页逻辑
        args.setCancel(true);
        // The default bill view is already cancelled; the focused row's primary key identifies the
        // sub-ledger in every branch below.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        String fieldName = args.getFieldName();
        // With no field name there is nothing to open, and the default view stays cancelled.
        if (null == fieldName) {
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        switch (fieldName) {
            // 添加的“查看详情”字段列
            case "operation":
            // Both the added operation column and the number column open the sub-ledger bill
            // itself, in edit status.
            case "number":
                // 子分类账单据查看页
                String formId = billList.getBillFormId();
                showParameter.setFormId(formId);
                showParameter.setPkId(pkId);
                showParameter.setStatus(OperationStatus.EDIT);
                Object paramObj = this.getView().getFormShowParameter().getCustomParams().get("is_reverse");
                // Passes "is_reverse" on so the opened bill runs in the same transaction mode as
                // this list.
                showParameter.setCustomParam("is_reverse", paramObj);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            // 添加的“最终生成凭证”字段列
            case VOUCHER_NUMBER:
                // 总账凭证静态查看页
                showParameter.setFormId("gl_voucher");
                // 查询子分类账关联的总账凭证
                Long xlaId = (Long) pkId;
                // The cast assumes the focused primary key is a Long; if no voucher is linked,
                // nothing opens.
                Long glVchId = EventTrackerDao.queryGLVchIdByXlaId(xlaId);
                if (null != glVchId) {
                    showParameter.setPkId(glVchId);
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
                break;
            // 合并规则名称列
            case "mergeruleid_name":
                // 规则静态查看页
                showParameter.setFormId("fah_groupmerge");
                // Reads the focused sub-ledger's merge rule id; if the row is not found, nothing
                // opens.
                DynamicObject subLedger = QueryServiceHelper.queryOne("fah_subledger", "mergeruleid",
                        new QFilter("id", "=", pkId).toArray());
                if (null != subLedger) {
                    showParameter.setPkId(subLedger.getLong("mergeruleid"));
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取总账凭证事务ID，未传入时为0
     */
    private Long getRequestId() {
        // Defaults to 0 so callers can test for a missing parameter without null checks.
        Long requestId = 0L;
        Object requestIdObj = this.getView().getFormShowParameter().getCustomParams().get("requestid");
        if (null != requestIdObj) {
            requestId = ObjectConverterFactory.getLong(requestIdObj);
        }
        return requestId;
    }
}
