/*
 * Reads what the external-data sync tasks (events synced from general-ledger postings and their
 * reversals) recorded: the general-ledger vouchers each task took, from t_fah_extdata_reqtask_vch.
 */
package kd.fi.v2.fah.extdata.impr.dao.synclog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.extdata.impr.common.dto.GlVoucherDataDTO;

public class FahExtDataRequestTaskDaoImpl {
    /**
     * The only instance; the class has no fields, so callers share nothing through it.
     */
    private static final FahExtDataRequestTaskDaoImpl INSTANCE = new FahExtDataRequestTaskDaoImpl();

    public static FahExtDataRequestTaskDaoImpl getInstance() {
        return INSTANCE;
    }

    /** The vouchers the task took, in voucher id order. */
    public List<GlVoucherDataDTO> queryVoucherInfoByTaskId(Long taskId) {
        // First step: collect the voucher ids the task recorded, in table order, with any repeats
        // kept.
        List<Long> ids = new ArrayList<>();
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet("fah", DBRoute.of("fah"),
                "select fvoucherid from t_fah_extdata_reqtask_vch where frequestid = ?", new Object[]{taskId})) {
            for (Row row : ds) {
                ids.add(row.getLong("fvoucherid"));
            }
        }
        List<GlVoucherDataDTO> result = new ArrayList<>();
        // When the task recorded no vouchers, the method returns an empty list at once and never
        // builds an "in" filter with no values.
        if (ids.isEmpty()) {
            return result;
        }
        // Second step: the result order comes from sorting by id, not from the task table. An id
        // with no gl_voucher row gives no entry, and an id recorded twice is matched once.
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id,org,billstatus,billno,bookeddate",
                new QFilter("id", "in", ids).toArray(), "id")) {
            GlVoucherDataDTO dto = new GlVoucherDataDTO();
            dto.setId(row.getLong("id"));
            dto.setOrgId(row.getLong("org"));
            dto.setBillStatus(row.getString("billstatus"));
            dto.setVoucherNo(row.getString("billno"));
            // A bookeddate value that is not a Date throws ClassCastException here.
            dto.setBookedDate((java.util.Date) row.get("bookeddate"));
            result.add(dto);
        }
        return result;
    }
}
