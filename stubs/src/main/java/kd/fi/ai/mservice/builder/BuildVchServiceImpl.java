/*
 * Stand-in for an engine of the wider product: the voucher builder. This plain stand-in builds one
 * general-ledger voucher per selected source bill in each selected book (number "<bill number>-V",
 * the book's org and book type, the bill's first template) with a tracker row linking it to the
 * bill, hands both to the run's merge task to be saved by the merge step, and reports the progress
 * counters and the outcome that the progress form reads. A bill that is missing fails the build.
 */
package kd.fi.ai.mservice.builder;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.GenVoucherMemoryMergeTask;

public class BuildVchServiceImpl implements BuildVchService {
    @Override
    public String BuildVoucher(BuildVchScheme scheme) {
        GenVoucherMemoryMergeTask memory = scheme.getGvMemory();
        DistributeSessionlessCache progress = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-ai-aiBuildVchWizard");
        int total = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                total += bills.getBillIds().size();
            }
        }
        progress.put(scheme.getAsyncId() + "taskCount", String.valueOf(total));
        int done = 0;
        for (SelectedAcctBook book : scheme.getSelectedBooks()) {
            DynamicObject accountBook = BusinessDataServiceHelper.loadSingle(book.getBookId(), "gl_accountbook");
            for (SelectedSourceBill bills : book.getSelectedSourceBills()) {
                for (Object billId : bills.getBillIds()) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, bills.getEntityNumber());
                    if (bill == null) {
                        throw new KDBizException("单据" + billId + "不存在。");
                    }
                    DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
                    voucher.set("id", Store.nextId());
                    voucher.set("billno", bill.getString("billno") + "-V");
                    voucher.set("org_id", accountBook == null ? 0L : accountBook.get("org_id"));
                    voucher.set("booktype_id", accountBook == null ? 0L : accountBook.get("bookstype_id"));
                    voucher.set("book_id", book.getBookId());
                    memory.getCurr_task_needMergeVoucher().add(voucher);
                    DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
                    tracker.set("billtype_id", bills.getEntityNumber());
                    tracker.set("sourcebillid", billId);
                    tracker.set("voucherid", voucher.getPkValue());
                    tracker.set("vchtemplateid", bills.getTemplateIds().isEmpty() ? 0L : bills.getTemplateIds().get(0));
                    tracker.set("orgid", voucher.get("org_id"));
                    memory.getTrackersNotToSave().add(tracker);
                    progress.put(scheme.getAsyncId() + "taskDoneCount", String.valueOf(++done));
                }
            }
        }
        progress.put(scheme.getAsyncId() + "isSuccess", "true");
        progress.put(scheme.getAsyncId() + "successMsg", "生成凭证" + done + "张。");
        return UUID.randomUUID().toString();
    }
}
