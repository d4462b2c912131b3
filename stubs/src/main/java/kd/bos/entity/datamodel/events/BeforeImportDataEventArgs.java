/* Stand-in for the host platform: the event before one imported row is saved: its source data, the import options and the cancel state. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private String cancelMessage;

    /** The host raises it with the row being imported as its source. */
    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, Object> option) {
        super(sourceData);
        this.sourceData = sourceData;
        this.option = option == null ? new LinkedHashMap<>() : option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
