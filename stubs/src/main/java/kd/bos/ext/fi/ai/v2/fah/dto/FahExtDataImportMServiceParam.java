/* Stand-in for the host platform: the request of the accounting hub's external-data import service. */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.List;

public class FahExtDataImportMServiceParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String importType;
    private final String billType;
    private final String operation;
    private final boolean sync;
    private final List<Long> billIds;

    public FahExtDataImportMServiceParam(String importType, String billType, String operation, boolean sync, List<Long> billIds) {
        this.importType = importType;
        this.billType = billType;
        this.operation = operation;
        this.sync = sync;
        this.billIds = billIds;
    }

    public String getImportType() {
        return importType;
    }

    public String getBillType() {
        return billType;
    }

    public String getOperation() {
        return operation;
    }

    public boolean isSync() {
        return sync;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    @Override
    public String toString() {
        return billType + " " + operation + " " + billIds;
    }
}
