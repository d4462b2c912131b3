/*
 * Stand-in for the host platform: the service dispatch that calls other applications' micro
 * services by cloud, app, service and method name. Those services are engines of the wider
 * product; the stand-in answers the ones the project calls, each computed from its input over
 * the run's store, and records every call.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.host.Store;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Host.record("invokeBizService: " + cloudId + "." + appId + "." + serviceName + "." + methodName);
        String name = serviceName + "." + methodName;
        switch (name) {
            case "SynVoucherDapSaveService.syncVoucherDapBatchSave":
                return syncVoucherDapBatchSave((Collection<?>) params[0]);
            case "BuildVoucherService.getVoucherEntity":
                return voucherEntity(params[0]);
            case "FahEventGenService.submitRequestTask":
                return submitRequestTask(params[0]);
            case "IFahExtDataImportSyncService.regExtDataImportLog":
                return regExtDataImportLog((FahExtDataImportMServiceParam) params[0]);
            default:
                throw new IllegalStateException("no stand-in for service " + cloudId + "." + appId + "." + name);
        }
    }

    /** Rebuilds the DAP data of GL vouchers: succeeds when every id names a stored voucher. */
    private static boolean syncVoucherDapBatchSave(Collection<?> voucherIds) {
        List<Object> ids = new ArrayList<>(voucherIds);
        if (ids.isEmpty()) {
            return false;
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        String table = Metadata.entityType("gl_voucher").getAlias();
        Object found = Store.query("select count(*) n from " + table + " where fid in (" + marks + ")", ids.toArray()).get(0).get("n");
        return ((Number) found).intValue() == ids.size();
    }

    /**
     * Registers bills for import into the accounting hub: one pending import log (status "0")
     * per bill, whose processing the hub does later. Inserting ("I") fails when a bill id names no
     * stored bill of the type.
     */
    private static FahBaseServiceResult regExtDataImportLog(FahExtDataImportMServiceParam param) {
        FahBaseServiceResult result = new FahBaseServiceResult();
        List<Object> missing = new ArrayList<>();
        for (Long id : param.getBillIds()) {
            if ("I".equals(param.getOperation()) && Orm.loadOne(param.getBillType(), id) == null) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            result.resultStatus = FahServiceResultStatusEnum.Failed;
            result.setMsg(param.getBillType() + " not found: " + missing);
            return result;
        }
        for (Long id : param.getBillIds()) {
            DynamicObject log = new DynamicObject(Orm.type("fah_extdata_import_log"));
            log.set("srcbilltype", param.getBillType());
            log.set("dataid", String.valueOf(id));
            log.set("operation", param.getOperation());
            log.set("status", "0");
            log.set("createtime", new java.util.Date());
            Orm.save(log);
        }
        result.setMsg(param.getOperation() + " " + param.getBillIds().size());
        return result;
    }

    /**
     * Takes an event request into the event generation queue: a stored request that is still new
     * becomes waiting and the call answers true; any other request is refused.
     */
    private static boolean submitRequestTask(Object requestId) {
        String table = Metadata.entityType("fah_request_task").getAlias();
        return Store.execute("update " + table + " set fstatus = '1' where fid = ? and fstatus = '0'", requestId) == 1;
    }

    /** The voucher entity that holds a voucher: a business voucher when it is one, else the GL voucher. */
    private static String voucherEntity(Object voucherId) {
        if (Metadata.exists("ai_bizvoucher")
                && !Store.query("select fid from " + Metadata.entityType("ai_bizvoucher").getAlias() + " where fid = ?", voucherId).isEmpty()) {
            return "ai_bizvoucher";
        }
        return "gl_voucher";
    }
}
