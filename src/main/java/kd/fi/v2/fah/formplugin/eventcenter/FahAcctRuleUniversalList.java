/*
 * Lists generic accounting rules by business bill type as a reference, with rows supplied by
 * FahAcctRuleUniversalListProvider instead of the default list provider. Both the filter column
 * and the filter container's F7 for any srcbilltype field are limited to bill types registered in
 * fah_regbill, built by the same query. Clicking one of the three count columns reloads the row,
 * reads its bill type and passes it to FahAcctRuleUniversalUtil. That utility opens the matching
 * event rule, accounting rule or dispatch scheme list.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;

/**
 * @Description 参照信息，作为参照生成通用的会计核算规则列表插件
 *
 */
public class FahAcctRuleUniversalList extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    /**
     * Field keys of the count columns; billListHyperLinkClick matches the clicked field against
     * them.
     */
    public static final String EVT_RULE_CNT = "evt_rule_cnt";
    public static final String ACCT_RULE_CNT = "acct_rule_cnt";
    public static final String DISPATCH_SCHEME_CNT = "dispatch_scheme_cnt";

    /**
     * 注册事件
     *
     * @param e 事件执行对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Registers this plugin so that beforeF7Select runs for F7 pickers in the filter
        // container.
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤列中业务单据类型只展示已注册的单据类型
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // A prefix match covers every srcbilltype field, whatever property follows the key.
        if(fieldName.startsWith("srcbilltype")) {
            QFilter filter = getSrcBillTypeQFilter();
            args.addCustomQFilter(filter);
        }
    }

    /**
     * 单据类型只展示业务事件相关的类型
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        //业务单据类型 仅展示事件规则的单据类型
        if(fieldName.startsWith("srcbilltype")) {
            QFilter filter = getSrcBillTypeQFilter();
            event.addCustomQFilter(filter);
        }

    }

    private static QFilter getSrcBillTypeQFilter() {
        // 1.生成过滤条件，业务单据类型
        Set<String> billTypeIds = new HashSet<>(64);
        // Reads srcbilltype.id from every fah_regbill row without a filter. The set drops
        // duplicates, and try-with-resources closes the DataSet even when reading fails.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.v2.fah.formplugin.eventcenter.FahAcctRuleUniversalList.quertRegBill", "fah_regbill", "srcbilltype.id", null, null)) {
            for (Row row : queryDataSet) {
                billTypeIds.add(row.getString("srcbilltype.id"));
            }
        }
        // The collected values are matched against the number field of the entity being filtered.
        return new QFilter("number", "in", billTypeIds);
    }

    /**
     * 设置自定义列表数据提供类
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new FahAcctRuleUniversalListProvider());
    }

    /**
     * 设置核算列表点击查看跳转事件对象
     * @param args HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 获取参照列表
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // 获取参照列表链接对象
        HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
        // 获取执行链接操作的字段key
        String fieldName = hyperClick.getFieldName();
        // 获取当前行的数据
        Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 按主键和单据标识加载数据
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(primaryKey, billList.getBillFormId());
        // 校验数据是否为空
        if (null == rowData) {
            // Returning here leaves the click uncancelled, so the default link action still runs.
            return;
        }
        // 获取业务单据类型
        String billType = (String) rowData.get("srcbilltype_id");
        // Only the three count columns are taken over; any other field keeps the default action.
        switch (fieldName) {
            case EVT_RULE_CNT:
                args.setCancel(true);
                FahAcctRuleUniversalUtil.showEvtRuleList(this.getView(), billType);
                break;
            case ACCT_RULE_CNT:
                args.setCancel(true);
                FahAcctRuleUniversalUtil.showAcctRuleList(this.getView(), billType);
                break;
            case DISPATCH_SCHEME_CNT:
                args.setCancel(true);
                FahAcctRuleUniversalUtil.showDispSchemeList(this.getView(), billType);
                break;
            default:
                break;
        }
    }
}
