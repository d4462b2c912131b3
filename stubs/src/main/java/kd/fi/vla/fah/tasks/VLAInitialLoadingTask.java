/*
 * Stand-in for an engine of the wider product: the initial loading of a ledger model, which
 * fills the model's ledger table from the universal journal through its filter and calculation
 * rules. This plain stand-in loads nothing; it records a finished sync task of the model for the
 * sync dashboard, reports the load in the run's actions and returns a success result.
 */
package kd.fi.vla.fah.tasks;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.fi.vla.fah.constant.enums.vla.VLARollbackType;
import kd.fi.vla.fah.services.common.FahVLAServiceResultImpl;

public class VLAInitialLoadingTask {
    private final Long modelId;
    private final VLARollbackType rollbackType;
    private final Boolean force;

    public VLAInitialLoadingTask(Long modelId, VLARollbackType rollbackType, Boolean force) {
        this.modelId = modelId;
        this.rollbackType = rollbackType;
        this.force = force;
    }

    public Object call() throws Exception {
        List<Map<String, Object>> model = Store.query("select fschemeid from t_fah_vla_model where fid = ?", modelId);
        FahVLAServiceResultImpl result = new FahVLAServiceResultImpl();
        if (model.isEmpty()) {
            result.setMessage("model " + modelId + " not found");
            return result;
        }
        DB.execute(DBRoute.of("fi"), "insert into t_fah_vla_synctask (fid, fschemeid, fmodelid, fstatus) values (?, ?, ?, '4')",
                new Object[]{DB.genLongId("t_fah_vla_synctask"), model.get(0).get("fschemeid"), modelId});
        Host.record("vlaInitialLoading: model " + modelId + ", " + rollbackType + (Boolean.TRUE.equals(force) ? ", forced" : ""));
        result.setSuccess(true);
        return result;
    }
}
