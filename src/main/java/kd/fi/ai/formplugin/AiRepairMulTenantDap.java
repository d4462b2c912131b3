/*
 * Lets a user type comma-separated voucher numbers on a list page and rebuild the DAP data of the
 * matching general-ledger vouchers. The repair button is wired in registerListener, which must run
 * before click can see its events. click reads the input, looks up the matching gl_voucher ids and
 * passes them to the remote SynVoucherDapSaveService batch save. It reports a tip on blank input
 * or no match, and otherwise shows the voucher count and the service's boolean result.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多租户环境总账凭证修复DAP数据
 * 根据传入的凭证号整理相应的凭证id，然后调用保存服务重新生成相应的凭证DAP数据，以此达到修复效果。
 */
public class AiRepairMulTenantDap extends AbstractListPlugin {

    /**
     * Logs the resolved id set before the empty check, so an empty lookup is logged too.
     */
    private static final Log logger = LogFactory.getLog(AiRepairMulTenantDap.class);

    /**
     * Control key used both to register the listener and to pick out the repair button's clicks.
     */
    private static final String BTN_REPAIR = "btnrepair";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, click would never be called for the repair button.
        Button btnRepair = this.getControl(BTN_REPAIR);
        btnRepair.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clicks from other controls are left to the parent class only.
        if (BTN_REPAIR.equals(key)) {
            // 查询凭证
            String voucherData = (String) this.getModel().getValue("voucherdata");
            // Blank input stops here, before any query or service call.
            if (StringUtils.isBlank(voucherData)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需修复的凭证号。", "AiRepairMulTenantDap_0", "fi-ai-formplugin",
                        new Object[0]));
                return;
            }

            // 根据纯文本输入的凭证号编码，整理相应的凭证id数据
            Set<String> voucherNumbers =
                    Stream.of(voucherData.split(",")).collect(Collectors.toSet());
            // Splitting on commas into a set drops repeats, so "V1,V1,V2" gives two numbers to
            // look up; each entry is matched exactly as typed between the commas.
            Set<Long> voucherIds = new HashSet<>(voucherNumbers.size());
            // Keeps only vouchers whose billno is in the set and whose sourcetenant id is
            // non-zero; a number that matches no such voucher adds no id.
            QFilter qFilter = new QFilter("billno", "in", voucherNumbers)
                    .and(new QFilter("sourcetenant.id", "!=", 0L));

            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id",
                            new QFilter[] {qFilter}, null)) {
                for (Row row : dataSet) {
                    voucherIds.add(row.getLong("id"));
                }
            }

            logger.info("Repair voucherIds:{}", voucherIds);
            // With no ids the batch save is never invoked; otherwise the whole id set is sent in
            // one call and its boolean result is shown for ten seconds.
            if (voucherIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到需修复的凭证数据。", "AiRepairMulTenantDap_1", "fi-ai-formplugin",
                        new Object[0]));
                return;
            }

            // 调用凭证DAP批量保存服务重新生成数据
            boolean result =
                    (boolean) DispatchServiceHelper.invokeBizService("fi", "ai", "SynVoucherDapSaveService",
                            "syncVoucherDapBatchSave", new Object[] {voucherIds});
            // 提示执行结果
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("执行结束，共查询到%1$s条凭证，执行结果：%2$s。",
                            "AiRepairMulTenantDap_2", "fi-ai-formplugin", new Object[0]),
                            voucherIds.size(), result),
                    10000);
        }
    }

}
