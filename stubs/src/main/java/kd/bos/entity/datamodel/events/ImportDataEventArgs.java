/* Stand-in for the host platform: raised after one imported row was put into the form's model, with the row's source data. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        super(sourceData);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
