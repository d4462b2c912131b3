/*
 * Stand-in for the general ledger voucher push engine of the wider product (listed in README,
 * "Stand-ins"). For each preview voucher of the push: one marked as needing no push
 * (fneedtopushgl '0') that the tracker lists as maybe not to push is left out; one whose entries
 * do not balance (original debit against credit) fails, its error going to the voucher and to
 * its source bill's request record; any other becomes a general ledger voucher (gl_voucher, same
 * number and org) that the event tracker rows of its subledger records point to.
 */
package kd.fi.v2.fah.voucherprocess.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;

public class GLVoucherPushService {
    private static final DBRoute FAH = DBRoute.of("fah");
    private final GLTaskVoucherPushContext context;

    GLVoucherPushService(GLTaskVoucherPushContext context) {
        this.context = context;
    }

    public void pushVoucher() {
        FahVoucherTrackerContext tracker = context.getTracker();
        for (Long voucherId : context.getVoucherIds()) {
            DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "fah_unrecord_voucher");
            if ("0".equals(voucher.getString("needtopushgl")) && listed(tracker.getNotPushVoucherIds_maybe(), voucherId)) {
                context.getNotPushVoucher().add(voucherId);
                continue;
            }
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (DynamicObject row : voucher.getDynamicObjectCollection("entryentity")) {
                debit = debit.add(row.getBigDecimal("oridebit"));
                credit = credit.add(row.getBigDecimal("oricredit"));
            }
            if (debit.compareTo(credit) != 0) {
                String error = "凭证借贷不平衡：借方 " + debit.stripTrailingZeros().toPlainString() + "，贷方 " + credit.stripTrailingZeros().toPlainString() + "。";
                voucher.set("errormessage", error);
                SaveServiceHelper.save(new DynamicObject[]{voucher});
                DB.update(FAH, "update t_fah_request_bill set fmsg_code = '8', fmsg = ? where frequestid = ? and fbilltype = ? and fbillid = ?",
                        new Object[]{error, voucher.getLong("requestid"), voucher.getString("sourcebilltype_id"), voucher.getLong("sourcebillid")});
                continue;
            }
            long glId = DB.genLongId("t_gl_voucher");
            DynamicObject gl = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            gl.set("id", glId);
            gl.set("billno", voucher.getString("billno"));
            gl.set("org_id", voucher.getLong("org_id"));
            SaveServiceHelper.save(new DynamicObject[]{gl});
            Set<Long> xlaIds = tracker.getVoucherIdAndXlaIdMap().getOrDefault(voucherId, Collections.emptySet());
            List<Object[]> params = new ArrayList<>();
            for (Long xlaId : xlaIds) {
                params.add(new Object[]{glId, tracker.getRequestId(), xlaId});
            }
            DB.executeBatch(FAH, "update t_fah_evt_tracker set fglvoucherid = ? where frequestid = ? and fxlaid = ?", params);
        }
    }

    /** Ids read back from JSON may be Integers. */
    private static boolean listed(List<?> ids, long id) {
        for (Object o : ids) {
            if (o instanceof Number && ((Number) o).longValue() == id) {
                return true;
            }
        }
        return false;
    }
}
