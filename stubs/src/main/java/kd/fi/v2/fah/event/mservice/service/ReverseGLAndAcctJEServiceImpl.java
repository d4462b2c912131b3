/*
 * Stand-in for an engine of the wider product: the reversal of staged subledger entries into
 * general-ledger vouchers. It builds no voucher: it accepts the entries that are staged in the
 * run's store under the transaction and refuses the others, answering in the engine's result
 * form {"success", "message", "successPkIds"}.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Orm;
import kd.fi.ai.service.IReverseGLAndAcctJEService;

public class ReverseGLAndAcctJEServiceImpl implements IReverseGLAndAcctJEService {
    @Override
    public String reversePushGLAndWriteBackJE(String billType, Set<Long> xlaIds, Long requestId) {
        Host.record("reversePushGLAndWriteBackJE: " + billType + " " + xlaIds + " request " + requestId);
        List<Object> done = new ArrayList<>();
        List<Object> refused = new ArrayList<>();
        for (Long id : xlaIds) {
            DynamicObject xla = Orm.loadOne("fah_subledger_tmp", id);
            if (xla != null && requestId.equals(xla.getLong("requestid"))) {
                done.add(id);
            } else {
                refused.add(id);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", refused.isEmpty());
        result.put("message", refused.isEmpty() ? "" : "子分类账未暂存于本事务：" + refused);
        result.put("successPkIds", done);
        return JSON.toJSONString(result);
    }
}
