/*
 * Turns confirmed preview vouchers of a request into final data: genVoucherTracker maps each
 * voucher to the staged subledger records (fah_subledger_tmp) its entries came from, and
 * transTempData copies those records into the final subledger (fah_subledger, same ids) and
 * records each in the event tracker (t_fah_evt_tracker) so the general ledger voucher made
 * later can be tied to it.
 */
package kd.fi.v2.fah.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.FahUnrecordVoucherDao;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;

public class FahUnrecordVoucherUtil {

    public static FahVoucherTrackerContext genVoucherTracker(Long requestId, Collection<Long> ifVchPks) {
        FahVoucherTrackerContext tracker = new FahVoucherTrackerContext(requestId);
        for (Long voucherId : ifVchPks) {
            tracker.getVoucherIdAndXlaIdMap().put(voucherId, FahUnrecordVoucherDao.queryXlaIdByVoucherId(java.util.Collections.singleton(voucherId)));
        }
        return tracker;
    }

    public static void transTempData(Long requestId, Map<Long, Set<Long>> voucherIdAndXlaIdMap) {
        List<Long> xlaIds = new ArrayList<>();
        voucherIdAndXlaIdMap.values().forEach(xlaIds::addAll);
        if (xlaIds.isEmpty()) {
            return;
        }
        DynamicObject[] staged = BusinessDataServiceHelper.load("fah_subledger_tmp",
                "number,org,requestid,status,srcbilltype,srcbillid,srcbillno,eventid,booktype,mergeruleid,dimmissing",
                new QFilter("id", "in", xlaIds).toArray());
        List<DynamicObject> finals = new ArrayList<>(staged.length);
        List<Object[]> tracks = new ArrayList<>(staged.length);
        for (DynamicObject tmp : staged) {
            DynamicObject xla = BusinessDataServiceHelper.newDynamicObject("fah_subledger");
            for (IDataEntityProperty p : tmp.getDataEntityType().getProperties()) {
                String name = p instanceof BasedataProp ? p.getName() + "_id" : p.getName();
                xla.set(name, tmp.get(name));
            }
            finals.add(xla);
            tracks.add(new Object[]{requestId, tmp.getString("srcbilltype_id"), tmp.getLong("srcbillid"), tmp.getLong("eventid"),
                    tmp.getLong("id"), 0L, tmp.getLong("org_id")});
        }
        SaveServiceHelper.save(finals.toArray(new DynamicObject[0]));
        DB.executeBatch(FAHCommonConstant.FAH, "insert into t_fah_evt_tracker (frequestid, fsrcbilltype, fsrcbillid, feventid, fxlaid,"
                + " fglvoucherid, forgid) values (?, ?, ?, ?, ?, ?, ?)", tracks);
    }
}
